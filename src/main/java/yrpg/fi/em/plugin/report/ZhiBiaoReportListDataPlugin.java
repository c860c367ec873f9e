/*
 * Builds and runs one SQL query over t_budget_table2 that returns, for each organization and cost
 * account, opening, issued, adjusted, reserved and actual amounts for a year plus the two months
 * before and after it. query turns the year, month and organization filters into quoted lists and
 * writes the select list, the base derived table t and the joins t1, t14 and t15. It passes the
 * same StringBuilder through appendYuSuanXiaDaSql and appendFaShenSql, which each add sixteen
 * single-period left joins. Every join matches on fid1, the org, account and period numbers joined
 * together, and a final group by folds the periods into one row per account.
 */
package yrpg.fi.em.plugin.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

/**
 * Report data plugin: the report framework calls query to get the rows and getColumns to get the
 * column list. Only query reads the filter, and neither method reads or writes the fields below.
 */
public class ZhiBiaoReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

	private String TAG_NAME = "dynamic_rpt_column_bill";

	private String[] SELECTED_FIELD = { "billno", "billstatus", "createtime", "pricefield", "qtyfield", "unitfield" };

	/**
	 * Static ThreadLocal, so each request thread holds its own flag. It starts as null until some
	 * code sets it, and a pooled thread keeps whatever value was left on it unless that value is
	 * removed.
	 */
	private static ThreadLocal<Boolean> isAddTotalColumn = new ThreadLocal<>();

	/**
	 * Second per-thread flag, with the same null start and the same per-thread scope as the one
	 * above.
	 */
	private static ThreadLocal<Boolean> isHideDynamicColumn = new ThreadLocal<>();

	/**
	 * Builds the whole SQL text in one StringBuilder and returns the DataSet from running it.
	 * Steps in order: check the year, build monthParam and orgParam, write the select list, the
	 * base table t and the t1 join, append the sixteen issued-amount joins, join t14 and t15,
	 * append the sixteen actual-amount joins, then group. A blank year throws KDBizException
	 * before any SQL is built. A year that is not an integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		FilterInfo filter = queryParam.getFilter();
		String year = filter.getString("yrpg_year"); // 预算年份
		// The year is required because every period code below is built from it; there is no
		// default year.
		if (StringUtil.isEmpty(year)) {
			throw new KDBizException("请输入预算年份查询！");
		}
		// The raw month string is kept as it is and also passed to the two append helpers, which
		// search it for comma-wrapped tokens. monthParam below is only the SQL list derived from
		// it.
		String month = filter.getString("yrpg_month"); // 月份
		StringBuilder monthParam = new StringBuilder();
		// A non-blank month is split on commas into tokens -11, -12, +1, +2 or 1 to 12, and each
		// token becomes one quoted period code. Example with year 2024 and month ',-12,3,': split
		// gives '', '-12' and '3', the empty first token adds nothing, and the result is
		// 'FY2023.M12','FY2024.M03'.
		if (StringUtil.isNotEmpty(month)) {
			// -11,-12,+1,+2,1,2,3,4,5,6,7,8,9,10,11,12,
			String[] months = month.split(",");
			// A comma goes in before an entry only once monthParam already holds something, so the
			// list never starts with a comma.
			for (String mon : months) {
				if (monthParam.length() > 0) {
					monthParam.append(",");
				}
				// Signed tokens shift the year. -11 and -12 map to November and December of the
				// year before, and +1 and +2 map to January and February of the year after, so
				// year 2024 with +2 yields 'FY2025.M02'.
				if ("-11".equals(mon)) {
					monthParam.append("'FY" + (Integer.parseInt(year) - 1) + ".M11'");
				} else if ("-12".equals(mon)) {
					monthParam.append("'FY" + (Integer.parseInt(year) - 1) + ".M12'");
				} else if ("+1".equals(mon)) {
					monthParam.append("'FY" + (Integer.parseInt(year) + 1) + ".M01'");
				} else if ("+2".equals(mon)) {
					monthParam.append("'FY" + (Integer.parseInt(year) + 1) + ".M02'");
				} else if (mon.length() > 0) {
					monthParam
							.append("'FY" + year + ".M" + String.format("%02d", Integer.parseInt(mon)) + "'");
				}
			}
		} else {
			// With no month chosen, the list holds all sixteen periods the report has columns for:
			// the last two months of the year before, the first two of the year after, and the
			// twelve months of the year itself. For 2024 that is
			// 'FY2023.M11','FY2023.M12','FY2025.M01','FY2025.M02', then 'FY2024.M01' to
			// 'FY2024.M12'. The comma at the end of the first append separates the two groups.
			monthParam.append("'FY" + (Integer.parseInt(year) - 1) + ".M11','" + "FY"
					+ (Integer.parseInt(year) - 1) + ".M12','" + "FY"
					+ (Integer.parseInt(year) + 1) + ".M01','" + "FY"
					+ (Integer.parseInt(year) + 1) + ".M02',");
			monthParam.append("'FY" + year + ".M01','" + "FY" + year + ".M02','" + "FY" + year + ".M03','"
					+ "FY" + year + ".M04','" + "FY" + year + ".M05','" + "FY" + year + ".M06','" + "FY"
					+ year + ".M07','" + "FY" + year + ".M08','" + "FY" + year + ".M09','" + "FY" + year
					+ ".M10','" + "FY" + year + ".M11','" + "FY" + year + ".M12'");
		}
		// Selected organizations. Only their name field is used, and it is matched against
		// forg_name in the base table t.
		DynamicObjectCollection orgList = filter.getDynamicObjectCollection("yrpg_org");
		StringBuilder orgParam = new StringBuilder();
		// A null or empty selection leaves orgParam empty, the org condition is then left out, and
		// all organizations are returned.
		if (orgList != null && orgList.size() > 0) {
			// Each name is wrapped in single quotes and any quote inside it is doubled, so a name
			// A'B becomes 'A''B' inside the IN list.
			for (DynamicObject org : orgList) {
				if (orgParam.length() > 0) {
					orgParam.append(",");
				}
				// 单引号转义，防止拼接SQL出错
				orgParam.append("'" + String.valueOf(org.getString("name")).replace("'", "''") + "'");
			}
		}

		// Every amount column is summed across the rows grouped into one org and account, then
		// cast with decimal(...,20,2) to 20 digits with two decimals. The aliases here become the
		// DataSet column names. The table aliases they read (t1 to t27, k1 to k8) are defined only
		// by joins added later, so renaming an alias means changing both places.
		StringBuilder sql = new StringBuilder();
		sql.append(
				"select t.yrpg_org_name,t.yrpg_first_costelem_name,t.yrpg_costelem_number,t.yrpg_costelem_name");
		// t1 supplies the opening amount; it is the only joined table that is grouped before the
		// join.
		sql.append(",decimal(sum(t1.yrpg_begin_amount),20,2) yrpg_begin_amount"); // 年初金额
		// t2 to t13 are the issued amounts for months 1 to 12 of the chosen year, in that order.
		// t2 reads FY<year>.M01 and t13 reads FY<year>.M12.
		sql.append(",decimal(sum(t2.yrpg_budget_issue),20,2) yrpg_budget_issue1"); // 各月份预算下达
		sql.append(",decimal(sum(t3.yrpg_budget_issue),20,2) yrpg_budget_issue2");
		sql.append(",decimal(sum(t4.yrpg_budget_issue),20,2) yrpg_budget_issue3");
		sql.append(",decimal(sum(t5.yrpg_budget_issue),20,2) yrpg_budget_issue4");
		sql.append(",decimal(sum(t6.yrpg_budget_issue),20,2) yrpg_budget_issue5");
		sql.append(",decimal(sum(t7.yrpg_budget_issue),20,2) yrpg_budget_issue6");
		sql.append(",decimal(sum(t8.yrpg_budget_issue),20,2) yrpg_budget_issue7");
		sql.append(",decimal(sum(t9.yrpg_budget_issue),20,2) yrpg_budget_issue8");
		sql.append(",decimal(sum(t10.yrpg_budget_issue),20,2) yrpg_budget_issue9");
		sql.append(",decimal(sum(t11.yrpg_budget_issue),20,2) yrpg_budget_issue10");
		sql.append(",decimal(sum(t12.yrpg_budget_issue),20,2) yrpg_budget_issue11");
		sql.append(",decimal(sum(t13.yrpg_budget_issue),20,2) yrpg_budget_issue12");
		// k1 and k2 read November and December of the year before, and k3 and k4 read January and
		// February of the year after; all four come from appendYuSuanXiaDaSql.
		sql.append(",decimal(sum(k1.yrpg_budget_issue),20,2) yrpg_budget_pre_issue11"); // 去年11月
		sql.append(",decimal(sum(k2.yrpg_budget_issue),20,2) yrpg_budget_pre_issue12");
		sql.append(",decimal(sum(k3.yrpg_budget_issue),20,2) yrpg_budget_next_issue1"); // 明年1月
		sql.append(",decimal(sum(k4.yrpg_budget_issue),20,2) yrpg_budget_next_issue2");
		// Total issued over all sixteen periods. A period with no matching row, or one switched
		// off by the month filter, sums to null. Because null<>0 is not true, the CASE turns it
		// into 0; without this, one missing month would make the whole total null. A sum of
		// exactly 0 also falls to the else branch and gives the same 0.
		sql.append(",decimal(" + "case when sum(t2.yrpg_budget_issue)<>0 then sum(t2.yrpg_budget_issue) else 0 end+" // 预算下达合计
				+ "case when sum(t3.yrpg_budget_issue)<>0 then sum(t3.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t4.yrpg_budget_issue)<>0 then sum(t4.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t5.yrpg_budget_issue)<>0 then sum(t5.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t6.yrpg_budget_issue)<>0 then sum(t6.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t7.yrpg_budget_issue)<>0 then sum(t7.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t8.yrpg_budget_issue)<>0 then sum(t8.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t9.yrpg_budget_issue)<>0 then sum(t9.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t10.yrpg_budget_issue)<>0 then sum(t10.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t11.yrpg_budget_issue)<>0 then sum(t11.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t12.yrpg_budget_issue)<>0 then sum(t12.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t13.yrpg_budget_issue)<>0 then sum(t13.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k1.yrpg_budget_issue)<>0 then sum(k1.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k2.yrpg_budget_issue)<>0 then sum(k2.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k3.yrpg_budget_issue)<>0 then sum(k3.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k4.yrpg_budget_issue)<>0 then sum(k4.yrpg_budget_issue) else 0 end"
				+ ",20,2) yrpg_budget_issue_total");
		// Adjustment amount from t14, summed as one column over all periods kept by monthParam
		// rather than split by month.
		sql.append(",decimal(sum(t14.yrpg_change_amount),20,2) yrpg_change_amount"); // 预算调整
		// Year budget is the opening amount plus the sixteen issued amounts plus the adjustment,
		// with each null turned into 0 as in the total above. Example: opening 100, January issue
		// 50, adjustment -10 and nothing else gives 140.
		sql.append(",decimal(" + "case when sum(t1.yrpg_begin_amount)<>0 then sum(t1.yrpg_begin_amount) else 0 end+ " // 本年度预算总额
				+ "case when sum(t2.yrpg_budget_issue)<>0 then sum(t2.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t3.yrpg_budget_issue)<>0 then sum(t3.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t4.yrpg_budget_issue)<>0 then sum(t4.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t5.yrpg_budget_issue)<>0 then sum(t5.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t6.yrpg_budget_issue)<>0 then sum(t6.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t7.yrpg_budget_issue)<>0 then sum(t7.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t8.yrpg_budget_issue)<>0 then sum(t8.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t9.yrpg_budget_issue)<>0 then sum(t9.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t10.yrpg_budget_issue)<>0 then sum(t10.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t11.yrpg_budget_issue)<>0 then sum(t11.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t12.yrpg_budget_issue)<>0 then sum(t12.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t13.yrpg_budget_issue)<>0 then sum(t13.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k1.yrpg_budget_issue)<>0 then sum(k1.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k2.yrpg_budget_issue)<>0 then sum(k2.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k3.yrpg_budget_issue)<>0 then sum(k3.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k4.yrpg_budget_issue)<>0 then sum(k4.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t14.yrpg_change_amount)<>0 then sum(t14.yrpg_change_amount) else 0 end"
				+ ",20,2)  yrpg_budget_current_year");
		// Reserved amount from t15, also over all periods in monthParam. It is subtracted only in
		// the available amount, not in the year budget.
		sql.append(",decimal(sum(t15.yrpg_reserve_amount),20,2) yrpg_reserve_amount"); // 预留金额
		// t16 to t27 are actual amounts for months 1 to 12 of the chosen year, added by
		// appendFaShenSql in the same month order as t2 to t13.
		sql.append(",decimal(sum(t16.yrpg_occur_amount),20,2) yrpg_occur_amount1"); // 实际发生金额
		sql.append(",decimal(sum(t17.yrpg_occur_amount),20,2) yrpg_occur_amount2");
		sql.append(",decimal(sum(t18.yrpg_occur_amount),20,2) yrpg_occur_amount3");
		sql.append(",decimal(sum(t19.yrpg_occur_amount),20,2) yrpg_occur_amount4");
		sql.append(",decimal(sum(t20.yrpg_occur_amount),20,2) yrpg_occur_amount5");
		sql.append(",decimal(sum(t21.yrpg_occur_amount),20,2) yrpg_occur_amount6");
		sql.append(",decimal(sum(t22.yrpg_occur_amount),20,2) yrpg_occur_amount7");
		sql.append(",decimal(sum(t23.yrpg_occur_amount),20,2) yrpg_occur_amount8");
		sql.append(",decimal(sum(t24.yrpg_occur_amount),20,2) yrpg_occur_amount9");
		sql.append(",decimal(sum(t25.yrpg_occur_amount),20,2) yrpg_occur_amount10");
		sql.append(",decimal(sum(t26.yrpg_occur_amount),20,2) yrpg_occur_amount11");
		sql.append(",decimal(sum(t27.yrpg_occur_amount),20,2) yrpg_occur_amount12");
		// k5 to k8 mirror k1 to k4 for actual amounts: November and December of the year before,
		// then January and February of the year after.
		sql.append(",decimal(sum(k5.yrpg_occur_amount),20,2) yrpg_occur_pre_amount11"); // 去年11月
		sql.append(",decimal(sum(k6.yrpg_occur_amount),20,2) yrpg_occur_pre_amount12");
		sql.append(",decimal(sum(k7.yrpg_occur_amount),20,2) yrpg_occur_next_amount1"); // 明年1月
		sql.append(",decimal(sum(k8.yrpg_occur_amount),20,2) yrpg_occur_next_amount2");
		// Total actual over the same sixteen periods, with the same null-to-zero CASE on each
		// term.
		sql.append(",decimal(" + "case when sum(t16.yrpg_occur_amount)<>0 then sum(t16.yrpg_occur_amount) else 0 end+" // 实际发生金额合计
				+ "case when sum(t17.yrpg_occur_amount)<>0 then sum(t17.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t18.yrpg_occur_amount)<>0 then sum(t18.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t19.yrpg_occur_amount)<>0 then sum(t19.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t20.yrpg_occur_amount)<>0 then sum(t20.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t21.yrpg_occur_amount)<>0 then sum(t21.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t22.yrpg_occur_amount)<>0 then sum(t22.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t23.yrpg_occur_amount)<>0 then sum(t23.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t24.yrpg_occur_amount)<>0 then sum(t24.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t25.yrpg_occur_amount)<>0 then sum(t25.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t26.yrpg_occur_amount)<>0 then sum(t26.yrpg_occur_amount) else 0 end+"
				+ "case when sum(t27.yrpg_occur_amount)<>0 then sum(t27.yrpg_occur_amount) else 0 end+"
				+ "case when sum(k5.yrpg_occur_amount)<>0 then sum(k5.yrpg_occur_amount) else 0 end+"
				+ "case when sum(k6.yrpg_occur_amount)<>0 then sum(k6.yrpg_occur_amount) else 0 end+"
				+ "case when sum(k7.yrpg_occur_amount)<>0 then sum(k7.yrpg_occur_amount) else 0 end+"
				+ "case when sum(k8.yrpg_occur_amount)<>0 then sum(k8.yrpg_occur_amount) else 0 end"
				+ ",20,2) yrpg_occur_amount_total");
		// Available is the year-budget terms minus the reserved amount minus every actual amount.
		// Continuing the example above with reserved 20 and a March actual of 30: 100 + 50 - 10 -
		// 20 - 30 = 90. Null terms count as 0, so a row with only an opening amount of 100 shows
		// 100 available.
		sql.append(",decimal(" + "case when sum(t1.yrpg_begin_amount)<>0 then sum(t1.yrpg_begin_amount) else 0 end+ " // 可用
				+ "case when sum(t2.yrpg_budget_issue)<>0 then sum(t2.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t3.yrpg_budget_issue)<>0 then sum(t3.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t4.yrpg_budget_issue)<>0 then sum(t4.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t5.yrpg_budget_issue)<>0 then sum(t5.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t6.yrpg_budget_issue)<>0 then sum(t6.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t7.yrpg_budget_issue)<>0 then sum(t7.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t8.yrpg_budget_issue)<>0 then sum(t8.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t9.yrpg_budget_issue)<>0 then sum(t9.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t10.yrpg_budget_issue)<>0 then sum(t10.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t11.yrpg_budget_issue)<>0 then sum(t11.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t12.yrpg_budget_issue)<>0 then sum(t12.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t13.yrpg_budget_issue)<>0 then sum(t13.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k1.yrpg_budget_issue)<>0 then sum(k1.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k2.yrpg_budget_issue)<>0 then sum(k2.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k3.yrpg_budget_issue)<>0 then sum(k3.yrpg_budget_issue) else 0 end+"
				+ "case when sum(k4.yrpg_budget_issue)<>0 then sum(k4.yrpg_budget_issue) else 0 end+"
				+ "case when sum(t14.yrpg_change_amount)<>0 then sum(t14.yrpg_change_amount) else 0 end-"
				+ "case when sum(t15.yrpg_reserve_amount)<>0 then sum(t15.yrpg_reserve_amount) else 0 end-"
				+ "case when sum(t16.yrpg_occur_amount)<>0 then sum(t16.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t17.yrpg_occur_amount)<>0 then sum(t17.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t18.yrpg_occur_amount)<>0 then sum(t18.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t19.yrpg_occur_amount)<>0 then sum(t19.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t20.yrpg_occur_amount)<>0 then sum(t20.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t21.yrpg_occur_amount)<>0 then sum(t21.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t22.yrpg_occur_amount)<>0 then sum(t22.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t23.yrpg_occur_amount)<>0 then sum(t23.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t24.yrpg_occur_amount)<>0 then sum(t24.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t25.yrpg_occur_amount)<>0 then sum(t25.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t26.yrpg_occur_amount)<>0 then sum(t26.yrpg_occur_amount) else 0 end-"
				+ "case when sum(t27.yrpg_occur_amount)<>0 then sum(t27.yrpg_occur_amount) else 0 end-"
				+ "case when sum(k5.yrpg_occur_amount)<>0 then sum(k5.yrpg_occur_amount) else 0 end-"
				+ "case when sum(k6.yrpg_occur_amount)<>0 then sum(k6.yrpg_occur_amount) else 0 end-"
				+ "case when sum(k7.yrpg_occur_amount)<>0 then sum(k7.yrpg_occur_amount) else 0 end-"
				+ "case when sum(k8.yrpg_occur_amount)<>0 then sum(k8.yrpg_occur_amount) else 0 end"
				+ ",20,2) yrpg_available_amount");

		// The base table t holds one row per distinct org, account and period. Every later join
		// hangs off t.fid1, so rows exist only for combinations present in t.
		sql.append(" from");
		// fid1 joins the org, account and period numbers with ||, giving one key per org, account
		// and period. A join on fid1 therefore matches only within the same period, which is how a
		// subquery fixed to one period lands in its own column after grouping.
		sql.append(
				" (select distinct forg_number||faccount_number||fbudget_period_number as fid1, forg_name yrpg_org_name,fbudget_period_name,faccount_number yrpg_costelem_number, faccount_name yrpg_costelem_name, ");
		// Maps account numbers to one of nine category labels for the first-level column.
		// FY020108, FY020109 and FY020110 pass the account filter but match no WHEN branch, so
		// their category comes out null.
		sql.append(
				" case when faccount_number in ('FY020116','FY020106') then '工资薪酬' when faccount_number in ('FY020117','FY020105','FY020118','FY020119') then '行政后勤费用' when faccount_number in ('FY020107') then '本部预留' when faccount_number in ('FY020101') then '差旅费' when faccount_number in ('FY020120','FY020102','FY020122') then '运营费' when faccount_number in ('FY020104') then '准入活动' when faccount_number in ('FY020103','FY020114','FY020123') then '学术活动' when faccount_number in ('FY020115','FY020124','FY020126') then '配送费' when faccount_number in ('FY020121','FY020125') then '捐赠' end yrpg_first_costelem_name ");
		// Only these 23 account numbers enter the report. The same list is repeated in every
		// joined subquery, so adding an account means editing each of them.
		sql.append(
				" from t_budget_table2  where faccount_number in ('FY020101','FY020102','FY020103','FY020104','FY020105','FY020106','FY020107','FY020108','FY020109', ");
		sql.append(
				"'FY020110','FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120','FY020121','FY020122','FY020123','FY020124', ");
		sql.append("'FY020125','FY020126') ");
		// The org condition is applied only here. The joined subqueries are not filtered by org,
		// but they can only match fid1 values that are present in t.
		if (orgParam.length() > 0) {
			sql.append(" and forg_name in (" + orgParam + ")");
		}
		// monthParam is non-empty whenever month is blank, because of the default list. It is
		// empty only when a non-blank month yields no tokens: ',' splits into an empty array, and
		// then t is not limited by period.
		if (monthParam.length() > 0) {
			sql.append(" and fbudget_period_number in (" + monthParam + ")");
		}
		// Closes the base derived table under the alias t, which every ON clause below refers to.
		sql.append(" order by fid1 desc) t");
		// t1 sums the opening amounts per fid1. Version, change type and data type are fixed by
		// its WHERE clause, so its group by leaves one row per fid1 before the join.
		sql.append(" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,");
		sql.append("fversion_number, fchangetype_number,fdatatype_number,");
		sql.append("SUM(to_number(fvalue)) as yrpg_begin_amount  ");
		sql.append(" FROM t_budget_table2 ");
		// Rows count as opening amounts when the version is V01, the audit trail is QCSX or QC01,
		// the change type is CurrentPeriod and the data type is YSBZ. fvalue goes through
		// to_number before it is summed.
		sql.append(
				" WHERE fversion_number='V01' and faudittrail_number in ('QCSX','QC01') and fchangetype_number = 'CurrentPeriod' ");
		sql.append(" and fdatatype_number = 'YSBZ' and faccount_number in ('FY020101','FY020102','FY020103','FY020104','FY020105','");
		sql.append("FY020106','FY020107','FY020108','FY020109','FY020110','");
		sql.append("FY020114','FY020115','FY020116','FY020117','FY020118','");
		sql.append("FY020119','FY020120','FY020121','FY020122','FY020123','");
		sql.append("FY020124','FY020125','FY020126')");
		// Unlike the per-month joins, t1 takes the whole monthParam list, so the opening amount
		// covers every period the filter selects.
		if (monthParam.length() > 0) {
			sql.append(" and fbudget_period_number in (" + monthParam + ")");
		}
		sql.append(" group by fid1,fversion_number,fchangetype_number,fdatatype_number ");
		sql.append(" order by fid1 desc) t1  on t.fid1=t1.fid1 ");
		// 预算下达
		sql = appendYuSuanXiaDaSql(sql, year, month);

		// t14 takes adjustment rows, those with audit trail BGTZ, for the periods in monthParam.
		// It is not grouped, so each matching row joins to t on its own and the outer sum adds
		// them.
		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_change_amount ");
		sql.append(" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('BGTZ') ");
		sql.append(" and fchangetype_number = 'CurrentPeriod'  and fdatatype_number = 'YSBZ' and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		if (monthParam.length() > 0) {
			sql.append(" and fbudget_period_number in (" + monthParam + ")");
		}
		sql.append(" order by fid1 desc) t14  on t.fid1=t14.fid1");

		// t15 takes reserved amounts for the periods in monthParam: version ACTUAL, change type
		// Occupation and data type Actual. Like t14, it is not grouped.
		sql.append(
				" left join(SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_reserve_amount ");
		sql.append(" FROM t_budget_table2 WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput') ");
		sql.append(" and fchangetype_number = 'Occupation'  and fdatatype_number = 'Actual' and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		if (monthParam.length() > 0) {
			sql.append(" and fbudget_period_number in (" + monthParam + ")");
		}
		sql.append(" order by fid1 desc) t15  on t.fid1=t15.fid1");

		// 各月份实际发生金额
		sql = appendFaShenSql(sql, year, month);

		// Groups by the four text columns of t, folding the period rows of each org and account
		// into one row. Each single-period join contributes only on the t row for its own period,
		// so each month column ends up holding that month's value.
		sql.append(
				" group by t.yrpg_org_name,t.yrpg_first_costelem_name,t.yrpg_costelem_number,t.yrpg_costelem_name");

		// Runs the SQL on the fi database route, with the class name as the first argument, and
		// returns the DataSet without further processing.
		DataSet result = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql.toString());

		return result;
	}

	/**
	 * Returns the column list it receives unchanged, so the report keeps whatever columns it was
	 * given.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;

	}

	/**
	 * Appends sixteen left joins for issued amounts, one per period, in the order k1, k2, t2 to
	 * t13, k3, k4; the select list in query reads these aliases. Each subquery takes version V01,
	 * audit trail EntityInput, change type CurrentPeriod and data type YSBZ, limited to one period
	 * built from year. When month is blank, every join stays active. Otherwise a join is kept only
	 * if month contains its token with a comma on both sides. year must parse as an integer.
	 */
	public static StringBuilder appendYuSuanXiaDaSql(StringBuilder sql, String year, String month) {
		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		// k1 is pinned to November of the year before, such as 'FY2023.M11' for year 2024,
		// whatever monthParam holds.
		sql.append(" and fbudget_period_number='" + "FY" + (Integer.parseInt(year) - 1) + ".M11'");
		// Appending 1!=1 keeps the join but makes its subquery return no rows, so the k1 columns
		// come out null and the totals count them as 0. With month ',-11,5,', the token ',-11,' is
		// found and k1 stays active. With month '-11,5,', it is not found because the leading
		// comma is missing, and k1 is switched off.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",-11,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) k1 on t.fid1=k1.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		// k2 is pinned to December of the year before and is switched by the token ',-12,'.
		sql.append(" and fbudget_period_number='" + "FY" + (Integer.parseInt(year) - 1) + ".M12'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",-12,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) k2 on t.fid1=k2.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		// t2 is January of the chosen year. Month n of the year uses alias t(n+1), so t13 is
		// December.
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M01'");
		// Wrapping the token in commas makes ',1,' match only a whole token. It cannot match
		// inside ',11,' or ',+1,', so a month of ',11,' keeps t12 and switches t2 off.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",1,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t2 on t.fid1=t2.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M02'");
		// t3, February of the chosen year, is kept only when ',2,' appears in month; the same rule
		// holds for each month up to t13.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",2,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t3 on t.fid1=t3.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M03'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",3,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t4 on t.fid1=t4.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M04'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",4,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t5 on t.fid1=t5.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M05'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",5,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t6 on t.fid1=t6.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M06'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",6,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t7 on t.fid1=t7.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M07'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",7,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t8 on t.fid1=t8.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M08'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",8,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t9 on t.fid1=t9.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M09'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",9,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t10 on t.fid1=t10.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M10'");
		// Two-digit tokens use the same test: ',10,' keeps t11 for October, and a month of ',1,'
		// leaves t11 switched off.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",10,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t11 on t.fid1=t11.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M11'");
		// ',11,' controls t12 only. The previous year's November in k1 depends on ',-11,' instead.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",11,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t12 on t.fid1=t12.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + year + ".M12'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",12,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t13 on t.fid1=t13.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		// k3 moves to the following year, such as 'FY2025.M01' for year 2024.
		sql.append(" and fbudget_period_number='" + "FY" + (Integer.parseInt(year) + 1) + ".M01'");
		// k3 is kept only when month contains ',+1,'; a plain ',1,' enables t2, not k3.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",+1,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) k3 on t.fid1=k3.fid1 ");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_budget_issue ");
		sql.append(
				" FROM t_budget_table2 WHERE fversion_number='V01' and faudittrail_number in ('EntityInput') ");
		sql.append(
				" and fchangetype_number = 'CurrentPeriod' and fdatatype_number = 'YSBZ' ");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103', ");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110', ");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120', ");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126') ");
		sql.append(" and fbudget_period_number='" + "FY" + (Integer.parseInt(year) + 1) + ".M02'");
		// k4, February of the following year, is kept only for ',+2,'.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",+2,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) k4 on t.fid1=k4.fid1 ");

		// Returns the builder it was given, now with all sixteen joins appended.
		return sql;
	}

	/**
	 * Same shape as appendYuSuanXiaDaSql, but each subquery reads actual amounts: version ACTUAL,
	 * audit trail EntityInput, change type Execute and data type Actual. The joins come in the
	 * order k5, k6, t16 to t27, k7, k8, and the month tokens switch them on or off by the same
	 * comma-wrapped test. The fragments here start with a space but do not end with one, so a
	 * fragment added between them needs its own leading space.
	 */
	public static StringBuilder appendFaShenSql(StringBuilder sql, String year, String month) {
		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		// k5 reads November of the year before, such as 'FY2023.M11' for year 2024.
		sql.append(" and fbudget_period_number=" + "'FY" + (Integer.parseInt(year) - 1) + ".M11'");
		// k5 is switched off unless month contains ',-11,'; with a blank month it stays active.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",-11,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) k5 on t.fid1=k5.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + (Integer.parseInt(year) - 1) + ".M12'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",-12,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) k6 on t.fid1=k6.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		// t16 is January of the chosen year. Month n of the year uses alias t(n+15), so t27 is
		// December.
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M01'");
		// Same comma-wrapped test as the budget side, so t2 and t16 are switched on or off
		// together by ',1,'.
		if (StringUtil.isNotEmpty(month) && month.indexOf(",1,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t16 on t.fid1=t16.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M02'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",2,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t17 on t.fid1=t17.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M03'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",3,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t18 on t.fid1=t18.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M04'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",4,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t19 on t.fid1=t19.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M05'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",5,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t20 on t.fid1=t20.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M06'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",6,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t21 on t.fid1=t21.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M07'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",7,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t22 on t.fid1=t22.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M08'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",8,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t23 on t.fid1=t23.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M09'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",9,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t24 on t.fid1=t24.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M10'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",10,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t25 on t.fid1=t25.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		// t26 is November of the chosen year and is kept for ',11,'; it does not depend on
		// ',-11,', which controls k5 instead.
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M11'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",11,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t26 on t.fid1=t26.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + year + ".M12'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",12,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) t27 on t.fid1=t27.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		// k7 reads January of the following year and is enabled only by ',+1,'.
		sql.append(" and fbudget_period_number=" + "'FY" + (Integer.parseInt(year) + 1) + ".M01'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",+1,") == -1) {
			sql.append(" and 1!=1");
		}
		sql.append(" order by fid1 desc) k7 on t.fid1=k7.fid1");

		sql.append(
				" left join (SELECT forg_number||faccount_number||fbudget_period_number as fid1,to_number(fvalue) AS yrpg_occur_amount");
		sql.append(" FROM t_budget_table2");
		sql.append(" WHERE fversion_number='ACTUAL' and faudittrail_number in ('EntityInput')");
		sql.append(" and fchangetype_number = 'Execute' and fdatatype_number = 'Actual'");
		sql.append(" and faccount_number in ('FY020101','FY020102','FY020103',");
		sql.append("'FY020104','FY020105','FY020106','FY020107','FY020108','FY020109','FY020110',");
		sql.append("'FY020114','FY020115','FY020116','FY020117','FY020118','FY020119','FY020120',");
		sql.append("'FY020121','FY020122','FY020123','FY020124','FY020125','FY020126')");
		sql.append(" and fbudget_period_number=" + "'FY" + (Integer.parseInt(year) + 1) + ".M02'");
		if (StringUtil.isNotEmpty(month) && month.indexOf(",+2,") == -1) {
			sql.append(" and 1!=1");
		}
		// k8, February of the following year, is the last join. query appends its group by
		// straight after this, relying on that fragment's leading space.
		sql.append(" order by fid1 desc) k8 on t.fid1=k8.fid1");
		// Returns the same builder that was passed in.
		return sql;
	}

}
