/*
 * Scheduled task that pulls business card records from a remote HTTP service and upserts them as
 * payee records. execute reads each enabled credential set (space number, client ID, client
 * secret) through getAllOrgBusiDataInfo, pages through getQueryCardData for each set, and keeps
 * entries that carry a cardNumber. getExistsBillData matches those card numbers against the
 * payeraccount of stored records. Each entry then either updates its stored record or builds a new
 * one, filled with the user found by empNumber, the default bank, the CNY currency and an
 * organization found by name. setIsdefault separately marks the newest enabled record of each
 * payer as default when that payer has none.
 */
package yrpg.fi.em.plugin.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

public class CardInfoDataQueryTask extends AbstractTask {
    /**
     * Endpoint of the card query service, read from a JVM system property; null if the property is
     * not set.
     */
    private String url = System.getProperty("yrpg.fi.em.BusiCardInfoQuery.url");
    private String billName = "er_payeer";
    private String orgbusidatainfoBillName = "yrpg_orgbusidatainfo";
    /**
     * Fields loaded for stored records in getExistsBillData; they must cover every field execute
     * writes on an updated record.
     */
    private String billNameFields = "id,creator,payer,payeraccountname,currency,payerbank,modifytime,createtime,createorg,payer,payerbank,payeraccount,outpayer,yrpg_isbusinesscrd,isshare,userid";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
//        查询业务卡第三方接口定时任务
//        第一步：获取所有有授权信息
        Set<HashMap<String, String>> allOrgBusinfoSet = getAllOrgBusiDataInfo();
        // The task ends without any request when the credential entity check fails or no usable
        // credential set exists.
        boolean isExist2 = MetadataDao.checkNumber(orgbusidatainfoBillName);
        if(isExist2 == false || allOrgBusinfoSet.size() == 0){
            return;
        }
        ArrayList<JSONObject> cardInfoList = new ArrayList<>();
        for(HashMap<String, String> orgBusinfoMap:allOrgBusinfoSet) {
            // 条件：空间编号，第三方应用的客户端ID,第三方应用的客户端秘钥
            JSONObject returnJsonOne = getQueryCardData(orgBusinfoMap, 1);
            if (returnJsonOne.containsKey("sumPage") && returnJsonOne.getBoolean("success")) {
                Long sumPage = returnJsonOne.getLong("sumPage");
                for (int currPage = 1; currPage <= sumPage; currPage++) {
                    JSONObject returnJson = getQueryCardData(orgBusinfoMap, currPage);
                    if (returnJson.getBoolean("success") && returnJson.containsKey("object")) {
                        JSONArray jsonArray = returnJson.getJSONArray("object");
                        if (jsonArray.size() != 0) {
                            for (Object o : jsonArray) {
                                JSONObject jsonOb = (JSONObject) o;
                                // Only entries with a cardNumber are kept, since the card number
                                // is the key that matches them to stored records.
                                if (jsonOb.containsKey("cardNumber")) {
                                    cardInfoList.add(jsonOb);
                                }
                            }
                        }
                    }

                }

            }
        }

        if(cardInfoList.size() == 0){
            return;
        }

        // Built once before the loop from all collected entries, so stored records are loaded in
        // one query rather than one per card.
        Map<String, DynamicObject> existsMap = getExistsBillData(cardInfoList);

