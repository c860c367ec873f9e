/*
 * Builds a report DataSet of bills in billstatus D, joined with their wf_hicomment history. query
 * pulls those bills from twelve entities through four query helpers that alias the same five
 * columns, unions them, and collects their bill numbers. It then reads the wf_hicomment rows for
 * those numbers and folds them per bill into a TaskInstance map. getResultDataSet turns that map
 * into an in-memory DataSet whose columns are fixed by FIELDS and DATATYPES. The union is
 * left-joined to that set on yrpg_billno, and the joined rows are narrowed by whichever of the
 * four front-end filters were filled in.
 */
package yrpg.fi.em.plugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 驳回单据报表数据查询插件
 */
public class HitaskinstRejectBillReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
		
		
		/**
		 * Column names of the DataSet built in getResultDataSet; the position of each name must
		 * match the index written into resultValue there and the type at the same position in
		 * DATATYPES, so all three change together.
		 */
		private static final String[] FIELDS = {"yrpg_billno", "yrpg_billtype", "yrpg_applicant",
	            "yrpg_assignee", "yrpg_submitdate", "yrpg_rejectdate", "yrpg_cumulativerejectdate","getEntitynumber","yrpg_starterid","yrpg_assigneeid","yrpg_rejectreason"};
	    /**
	     * Types paired by position with FIELDS (11 entries each); positions 4 and 5 are dates, and
	     * position 6 is a string because the elapsed time is stored as formatted text.
	     */
	    private static final DataType[] DATATYPES = {DataType.StringType, DataType.StringType, DataType.StringType,
	            DataType.StringType, DataType.DateType, DataType.DateType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType};
		

		/**
		 * Reads the four filter collections into sets, builds the joined report rows, then chooses
		 * the filter chain by which of the sets are non-empty; with none filled in, the unfiltered
		 * join is returned.
		 */
		@Override
		public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable
			{
			
			// 获取报表前端过滤参数
			
			FilterInfo filter = reportQueryParam.getFilter();
			// Each of the four collections may be null when the user left that filter blank; the
			// null checks below then leave the matching set empty, which means no filtering on
			// that column.
			DynamicObjectCollection costBearingCompany = filter.getDynamicObjectCollection("yrpg_costbearingcompanys");
			DynamicObjectCollection billType = filter.getDynamicObjectCollection("yrpg_billtype_search");
			DynamicObjectCollection applicantss = filter.getDynamicObjectCollection("yrpg_applicants");
			DynamicObjectCollection approver = filter.getDynamicObjectCollection("yrpg_approvers");
			
			
			// Holds bill type numbers from the filter, matched later against yrpg_entitynumber,
			// which comes from the billtype column of wf_hicomment.
			HashSet<String> entityname =new HashSet<String>();
			// Holds cost company numbers, matched later against yrpg_orgnumbre, which each query
			// helper takes from the number of its cost department or company field.
			HashSet<Object> org =new HashSet<Object>();
			
			//人员的过滤id创建set
			HashSet<Object> application =new HashSet<Object>();
			HashSet<Object> approv =new HashSet<Object>();
			
			
			// Ids are stored as strings because yrpg_assigneeid and yrpg_starterid are read as
			// StringType columns; a Long in the set would not match them in the "in var" filter.
			// For example, id 123 becomes the string 123.
			if(approver!= null){
				for(DynamicObject appro : approver)
				{
					long id = appro.getLong("id");
					String idStr = String.valueOf(id);
					approv.add(idStr);
				}
			}
	
			// Same string conversion as for approvers; these ids are compared against
			// yrpg_starterid.
			if(applicantss!= null){
				for(DynamicObject app : applicantss)
				{
					long id = app.getLong("id");
					String idStr = String.valueOf(id);
					application.add(idStr);
				}
			}
			
			if(billType !=null){
				for(DynamicObject type : billType)
				{
					String name = type.getString("number");
					entityname.add(name);
				}
			}
			
			if(costBearingCompany !=null){
				for(DynamicObject cost : costBearingCompany)
				{
					String number = cost.getString("number");
					org.add(number);
				}
			}
			
			//1.出差单
			String name = this.getClass().getName();
			// All twelve queries alias their fields to yrpg_billno, yrpg_reason,
			// yrpg_costbearingcompany, yrpg_orgnumbre and yrpg_amountfield, in that order, so the
			// union below can stack them; a helper that changes an alias or the column order would
			// break the union.
			DataSet tripreqbillDataSet = QueryDataMethod2("er_tripreqbill",name);
			tripreqbillDataSet.print(true);
			//2.预借
			DataSet prepaybillDataSet =QueryDataMethod2("er_prepaybill",name);
			prepaybillDataSet.print(true);
			//3.差旅费用报销单
			DataSet tripreimbursebillDataSet =QueryDataMethod2("er_tripreimbursebill",name);
			//4.定额申请
			DataSet dailyapplybillDataSet =QueryDataMethod2("er_dailyapplybill",name);
			//5.定额报销
			DataSet dailyreimbursebillDataSet =QueryDataMethod2("er_dailyreimbursebill",name);
			//6.立项
			DataSet applyprojectbillDataSet =QueryDataMethod2("er_applyprojectbill",name);
			//7.合同
			DataSet contractbillDataSet = QueryDataMethod("er_contractbill",name);
			//8.公务费用报销单
			DataSet publicreimbursebillDataSet =QueryDataMethod2("er_publicreimbursebill",name);
			//9.电商冲销单
			DataSet checkingpaybillDataSet =QueryDataMethod3("er_checkingpaybill",name);
			//10.er_dailyloanbill
			DataSet dailyloanbillDataSet =QueryDataMethod2("er_dailyloanbill",name);
			//11.yrpg_prepaydelaybill、yrpg_dailyloandelaybill
			DataSet prepaydelaybillDataSet =QueryDataMethod4("yrpg_prepaydelaybill",name);
			DataSet dailyloandelaybillDataSet =QueryDataMethod4("yrpg_dailyloandelaybill",name);
			//合并
			DataSet union1 = tripreqbillDataSet.union(prepaybillDataSet);
			
			// Each union appends the next entity's rows, so union11 holds the status-D bills of
			// all twelve entities; only union11 is used afterwards.
			DataSet union2 = union1.union(tripreimbursebillDataSet);
			
			DataSet union3 = union2.union(dailyapplybillDataSet);
			
			DataSet union4 = union3.union(dailyreimbursebillDataSet);
			
			DataSet union5 = union4.union(applyprojectbillDataSet);
			
			DataSet union6 = union5.union(contractbillDataSet);
			
			DataSet union7 = union6.union(publicreimbursebillDataSet);
			
			DataSet union8 = union7.union(checkingpaybillDataSet);
			
			DataSet union9 = union8.union(dailyloanbillDataSet);
			
			DataSet union10 = union9.union(prepaydelaybillDataSet);
			
			DataSet union11 = union10.union(dailyloandelaybillDataSet);
			
			
			//复制合并结果
			DataSet dataCopy = union11.copy();
			//收集单据编号
			Set<String> billnoss = new HashSet<String>();
			// The loop walks a copy so that union11 itself is left unread for the leftJoin below.
			// The set removes repeated bill numbers before they become the "in" list.
			for(Row row1 : dataCopy){
				String billnos = row1.getString("yrpg_billno");
				billnoss.add(billnos);
			}
			
			// createdate is selected three times, as submit date, reject date and info, so every
			// history row starts with all three equal; the folding loop then keeps the minimum of
			// one copy and the maximum of another.
			DataSet tmpDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "wf_hicomment", 
					"billno as yrpg_billno,entityname as yrpg_billtype,startname as yrpg_applicant,"
					+ "assignee as yrpg_assignee,createdate as yrpg_submitdate,createdate as yrpg_rejectdate"
							+ ",createdate as info,billtype,starterid as yrpg_starterid,userid as yrpg_assigneeid,message as yrpg_rejectreason", new QFilter[] { 
				new QFilter("billno","in",billnoss),
			}, null);
			
			// One TaskInstance per bill number. LinkedHashMap keeps bills in the order they are
			// first seen in the history rows, and that becomes the row order of the result set.
			LinkedHashMap<String, TaskInstance> billnoMap = new LinkedHashMap<String, TaskInstance>();
			//遍历
			for(Row row : tmpDataSet){
				String billno = row.getString("yrpg_billno");
				Date submitdate = row.getDate("yrpg_submitdate");
				Date rejectdate = row.getDate("yrpg_rejectdate");
				String applicant = row.getString("yrpg_applicant");
				String assignee = row.getString("yrpg_assignee");
				String billtype = row.getString("yrpg_billtype");
				Date info = row.getDate("info");
				
				String entitynumber = row.getString("billtype");
				
				//发起人id,审批人id
				String starterid = row.getString("yrpg_starterid");
				String assigneeid = row.getString("yrpg_assigneeid");
				
				//驳回意见
				String rejectreason = row.getString("yrpg_rejectreason");
				
				// The first row for a bill is stored as is (see the else branch), even with a
				// blank assignee; later rows for the same bill only overwrite selected fields.
				if(billnoMap.containsKey(billno)){
					TaskInstance taskInstance = billnoMap.get(billno);
					//驳回时间
					long time = info.getTime();
					long time1 = taskInstance.getInfo().getTime();
					
					//驳回时间最大
					if (time > time1 && !"".equals(assignee)) {
						taskInstance.setInfo(info);
						taskInstance.setYrpg_assignee(assignee);
						taskInstance.setYrpg_assigneeid(assigneeid);
						
						taskInstance.setYrpg_rejectreason(rejectreason);
					}
					//驳回时间最小
					
					if (info.before(taskInstance.getInfo()) && !"".equals(assignee) && "".equals(taskInstance.getYrpg_assignee()))  {
			            taskInstance.setInfo(info);
			            taskInstance.setYrpg_assignee(assignee);
			            taskInstance.setYrpg_assigneeid(assigneeid);
			            
			            taskInstance.setYrpg_rejectreason(rejectreason);
			        }
					
					
					// Keeps the earliest submit date and takes the applicant and starter id from
					// that same row, so the three fields stay consistent with each other.
					if(!"".equals(submitdate) && (!"".equals(taskInstance.getYrpg_submitdate()))){
						if(submitdate.before(taskInstance.getYrpg_submitdate())){
							//提交日期最小
							taskInstance.setYrpg_submitdate(submitdate);
							taskInstance.setYrpg_applicant(applicant);
							taskInstance.setYrpg_starterid(starterid);
						}
						
					}
					
					// Keeps the latest reject date. getResultDataSet measures elapsed time from
					// it. Example: rows at 10:00 and 11:00 give a reject date of 11:00 and a
					// submit date of 10:00.
					if(!"".equals(rejectdate) && (!"".equals(taskInstance.getYrpg_rejectdate()))){
						if(rejectdate.after(taskInstance.getYrpg_rejectdate())){
							//最后的驳回日期
							taskInstance.setYrpg_rejectdate(rejectdate);
						}
					}
				}
				//不包含组装对应对象
				else{
					// The entity name column becomes yrpg_billtype and the billtype column becomes
					// entitynumber; the join later exposes the latter as yrpg_entitynumber for the
					// bill type filter.
					billnoMap.put(billno, new TaskInstance(billno,billtype,applicant,assignee,submitdate,rejectdate,info,entitynumber,starterid,assigneeid,rejectreason));
				}
			}
			//组装进数据集合
			DataSet resultDataSet = getResultDataSet(billnoMap);
			//使用join把合并结果加进去
			 // dataSet a 左join b  select 的fields
			
			//最后呈现的结果
			DataSet finish = union11
					.leftJoin(resultDataSet)
					.on("yrpg_billno", "yrpg_billno")
					.select(new String[]{"yrpg_billno", "yrpg_reason", "yrpg_costbearingcompany","yrpg_amountfield","yrpg_orgnumbre"}, //左边Dataset的字段，5列
							new String[]{"yrpg_billtype", "yrpg_assignee", "yrpg_applicant","yrpg_submitdate","yrpg_rejectdate","yrpg_cumulativerejectdate","getEntitynumber as yrpg_entitynumber","yrpg_starterid","yrpg_assigneeid","yrpg_rejectreason"}) // 右边join的Dataset的字段，10列
					.finish();
			
			// Each map binds its own set under the name var, which the filter expressions refer
			// to; keeping them as separate maps lets each chained filter bind a different set
			// under the same name.
			HashMap<String, Object> params = new HashMap<>();
			params.put("var", entityname);
			//组织过滤
			HashMap<String, Object> paramsid = new HashMap<>();
			paramsid.put("var", org);
			
			//驳回人，发起人过滤
			HashMap<String, Object> paramsapp = new HashMap<>();
			paramsapp.put("var", application);
			HashMap<String, Object> approvmap = new HashMap<>();
			approvmap.put("var", approv);
			
			//组合过滤
			if(!org.isEmpty() && !entityname.isEmpty() && !application.isEmpty() && !approv.isEmpty()) {
				// All four filters are filled in, so four filters are chained and each narrows the
				// previous result; a row must match every set.
				DataSet  filterDataset = finish.filter("yrpg_assigneeid in var",approvmap).filter("yrpg_starterid in var",paramsapp).filter("yrpg_orgnumbre in var",paramsid).filter("yrpg_entitynumber in var",params);
				
				return filterDataset;
			}else if(!org.isEmpty() && entityname.isEmpty() && application.isEmpty() && approv.isEmpty()) {
				DataSet  filterDataset = finish.filter("yrpg_orgnumbre in var",paramsid);
				return filterDataset;
			}
			//动态表单类型
			else if(org.isEmpty() && !entityname.isEmpty() && application.isEmpty() && approv.isEmpty()) {
				DataSet  filterDataset = finish.filter("yrpg_entitynumber in var",params);
				return filterDataset;
			}
			//发起人
			else if(org.isEmpty() && entityname.isEmpty() && !application.isEmpty() && approv.isEmpty()) {
				DataSet  filterDataset = finish.filter("yrpg_starterid in var",paramsapp);
				return filterDataset;
			}
			//驳回人
			else if(org.isEmpty() && entityname.isEmpty() && application.isEmpty() && !approv.isEmpty()) {
				DataSet  filterDataset = finish.filter("yrpg_assigneeid in var",approvmap);
				return filterDataset;
			}
			//发起组织+单据类型
			else if(!org.isEmpty() && !entityname.isEmpty() && application.isEmpty() && approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_orgnumbre in var",paramsid).filter("yrpg_entitynumber in var",params);
				
				return filterDataset;
			}
			//发起人+组织
			else if(!org.isEmpty() && entityname.isEmpty() && !application.isEmpty() && approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_starterid in var",paramsapp).filter("yrpg_orgnumbre in var",paramsid);
				
				return filterDataset;
			}
			
			//驳回人+组织
			else if(!org.isEmpty() && entityname.isEmpty() && application.isEmpty() && !approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_assigneeid in var",approvmap).filter("yrpg_orgnumbre in var",paramsid);
				
				return filterDataset;
			}
			//单据类型 发起人
			else if(org.isEmpty() && !entityname.isEmpty() && !application.isEmpty() && approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_starterid in var",paramsapp).filter("yrpg_entitynumber in var",params);
				
				return filterDataset;
			}
			//驳回人 单据类型
			else if(org.isEmpty() && !entityname.isEmpty() && application.isEmpty() && !approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_entitynumber in var",params).filter("yrpg_assigneeid in var",approvmap);
				
				return filterDataset;
			}
			//驳回人 发起人
			else if(org.isEmpty() && entityname.isEmpty() && !application.isEmpty() && !approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_assigneeid in var",approvmap).filter("yrpg_starterid in var",paramsapp);
				
				return filterDataset;
			}//单据类型 发起组织 发起人 
			else if(!org.isEmpty() && !entityname.isEmpty() && !application.isEmpty() && approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_orgnumbre in var",paramsid).filter("yrpg_entitynumber in var",params).filter("yrpg_starterid in var",paramsapp);
				
				return filterDataset;
			}//单据类型 发起组织 驳回人
			else if(!org.isEmpty() && !entityname.isEmpty() && application.isEmpty() && !approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_assigneeid in var",approvmap).filter("yrpg_orgnumbre in var",paramsid).filter("yrpg_entitynumber in var",params);
				
				return filterDataset;
			}//驳回人 单据类型 发起人
			else if(org.isEmpty() && !entityname.isEmpty() && !application.isEmpty() && !approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_starterid in var",paramsapp).filter("yrpg_entitynumber in var",params).filter("yrpg_assigneeid in var",approvmap);
				
				return filterDataset;
			}//驳回人 发起组织 发起人
			else if(!org.isEmpty() && entityname.isEmpty() && !application.isEmpty() && !approv.isEmpty()) {
				DataSet filterDataset = finish.filter("yrpg_starterid in var",paramsapp).filter("yrpg_orgnumbre in var",paramsid).filter("yrpg_assigneeid in var",approvmap);
				
				return filterDataset;
			}
			
			// Reached only when all four sets are empty, so every joined row is returned.
			return finish;
		}
		
		
		/**
		 * Turns the folded map into a DataSet with one row per bill, in map order; query joins it
		 * to the bill union as the right-hand side. A bill number found in the union but absent
		 * from this set gets empty right-hand columns in the join.
		 */
		DataSet getResultDataSet(LinkedHashMap<String, TaskInstance> billnoMap){
			Collection<Object[]> coll = new ArrayList<>();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	        // Taken once before the loop, so every row's elapsed time is measured from the same
	        // instant.
	        Date now = new Date();
			for (Map.Entry<String, TaskInstance> entry : billnoMap.entrySet()) {
				TaskInstance taskInstance = entry.getValue();
				Object[] resultValue = new Object[FIELDS.length];
				resultValue[0] = taskInstance.getYrpg_billno();
				resultValue[1] = taskInstance.getYrpg_billtype();
				resultValue[2] = taskInstance.getYrpg_applicant();
				resultValue[3] = taskInstance.getYrpg_assignee();
				resultValue[4] = taskInstance.getYrpg_submitdate();
				resultValue[5] = taskInstance.getYrpg_rejectdate();
				

				//驳回时间=当前时间-最后的驳回日期
                
                //计算时间差 
                Date rejectDate = taskInstance.getYrpg_rejectdate();
                if (rejectDate != null) {
                    // Elapsed milliseconds since the latest reject date. The parts are split from
                    // the totals: days, then hours minus whole days, minutes minus whole hours,
                    // seconds minus whole minutes.
                    long timeDifference = now.getTime() - rejectDate.getTime();
                    long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeDifference);
                    long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDifference);
                    long diffInHours = TimeUnit.MILLISECONDS.toHours(timeDifference);
                    long diffInDays = TimeUnit.MILLISECONDS.toDays(timeDifference);

                    // 格式化时间差
                    String formattedTimeDifference = String.format("%d天 %d小时 %d分钟 %d秒",
                            diffInDays,
                            diffInHours - TimeUnit.DAYS.toHours(diffInDays),
                            diffInMinutes - TimeUnit.HOURS.toMinutes(diffInHours),
                            diffInSeconds - TimeUnit.MINUTES.toSeconds(diffInMinutes));

                	resultValue[6] =formattedTimeDifference;
                	
                } else {
                	// A bill with no reject date gets no elapsed-time text rather than a value
                	// measured from an unknown time.
                	resultValue[6] = null;
                }

				
				// Written into the getEntitynumber column; the join selects it as
				// yrpg_entitynumber, which the bill type filter reads.
				resultValue[7] = taskInstance.getEntitynumber();
				resultValue[8] = taskInstance.getYrpg_starterid();
				resultValue[9] = taskInstance.getYrpg_assigneeid();
				
				//审批人是申请人自己或意见为同意时，写为管理员驳回，否则显示驳回意见
				if (Objects.equals(taskInstance.getYrpg_applicant(), taskInstance.getYrpg_assignee())){
					resultValue[10] = "管理员驳回";
				}else if("同意".equals(taskInstance.getYrpg_rejectreason())) {
					resultValue[10] = "管理员驳回";
				}else{
					resultValue[10] = taskInstance.getYrpg_rejectreason();
				}
				coll.add(resultValue);
			}
			 // RowMeta pairs FIELDS with DATATYPES by position, so every Object[] in coll must
			 // hold values in that same order.
			 RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
		     //创建 input
		     CollectionInput inputs = new CollectionInput(rowMeta, coll);
		     //创建dataSet
		     DataSet datasett =  Algo.create(this.getClass().getName()).createDataSet(new Input[] {inputs});
		     return datasett;
		}
		
		/**
		 * Used only for er_contractbill. It differs from QueryDataMethod2 only in reading
		 * oriapplyamount as the amount.
		 */
		private static DataSet QueryDataMethod(
				String billname ,String names) {
			// Only rows whose billstatus equals D are returned. The cost department and its number
			// fill the company and org-number columns.
			DataSet QueryData=QueryServiceHelper.queryDataSet(names, billname, "billno as yrpg_billno,description as yrpg_reason,costdept as yrpg_costbearingcompany,costdept.number as yrpg_orgnumbre,oriapplyamount as yrpg_amountfield",
					new QFilter[] {
						new QFilter("billstatus", "=", "D")
					}, null);
			String id = MetadataDao.getIdByNumber(billname, MetaCategory.Form);
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id,MetaCategory.Form);
			formMeta.getName();
			return QueryData;
		}
		
		/**
		 * Shared by the eight entities that have description, costdept and approveamount fields;
		 * it returns the same aliases as the other helpers.
		 */
		private static DataSet QueryDataMethod2(
				String billname,String names) {
			DataSet QueryData=QueryServiceHelper.queryDataSet(names, billname, "billno as yrpg_billno,description as yrpg_reason,costdept as yrpg_costbearingcompany,costdept.number as yrpg_orgnumbre,approveamount as yrpg_amountfield",
					new QFilter[] {
						new QFilter("billstatus", "=", "D")
					}, null);
			return QueryData;

		}
		
		/**
		 * For er_checkingpaybill, which takes its reason from applyexplain, its company from
		 * company and its amount from totalamount_head.
		 */
		private static DataSet QueryDataMethod3(
				String billname ,String names) {
			DataSet QueryData=QueryServiceHelper.queryDataSet(names, billname, "billno as yrpg_billno,applyexplain as yrpg_reason,company as yrpg_costbearingcompany,company.number as yrpg_orgnumbre,totalamount_head as yrpg_amountfield",
					new QFilter[] {
						new QFilter("billstatus", "=", "D")
					}, null);
			return QueryData;

		}
		
		/**
		 * For the two yrpg delay bills, which use custom yrpg_ fields for reason, company and
		 * amount but keep the same aliases so the union still lines up.
		 */
		private static DataSet QueryDataMethod4(
				String billname ,String names) {
			DataSet QueryData=QueryServiceHelper.queryDataSet(names, billname, "billno as yrpg_billno,yrpg_delaydescription as yrpg_reason,yrpg_costcompany as yrpg_costbearingcompany,yrpg_costcompany.number as yrpg_orgnumbre,yrpg_amount as yrpg_amountfield",
					new QFilter[] {
						new QFilter("billstatus", "=", "D")
					}, null);
			return QueryData;

		}

		//实体类
		class TaskInstance {
			//单据号
			private String yrpg_billno;
			/**
			 * Holds the entity name text from wf_hicomment, not the entity number, which is kept
			 * separately in entitynumber.
			 */
			private String yrpg_billtype;
			//申请人
			private String yrpg_applicant;
			//审批人
			private String yrpg_assignee;
			//提交日期
			private Date yrpg_submitdate;
			//驳回日期
			private Date yrpg_rejectdate;
			/**
			 * Time of the row whose assignee and reason are currently kept. It is compared against
			 * each new row to choose the assignee, separately from the reject date used for
			 * elapsed time.
			 */
			private Date info;
			//单据实体编码
			private String entitynumber;
			//申请人id
			private String yrpg_starterid;
			//审批人id
			private String yrpg_assigneeid;
			//驳回意见
			private String yrpg_rejectreason;

			/**
			 * Arguments follow the order of FIELDS apart from info, which goes between the reject
			 * date and the entity number; the call in query passes them in this same order.
			 */
			public TaskInstance(String yrpg_billno, String yrpg_billtype, String yrpg_applicant, String yrpg_assignee,
					Date yrpg_submitdate, Date yrpg_rejectdate, Date info , String entitynumber, String yrpg_starterid,
					String yrpg_assigneeid, String yrpg_rejectreason) {
				super();
				this.yrpg_billno = yrpg_billno;
				this.yrpg_billtype = yrpg_billtype;
				this.yrpg_applicant = yrpg_applicant;
				this.yrpg_assignee = yrpg_assignee;
				this.yrpg_submitdate = yrpg_submitdate;
				this.yrpg_rejectdate = yrpg_rejectdate;
				this.info = info;
				this.entitynumber =entitynumber;
				this.yrpg_starterid=yrpg_starterid;
				this.yrpg_assigneeid=yrpg_assigneeid;
				this.yrpg_rejectreason=yrpg_rejectreason;
			}

			public String getYrpg_rejectreason() {
				return yrpg_rejectreason;
			}

			public void setYrpg_rejectreason(String yrpg_rejectreason) {
				this.yrpg_rejectreason = yrpg_rejectreason;
			}

			public String getYrpg_starterid() {
				return yrpg_starterid;
			}

			public void setYrpg_starterid(String yrpg_starterid) {
				this.yrpg_starterid = yrpg_starterid;
			}

			public String getYrpg_assigneeid() {
				return yrpg_assigneeid;
			}

			public void setYrpg_assigneeid(String yrpg_assigneeid) {
				this.yrpg_assigneeid = yrpg_assigneeid;
			}

			public void setYrpg_billno(String yrpg_billno) {
				this.yrpg_billno = yrpg_billno;
			}

			public String getEntitynumber() {
				return entitynumber;
			}

			public void setEntitynumber(String entitynumber) {
				this.entitynumber = entitynumber;
			}

			public Date getInfo() {
				return info;
			}

			public void setInfo(Date info) {
				this.info = info;
			}

			public String getYrpg_billno() {
				return yrpg_billno;
			}

			public String getYrpg_billtype() {
				return yrpg_billtype;
			}

			public void setYrpg_billtype(String yrpg_billtype) {
				this.yrpg_billtype = yrpg_billtype;
			}

			public String getYrpg_applicant() {
				return yrpg_applicant;
			}

			public void setYrpg_applicant(String yrpg_applicant) {
				this.yrpg_applicant = yrpg_applicant;
			}

			public String getYrpg_assignee() {
				return yrpg_assignee;
			}

			public void setYrpg_assignee(String yrpg_assignee) {
				this.yrpg_assignee = yrpg_assignee;
			}

			public Date getYrpg_submitdate() {
				return yrpg_submitdate;
			}

			public void setYrpg_submitdate(Date yrpg_submitdate) {
				this.yrpg_submitdate = yrpg_submitdate;
			}

			public Date getYrpg_rejectdate() {
				return yrpg_rejectdate;
			}

			public void setYrpg_rejectdate(Date yrpg_rejectdate) {
				this.yrpg_rejectdate = yrpg_rejectdate;
			}

		}
}
