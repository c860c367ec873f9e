/*
 * Builds a per-approver quality-inspection report. For the chosen users and date range, it finds
 * their SSCApprove approvals of four bill entity types and follows each approval's task to that
 * task's quality-check point records. For each task it records whether any checked point failed,
 * and how many distinct failing points carry each of seven point numbers. query drives the flow:
 * workflow comments, then task history (converted by transformdatasettype), then point records
 * filtered by filtertime, then per-task tallies kept in datacount and turned into a DataSet by
 * GetResultDataSetType. The tallies are left-joined back onto the approvals and summed per
 * approver, and FinalDataSetType adds each user's name, number and reject rate. Algo DataSets are
 * copied before iteration because reading one consumes it.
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
 *
 * @Description :质检检验合格报表
 * @Project : yrpg
 */
public class StatisticsInspectReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Column schema for the task-history DataSet built by transformdatasettype; names and types
     * pair up by position, so each name array and its type array must keep the same length and
     * order.
     */
    private static final String[] FIELD2 = {"taskid", "unpassreasondesc", "billnumber", "id"};
    private static final DataType[] DATATYPE2 = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType};
    /**
     * Schema of the per-task tally DataSet: task key, pass flag, reject flag and seven
     * failing-point counters.
     */
    private static final String[] FIELD = {"qualitycheck", "yrpg_passqty", "yrpg_rejectqty", "yrpg_textfield1", "yrpg_textfield2", "yrpg_textfield3", "yrpg_textfield4", "yrpg_textfield5", "yrpg_textfield6", "yrpg_textfield7"};
    private static final DataType[] DATATYPE = {DataType.LongType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType};
    /**
     * Schema of the final report rows; index 12 holds the reject rate as formatted text rather
     * than a number.
     */
    private static final String[] FIELD3 = {"yrpg_name", "yrpg_usernumber", "yrpg_userid", "yrpg_passqty", "yrpg_rejectqty", "yrpg_textfield1", "yrpg_textfield2", "yrpg_textfield3", "yrpg_textfield4", "yrpg_textfield5", "yrpg_textfield6", "yrpg_textfield7", "yrpg_rate"};
    private static final DataType[] DATATYPE3 = {DataType.StringType, DataType.StringType, DataType.LongType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.StringType};
    /**
     * Schema of the time-filtered point records; qualitycheck and point are stored here as
     * strings.
     */
    private static final String[] FIELD4 = {"qualitycheck", "point", "ischeckok", "reviewmethod", "datetime"};
    private static final DataType[] DATATYPE4 = {DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.DateType};

    /**
     * Both dates and the user selection are required, and the dates are checked first, so with
     * both missing the date message is shown. The result has one row per approver, grouped by
     * assignee name and user id, with summed pass and reject task counts and the per-number
     * failing-point counts.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObjectCollection userbt = filter.getDynamicObjectCollection("yrpg_userbt");
        Date begin = filter.getDate("begin");
        Date end = filter.getDate("end");
        if (begin==null || end==null) {
            throw new KDBizException("请选择时间！（重新选择）");
        }
        // The bounds are reduced to day strings, which filtertime parses back, so the range test
        // ignores time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedBegin = sdf.format(begin);
        String formattedEnd = sdf.format(end);

        HashSet<Object> usersss = new HashSet<>();

        // Only a null selection is rejected; an empty collection passes through and gives an empty
        // id set for the filter.
        if (userbt == null) {
            throw new KDBizException("提交人不能为空！");
        } else {
            for (DynamicObject u : userbt) {
                long id = u.getLong("id");
                usersss.add(id);
            }
        }

        Set<Object> entityname = new HashSet<>();
        entityname.add("er_publicreimbursebill");
        entityname.add("er_dailyreimbursebill");
        entityname.add("er_tripreimbursebill");
        entityname.add("er_checkingpaybill");

        HashSet<String> Approve = new HashSet<>();
        Approve.add("SSCApprove");

        HashSet<String> statue = new HashSet<>();
        statue.add("approve");
        // The four filters are combined with AND: selected users, category SSCApprove, the four
        // bill entity types and handle state approve.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "wf_hicomment", "billno,entitynumber,assignee,userid,createdate,message,activityname,taskid,handlestate,category,time",
                new QFilter[]{(new QFilter("userid", "in", usersss)), (new QFilter("category", "in", Approve)), (new QFilter("entitynumber", "in", entityname)),(new QFilter("handlestate", "in", statue))}, null);
        //任务执行结果（执行时间和执行结果）
        DataSet RWZXJGDataSet = dataSet.copy();

        // The copy taken just above keeps the approval rows for the join at the end, because the
        // loop below consumes dataSet.
        HashSet<Object> taskidSet = new HashSet<>();
        //得到任务id
        for (Row row : dataSet) {
            Object taskid = row.getLong("taskid");
            // Task ids are collected as strings to filter task_taskhistory.assignid, which the
            // next query renames to taskid.
            taskidSet.add(taskid.toString());
        }
        //得到任务管理（未过原因、单据编号）
        DataSet RWGLDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "task_taskhistory", "unpassreasondesc,billnumber,assignid as taskid,id",
                new QFilter[]{(new QFilter("assignid", "in", taskidSet))}, null);
        //改变类型
        DataSet transformdatasettype = transformdatasettype(RWGLDataSet);
        // transformdatasettype turns taskid into a long so it can be joined with the approvals'
        // taskid; the copy survives the loop below, which consumes the original.
        DataSet RWGLDataSetcopy = transformdatasettype.copy();
        // Task-history ids link the point records (their qualitycheck field) and are joined again
        // later as qualitycheck.
        HashSet<Object> messageid = new HashSet<>();
        for (Row me : transformdatasettype) {
            Long id = me.getLong("id");
            messageid.add(id);
        }
        //点位
        DataSet messageDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "task_qualitymessagerecord", "qualitycheck,point,ischeckok,reviewmethod,entryentity.datetime as datetime,handlemethod,time",
                new QFilter[]{(new QFilter("qualitycheck", "in", messageid))}, null);

        //根据时间范围筛选
        DataSet filtertime = filtertime(messageDataSet,formattedBegin,formattedEnd);
        //按任务汇总合格与不合格点位
        HashMap<Object, datacount> pointdata = new HashMap<>();
        // One tally per task, keyed by the qualitycheck string. Example: a task with points A
        // (passed), B (failed, number ZJ003) and a repeated row for B ends with pass 0, reject 1
        // and textfield3 = 1. Once any point fails, the task stays rejected.
        for (Row p : filtertime) {
            String RWid = p.getString("qualitycheck");
            long pointid = p.getLong("point");
            String condition = p.getString("ischeckok");
            String reviewMethod = p.getString("reviewmethod");

            if (pointdata.containsKey(RWid)) {
                datacount data = pointdata.get(RWid);
                if ("1".equals(reviewMethod) || "2".equals(reviewMethod) || "3".equals(reviewMethod) || "4".equals(reviewMethod)) {
                    continue;
                }

                // Each point id is counted once per task, so repeated rows for the same point do
                // not inflate the counters.
                if (data.getProcessedPointIds().contains(pointid)) {
                    continue;
                }

                // Only the text "false" counts as a failure; any other value, including null,
                // leaves the task as passed.
                if ("false".equals(condition)) {
                    // One load per newly seen failing point; a number outside ZJ001 to ZJ007 sets
                    // the reject flag but bumps no counter.
                    String pointname = getPointname(pointid);
                    data.setIfHG(0);
                    data.setIfbHG(1);
                    switch (pointname) {
                        case "ZJ001":
                            data.setYrpg_textfield1(data.getYrpg_textfield1() + 1);
                            break;
                        case "ZJ002":
                            data.setYrpg_textfield2(data.getYrpg_textfield2() + 1);
                            break;
                        case "ZJ003":
                            data.setYrpg_textfield3(data.getYrpg_textfield3() + 1);
                            break;
                        case "ZJ004":
                            data.setYrpg_textfield4(data.getYrpg_textfield4() + 1);
                            break;
                        case "ZJ005":
                            data.setYrpg_textfield5(data.getYrpg_textfield5() + 1);
                            break;
                        case "ZJ006":
                            data.setYrpg_textfield6(data.getYrpg_textfield6() + 1);
                            break;
                        case "ZJ007":
                            data.setYrpg_textfield7(data.getYrpg_textfield7() + 1);
                            break;
                    }
                }
                // The point is marked even when it passed, so the first row seen for a point
                // decides it and a later failing row for that point is ignored.
                data.getProcessedPointIds().add(pointid);
            } else {
                // A tally starts as passed (1, 0) with all counters zero; it is stored only after
                // the checks below, so a row skipped here leaves no entry for the task.
                datacount newData = new datacount(RWid, 1, 0, 0, 0, 0, 0, 0,0,0);
                if ("1".equals(reviewMethod) || "2".equals(reviewMethod) || "3".equals(reviewMethod) || "4".equals(reviewMethod)) {
                    continue;
                }
                if ("false".equals(condition)) {
                    newData.setIfHG(0);
                    newData.setIfbHG(1);
                    String pointname = getPointname(pointid);
                    switch (pointname) {
                        case "ZJ001":
                            newData.setYrpg_textfield1(1);
                            break;
                        case "ZJ002":
                            newData.setYrpg_textfield2(1);
                            break;
                        case "ZJ003":
                            newData.setYrpg_textfield3(1);
                            break;
                        case "ZJ004":
                            newData.setYrpg_textfield4(1);
                            break;
                        case "ZJ005":
                            newData.setYrpg_textfield5(1);
                            break;
                        case "ZJ006":
                            newData.setYrpg_textfield6(1);
                            break;
                        case "ZJ007":
                            newData.setYrpg_textfield7(1);
                            break;
                    }
                }
                // Recording the first point means later rows for it hit the duplicate check in the
                // branch above.
                newData.getProcessedPointIds().add(pointid); // Add the PointId to the set
                pointdata.put(RWid, newData);
            }
        }
        // 输出结果
        DataSet dataSet1 = GetResultDataSetType(pointdata);
        // The left join keeps every approval, even one without task history; the history id
        // becomes qualitycheck for the next join, and assignee is renamed for grouping.
        DataSet finish1 = RWZXJGDataSet.leftJoin(RWGLDataSetcopy).on("taskid", "taskid").select(new String[]{"assignee as yrpg_name", "userid", "taskid", "id as qualitycheck"}).finish();
        // Attaches the per-task tallies; approvals whose task had no point record left after
        // filtertime get null counts here.
        DataSet finish2 = finish1.leftJoin(dataSet1).on("qualitycheck", "qualitycheck").select(new String[]{"yrpg_name", "userid as yrpg_userid", "taskid", "qualitycheck", "yrpg_passqty", "yrpg_rejectqty", "yrpg_textfield1", "yrpg_textfield2", "yrpg_textfield3", "yrpg_textfield4",
                "yrpg_textfield5", "yrpg_textfield6", "yrpg_textfield7"}).finish();
        // Summing the per-task flags gives, per approver, yrpg_passqty = tasks with no failing
        // point and yrpg_rejectqty = tasks with at least one failing point.
        DataSet finish = finish2.groupBy(new String[]{"yrpg_name", "yrpg_userid"}).sum("yrpg_passqty").sum("yrpg_rejectqty").sum("yrpg_textfield1").sum("yrpg_textfield2").sum("yrpg_textfield3")
                .sum("yrpg_textfield4").sum("yrpg_textfield5").sum("yrpg_textfield6").sum("yrpg_textfield7").finish();
        // Replaces the grouped assignee name with the user's name and number and adds the reject
        // rate.
        DataSet LastDataSetff = FinalDataSetType(finish);

        return LastDataSetff;
    }


    /**
     * Builds the final rows in FIELD3 order. Each user id is resolved through a map of every
     * bos_user, so one load serves all rows instead of one query per row.
     */
    DataSet FinalDataSetType(DataSet finish2) {
        Collection<Object[]> coll = new ArrayList<>();
        DynamicObject[] userdataset1 = BusinessDataServiceHelper.load("bos_user", "id,number,name", null);
        // Collectors.toMap throws IllegalStateException if two loaded users share an id.
        Map<Long, DynamicObject> userdatasetMap1 = Arrays.stream(userdataset1).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        for (Row da : finish2) {
            Object[] resultValue = new Object[FIELD3.length];
            // The grouped user id is read as text and parsed; it must be present in the user map
            // for searchuser to succeed.
            Long userid = Long.valueOf(da.getString("yrpg_userid"));
            HashMap<String, String> searchuser2 = searchuser(userid,userdatasetMap1);
            String username2 = searchuser2.get("name");
            String number2 = searchuser2.get("number");
            resultValue[0] = username2;
            resultValue[1] = number2;
            resultValue[2] = da.getString("yrpg_userid");
            String ifHG = da.getString("yrpg_passqty");
            String reifHG = da.getString("yrpg_rejectqty");
            // The pass and reject quantities and the rate are filled only when both sums are
            // present; otherwise columns 3, 4 and 12 stay null.
            if (ifHG != null && reifHG != null) {
                int passQty = Integer.parseInt(ifHG);
                int rejectQty = Integer.parseInt(reifHG);
                // Example: pass 3 and reject 1 give 1.0 / 4 * 100 = 25.0, formatted as "25.00%".
                // When both are zero the division is 0.0 / 0, which is NaN, and the text becomes
                // "NaN%".
                double rejectRate = ((double) rejectQty / ( passQty+ rejectQty)) * 100;
                resultValue[3] = passQty;
                resultValue[4] = rejectQty;
                String rejectRatePercent = String.format("%.2f%%", rejectRate);
                resultValue[12] = rejectRatePercent;
            }
            resultValue[5] = da.getString("yrpg_textfield1");
            resultValue[6] = da.getString("yrpg_textfield2");
            resultValue[7] = da.getString("yrpg_textfield3");
            resultValue[8] = da.getString("yrpg_textfield4");
            resultValue[9] = da.getString("yrpg_textfield5");
            resultValue[10] = da.getString("yrpg_textfield6");
            resultValue[11] = da.getString("yrpg_textfield7");
            coll.add(resultValue);
        }
        // The rows are wrapped as an Algo DataSet with the FIELD3 schema, so value positions must
        // match FIELD3.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELD3, DATATYPE3);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet datasett = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        return datasett;
    }

    /**
     * Converts the tally map into a DataSet with the FIELD schema. The string key is parsed back
     * to a Long so it joins with the task-history id, and row order follows HashMap iteration,
     * which the later join does not depend on.
     */
    DataSet GetResultDataSetType(HashMap<Object, datacount> pointdata) {
        Collection<Object[]> coll = new ArrayList<>();
        for (Map.Entry<Object, datacount> entry : pointdata.entrySet()) {
            Object[] resultValue = new Object[FIELD.length];
            datacount value = entry.getValue();
            resultValue[0] = Long.valueOf(value.getRWid());
            resultValue[1] = value.getIfHG();
            resultValue[2] = value.getIfbHG();
            resultValue[3] = value.getYrpg_textfield1();
            resultValue[4] = value.getYrpg_textfield2();
            resultValue[5] = value.getYrpg_textfield3();
            resultValue[6] = value.getYrpg_textfield4();
            resultValue[7] = value.getYrpg_textfield5();
            resultValue[8] = value.getYrpg_textfield6();
            resultValue[9] = value.getYrpg_textfield7();
            coll.add(resultValue);
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELD, DATATYPE);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet datasett = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        return datasett;
    }

    /**
     * Loads only the number of a task_checkingpoint by id; query calls this for each failing point
     * the first time it is seen in a task.
     */
    private String getPointname(long pointid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pointid, "task_checkingpoint", "number");
        String number = object.getString("number");
        return number;
    }

    /**
     * Rebuilds the task-history rows with taskid as a long, matching the approvals' taskid type
     * for the join; a taskid that is not numeric makes Long.parseLong throw NumberFormatException.
     */
    DataSet transformdatasettype(DataSet RWGLDataSet) {
        Collection<Object[]> coll = new ArrayList<>();
        for (Row f : RWGLDataSet) {
            Object[] resultValue = new Object[FIELD2.length];
            String taskid = f.getString("taskid");
            long taskidLong = Long.parseLong(taskid);
            resultValue[0] = taskidLong;
            resultValue[1] = f.getString("unpassreasondesc");
            resultValue[2] = f.getString("billnumber");
            resultValue[3] = f.getLong("id");
            coll.add(resultValue);
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELD2, DATATYPE2);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet datasett = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        return datasett;
    }

    /**
     * Mutable tally for one task. ifHG and ifbHG act as a pass/reject pair that starts at 1/0 and
     * flips to 0/1 on the first failing point, never flipping back. The seven counters count
     * distinct failing points by point number, and processedPointIds holds the point ids already
     * seen for this task.
     */
    class datacount {
        private String RWid;
        private int ifbHG;
        private int ifHG;
        private int yrpg_textfield1;
        private int yrpg_textfield2;
        private int yrpg_textfield3;
        private int yrpg_textfield4;
        private int yrpg_textfield5;
        private int yrpg_textfield6;
        private int yrpg_textfield7;
        private Set<Long> processedPointIds;

        /**
         * processedPointIds starts empty for every instance, so point deduplication applies per
         * task, not across tasks.
         */
        public datacount(String RWid, int ifHG,int ifbHG, int yrpg_textfield1, int yrpg_textfield2, int yrpg_textfield3, int yrpg_textfield4, int yrpg_textfield5, int yrpg_textfield6, int yrpg_textfield7) {
            this.RWid = RWid;
            this.ifHG = ifHG;
            this.yrpg_textfield1 = yrpg_textfield1;
            this.yrpg_textfield2 = yrpg_textfield2;
            this.yrpg_textfield3 = yrpg_textfield3;
            this.yrpg_textfield4 = yrpg_textfield4;
            this.yrpg_textfield5 = yrpg_textfield5;
            this.yrpg_textfield6 = yrpg_textfield6;
            this.yrpg_textfield7 = yrpg_textfield7;
            this.processedPointIds = new HashSet<>(); // Initialize the set
        }

        public String getRWid() {
            return RWid;
        }

        public void setRWid(String RWid) {
            this.RWid = RWid;
        }

        public int getIfHG() {
            return ifHG;
        }

        public void setIfHG(int ifHG) {
            this.ifHG = ifHG;
        }

        public int getYrpg_textfield1() {
            return yrpg_textfield1;
        }

        public void setYrpg_textfield1(int yrpg_textfield1) {
            this.yrpg_textfield1 = yrpg_textfield1;
        }

        public int getYrpg_textfield2() {
            return yrpg_textfield2;
        }

        public void setYrpg_textfield2(int yrpg_textfield2) {
            this.yrpg_textfield2 = yrpg_textfield2;
        }

        public int getYrpg_textfield3() {
            return yrpg_textfield3;
        }

        public void setYrpg_textfield3(int yrpg_textfield3) {
            this.yrpg_textfield3 = yrpg_textfield3;
        }

        public int getYrpg_textfield4() {
            return yrpg_textfield4;
        }

        public void setYrpg_textfield4(int yrpg_textfield4) {
            this.yrpg_textfield4 = yrpg_textfield4;
        }

        public int getYrpg_textfield5() {
            return yrpg_textfield5;
        }

        public void setYrpg_textfield5(int yrpg_textfield5) {
            this.yrpg_textfield5 = yrpg_textfield5;
        }

        public int getYrpg_textfield6() {
            return yrpg_textfield6;
        }

        public void setYrpg_textfield6(int yrpg_textfield6) {
            this.yrpg_textfield6 = yrpg_textfield6;
        }

        public int getYrpg_textfield7() {
            return yrpg_textfield7;
        }

        public void setYrpg_textfield7(int yrpg_textfield7) {
            this.yrpg_textfield7 = yrpg_textfield7;
        }
        public void setIfbHG(int ifbHG) {
            this.ifbHG = ifbHG;
        }
        public int getIfbHG() {
            return ifbHG;
        }
        public Set<Long> getProcessedPointIds() {
            return processedPointIds;
        }

        public void setProcessedPointIds(Set<Long> processedPointIds) {
            this.processedPointIds = processedPointIds;
        }
    }
    /**
     * Drops records with handle method 1 or 2 or review method 1 to 4, then keeps those whose day
     * lies within begin to end, both ends inclusive. The day comes from the entry datetime,
     * falling back to the record's time when that is null.
     */
    DataSet filtertime(DataSet finish2,String begint,String endt) throws ParseException {
        Collection<Object[]> coll = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for(Row f: finish2){
            Object[] resultValue = new Object[FIELD4.length];

            String handlemethod = f.getString("handlemethod");
            if ("1".equals(handlemethod) || "2".equals(handlemethod)) {
                continue;
            }
            String reviewMethod = f.getString("reviewmethod");
            if ("1".equals(reviewMethod) || "2".equals(reviewMethod) || "3".equals(reviewMethod) || "4".equals(reviewMethod)) {
                continue;
            }
            // Formatting and reparsing truncates to the day: an entry at 18:30 on the end day
            // becomes midnight of that day, equals endDate and is kept.
            Date endtime = f.getDate("datetime");
            String endDateStr;
            if (endtime==null) {
                Date time = f.getDate("time");
               endDateStr = sdf.format(time);
            }else {
                endDateStr = sdf.format(endtime);
            }
            // The bounds are parsed again on every row; the results are the same each time, so
            // this only costs work.
            Date startDate = sdf.parse(begint);
            Date endDate = sdf.parse(endt);
            Date parsedEndDate = sdf.parse(endDateStr);
            if (parsedEndDate.compareTo(startDate) >= 0 && parsedEndDate.compareTo(endDate) <= 0) {
                resultValue[0] = f.getString("qualitycheck");
                resultValue[1] = f.getString("point");
                resultValue[2] = f.getString("ischeckok");
                resultValue[3] = f.getString("reviewmethod");
                // The stored datetime is the entry value itself, so it is null for rows that used
                // the time fallback.
                resultValue[4] = f.getDate("datetime");
                coll.add(resultValue);
            }
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELD4, DATATYPE4);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet datasett = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        return datasett;
    }
    /**
     * Returns the user's name and number under the keys "name" and "number". The id must be in the
     * map: a missing id gives a null object, and getString on it throws NullPointerException.
     */
    HashMap<String, String> searchuser(Long id,Map<Long, DynamicObject> billMap) {
        DynamicObject object = billMap.get(id);
        String name = object.getString("name");
        String number = object.getString("number");
        HashMap<String, String> aha = new HashMap<>();
        aha.put("name", name);
        aha.put("number", number);
        return aha;
    }
}
