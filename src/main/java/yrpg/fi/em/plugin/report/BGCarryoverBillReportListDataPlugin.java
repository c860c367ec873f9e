/*
 * Returns the rows of the year-end budget carryover table for one budget year, model and version
 * chosen in the report filter. The three filter objects supply the year name, the model's shown
 * number and the version number, which are bound into a parameterised SQL query on the fi route.
 * The resulting DataSet is returned unchanged as the report data.
 */
package yrpg.fi.em.plugin.report;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

/**
 * 预算年结单据统计列表
 */
public class BGCarryoverBillReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    private static final Log logger = LogFactory.getLog(BGCarryoverBillReportListDataPlugin.class);

    /**
     * Table name concatenated into the SQL below; the filter values are bound as parameters
     * instead.
     */
    private static final String ENTRY_TABLE_NAME = "t_yrpg_bgtonextyear";



    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {

        FilterInfo filter = reportQueryParam.getFilter();


        DynamicObject yrpg_year=filter.getDynamicObject("yrpg_year");
        // The year is matched by its name against fbudgetperiod_name, not by id.
        String yearName=yrpg_year.getString("name");

        DynamicObject yrpg_model=filter.getDynamicObject("yrpg_model");
        String  yrpg_modelnumber=yrpg_model.getString("shownumber");


        DynamicObject yrpg_version=filter.getDynamicObject("yrpg_version");
        String yrpg_versionnumber =yrpg_version.getString("number");


        // The three placeholders take year name, model number and version number in that order,
        // and rows come back sorted by entity number in descending order.
        String sql="select fid,fentity_number,fentity_name,fmodel_number,fmodel_name,fbudgetperiod_name,fbudgetperiod_number,fversion_name,fversion_number,faccount_number,faccount_name,fcurrency_number,fcurrency_name,faudittrail_number,faudittrail_name,fchangetype_number,fchangetype_name,finternalcompany_number,finternalcompany_name,fdatatype_number,fdatatype_name,fmetric_number,fmetric_name,fcpdd_number,fcpdd_name,fry_number,fry_name,fglc_number,fglc_name,fjtyw_number,fjtyw_name,fvalue,fbgadjustnum from "+ENTRY_TABLE_NAME+" where fbudgetperiod_name=? and fmodel_number = ? and fversion_number=? order by fentity_number desc";
        logger.info("预算年结sql:"+sql);
        DataSet restult = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql,
                new Object[] {yearName, yrpg_modelnumber, yrpg_versionnumber});


        return restult;
    }
}
