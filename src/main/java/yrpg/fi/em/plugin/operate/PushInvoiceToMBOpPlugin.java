/*
 * After the operation, each contract entry's contractcode loads an er_contractbill, and only
 * contracts whose source system number equals a fixed value are pushed. A token is taken from a
 * distributed cache or fetched and cached for an hour. The body is built from the contract's first
 * project entry and its linked er_applyprojectbill, hex-encoded and MD5-signed, then posted with
 * the entry's invoiced amount. Each call is logged, and a response code other than "0" throws
 * KDBizException, which stops the remaining entries.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.fi.em.plugin.utils.MeetingApiUtil;

/**
 * @Description: 同步开票金额至会议系统
 * <p>
 * 必须是会议系统的合同
 */
public class PushInvoiceToMBOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Read once when the class loads and shared by every call; client_id goes in a header, and
     * sign_key is used only inside the signature.
     */
    private static final String client_id = System.getProperty("yrpg.fi.em.meetingclient_id");
    private static final String URL = System.getProperty("yrpg.fi.em.meetingurl");
    private static final String sign_key = System.getProperty("yrpg.fi.em.meetingsign_key");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the contract code and invoiced amount of each contract entry are needed from the
        // bill itself.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("contractentry.contractcode");
        e.getFieldKeys().add("contractentry.contractwriteoff");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObjectCollection contractentryentity = dataEntity.getDynamicObjectCollection("contractentry");

            //遍历分录中的合同
            for (DynamicObject contractentry : contractentryentity) {
                String contractcode = contractentry.getString("contractcode");
                // The contract is looked up by contract code alone, and the source-system check
                // below decides whether it is pushed.
                DynamicObject contract = BusinessDataServiceHelper.loadSingle("er_contractbill", new QFilter[]{new QFilter("contractcode", "=", contractcode)});
                //如果存在，且来源系统为会议系统
                if (contract != null && contract.getDynamicObject("yrpg_sourcesys") != null && "MeetingBest".equals(contract.getDynamicObject("yrpg_sourcesys").getString("number"))) {
                    //取开票金额
                    BigDecimal amount = contractentry.getBigDecimal("contractwriteoff");

                    //获取缓存中的会议系统token
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MeetingBest_token");
                    // A cached token is reused. On a miss, a new token is fetched and stored for
                    // 60*60 = 3600 seconds, then read back from the cache below.
                    if (StringUtils.isEmpty((String) cache.get("MeetingBest_token"))) {
                        //重新获取token
                        JSONObject tokenResult = MeetingApiUtil.getToken();
                        // The token call must return the message "SUCCESS"; otherwise the handler
                        // throws before any entry on this bill is pushed.
                        if (!"SUCCESS".equals(tokenResult.getString("message"))) {
                            throw new KDBizException("获取会议系统token失败！请联系管理员。");
                        }
                        String token = tokenResult.getJSONObject("data").getString("access_token");
                        cache.put("MeetingBest_token", token, 60 * 60);
                    }

                    //取出MB的token
                    String MBToken = (String) cache.get("MeetingBest_token");

                    //1.推送开票金额至会议系统
                    JSONObject result = postInvoiceAmount(contract, MBToken, amount);
                    // The code is compared as a string to "0". Entries pushed earlier in the loop
                    // stay pushed when a later one throws.
                    if (!"0".equals(result.get("code").toString())) {
                        throw new KDBizException("同步失败，" + result.getString("message"));
                    }
                }
            }
        }

    }

    /**
     * 1.推送开票金额至会议系统
     *
     * @param contract 合同台账
     */
    private static JSONObject postInvoiceAmount(DynamicObject contract, String token, BigDecimal amount) {
        // The timestamp is in whole seconds, so 1234567 ms becomes "1234"; the same value goes in
        // the header and into the signature.
        String url = URL + "/api/bill/payment/result";
        Date now = new Date();
        String time = String.valueOf(now.getTime() / 1000);

        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/vnd.hotelgg.v1+json");
        header.put("Content-Type", "application/json");
        header.put("client-id", client_id);
        header.put("timestamp", time);
        header.put("Authorization", token);

        JSONObject body = buildBody(contract, amount);

        String data = body.getString("data");
        // The signature is the MD5 of the hex-encoded data string followed by the sign key and the
        // timestamp.
        String sign = MeetingApiUtil.getMD5Hash(data + sign_key + time);
        header.put("sign", sign);

        String result = MeetingApiUtil.getHttp(body.toString(), url, header);

        //保存日志，token不写入日志
        Map<String, String> logHeader = new HashMap<>(header);
        // A copied header map with the token masked is logged, leaving the real header unchanged.
        logHeader.put("Authorization", "******");
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "MeetingPostInvoiceAmount");
        logMap.put("opdesc", url);
        logMap.put("request", "Head:\n" + logHeader.toString() + "\nBody:\n" + body.toString());
        // org.json throws if the response is not JSON, in which case no log row is written.
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname", "会议系统");
        logMap.put("status", "true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);

        return new JSONObject(result);
    }

    private static JSONObject buildBody(DynamicObject contract, BigDecimal amount) {
        JSONObject body = new JSONObject();
        JSONObject dataObject = new JSONObject();
        dataObject.put("related_type", "event");
        // Only the first project entry is used. Its source bill and entry ids point to the expense
        // application and the row whose fields are sent.
        DynamicObjectCollection expenseentryentity = contract.getDynamicObjectCollection("projectentryentity");
        //获取费用申请单id和分录id
        if (expenseentryentity.isEmpty()) {
            throw new KDBizException("上游合同台账立项明细为空！");
        }
        long sourcebillid = expenseentryentity.get(0).getLong("sourcebillid");
        long sourceentryid = expenseentryentity.get(0).getLong("sourceentryid");
        //1.查询该费用申请单
        DynamicObject applyProject = BusinessDataServiceHelper.loadSingle(sourcebillid, "er_applyprojectbill");
        dataObject.put("related_number", applyProject.getString("yrpg_sourcesys_billno"));
        // Rows are matched by primary key against the source entry id. If none matches, bill_type,
        // bill_number and third_bill_number are left out of the payload.
        for (DynamicObject row : applyProject.getDynamicObjectCollection("expenseentryentity")) {
            //该分录id与对应的费用申请单分录一致，推送mb分录字段
            if (((long) row.getPkValue()) == sourceentryid) {
                dataObject.put("bill_type", row.getString("yrpg_mbbilltype"));

                dataObject.put("bill_number", row.getString("yrpg_mbdetailno"));
                dataObject.put("third_bill_number", row.getString("yrpg_mbdetailno"));
            }
        }
        //2.获取开票金额
        dataObject.put("invoice_amount_include_tax", amount.toString());

        // The whole data object is serialised and converted by convertHexadecimal, and the outer
        // body carries only the resulting "data" field.
        String data = MeetingApiUtil.convertHexadecimal(dataObject.toString());
        body.put("data", data);

        return body;
    }
}