        // 默认银行是308312802021
        DynamicObject payerbank = BusinessDataServiceHelper.loadSingle("bd_bebank", "id,number", new QFilter[]{new QFilter("number", "=", "308312802021")});
        // 默认币种是人民币
        DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id", new QFilter[]{new QFilter("number", "=", "CNY")});
        ArrayList<DynamicObject> updateBillList = new ArrayList<>();
        ArrayList<DynamicObject> newBillList = new ArrayList<>();
        for(JSONObject jsonOb:cardInfoList){
            DynamicObject bill = null;
            String cardNumber = jsonOb.getString("cardNumber");
            DynamicObject user = null;
            // Entries without an employee number are dropped here, so the empNumber checks in both
            // branches below always pass.
            if(!jsonOb.containsKey("empNumber")){
                continue;
            }
//            判断是否已存在数据内
            if(existsMap.containsKey(cardNumber)){
                bill = existsMap.get(cardNumber);
                // modifytime is set before the user lookup; if the user is missing, the record is
                // never added to updateBillList and the change is not saved.
                bill.set("modifytime", new Date());
                if(jsonOb.containsKey("empNumber")){
                    String empNumber = jsonOb.getString("empNumber");
                    user = BusinessDataServiceHelper.loadSingle("bos_user", "id,name", new QFilter[]{new QFilter("number", "=", empNumber)});
                    // 如果查不到人员，就跳过这条
                    if(user == null){
                        continue;
                    }
                }
                updateBillList.add(bill);

            } else {
                // New records start enabled with status C, the same values setIsdefault filters on
                // when it picks default accounts.
                bill = BusinessDataServiceHelper.newDynamicObject(billName);
                bill.set("enable", "1");
                bill.set("status", "C");
                bill.set("isemployee", true);
                bill.set("createtime", new Date());
                bill.set("payeraccount",cardNumber);
                if(jsonOb.containsKey("empNumber")){
                    String empNumber = jsonOb.getString("empNumber");
                    user = BusinessDataServiceHelper.loadSingle("bos_user", "id,name", new QFilter[]{new QFilter("number", "=", empNumber)});
                    // 如果查不到人员，就跳过这条
                    if(user == null){
                        // Skipping here, before the add, means a card whose employee number
                        // matches no user creates no record.
                        continue;
                    }
                }
                newBillList.add(bill);
            }
            bill.set("yrpg_isbusinesscrd", true);
            bill.set("isshare", true);
            if(payerbank != null){
                bill.set("payerbank", payerbank);
            }
            if(currency != null){
                bill.set("currency", currency);
            }
            // 创建组织的名字
            if(jsonOb.containsKey("corChiName")){
                String orgName = jsonOb.getString("corChiName");
                // The organization is matched by its exact name; if none matches, createorg keeps
                // its current value.
                DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id,number", new QFilter[]{new QFilter("name", "=", orgName)});
                if(org != null){
                    bill.set("createorg", org);
                }
            }

            // user is never null here, because both branches skip the entry when the lookup
            // returns null.
            bill.set("creator", user);
            //：人员付款
            bill.set("payer", user);
            //收款账户名称：员工姓名
            bill.set("payeraccountname", user.getString("name"));
            // 收款账号名称与持卡人一致
            bill.set("outpayer", user.getString("name"));
            // 适用人员,
            DynamicObjectCollection userids = bill.getDynamicObjectCollection("userid");
            // Clearing first leaves exactly one applicable-user row, this user, replacing whatever
            // rows an updated record held before.
            userids.clear();
            DynamicObject userid = new DynamicObject(userids.getDynamicObjectType());
            userid.set("fbasedataId", user);
            userids.add(userid);
            bill.set("userid", userids);

        }
        // New and updated records are saved as two separate batches; a list is saved only if it is
        // not empty.
        if(newBillList.size() > 0){
            SaveServiceHelper.save(newBillList.toArray(new DynamicObject[newBillList.size()]));
        }
        if(updateBillList.size() > 0){
            SaveServiceHelper.save(updateBillList.toArray(new DynamicObject[updateBillList.size()]));
        }

    }

    //  已存在的卡信息，
    public Map<String, DynamicObject> getExistsBillData(ArrayList<JSONObject> list){
        // Empty card numbers are excluded, and collecting into a set sends each number to the
        // query once.
        Set<String> cardNumbers = list.stream().filter(e->e.containsKey("cardNumber") && ! e.getString("cardNumber").equals("")).map(e->e.getString("cardNumber")).collect(Collectors.toSet());
        DynamicObject[] load = BusinessDataServiceHelper.load(billName, billNameFields, new QFilter[]{new QFilter("payeraccount", "in", cardNumbers)});
        if(load.length == 0){
            return new HashMap<>();
        }
        // If two stored records share a payeraccount, the merge function keeps the first one
        // loaded.
        return Arrays.stream(load).collect(Collectors.toMap(e -> e.getString("payeraccount"), e -> e, (a, b) -> a));
    }

    /**
     * Posts one page request for a single credential set and returns the parsed reply; callers
     * read its success, sumPage and object keys.
     */
    public JSONObject getQueryCardData(HashMap<String, String> orgBusinfoMap, int currPage){
//        查询一个空间ID里某一页的卡信息
//        　 //空间编号
        String yrpgCornum = orgBusinfoMap.get("yrpg_cornum");
//        　 //第三方应用的客户端ID
        String yrpgClientid = orgBusinfoMap.get("yrpg_clientid");
//        　 //第三方应用的客户端秘钥
        String yrpgClientsecret = orgBusinfoMap.get("yrpg_clientsecret");

        HashMap<String, String> header = new HashMap<String, String>();
        // The request body is {"paraMap":{clientId, clientSecret, corNum, currPage}}, posted with
        // a GB18030 JSON content type.
        header.put("Content-Type", "application/json;charset=GB18030");
        HashMap<String, Object> parameterMap1 = new HashMap<String, Object>();
        HashMap<String, Object> parameterMap2 = new HashMap<String, Object>();
        parameterMap2.put("clientId", yrpgClientid);
        parameterMap2.put("clientSecret", yrpgClientsecret);
        parameterMap2.put("corNum", yrpgCornum);
        parameterMap2.put("currPage", currPage);
        parameterMap1.put("paraMap", parameterMap2);
        String returnJsonStr= "";
        try {
            JSONUtils.toString(parameterMap1);
            returnJsonStr = HttpClientUtils.postAppJson(url, header, parameterMap1);
        } catch (IOException e) {
            // An IOException is wrapped as an unchecked exception, so one failed request ends the
            // whole run before anything is saved.
            throw new RuntimeException(e);
        }
        JSONObject returnJson = JSONObject.parseObject(returnJsonStr);
        return returnJson;
    }

