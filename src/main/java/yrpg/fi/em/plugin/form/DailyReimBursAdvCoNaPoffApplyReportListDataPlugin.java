/*
 * Supplies the report's rows as billno values of public reimbursement bills, narrowed by the
 * report filter field yrpg_billno when it is filled in.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class DailyReimBursAdvCoNaPoffApplyReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        DataSet data = null;

        FilterInfo filter = reportQueryParam.getFilter();
        String select = "billno";
        String billno = filter.getString("yrpg_billno");

        // With no bill number, rows with yrpg_alter false are returned. A given bill number
        // replaces that filter instead of adding to it, so only the number is matched.
        QFilter qFilter = new QFilter("yrpg_alter", "=", false);
        if (!(StringUtils.isEmpty(billno))) {
            qFilter = new QFilter("billno", "=", billno);
        }

        data = QueryServiceHelper.queryDataSet("", "er_publicreimbursebill", select, qFilter.toArray(), "");
        return data;
    }

}
