/*
 * Builds the detail rows of a return-rate report, one row per rejected approval comment on four
 * expense bill types. query reads and checks the report filter, pulls rejected comments from
 * wf_hicomment and left-joins each task's end time from wf_hitaskinst. filtertime keeps the rows
 * whose day falls in the chosen range. getResultDataSet then loads every bill and user into
 * in-memory maps and matches each row against them through searchorg, searchuser1 and searchuser.
 * Only rows whose company, department and submitter values are all in the selected sets are kept,
 * and each is labelled as a shared-service or business-node rejection.
 */
package yrpg.fi.em.plugin.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 退回率统计表 - 详情
 */
public class ReturnRateDetailsReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Output columns of the final report; the order must match the resultValue indexes 0–11 filled
     * in getResultDataSet, and DATATYPES must stay the same length and order.
     */
    private static final String[] FIELDS = {"yrpg_accountingorg","yrpg_org","yrpg_usernumber","yrpg_username","yrpg_usercompany","yrpg_userdept","yrpg_billno","yrpg_yusuantype","yrpg_auditnumber","yrpg_auditname","yrpg_audittype", "yrpg_reason"};
    private static final DataType[] DATATYPES = {DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType};

    /**
     * Intermediate columns produced by filtertime; DATATYPE3 pairs with them by position, so
     * taskid and userid are longs and time and endtime are dates.
     */
    private static final String[] FIELD3 = {"billno","entitynumber","message","taskid","category","userid","time","endtime"};
    private static final DataType[] DATATYPE3 = {DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType, DataType.DateType, DataType.DateType};


    /**
     * Validates the filter, gathers rejected comments with their task end times, narrows them by
     * date, then delegates row building and selection matching to getResultDataSet.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        //核算组织
        DynamicObjectCollection accountingorgbt = filter.getDynamicObjectCollection("yrpg_accountingorgbt");
        //费用承担公司
        DynamicObjectCollection orgbt = filter.getDynamicObjectCollection("yrpg_orgbt");
        //提交人
        DynamicObjectCollection userbt = filter.getDynamicObjectCollection("yrpg_userbt");
        //提交人所属公司
        DynamicObjectCollection usercpybt = filter.getDynamicObjectCollection("yrpg_usercpy");
        //提交人所属部门
        DynamicObjectCollection userorgbt = filter.getDynamicObjectCollection("yrpg_userorg");
        //日期范围
        Date begin = filter.getDate("begin");
        // Both dates are required; the check below rejects a missing one before any query runs.
        Date end = filter.getDate("end");

        if (begin == null || end == null){
            throw new KDBizException("请选择时间！（重新选择）");
        }


        // The range is reduced to day strings so filtertime can compare whole days and ignore the
        // time of day on both bounds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedBegin = sdf.format(begin);
        String formattedEnd = sdf.format(end);

        // Each selection collection becomes a set of display names (or user numbers for
        // submitters), because getResultDataSet matches bills by name rather than by id; a null
        // collection stops the report with a message.
        HashSet<Object> actorgSet = new HashSet<>();
        if (accountingorgbt == null) {
            throw new KDBizException("请选择核算组织！");
        } else {
            for (DynamicObject ac : accountingorgbt) {
                String name = ac.getString("name");
                actorgSet.add(name);
            }
        }

        HashSet<Object> orgSet = new HashSet<>();
        if (orgbt == null) {
            throw new KDBizException("请选择费用承担公司！");
        } else {
            for (DynamicObject or : orgbt) {
                String name = or.getString("name");
                orgSet.add(name);
            }
        }

        // Submitters are matched by user number, unlike the other selections, which use names.
        HashSet<Object> userSet = new HashSet<>();
        if (userbt == null) {
            throw new KDBizException("提交人不能为空！");
        } else {
            for (DynamicObject u : userbt) {
                String number = u.getString("number");
                userSet.add(number);
            }
        }

        HashSet<Object> usercpybtSet = new HashSet<>();
        if (usercpybt == null) {
            throw new KDBizException("提交人公司不能为空！");
        } else {
            for (DynamicObject u : usercpybt) {
                String name = u.getString("name");
                usercpybtSet.add(name);
            }
        }

        HashSet<Object> userorgbtSet = new HashSet<>();
        if (userorgbt == null) {
            throw new KDBizException("提交人部门不能为空！");
        } else {
            for (DynamicObject u : userorgbt) {
                String name = u.getString("name");
                userorgbtSet.add(name);
            }
        }

        // Only comments on these four bill entities are read, and the same four keys index billMap
        // in getResultDataSet.
        Set<Object> entityname = new HashSet<>();
        entityname.add("er_publicreimbursebill");
        entityname.add("er_dailyreimbursebill");
        entityname.add("er_tripreimbursebill");
        entityname.add("er_checkingpaybill");
        // Selects only comments whose handle state is reject, so every later row is a rejection;
        // no date filter is applied here, and the date range is enforced in filtertime.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "wf_hicomment",
                "billno,entitynumber,startname,starterid,createdate,message,activityname,taskid,handlestate,category,assignee,userid,time",
                new QFilter[]{new QFilter("entitynumber", "in", entityname),
                        new QFilter("handlestate", "=", "reject")}, null);

        // Iterating a DataSet consumes it, so a copy is walked to collect task ids while the
        // original stays available for the join below.
        DataSet copyunion = dataSet.copy();
        HashSet<Object> taskidSet2 = new HashSet<>();
        for (Row row : copyunion) {
            Object taskid = row.getLong("taskid");
            taskidSet2.add(taskid);
        }
        // Fetches end times only for tasks that appear in the rejected comments, renaming id to
        // taskid so the join keys line up.
        DataSet dataSetlsrw = QueryServiceHelper.queryDataSet(this.getClass().getName(), "wf_hitaskinst",
                "id as taskid,endtime",
                new QFilter[]{new QFilter("id", "in", taskidSet2)}
                , null);
        // A left join keeps comments whose task has no history record; their endtime is null, and
        // filtertime then falls back to the comment time.
        DataSet finish = dataSet.leftJoin(dataSetlsrw).on("taskid", "taskid")
                .select(new String[]{"billno", "entitynumber", "message", "taskid", "category", "userid", "time"}, new String[]{"endtime"})
                .finish();


        // Date filtering is done in memory on day strings, not as a query condition.
        DataSet filtertime = filtertime(finish, formattedBegin, formattedEnd);

        DataSet resultDataSet =  getResultDataSet(filtertime, actorgSet, orgSet, userSet, usercpybtSet, userorgbtSet);
        return resultDataSet;
    }


    // Keeps rows whose task end date (or comment time when there is none) lies within the selected range
    DataSet filtertime(DataSet finishedData, String begint, String endt) throws ParseException {

        Collection<Object[]> coll = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for(Row f : finishedData){
            Object[] resultValue = new Object[FIELD3.length];

            // A row's date is its task end time, or the comment time when the join found no end
            // time; if both are null, format throws NullPointerException.
            String endDateStr;
            Date endtime = f.getDate("endtime");
            if(endtime == null){
                Date time = f.getDate("time");
                endDateStr = sdf.format(time);
            } else {
                endDateStr = sdf.format(endtime);
            }

            // The bounds are reparsed for every row; the result is the same each time, so moving
            // the parse outside the loop would not change behaviour.
            Date startDate = sdf.parse(begint);
            Date endDate = sdf.parse(endt);
            Date parsedEndDate = sdf.parse(endDateStr);

            // compareTo on the truncated dates gives an inclusive check on both ends.
            if(parsedEndDate.compareTo(startDate) >= 0 && parsedEndDate.compareTo(endDate) <= 0){
                resultValue[0] = f.getString("billno");
                resultValue[1] = f.getString("entitynumber");
                resultValue[2] = f.getString("message");
                // Values are copied in FIELD3 order so they match the row meta built after the
                // loop.
                resultValue[3] = f.getLong("taskid");
                resultValue[4] = f.getString("category");
                resultValue[5] = f.getLong("userid");
                resultValue[6] = f.getDate("time");
                resultValue[7] = f.getDate("endtime");
                coll.add(resultValue);
            }
        }

        // The kept rows are wrapped into a new in-memory DataSet with FIELD3 columns for
        // getResultDataSet.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELD3,DATATYPE3);
        CollectionInput inputs = new CollectionInput(rowMeta,coll);
        DataSet datasett = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});

        return datasett;
    }

    /**
     * Loads all bills of the four types and all users without a filter, indexes them by bill
     * number, user number and user id, and then builds one report row per filtered comment whose
     * bill values fall in every selected set.
     */
    DataSet getResultDataSet(DataSet filteredData, HashSet actorgSet, HashSet orgSet, HashSet userSet, HashSet usercpybtSet, HashSet userorgbtSet){

        Collection<Object[]> coll = new ArrayList<>();
        DynamicObject[]  publicreimbursebill= BusinessDataServiceHelper.load("er_publicreimbursebill", "billno,costcompany.name,costdept.name,company.name,applier.number,org.name,yrpg_bgtype.name", null);
        DynamicObject[]  dailyreimbursebill= BusinessDataServiceHelper.load("er_dailyreimbursebill", "billno,costcompany.name,costdept.name,company.name,applier.number,org.name,yrpg_bgtype.name", null);
        DynamicObject[]  tripreimbursebill= BusinessDataServiceHelper.load("er_tripreimbursebill", "billno,costcompany.name,costdept.name,company.name,applier.number,org.name,yrpg_bgtype.name", null);
        // Checking-pay bills carry different fields (company, applier company and applier
        // department instead of cost company and cost department), which is why searchorg has a
        // separate branch for them.
        DynamicObject[]  checkingpaybill= BusinessDataServiceHelper.load("er_checkingpaybill", "billno,company.name,appliercompany.name,applier.number,applierdept.name,yrpg_bgtype.name", null);
        // Collectors.toMap throws IllegalStateException if two bills of one type share a bill
        // number, so each map assumes bill numbers are unique per entity.
        Map<String, DynamicObject> publicreimburseMap = Arrays.stream(publicreimbursebill)
                .collect(Collectors.toMap(item -> item.getString("billno"), item -> item));
        Map<String, DynamicObject> dailyreimburseMap = Arrays.stream(dailyreimbursebill)
                .collect(Collectors.toMap(item -> item.getString("billno"), item -> item));
        Map<String, DynamicObject> tripreimburseMap = Arrays.stream(tripreimbursebill)
                .collect(Collectors.toMap(item -> item.getString("billno"), item -> item));
        Map<String, DynamicObject> checkingpayMap = Arrays.stream(checkingpaybill)
                .collect(Collectors.toMap(item -> item.getString("billno"), item -> item));

        // Keyed by the entity number stored in the comment, so searchorg can pick the right bill
        // map for each row.
        Map<String, Map<String, DynamicObject>> billMap = new HashMap<>();
        billMap.put("er_publicreimbursebill",publicreimburseMap);
        billMap.put("er_dailyreimbursebill",dailyreimburseMap);
        billMap.put("er_tripreimbursebill",tripreimburseMap);
        billMap.put("er_checkingpaybill",checkingpayMap);

        // Users are indexed twice from the same fields: by number for the submitter lookup and by
        // id for the approver lookup.
        DynamicObject[]  userdataset= BusinessDataServiceHelper.load("bos_user", "id,number,name", null);
        Map<String, DynamicObject> userdatasetMap = Arrays.stream(userdataset)
                .collect(Collectors.toMap(item -> item.getString("number"), item -> item));
        DynamicObject[]  userdataset1= BusinessDataServiceHelper.load("bos_user", "id,number,name", null);
        Map<Long, DynamicObject> userdatasetMap1 = Arrays.stream(userdataset1)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item));

        for(Row f : filteredData){
            String billno = f.getString("billno");
            // Comments without a bill number, or whose bill is not found in the loaded maps, are
            // skipped rather than failing the report.
            if(billno == null){ continue; }
            String entitynumber = f.getString("entitynumber");
            HashMap<String, String> searchorg = searchorg(billno, entitynumber, billMap);
            if (searchorg == null){continue;}
            String costcompanyname = searchorg.get("costcompanyname");
            // Checking-pay bills have no cost department; searchorg already fills costdeptname
            // with the company name for them.
            String costdeptname = searchorg.getOrDefault("costdeptname",costcompanyname);
            String appliernumber = searchorg.get("appliernumber");
            String companyname = searchorg.get("companyname");
            String orgname = searchorg.get("orgname");
            String bgtypename = searchorg.get("bgtypename");

            // A row is kept only if all five values are in their sets. An empty selection
            // collection therefore yields an empty report, and because matching is by name, two
            // organisations with the same name both match.
            if(actorgSet.contains(costcompanyname) && orgSet.contains(costdeptname) && userSet.contains(appliernumber) && usercpybtSet.contains(companyname) && userorgbtSet.contains(orgname)){

                // The submitter comes from the bill's applier number and the approver from the
                // comment's userid; both lookups expect the user to exist in the loaded maps.
                HashMap<String, String> searchuser1 = searchuser1(appliernumber, userdatasetMap);
                String username = searchuser1.get("name");
                String number = searchuser1.get("number");
                String userid = f.getString("userid");
                // userid was stored as a long and is read back as a string here, so parseLong
                // restores it for the id-keyed map.
                long Userid = Long.parseLong(userid);
                HashMap<String, String> searchuser = searchuser(Userid, userdatasetMap1);
                String username2 = searchuser.get("name");
                String number2 = searchuser.get("number");
                String category = f.getString("category");


                Object[] resultValue = new Object[FIELDS.length];
                resultValue[0] = costcompanyname;
                resultValue[1] = costdeptname;
                resultValue[2] = number;
                resultValue[3] = username;
                resultValue[4] = companyname;
                resultValue[5] = orgname;
                resultValue[6] = billno;
                resultValue[7] = bgtypename;
                resultValue[8] = number2;
                resultValue[9] = username2;
                // The case-insensitive match on SSCApprove marks a shared-service rejection; any
                // other category, including null, is treated as a business-node rejection.
                if("SSCApprove".equalsIgnoreCase(category)){
                    resultValue[10] = "共享审批不通过";
                } else {
                    resultValue[10] = "业务节点审批不通过";
                }

                // The rejection comment text becomes the reason column.
                String message = f.getString("message");
                resultValue[11] = message;

                coll.add(resultValue);
            }
        }
        // The kept rows become the report's DataSet with the FIELDS columns.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet datasett = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});

        return datasett;
    }


    /**
     * Returns the fields that getResultDataSet compares and displays, under the same keys for
     * every bill type, or null when the bill number is not in that entity's map. An entity number
     * missing from billMap would throw NullPointerException, but query only reads the four
     * entities that are mapped.
     */
    HashMap<String, String> searchorg(String Bnumber, String entitynumber, Map<String, Map<String, DynamicObject>> billMap) {
        Map<String, DynamicObject> stringDynamicObjectMap = billMap.get(entitynumber);
        DynamicObject object = stringDynamicObjectMap.get(Bnumber);
        // The three reimbursement bills share one field layout, so they share one branch.
        if ("er_publicreimbursebill".equals(entitynumber) || "er_dailyreimbursebill".equals(entitynumber) || "er_tripreimbursebill".equals(entitynumber)) {
            if (object == null) {
                return null;
            }
            //费用承担公司
            String costcompanyname = object.getString("costcompany.name");
            //部门
            String costdeptname = object.getString("costdept.name");
            //预算申请类别
            String bgtypename = object.getString("yrpg_bgtype.name");
            //提交人,归属组织，公司

            String appliernumber = object.getString("applier.number");
            // company and org are the submitter's company and department as they appear on the
            // bill, and are matched against the submitter company and department selections.
            String companyname = object.getString("company.name");
            String orgname = object.getString("org.name");

            HashMap<String, String> result = new HashMap<>();
            result.put("costcompanyname", costcompanyname);
            result.put("costdeptname", costdeptname);
            result.put("appliernumber", appliernumber);
            result.put("companyname", companyname);
            result.put("orgname", orgname);
            result.put("bgtypename", bgtypename);

            return result;
        } else {
            // Checking-pay branch: company stands in for both cost company and cost department,
            // and the applier's company and department fill the submitter fields.
            if (object == null) {
                return null;
            }
            //费用承担公司
            String costcompanyname = object.getString("company.name");
            String appliernumber = object.getString("applier.number");
            String companyname = object.getString("appliercompany.name");
            String orgname = object.getString("applierdept.name");
            String bgtypename = object.getString("yrpg_bgtype.name");

            HashMap<String, String> result = new HashMap<>();
            result.put("costcompanyname", costcompanyname);
            result.put("costdeptname", costcompanyname);
            result.put("appliernumber", appliernumber);
            result.put("companyname", companyname);
            result.put("orgname", orgname);
            result.put("bgtypename", bgtypename);
            return result;
        }
    }
    /**
     * Resolves the approving user by id into name and number; it expects the id to be present,
     * since a missing one makes object null and getString throws NullPointerException.
     */
    HashMap<String, String> searchuser(Long id, Map<Long, DynamicObject> billMap) {
        DynamicObject object = billMap.get(id);
        String  name = object.getString("name");
        String  number = object.getString("number");


        HashMap<String, String> result = new HashMap<>();
        result.put("name", name);
        result.put("number", number);

        return result;
    }

    /**
     * Resolves the submitting user by user number into name and number, under the same rule that
     * the key must be present in the map.
     */
    HashMap<String, String> searchuser1(String number, Map<String, DynamicObject> billMap) {
        DynamicObject object = billMap.get(number);
        String  name = object.getString("name");
        String  numbers = object.getString("number");


        HashMap<String, String> result = new HashMap<>();
        result.put("name", name);
        result.put("number", numbers);

        return result;
    }
}