//    每个付款人下如果没有默认账户，则把最新创建的一条设为默认
    public void setIsdefault(){
        // Only enabled records with status C are considered; rows are grouped by payer id.
        DynamicObjectCollection allPayeers = QueryServiceHelper.query(billName, "id,payer,payeraccount,isdefault,createtime", new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        Map<Long, List<DynamicObject>> payer = allPayeers.stream().collect(Collectors.groupingBy(e -> e.getLong("payer")));
        HashSet<Long> payeerIdSet = new HashSet<>();
        for(Long payerId: payer.keySet()){
            // Sorting by createtime ascending puts the newest record last; for records created at
            // t1<t2<t3 with none marked default, the t3 id is chosen.
            List<DynamicObject> payeer = payer.get(payerId).stream().sorted(Comparator.comparing(e -> e.getDate("createtime"))).collect(Collectors.toList());
            List<DynamicObject> isdefaultList = payeer.stream().filter(e->e.getBoolean("isdefault")).collect(Collectors.toList());
            // 如果没有默认的
            if(isdefaultList.size() == 0){
                // 找到最后一笔数据，默认为默认，保存
                long id = payeer.get(payeer.size()-1).getLong("id");
                payeerIdSet.add(id);
            }
        }
        if(payeerIdSet.size()>0){
            // The chosen ids are loaded again as full records so isdefault can be set and saved in
            // one batch.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billName, "id,payer,isdefault", new QFilter[]{new QFilter("id", "in", payeerIdSet)});
            for(DynamicObject bill:bills){
                bill.set("isdefault", true);
            }
            SaveServiceHelper.save(bills);

        }

    }

//    获取所有组织基础资料中的信息，以便查询用
//    空间号、客户端ID，客户端秘钥
    public Set<HashMap<String, String>> getAllOrgBusiDataInfo(){
        // Only enabled records whose space number, client ID and client secret are all non-empty
        // are returned.
        DynamicObjectCollection query = QueryServiceHelper.query(orgbusidatainfoBillName,"id,number,yrpg_org,yrpg_cornum,yrpg_clientid,yrpg_clientsecret,enable", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("yrpg_cornum", "!=", ""),
                new QFilter("yrpg_clientid", "!=", ""),
                new QFilter("yrpg_clientsecret", "!=", "")
        });
        // Because HashMap equality compares contents, records with identical three values collapse
        // into one set entry and are queried once.
        HashSet<HashMap<String, String>> allOrgBusinfoSet = new HashSet<>();

        for (DynamicObject bill :query){
            HashMap<String, String> orgBusinfoMap = new HashMap<>();
            String yrpg_cornum = bill.getString("yrpg_cornum");
            String yrpg_clientid = bill.getString("yrpg_clientid");
            String yrpg_clientsecret = bill.getString("yrpg_clientsecret");
            orgBusinfoMap.put("yrpg_cornum", yrpg_cornum);
            orgBusinfoMap.put("yrpg_clientid", yrpg_clientid);
            orgBusinfoMap.put("yrpg_clientsecret", yrpg_clientsecret);
            allOrgBusinfoSet.add(orgBusinfoMap);
        }
        return allOrgBusinfoSet;

    }
}
