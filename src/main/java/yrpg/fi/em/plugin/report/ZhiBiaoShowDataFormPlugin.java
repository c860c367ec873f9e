/*
 * Fills a detail form's entry grid with the budget amounts behind one clicked report cell. On new
 * data it reads the custom parameters set by the opener. It then builds a parameterised SQL query
 * over the budget fact table, filtered by organization name, period or periods, account number and
 * change type. The result is left-joined by bill number to a union of expense and reduction bills.
 * getBgperiod maps a single-month field name to one period number, getPeriodNumbers expands the
 * month filter for the total column, and getPeriod renders that same list as quoted literals.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.sdk.plugin.Plugin;

public class ZhiBiaoShowDataFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without an organization name nothing is queried and the entry grid is left as it was
        // created.
        if(params.get("yrpg_org_name") != null){
            String yrpg_org_name = params.get("yrpg_org_name").toString();
            // This organization name is rejected with a business exception because, as its message
            // says, it is a summary budget organization whose amounts cannot be drilled into.
            if("医院队伍".equals(yrpg_org_name)){
                throw new KDBizException("医院队伍属于汇总预算组织，无法下钻发生额明细！");
            }
            String yrpg_costelem_number = params.get("yrpg_costelem_number").toString();
            String yrpg_year = params.get("yrpg_year").toString();
            // Month stays an Object because it may be null or empty, and getPeriodNumbers treats
            // that case as every period.
            Object yrpg_month = params.get("yrpg_month");
            String field_name = params.get("field_name").toString();
            DataSet resultDataSet = null;
            List<Object> sqlParams = new ArrayList<>();
            // The inner query takes the bill number from the row referenced through frefbizid when
            // that lookup gives a non-empty number, and otherwise the row's own number. It uses
            // the occupation period unless that is 0, in which case it uses the budget period.
            // Amounts are then summed per bill, period, organization, account and change type, and
            // the organization is matched by its zh_CN name.
            String sql = "select t.refbillnumber,t.refperiodid,t.forgunitid,t.faccountid,t.fctid,sum(t.famount) as famount from (" +
                    "select case when b.fbiznumber is null or b.fbiznumber='' then a.fbiznumber else b.fbiznumber end as refbillnumber, " +
                    "case when a.foccperiodid=0 then a.fbgperiodid else a.foccperiodid end as refperiodid, a.forgunitid, a.faccountid, a.famount, a.fctid from t_eb_cr1905133383822922752 a " +
                    " left join (select distinct fbizid,fbiznumber from t_eb_cr1905133383822922752) b on a.frefbizid=b.fbizid) t where " +
                    "t.forgunitid in (select fid from t_eb_structofent   where fid in (select fid from t_eb_structofent_l where flocaleid='zh_CN' and fname=?))";
            // Parameters are appended in the same order as the placeholders: organization name,
            // then the period or periods, then the cost element number.
            sqlParams.add(yrpg_org_name);
            // The total column uses every month in the filter. For example, month "1,3" and year
            // "2024" give FY2024.M01 and FY2024.M03, so the IN list becomes "?,?" with two period
            // parameters.
            if("yrpg_occur_amount_total".equals(field_name)){
                StringBuilder periodPlaceholders = new StringBuilder();
                for (String period : getPeriodNumbers(yrpg_month, yrpg_year)) {
                    if (periodPlaceholders.length() > 0) {
                        periodPlaceholders.append(",");
                    }
                    periodPlaceholders.append("?");
                    sqlParams.add(period);
                }
                sql += " and t.refperiodid in (select fid from t_eb_structofbperiod where fnumber in (" + periodPlaceholders + "))";
            }else{
                // A single-month column resolves to exactly one period number through getBgperiod.
                sql += " and t.refperiodid in (select fid from t_eb_structofbperiod where fnumber=?)";
                sqlParams.add(this.getBgperiod(yrpg_year, field_name));
            }
            // The cost element number is matched against account numbers, and change types
            // numbered Occupation are excluded. Results are ordered newest period first.
            sql += " and t.faccountid in (select fid from t_eb_structofaccount where fnumber=?) " +
                    "and t.fctid in (select fid from t_eb_structofchangetype where fnumber !='Occupation') " +
                    "group by t.refbillnumber,t.refperiodid,t.forgunitid,t.faccountid,t.fctid order by t.refperiodid desc";
            sqlParams.add(yrpg_costelem_number);
            resultDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql.toString(), sqlParams.toArray());

            // Status codes are turned into display labels, and any code not listed gets the close
            // label. The reduction table's custom columns are aliased so every branch shares one
            // column layout, and UNION also drops duplicate rows.
            String billSql = "select a.fid,a.fbillno,a.fcostcompanyid,a.FApplierID," +
                    "case a.fbillstatus when 'A' then '暂存' when 'B' then '已提交'" +
                    "when 'C' then '审核中'when 'D' then '审核未通过'when 'E' then '审核通过'" +
                    "when 'H' then '废弃'else '关闭'  end as fbillstatus,a.FDescription from " +

                    " (select m.fid,m.fbillno,m.fk_yrpg_company fcostcompanyid,m.fk_yrpg_person FApplierID," +
                    "m.fbillstatus,m.fk_yrpg_remark FDescription from tk_yrpg_bgreduce m" +
                    " union " +
                    "(select m.fid,m.fbillno,m.fcostcompanyid,m.FApplierID," +
                    "m.fbillstatus,m.FDescription from t_er_applyprojectbill m)" +
                    " union " +
                    "(select m.fid,m.fbillno,m.fcostcompanyid,m.FApplierID," +
                    "m.fbillstatus,m.FDescription from t_er_contractbill m)" +
                    " union " +
                    "(select m.fid,m.fbillno,m.fcostcompanyid,m.FApplierID," +
                    "m.fbillstatus,m.FDescription from t_er_dailyapplybill m)" +
                    " union " +
                    "(select m.fid,m.fbillno,m.fcostcompanyid,m.FApplierID," +
                    "m.fbillstatus,m.FDescription from t_er_dailyreimbursebill m)" +
                    " union " +
                    "(select m.fid,m.fbillno,m.fcostcompanyid,m.FApplierID," +
                    "m.fbillstatus,m.FDescription " +
                    " from t_er_pubreimbill m)" +
                    " union " +
                    "(select fid,fbillno,fcostcompanyid,FApplierID," +
                    "fbillstatus,FDescription from T_ER_ReqBill)" +
                    " union " +
                    "(select fid,fbillno,fcostcompanyid,FApplierID," +
                    "fbillstatus,FDescription from T_ER_ReimburseBill)" +
                    ") a";

            DataSet result5 = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), billSql);

            // A left join keeps every amount row even when no bill has a matching number, and
            // those rows then carry null bill fields. Only the selected columns survive the join.
            resultDataSet = resultDataSet.leftJoin(result5).on("refbillnumber", "fbillno")
                    .select(new String[]{"refbillnumber", "refperiodid", "forgunitid", "faccountid", "famount", "fctid"},
                            new String[]{"fid", "fbillno", "fcostcompanyid", "FApplierID"})
                    .finish();


            DynamicObjectCollection resultData = ORM.create().toPlainDynamicObjectCollection(resultDataSet.copy());
            int rowIndex = 0;
            for(DynamicObject data : resultData){
                // Row 0 is written without adding a row. Each later result first appends one, so
                // rowIndex stays equal to the new row's index.
                if (rowIndex > 0){
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity("yrpg_entryentity");
                    entryentity.addNew();
                }
                getView().getModel().setValue("yrpg_id", data.getString("fid"), rowIndex);
                getView().getModel().setValue("yrpg_billno", data.getString("fbillno"), rowIndex);
                getView().getModel().setValue("yrpg_company", data.getLong("fcostcompanyid"), rowIndex);
                getView().getModel().setValue("yrpg_applier", data.getLong("FApplierID"), rowIndex);

                getView().getModel().setValue("yrpg_org", data.getLong("forgunitid"), rowIndex);
                getView().getModel().setValue("yrpg_account", data.getLong("faccountid"), rowIndex);
                getView().getModel().setValue("yrpg_occur_amount", data.getBigDecimal("famount"), rowIndex);
                getView().getModel().setValue("yrpg_period", data.getLong("refperiodid"), rowIndex);
                // Every row gets the same fixed currency value.
                getView().getModel().setValue("yrpg_currency", 1, rowIndex);
                rowIndex = rowIndex + 1;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Maps a single-month field name to a period number for the given year. For example, with year
     * "2024", yrpg_occur_amount3 gives FY2024.M03, yrpg_occur_pre_amount11 gives FY2023.M11 and
     * yrpg_occur_next_amount2 gives FY2025.M02. Any other field name returns only the prefix,
     * FY2024.M. A non-numeric year throws NumberFormatException only in the previous-year and
     * next-year branches.
     */
    public static String getBgperiod(String year, String field_name){
        String bgperiod ="FY" + year + ".M";
        if("yrpg_occur_amount1".equals(field_name)){
            bgperiod += "01";
        }else if("yrpg_occur_amount2".equals(field_name)){
            bgperiod += "02";
        }else if("yrpg_occur_amount3".equals(field_name)){
            bgperiod += "03";
        }else if("yrpg_occur_amount4".equals(field_name)){
            bgperiod += "04";
        }else if("yrpg_occur_amount5".equals(field_name)){
            bgperiod += "05";
        }else if("yrpg_occur_amount6".equals(field_name)){
            bgperiod += "06";
        }else if("yrpg_occur_amount7".equals(field_name)){
            bgperiod += "07";
        }else if("yrpg_occur_amount8".equals(field_name)){
            bgperiod += "08";
        }else if("yrpg_occur_amount9".equals(field_name)){
            bgperiod += "09";
        }else if("yrpg_occur_amount10".equals(field_name)){
            bgperiod += "10";
        }else if("yrpg_occur_amount11".equals(field_name)){
            bgperiod += "11";
        }else if("yrpg_occur_amount12".equals(field_name)){
            bgperiod += "12";
        }else if("yrpg_occur_pre_amount11".equals(field_name)){
           return "FY" + (Integer.parseInt(year) - 1) + ".M11";
        }else if("yrpg_occur_pre_amount12".equals(field_name)){
            return "FY" + (Integer.parseInt(year) - 1) + ".M12";
        }else if("yrpg_occur_next_amount1".equals(field_name)){
            return "FY" +  (Integer.parseInt(year) + 1) + ".M01";
        }else if("yrpg_occur_next_amount2".equals(field_name)){
            return "FY" +  (Integer.parseInt(year) + 1) + ".M02";
        }
        return bgperiod;
    }

    /**
     * Renders the period numbers as a comma-separated list of quoted SQL literals, doubling any
     * single quote. For example, month "1,3" and year "2024" give 'FY2024.M01','FY2024.M03'.
     */
    public static String getPeriod(Object month, String year){
        StringBuilder monthParam = new StringBuilder();
        for (String period : getPeriodNumbers(month, year)) {
            if (monthParam.length() > 0) {
                monthParam.append(",");
            }
            monthParam.append("'").append(period.replace("'", "''")).append("'");
        }
        return monthParam.toString();
    }

    private static List<String> getPeriodNumbers(Object month, String year){
        List<String> periods = new ArrayList<>();
        // Month is a comma-separated list. Besides the four special tokens, any non-empty token is
        // parsed as a month number and zero-padded, so "5" gives FY2024.M05 for 2024. A
        // non-numeric token throws NumberFormatException, and empty tokens are skipped.
        if(month != null && month.toString().length() > 0) {
            String[] months = month.toString().split(",");
            for (String mon : months) {
                // -11/-12 为上一年的11、12月，+1/+2 为下一年的1、2月
                if("-11".equals(mon)){
                    periods.add("FY" + (Integer.parseInt(year) - 1) + ".M11");
                }else if("-12".equals(mon)){
                    periods.add("FY" + (Integer.parseInt(year) - 1) + ".M12");
                }else if("+1".equals(mon)){
                    periods.add("FY" + (Integer.parseInt(year) + 1) + ".M01");
                }else if("+2".equals(mon)){
                    periods.add("FY" + (Integer.parseInt(year) + 1) + ".M02");
                }else if(mon.length() > 0) {
                    periods.add("FY" + year + ".M" + String.format("%02d", Integer.parseInt(mon)));
                }
            }
        }else{
            // With no month filter, 16 periods are used: the two months on each side of the year,
            // then its twelve months in order. For 2024 the list runs FY2023.M11, FY2023.M12,
            // FY2025.M01, FY2025.M02, then FY2024.M01 to FY2024.M12.
            periods.add("FY" + (Integer.parseInt(year) - 1) + ".M11");
            periods.add("FY" + (Integer.parseInt(year) - 1) + ".M12");
            periods.add("FY" + (Integer.parseInt(year) + 1) + ".M01");
            periods.add("FY" + (Integer.parseInt(year) + 1) + ".M02");
            for (int i = 1; i <= 12; i++) {
                periods.add("FY" + year + ".M" + String.format("%02d", i));
            }
        }
        return periods;
    }
}
