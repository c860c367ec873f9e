/*
 * Builds a monthly count of how many bills each selected reviewer approved, split by bill type.
 * query needs both the period and user filters, reads SSCApprove comments for those users from
 * wf_hicomment, and left-joins wf_hitaskinst to get each task's end time. It keeps only rows whose
 * month is one of the chosen periods. Those rows are collapsed per bill number into Task1 entries,
 * then tallied into UserMonthBillCount objects keyed by reviewer and month. getResultDataSet turns
 * the tallies into a DataSet laid out by FIELDS and DATATYPES, looking up each reviewer's user
 * number along the way.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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

public class AuditMonthDocReviewReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin{
	//报表字段
	private static final String[] FIELDS = {"yrpg_auditornumber","yrpg_auditorname","yrpg_auditorid","yrpg_period","yrpg_monthlycount","yrpg_bill1",
			"yrpg_bill2","yrpg_bill3","yrpg_bill4"};
	/**
	 * Must line up index for index with FIELDS: four string columns (number, name, id, period)
	 * followed by five integer counts, nine entries in each array.
	 */
	private static final DataType[] DATATYPES = {DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,
			DataType.IntegerType,DataType.IntegerType,DataType.IntegerType,DataType.IntegerType,DataType.IntegerType,};

	public  DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
	    // Both filter collections are required; a null one stops the report with a business
	    // exception before any query runs.
	    FilterInfo filter = reportQueryParam.getFilter();
	    DynamicObjectCollection periodbutton = filter.getDynamicObjectCollection("yrpg_periodbutton");
	    DynamicObjectCollection userbutton = filter.getDynamicObjectCollection("yrpg_userbutton");
	    HashSet<Object> user = new HashSet<>();
	    HashSet<Object> period = new HashSet<>();
	
	    if (periodbutton == null) {
	        throw new KDBizException("请选择期间！");
	    }
	    if (userbutton == null) {
	        throw new KDBizException("请选择审核会计！");
	    }
	    if (userbutton != null) {
	        // 将用户id存入user
	        for (DynamicObject u : userbutton) {
	            // Ids are kept as long values so they can be used directly in the "userid in"
	            // filter on wf_hicomment.
	            long id = u.getLong("id");
	            user.add(id);
	        }
	    }
	    if (periodbutton != null) {
	        // 将期间存入period
	        for (DynamicObject p : periodbutton) {
	            // Converts a period name into the same yyyy-MM key built later from approval
	            // dates. For example, "2024年3期" splits on 年 or 期 into "2024" and "3", and becomes
	            // "2024-03". The zero padding is what lets the two keys match.
	            String name = p.getString("name");
	            // 定义分隔符，这里使用正则表达式匹配中文字符
	            String[] parts = name.split("年|期");
	            // 提取年份和月份
	            int year = Integer.parseInt(parts[0]);
	            int month = Integer.parseInt(parts[1]);
	            String idStr = year + "-" + (month < 10 ? "0" + month : month);
	            period.add(idStr);
	        }
	    }
	
	    Set<Object> entityname = new HashSet<Object>();
	    entityname.add("er_publicreimbursebill");
	    entityname.add("er_dailyreimbursebill");
	    entityname.add("er_tripreimbursebill");
	    entityname.add("er_checkingpaybill");
	
	    HashSet<String> Approve = new HashSet<>();
	    // Only history comments in this category are counted, so other comment kinds never reach
	    // the tallies.
	    Approve.add("SSCApprove"); // 已核准
	
	    // 审批流历史意见（wf_hicomment）
	    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "wf_hicomment",
	            "billno,entitynumber,assignee,userid as yrpg_assigneeid,createdate,message,activityname,taskid,processinstanceid",
	            new QFilter[] { new QFilter("userid", "in", user), new QFilter("category", "in", Approve) }, null);
	    // 获取wf_hicomment中的taskid，节点ID
	    DataSet copyrwcljg = dataSet.copy();
	    // Task ids are read from a copy so that dataSet itself is still available for the leftJoin
	    // below.
	    HashSet<Object> objectid = new HashSet<Object>();
	    for (Row ro : copyrwcljg) {
	        Long taskid = ro.getLong("taskid");
	        objectid.add(taskid);
	    }
	
	    // 历史任务
	    DataSet datarw = QueryServiceHelper.queryDataSet(this.getClass().getName(), "wf_hitaskinst",
	            "id as taskid,endtime",
	            new QFilter[] { new QFilter("id", "in", objectid) }, null);
	    // 用于获取审批时间
	    DataSet unionfinish = dataSet.leftJoin(datarw).on("taskid", "taskid")
	            .select(new String[] { "billno", "entitynumber", "assignee", "yrpg_assigneeid", "createdate", "message",
	                    "activityname", "taskid", "endtime", "processinstanceid" })
	            .finish();
	
	    // 使用 LinkedHashMap 来保持插入顺序
	    LinkedHashMap<String, Task1> resultMap = new LinkedHashMap<>();
	    // Collapses the joined rows into one entry per bill number, in first-seen order, after
	    // dropping rows outside the selected periods.
	    for (Row row : unionfinish) {
	        String billno = row.getString("billno");  //单据号
	        // endtime is null when the left join found no task row or the task has no end time;
	        // the comment's own createdate is used instead.
	        Date createdate = row.getDate("endtime");  //结束时间
	        if (createdate == null) {
	            createdate = row.getDate("createdate");
	        }
	        String assignee = row.getString("assignee");  //审核会计姓名
	        String yrpg_assigneeid = row.getString("yrpg_assigneeid");  //审核会计id
	        String entitynumber = row.getString("entitynumber");  //单据标识
	        String taskid = row.getString("taskid");  //任务ID
	        String processinstanceid = row.getString("processinstanceid");  //流程实例ID
	
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(createdate);
	        int year = cal.get(Calendar.YEAR);
	        // Calendar months are zero-based, so a March date gives MONTH 2, which becomes 3 and
	        // the key "2024-03", the same form as the filter keys.
	        int month = cal.get(Calendar.MONTH) + 1;
	        String periodKey = year + "-" + (month < 10 ? "0" + month : month);
	
	        if (!period.contains(periodKey)) {
	            continue;
	        }
	
	        // 检查统计单据号在map中，当单据号相同、流程实例id不同时，更新map中的数据
	        int count = 1;
	        // A bill already seen is handled by comparing process instances. Take bill B first
	        // approved in instance P (stored under key "B"). Another B row from P adds a separate
	        // entry under "B_P_1", or "B_P_2" if that key is taken, so it counts again. A B row
	        // from another instance Q adds nothing; if it is later than the stored entry, only the
	        // assignee name and id are replaced, while the stored date and period stay.
	        if (resultMap.containsKey(billno)) {
	            Task1 existingTask = resultMap.get(billno);
	            if (existingTask.getFid().equals(processinstanceid)) {
	                String newKey = billno + "_" + processinstanceid + "_" + count;
	                while (resultMap.containsKey(newKey)) {
	                    count++;
	                    newKey = billno + "_" + processinstanceid + "_" + count;
	                }
	                resultMap.put(newKey, new Task1(billno, assignee, yrpg_assigneeid, createdate, periodKey, entitynumber, processinstanceid,0, 0, 0, 0,0));
	                continue;
	            } else {
	                long time =createdate.getTime();
	                long time2 =existingTask.getCreatedate().getTime();
	                if (time > time2) {
	                    existingTask.setAssignee(assignee);
	                    existingTask.setYrpg_assigneeid(yrpg_assigneeid);
	                }
	            }
	        } else {
	            resultMap.put(billno, new Task1(billno,assignee,yrpg_assigneeid,createdate,periodKey,entitynumber,processinstanceid, 0, 0, 0, 0,0));
	        }
	    }
	
	    // 创建一个新的 LinkedHashMap 来存储每个用户每个月每种单据类型的统计结果
	    LinkedHashMap<String, UserMonthBillCount> finalResultMap = new LinkedHashMap<>();

	    for (Map.Entry<String, Task1> entry : resultMap.entrySet()) {
	        Task1 value = entry.getValue();
	        String assignee = value.getAssignee();
	        String yrpg_assigneeid = value.getYrpg_assigneeid();
	        String periodKey = value.getPeriod();
	        String entitynumber = value.getEntitynumber();
	        if("yrpg_prepaydelaybill".equals(entitynumber)){
	        	System.out.println("124");
	        }
			// One tally per reviewer and month, for example "123_2024-03"; a reviewer active in
			// two selected months gets two report rows.
			String userMonthKey = yrpg_assigneeid + "_" + periodKey;

	        UserMonthBillCount countObj = finalResultMap.get(userMonthKey);
	        if (countObj == null) {
	            countObj = new UserMonthBillCount(yrpg_assigneeid, assignee, periodKey);
	            finalResultMap.put(userMonthKey, countObj);
	        }


	        // 根据单据类型更新对应的统计数量
	        switch (entitynumber) {
	            case "er_publicreimbursebill":
	                countObj.setYrpg_bill3(countObj.getYrpg_bill3() + 1);
	                break;
	            case "er_dailyreimbursebill":
	                countObj.setYrpg_bill2(countObj.getYrpg_bill2() + 1);
	                break;
	            case "er_tripreimbursebill":
	                countObj.setYrpg_bill1(countObj.getYrpg_bill1() + 1);
	                break;
	            case "er_checkingpaybill":
	                countObj.setYrpg_bill4(countObj.getYrpg_bill4() + 1);
	                break;
					default:
						System.out.println("11");
	        }

	        // 更新总单据数量
	        countObj.setTotalBills(countObj.getTotalBills() + 1);
	    }
	
	    DataSet resultDataSet =getResultDataSet(finalResultMap);
	    
	
	   

		return resultDataSet;
	}

	// 存储单条审批任务的内部类
    class Task1 {
        private String billno;
        private String assignee;
        private String yrpg_assigneeid;
        private Date createdate;
        private String period;
        private String entitynumber;
        /**
         * Holds the process instance id, which tells a repeat approval within the same flow from
         * an approval in a different flow of the same bill.
         */
        private String fid;
        private int monthqt;
        private int yrpg_bill1;
        private int yrpg_bill2;
        private int yrpg_bill3;
        private int yrpg_bill4;

        public Task1(String billno, String assignee, String yrpg_assigneeid, Date createdate, String period, String entitynumber,String fid,
                     int monthqt, int yrpg_bill1, int yrpg_bill2, int yrpg_bill3, int yrpg_bill4) {
            this.billno = billno;
            this.assignee = assignee;
            this.yrpg_assigneeid = yrpg_assigneeid;
            this.createdate = createdate;
            this.period = period;
            this.entitynumber = entitynumber;
            this.fid =fid;
            this.monthqt = monthqt;
            this.yrpg_bill1 = yrpg_bill1;
            this.yrpg_bill2 = yrpg_bill2;
            this.yrpg_bill3 = yrpg_bill3;
            this.yrpg_bill4 = yrpg_bill4;
        }

        public String getFid() {
            return fid;
        }

        public void setFid(String fid) {
            this.fid = fid;
        }

        public String getBillno() {
            return billno;
        }

        public void setBillno(String billno) {
            this.billno = billno;
        }

        public String getEntitynumber() {
            return entitynumber;
        }

        public void setEntitynumber(String entitynumber) {
            this.entitynumber = entitynumber;
        }

        public String getAssignee() {
            return assignee;
        }

        public void setAssignee(String assignee) {
            this.assignee = assignee;
        }

        public String getYrpg_assigneeid() {
            return yrpg_assigneeid;
        }

        public void setYrpg_assigneeid(String yrpg_assigneeid) {
            this.yrpg_assigneeid = yrpg_assigneeid;
        }

        public Date getCreatedate() {
            return createdate;
        }

        public void setCreatedate(Date createdate) {
            this.createdate = createdate;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public int getMonthqt() {
            return monthqt;
        }

        public void setMonthqt(int monthqt) {
            this.monthqt = monthqt;
        }

        public int getYrpg_bill1() {
            return yrpg_bill1;
        }

        public void setYrpg_bill1(int yrpg_bill1) {
            this.yrpg_bill1 = yrpg_bill1;
        }

        public int getYrpg_bill2() {
            return yrpg_bill2;
        }

        public void setYrpg_bill2(int yrpg_bill2) {
            this.yrpg_bill2 = yrpg_bill2;
        }

        public int getYrpg_bill3() {
            return yrpg_bill3;
        }

        public void setYrpg_bill3(int yrpg_bill3) {
            this.yrpg_bill3 = yrpg_bill3;
        }

        public int getYrpg_bill4() {
            return yrpg_bill4;
        }

        public void setYrpg_bill4(int yrpg_bill4) {
            this.yrpg_bill4 = yrpg_bill4;
        }
    }

    // 定义一个内部类来存储用户每个月每种单据类型的统计结果
    class UserMonthBillCount {
        private String userId;
        private String userName;
        private String period;
        /**
         * Counts every entry for this reviewer and month, whatever its bill type.
         */
        private int totalBills;
        private int yrpg_bill1;
        private int yrpg_bill2;
        private int yrpg_bill3;
        private int yrpg_bill4;

        public UserMonthBillCount(String userId, String userName, String period) {
            this.userId = userId;
            this.userName = userName;
            this.period = period;
            this.totalBills = 0;
            this.yrpg_bill1 = 0;
            this.yrpg_bill2 = 0;
            this.yrpg_bill3 = 0;
            this.yrpg_bill4 = 0;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public int getTotalBills() {
            return totalBills;
        }

        public void setTotalBills(int totalBills) {
            this.totalBills = totalBills;
        }

        public int getYrpg_bill1() {
            return yrpg_bill1;
        }

        public void setYrpg_bill1(int yrpg_bill1) {
            this.yrpg_bill1 = yrpg_bill1;
        }

        public int getYrpg_bill2() {
            return yrpg_bill2;
        }

        public void setYrpg_bill2(int yrpg_bill2) {
            this.yrpg_bill2 = yrpg_bill2;
        }

        public int getYrpg_bill3() {
            return yrpg_bill3;
        }

        public void setYrpg_bill3(int yrpg_bill3) {
            this.yrpg_bill3 = yrpg_bill3;
        }

        public int getYrpg_bill4() {
            return yrpg_bill4;
        }

        public void setYrpg_bill4(int yrpg_bill4) {
            this.yrpg_bill4 = yrpg_bill4;
        }
    }


    
    /**
     * Produces one row per reviewer-month, with values placed at the indexes of the matching names
     * in FIELDS. The stored id string is parsed as a long; a non-numeric id throws
     * NumberFormatException. Each row also runs its own bos_user query to fetch the reviewer's
     * number for column 0.
     */
    DataSet getResultDataSet(LinkedHashMap<String, UserMonthBillCount> billnoMap) {
		Collection<Object[]> coll = new ArrayList<Object[]>();
		for (Map.Entry<String, UserMonthBillCount> entry : billnoMap.entrySet()) {
			UserMonthBillCount value = entry.getValue();
			Object[] resultValue = new Object[FIELDS.length];
			resultValue[1]= value.getUserName();
			String userIdStr = value.getUserId();
			long userId = Long.parseLong(userIdStr);
			String number = BusinessDataServiceHelper.loadSingle("bos_user","number",new QFilter[] {new QFilter("id","=",userId)}).getString("number");
			resultValue[0] = number;
			resultValue[2]= value.getUserId();
			resultValue[3]= value.getPeriod();
			resultValue[4]= value.getTotalBills();
			resultValue[5]= value.getYrpg_bill1();
			resultValue[6]= value.getYrpg_bill2();
			resultValue[7]= value.getYrpg_bill3();
			resultValue[8]= value.getYrpg_bill4();
			coll.add(resultValue);
		}
		// The row meta built from FIELDS and DATATYPES defines the column names and types the
		// report list receives.
		RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS,DATATYPES);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		DataSet datasett = Algo.create(this.getClass().getName()).createDataSet(new Input[] {inputs});
		return datasett;
	}

}
