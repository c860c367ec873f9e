/*
 * After the payment operation, each payment bill's upstream er_contractbill ids are found through
 * BFTrackerServiceHelper, and one of them whose source system number equals a fixed value is
 * loaded. The contract must carry a source bill number. A fresh token is fetched for each bill,
 * and the paid amount, times, applier and payee are built into a hex-encoded, MD5-signed payload
 * and posted. Each call is logged, and a response code other than "0" throws KDBizException, which
 * stops the remaining bills.
 */
package yrpg.fi.em.plugin.operate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.fi.em.plugin.utils.MeetingApiUtil;

/**
 * @Description: 通过合同台账，向来源会议系统同步付款状态
 * <p>
 * 必须是会议系统的合同
 */
public class PushPayStatusToMeetingOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Read once at class load and shared by every call; sign_key is used only to compute the
     * request signature.
     */
    private static final String client_id = System.getProperty("yrpg.fi.em.meetingclient_id");
    private static final String URL = System.getProperty("yrpg.fi.em.meetingurl");
    private static final String sign_key = System.getProperty("yrpg.fi.em.meetingsign_key");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the payment bill fields that go into the payload: paid amount, payee, audit
        // date and business date.
        e.getFieldKeys().add("actpayamt");
        e.getFieldKeys().add("itempayee");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Looks up upstream bills of the current payment bill by its id; the result is keyed
            // by entity name.
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("cas_paybill", new Long[]{dataEntity.getLong("id")});
            if (sourceBills.containsKey("er_contractbill")) {
                // The set holds er_contractbill ids, and all of them are searched in one query.
                HashSet<Long> applyProjectIds = sourceBills.get("er_contractbill");
                //找到来源为会议系统的合同台账
                DynamicObject contract = BusinessDataServiceHelper.loadSingle("er_contractbill", new QFilter[]{new QFilter("id", "in", applyProjectIds)
                        , new QFilter("yrpg_sourcesys.number", "=", "MeetingBest")});
                //如果为空，说明该单据不是会议系统下推
                if (contract != null) {
                    // A null or empty source bill number throws before any token or network call
                    // is made.
                    if (contract.getString("yrpg_sourcesys_billno") == null || "".equals(contract.getString("yrpg_sourcesys_billno"))) {
                        throw new KDBizException("合同台账单来源单据号为空！");
                    }

                    //获取此时的token
                    JSONObject tokenResult = MeetingApiUtil.getToken();
                    // A new token is requested for every matching bill, with no cache; any message
                    // other than "SUCCESS" throws.
                    if (!"SUCCESS".equals(tokenResult.getString("message"))) {
                        throw new KDBizException("获取会议系统token失败！请联系管理员。");
                    }
                    String token = tokenResult.getJSONObject("data").getString("access_token");

                    //1.推送付款状态至会议系统
                    JSONObject result = postPayStatus(contract, token, dataEntity);
                    // The response code is compared as a string to "0"; bills pushed before a
                    // failure stay pushed.
                    if (!"0".equals(result.get("code").toString())) {
                        throw new KDBizException("同步失败，" + result.getString("message"));
                    }
                }
            }
        }

    }

    /**
     * 1.推送付款状态至会议系统
     *
     * @param contract 合同台账
     */
    private static JSONObject postPayStatus(DynamicObject contract, String token, DynamicObject dataEntity) {
        // The request is built and signed the same way as the invoice push, including the seconds
        // timestamp and the MD5 of data, sign key and timestamp.
        String url = URL + "/api/bill/payment/result";
        Date now = new Date();
        String time = String.valueOf(now.getTime() / 1000);

        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/vnd.hotelgg.v1+json");
        header.put("Content-Type", "application/json");
        header.put("client-id", client_id);
        header.put("timestamp", time);
        header.put("Authorization", token);

        JSONObject body = buildBody(contract, dataEntity);

        String data = body.getString("data");
        // The signature hashes the hex data string, then the sign key, then the timestamp, in that
        // order.
        String sign = MeetingApiUtil.getMD5Hash(data + sign_key + time);
        header.put("sign", sign);

        String result = MeetingApiUtil.getHttp(body.toString(), url, header);

        //保存日志，token不写入日志
        Map<String, String> logHeader = new HashMap<>(header);
        // The token is masked only in the logged copy of the header.
        logHeader.put("Authorization", "******");
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "MeetingPostPayStatus");
        logMap.put("opdesc", url);
        logMap.put("request", "Head:\n" + logHeader.toString() + "\nBody:\n" + body.toString());
        // A response that is not JSON makes org.json throw here, so no log is saved for it.
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname", "会议系统");
        logMap.put("status", "true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);

        return new JSONObject(result);
    }

    private static JSONObject buildBody(DynamicObject contract, DynamicObject dataEntity) {
        Date now = new Date();
        // The applier is taken from the contract, not from the payment bill, and its number and
        // name are sent as the applicant.
        DynamicObject applier = contract.getDynamicObject("applier");
        JSONObject body = new JSONObject();
        JSONObject dataObject = new JSONObject();
        dataObject.put("related_type", "event");
        DynamicObjectCollection expenseentryentity = contract.getDynamicObjectCollection("projectentryentity");
        //获取费用申请单id和分录id
        if (expenseentryentity.isEmpty()) {
            throw new KDBizException("上游合同台账立项明细为空！");
        }
        long sourcebillid = expenseentryentity.get(0).getLong("sourcebillid");
        long sourceentryid = expenseentryentity.get(0).getLong("sourceentryid");
        //1.查询该费用申请单
        DynamicObject applyProject = BusinessDataServiceHelper.loadSingle(sourcebillid, "er_applyprojectbill");
        // The related number comes from the expense application loaded through the contract's
        // first project entry; the matching row then supplies bill_type and the bill numbers.
        dataObject.put("related_number", applyProject.getString("yrpg_sourcesys_billno"));
        for (DynamicObject row : applyProject.getDynamicObjectCollection("expenseentryentity")) {
            //该分录id与对应的费用申请单分录一致，推送mb分录字段
            if (((long) row.getPkValue()) == sourceentryid) {
                dataObject.put("bill_type", row.getString("yrpg_mbbilltype"));

                dataObject.put("bill_number", row.getString("yrpg_mbdetailno"));
                dataObject.put("third_bill_number", row.getString("yrpg_mbdetailno"));

            }
        }

        //2.获取付款状态
        dataObject.put("pay_amount", dataEntity.getBigDecimal("actpayamt").toString());
        // pay_amount is actpayamt as a plain decimal string. paytime is the server time at push,
        // not a field of the bill.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dataObject.put("paytime", simpleDateFormat.format(now));
        dataObject.put("apply_time", simpleDateFormat.format(dataEntity.getDate("bizdate")));
        // apply_time comes from bizdate and approve_passed_time from auditdate, both in the same
        // yyyy-MM-dd HH:mm:ss pattern.
        dataObject.put("approve_passed_time", simpleDateFormat.format(dataEntity.getDate("auditdate")));
        dataObject.put("apply_user_employee_code", applier.getString("number"));
        dataObject.put("apply_user_name", applier.getString("name"));

        // Payee code and name are read from the itempayee base data object on the payment bill.
        String payee_code = dataEntity.getDynamicObject("itempayee").getString("number");
        String payee_name = dataEntity.getDynamicObject("itempayee").getString("name");
        dataObject.put("payee_code", payee_code);
        dataObject.put("payee_name", payee_name);

        // Only the hex-converted data string is placed in the body, and it is the same string that
        // was signed.
        String data = MeetingApiUtil.convertHexadecimal(dataObject.toString());
        body.put("data", data);

        return body;

    }
}
