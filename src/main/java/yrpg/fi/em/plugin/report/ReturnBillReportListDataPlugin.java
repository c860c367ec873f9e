/*
 * Builds the report's data set of bills that can be sent back, with one query per return
 * configuration. query splits the comma-separated bill-type filter and loads the matching
 * yrpg_returnbilltype configurations that are in status C, enabled and of clear type TH. For each
 * configuration it combines the shared report filter from getRptfilter with that configuration's
 * budget-type, detail-type and business-segment conditions. Every query selects the same aliased
 * columns, so the data sets can be joined with union. When no type is selected or no configuration
 * matches, query returns null.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * project 报表取数插件
 **/
public class ReturnBillReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		FilterInfo filter = reportQueryParam.getFilter();
		//默认筛选条件
		QFilter Statusfilter = new QFilter("billstatus", "in",new String[]{"B","C"});
		// Maps a bill type to the field whose number is compared with the configured detail type;
		// only the seven types listed here have an entry.
		Map<String,String> billtypeMap = new HashMap<>();
		billtypeMap.put("er_tripreqbill","yrpg_type");
		billtypeMap.put("er_dailyapplybill","yrpg_type");
		billtypeMap.put("er_tripreimbursebill","yrpg_type");
		billtypeMap.put("er_publicreimbursebill","yrpg_billtypefield");
		billtypeMap.put("er_dailyreimbursebill","yrpg_billtypefield");
		billtypeMap.put("er_contractbill","stdbilltype");
		billtypeMap.put("er_applyprojectbill","stdbilltype");
		// Gives the label written into the yrpg_billtype column as a literal, while the type key
		// itself goes into yrpg_billtypenum.
		Map<String,String> billName = new HashMap<>();
		billName.put("er_tripreqbill","出差申请单");
		billName.put("er_dailyapplybill","费用申请单");
		billName.put("er_tripreimbursebill","差旅报销单");
		billName.put("er_publicreimbursebill","对公报销单");
		billName.put("er_dailyreimbursebill","费用报销单");
		billName.put("er_expensesharebill","费用分摊单");
		billName.put("er_contractbill","合同台账");
		billName.put("yrpg_bgreduce","指标扣减单");
		billName.put("yrpg_bgoccupy","指标占用单");
		billName.put("er_applyprojectbill","立项单");
		String yrpg_billtype = filter.getString("yrpg_billtypefilter");
		DataSet restult = null;
		if(!StringUtils.isEmpty(yrpg_billtype)){
			// Entries that are empty after splitting, such as those from a trailing comma, are
			// skipped by the check inside the loop.
			String[] billtypes = yrpg_billtype.split(",");
			//单据状态已完成
			QFilter statusFilter = new QFilter("status", "=", "C");
			//可用状态为有效
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter cleartypeFilter = new QFilter("yrpg_cleartype", "=", "TH");
			for (String billtype:billtypes) {
				if(!StringUtils.isEmpty(billtype)){
					//组织、预算类型、申请人、单据编号及日期筛选
					QFilter Rptfilter = getRptfilter(filter, billtype);
					QFilter qFilter = new QFilter("yrpg_billtype", "=", billtype);
					//取该单据类型的退回配置
					DynamicObject[] yrpgReturnbilltypes = BusinessDataServiceHelper.load("yrpg_returnbilltype", "yrpg_billtype,yrpg_bgtype,yrpg_billdetailtype,yrpg_business",
							new QFilter[]{statusFilter,enableFilter,cleartypeFilter,qFilter});
					for (DynamicObject returnbilltypes:yrpgReturnbilltypes) {
						//预算类型筛选
						QFilter rangedetialFilter =null;
						DynamicObject bgtype = returnbilltypes.getDynamicObject("yrpg_bgtype");
						if(bgtype !=null){
							rangedetialFilter = new QFilter("yrpg_bgtype", "=",bgtype.getPkValue());
						}
						//业务类型匹配
						DynamicObject yrpgBilltype = returnbilltypes.getDynamicObject("yrpg_billdetailtype");
						if(yrpgBilltype !=null){
							if(rangedetialFilter==null){
								rangedetialFilter = new QFilter(billtypeMap.get(billtype)+".number","=",yrpgBilltype.getString("number"));
							}else{
								rangedetialFilter = rangedetialFilter.and(new QFilter(billtypeMap.get(billtype)+".number","=",yrpgBilltype.getString("number")));
							}
						}
						//业务板块筛选
						String yrpg_business = returnbilltypes.getString("yrpg_business");
						if(!StringUtils.isEmpty(yrpg_business)){
							// Matches the segment itself or any long number that continues from it
							// after a dot, so a configured value 01 covers 01 and 01.02 but not
							// 012.
							QFilter businessFilter = new QFilter("expenseentryentity.yrpg_business.longnumber","like",yrpg_business+"\\.%")
									.or(new QFilter("expenseentryentity.yrpg_business.longnumber","=",yrpg_business));
							if(rangedetialFilter==null){
								rangedetialFilter = businessFilter;
							}else{
								rangedetialFilter = rangedetialFilter.and(businessFilter);
							}
						}
						//默认select字段
						String selectFields = "'"+ billName.get(billtype)+"' yrpg_billtype,'"+billtype+"' yrpg_billtypenum,billstatus yrpg_billstatus,id yrpg_id,"
								+ "billno yrpg_billno,costcompany.name yrpg_company,"
								+ "yrpg_bgtype.name yrpg_bgtype,bizdate yrpg_bizdate,yrpg_bgdate yrpg_bgdate,"
								+ "applier.name yrpg_applier,approveamount yrpg_amount,'' yrpg_approvalnode,description yrpg_remark";
						if ("yrpg_bgreduce".equals(billtype) || "yrpg_bgoccupy".equals(billtype)) {
							// Budget reduce and occupy bills read their own field names, and
							// yrpg_billstatus reports their status C as E.
							selectFields = "'"+ billName.get(billtype)+"' yrpg_billtype,'"+billtype+"' yrpg_billtypenum,case when billstatus='C' then 'E' else billstatus end yrpg_billstatus,id yrpg_id,"
									+ "billno yrpg_billno,yrpg_company.name yrpg_company,"
									+ "yrpg_bgtype.name yrpg_bgtype,yrpg_bizdate yrpg_bizdate,yrpg_bgdate yrpg_bgdate,"
									+ "yrpg_person.name yrpg_applier,yrpg_amounttotal yrpg_amount,'' yrpg_approvalnode,yrpg_remark yrpg_remark";
						}
						else if("er_contractbill".equals(billtype)){
							if(rangedetialFilter==null){
								// Contract bills are limited to detail type biztype_applybill and
								// take their amount from oriapplyamount instead of approveamount.
								rangedetialFilter = new QFilter("detailtype","=","biztype_applybill");
							}else{
								rangedetialFilter = rangedetialFilter.and(new QFilter("detailtype","=","biztype_applybill"));
							}
							selectFields = "'"+ billName.get(billtype)+"' yrpg_billtype,'"+billtype+"' yrpg_billtypenum,billstatus yrpg_billstatus,id yrpg_id,"
									+ "billno yrpg_billno,costcompany.name yrpg_company,"
									+ "yrpg_bgtype.name yrpg_bgtype,bizdate yrpg_bizdate,yrpg_bgdate yrpg_bgdate,"
									+ "applier.name yrpg_applier,oriapplyamount yrpg_amount,'' yrpg_approvalnode,description yrpg_remark";
						}
						else if("er_applyprojectbill".equals(billtype)){
							// Project bills get the same detail type restriction but keep the
							// default select list.
							if(rangedetialFilter==null){
								rangedetialFilter = new QFilter("detailtype","=","biztype_applybill");
							}else{
								rangedetialFilter = rangedetialFilter.and(new QFilter("detailtype","=","biztype_applybill"));
							}
						}
						QFilter[] filters ={Rptfilter,rangedetialFilter,Statusfilter};
						if ("yrpg_bgreduce".equals(billtype) || "yrpg_bgoccupy".equals(billtype)) {
							// Budget reduce and occupy bills drop the B-or-C default and are
							// listed only in status B.
							QFilter bgreduceStatusfilter = new QFilter("billstatus", "in",new String[]{"B"});
							filters =new QFilter[]{Rptfilter,rangedetialFilter,bgreduceStatusfilter};
						}
						DataSet billDataSet = QueryServiceHelper.queryDataSet("", billtype,selectFields,filters,"");
						// The first data set starts the result, and each later one is joined to it
						// with union.
						if(restult==null){
							restult = billDataSet;
						}else{
							restult = restult.union(billDataSet);
						}
					}
				}
			}
		}

		return restult;
	}

	/**
	 * 报表筛选
	 */
	private QFilter getRptfilter(FilterInfo filter,String billtype) {
		//组织、预算类型、申请人、单据编号及日期筛选
		QFilter Rptfilter = null;
		//组织筛选
		ArrayList<Object> orgIds = new ArrayList<>();
		// Collects the selected organization ids; a null or empty selection adds no organization
		// condition.
		DynamicObjectCollection yrpgOrgs = filter.getDynamicObjectCollection("yrpg_orgfilter");
		if (yrpgOrgs != null) {
			for (DynamicObject yrpgOrg : yrpgOrgs) {
				long id = yrpgOrg.getLong("id");
				orgIds.add(id);
			}
		}
		if (orgIds.size() > 0) {
			// Budget reduce and occupy bills hold the organization in yrpg_company and all other
			// types hold it in costcompany; the applier field below is switched the same way.
			if(com.alibaba.druid.util.StringUtils.equals("yrpg_bgreduce",billtype) || com.alibaba.druid.util.StringUtils.equals("yrpg_bgoccupy",billtype)){
				Rptfilter = new QFilter("yrpg_company.id","in",orgIds.toArray());
			}else{
				Rptfilter =new QFilter("costcompany.id","in",orgIds.toArray());
			}
		}
		DynamicObject yrpg_bgtype = filter.getDynamicObject("yrpg_bgtypefilter");
		// Each optional condition is joined with AND, and a new filter is started only when no
		// earlier condition has been set.
		if(yrpg_bgtype !=null){
			if(Rptfilter==null){
				Rptfilter = new QFilter("yrpg_bgtype.id","=",yrpg_bgtype.getPkValue());
			}else{
				Rptfilter = Rptfilter.and(new QFilter("yrpg_bgtype.id","=",yrpg_bgtype.getPkValue()));
			}
		}
		//申请人
		DynamicObject yrpg_applier = filter.getDynamicObject("yrpg_applierfilter");
		if(yrpg_applier !=null){
			String applierField = ("yrpg_bgreduce".equals(billtype) || "yrpg_bgoccupy".equals(billtype)) ? "yrpg_person.id" : "applier.id";
			if(Rptfilter==null){
				Rptfilter =new QFilter(applierField,"=",yrpg_applier.getPkValue());
			}else{
				Rptfilter = Rptfilter.and(new QFilter(applierField,"=",yrpg_applier.getPkValue()));
			}
		}
		//单据编号
		String yrpg_billlno = filter.getString("yrpg_billnofilter");
		if(!StringUtils.isEmpty(yrpg_billlno)){
			if(Rptfilter==null){
				Rptfilter = new QFilter("billno","=",yrpg_billlno);
			}else{
				Rptfilter = Rptfilter.and(new QFilter("billno","=",yrpg_billlno));
			}
		}
		//日期筛选
		Date beginDate = filter.getDate("beginFilter");
		Date endDate = filter.getDate("endFilter");
		// The date range is always appended with both ends inclusive, so the returned filter is
		// never null; the form plugin's verifyQuery requires both dates before a query runs.
		if(Rptfilter==null){
			Rptfilter =new QFilter("yrpg_bgdate",">=",beginDate);
			Rptfilter = Rptfilter.and(new QFilter("yrpg_bgdate","<=",endDate));
		}else{
			Rptfilter = Rptfilter.and(new QFilter("yrpg_bgdate",">=",beginDate));
			Rptfilter = Rptfilter.and(new QFilter("yrpg_bgdate","<=",endDate));
		}
		return Rptfilter;
	}
}
