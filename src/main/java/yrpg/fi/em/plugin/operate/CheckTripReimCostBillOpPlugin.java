/*
 * Checks a travel reimbursement bill's hotel claims and seat classes before the operation's
 * transaction runs. onPreparePropertys makes sure the trip, expense, seat and invoice fields are
 * loaded. For each bill, beforeExecuteOperationTransaction reads the confirmed end dates from the
 * linked trip application, resolves each traveler's reimbursement level and that level's allowed
 * train and air classes, and builds a per-traveler lodging allowance from regional and
 * self-operated hotel rates. getSelfHotelDays must run before the trip loop, because it refills
 * the two fields invoiceCarMap and selfHotelDays that the loop reads. Seat grades outside the
 * allowed list set yrpg_isover, and hotel claims above the summed allowance abort the operation
 * with KDBizException.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class CheckTripReimCostBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	
	/**
	 * Self-hotel nights confirmed by invoice, keyed by departure city name and then destination
	 * city name; getSelfHotelDays clears and refills it for each bill, and the trip loop reads it.
	 */
	private HashMap<String,HashMap<String,BigDecimal>> invoiceCarMap = new HashMap<String,HashMap<String,BigDecimal>>();
	
	/**
	 * Dates of online self-hotel bookings across the whole bill; null until getSelfHotelDays first
	 * runs, then replaced rather than merged for each bill.
	 */
	Set<LocalDate> selfHotelDays = null;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// The keys added here are loaded onto the entities passed to
		// beforeExecuteOperationTransaction; the nested paths cover the trip rows and the expense
		// rows read there.
		e.getFieldKeys().add("writeoffapply.applybillno");//关联的出差申请单号
		e.getFieldKeys().add("invoiceentry.invoiceno");//发票号
		e.getFieldKeys().add("invoiceentry.makeoutcompname");//开票公司
		e.getFieldKeys().add("tripentry.travelers");//出差人
		e.getFieldKeys().add("tripentry.to");//出差地点
		e.getFieldKeys().add("tripentry.enddate");//截止日期
		e.getFieldKeys().add("tripentry.startdate");//起始日期
		
		e.getFieldKeys().add("tripentry.entryentity");// 费用明细
		e.getFieldKeys().add("tripentry.entryentity.expenseitem");// 费用项目
		e.getFieldKeys().add("tripentry.entryentity.mulseatgrade");// 座位等级
		e.getFieldKeys().add("tripentry.entryentity.mulseatgrade.fbasedataid");// 座位等级基础档案
		e.getFieldKeys().add("tripentry.entryentity.settlementtype");//结算方式
		e.getFieldKeys().add("tripentry.entryentity.orientryamount");//本位币报销金额
		e.getFieldKeys().add("tripentry.entryentity.invoiceno_entry");//发票号
		
		e.getFieldKeys().add("tripentry.entryentity.caldaycount");// 核算天数
	}

	private static Log logger = LogFactory.getLog(CheckTripReimCostBillOpPlugin.class);
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		DynamicObject[] bills = e.getDataEntities();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Each bill is checked on its own, and any KDBizException aborts the operation for the
		// whole batch.
		for(DynamicObject bill : bills) {
			//关联的出差申请单
			DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
			// Only the else branch acts: a bill with no linked trip application is rejected. Only
			// the first linked application's number is used.
			if(writeoffapplys.size() > 0) {

			}else {
				throw new KDBizException("上游出差申请单为空");
			}
			
			//出差申请单号
			String tripno = writeoffapplys.get(0).getString("applybillno");
			//读取出差申请单
			QFilter billnoFilter = new QFilter("billno","=",tripno);
			QFilter[] tripreqfilters = {billnoFilter};
			// Loads by bill number with only the listed fields, including the trip confirmation
			// entry with its user and dates.
			DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
			//出差类型
			tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
			//行程确认表入差申请单上的用户与出差截止日
			Map<Long, Date> tripconfirm = new HashMap();
			Map<Long, Integer> confirmday = new HashMap();
			for(DynamicObject tripreqbill : tripreqbills) {
				DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
				for(DynamicObject tripconfirmentry : tripconfirmentrys) {
					Date bedate = tripconfirmentry.getDate("yrpg_startdate");
					Date endate = tripconfirmentry.getDate("yrpg_enddate");
					// Whole-day difference by integer division, so a partial day is dropped; an
					// end 36 hours after the start gives 1.
					long time = endate.getTime() - bedate.getTime();//相差毫秒数
					int t = (int)(time / (24 * 60 * 60 * 1000));//相差天数
					confirmday.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"),t);
					// Keyed by user id, so when a user appears in several confirmation entries,
					// the last one read wins.
					tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
				}
				
			}
			//用户的报销级别
			Map<Long, Long> bsjb = new HashMap();
			// Levels are looked up only for users from trip confirmation entries; travelers
			// missing there have no entry in bsjb, hcbz or fjbz.
			if(tripconfirm.size() > 0) {
				for(Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
					QFilter useridFilter = new QFilter("id","=",entry.getKey());					
					// Restricts the query to the user's non-part-time department entry, so that
					// department drives the company lookup.
					QFilter deptFilter = new QFilter("entryentity.ispartjob","=",false);
					QFilter[] userfilters = {useridFilter,deptFilter};
					DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
					//读“人员与报销级别关联表”获取报销级别
					if(user != null) {
						String userno = user.getString("number");
						String dptno = user.getString("entryentity.dpt.number");
						// When the department's company is found, its number replaces the
						// department number as the company filter; otherwise the department number
						// is used as it is.
						Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
						DynamicObject company = null;
						if(companyMap.size() > 0) {
							Object companyid = companyMap.get("id");
							company = BusinessDataServiceHelper.loadSingleFromCache(companyid,"bos_org");
							dptno = company.getString("number");
						}
						QFilter usernumber = new QFilter("user.number","=",userno);
						QFilter companyfi = new QFilter("company.number","=",dptno);
						QFilter[] reimbursesettingfilters = {usernumber,companyfi};
						// The level comes from the user and company relation; a missing relation
						// is only logged and leaves the user without a level.
						DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);
						if(reimbursesetting != null) {
							bsjb.put(entry.getKey(),reimbursesetting.getLong("reimburselevel.id"));
						}else {
							logger.info("报销级别设置关联表为空");
						}
					}
				}
			}		
			//用户的火车及飞机舱位标准
			Map<Long, List<String>> hcbz = new HashMap<Long, List<String>>();
			Map<Long, List<String>> fjbz = new HashMap<Long, List<String>>();
			// For each level, the train standard is queried first and the air standard only if the
			// train one exists; either one missing aborts the submission.
			if(bsjb.size() > 0) {
				for(Map.Entry<Long, Long> entry : bsjb.entrySet()) {
					List<String> hzbzArr = new ArrayList<String>();
					QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id","=",entry.getValue());
					QFilter standardtypeFilter = new QFilter("standardtype","=","train");
					QFilter enableFilter = new QFilter("enable","=","1");

					QFilter[] tripstandardfilters = {reimburselevelFilter,standardtypeFilter,enableFilter};
					DynamicObject tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
					if(tripstandard != null) {
						String cabinstr = tripstandard.getString("cabinstr");
						if(!StringUtils.isEmpty(cabinstr)) {
							// The comma-separated cabin string becomes the allowed list, and seat
							// grades are later matched by exact name, so spaces around commas
							// would not match.
							String []cabstrs = cabinstr.split(",");
							for(String cabstr : cabstrs) {
								hzbzArr.add(cabstr);												

							}
						}
						hcbz.put(entry.getKey(),hzbzArr);	
						
						List<String> fjbzArr = new ArrayList<String>();
						standardtypeFilter = new QFilter("standardtype","=","air");
						tripstandardfilters = new QFilter[] {reimburselevelFilter,standardtypeFilter,enableFilter};
						tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
						if(tripstandard != null) {
							String cabinstr1 = tripstandard.getString("cabinstr");
							if(!StringUtils.isEmpty(cabinstr1)) {
								String []cabstrs = cabinstr1.split(",");
								for(String cabstr : cabstrs) {
									fjbzArr.add(cabstr);												

								}
							}
							fjbz.put(entry.getKey(),fjbzArr);	
						}else {
							throw new KDBizException("人员级别对应交通工具标准(飞机)未维护!");
						}	
					}else {
						throw new KDBizException("人员级别对应交通工具标准(火车)未维护!");
					}	
					

				}
			}
				
			DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");//发票号
			//建立报销发票与发票公司的映射关系
			Map<String, String> fpxx = new HashMap();//发票的号码与开票公司的映射关系
			for(DynamicObject invoiceentry : invoiceentrys) {
				fpxx.put(invoiceentry.getString("invoiceno"), invoiceentry.getString("makeoutcompname"));
			}
			//每个出差人的住宿额度
			Map<Long, BigDecimal> cced = new HashMap<Long, BigDecimal>();
			// Both totals span all trip rows and travelers of this bill and are compared after the
			// loop.
			BigDecimal sumbxamount = new BigDecimal(0);       //酒店费报销加起来
			BigDecimal sumamount = new BigDecimal(0);         //总额度
			DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
			//计算所有行程中自有酒店总住宿天数
			getSelfHotelDays(bill,fpxx);		
			//遍历每一行行程
			for(int i=0;i<tripentrys.size();i++) {
				DynamicObject tripentry = tripentrys.get(i);
				// Only the first traveler on the row owns the row's allowance and seat checks.
				long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
				
				//出差的地点，根据出差地点的城市，以及跨期情况决定当前行的总额度范围。		
				DynamicObject to = tripentry.getDynamicObject("to");	
				//地址id与区域索引
				String areaNum = getAreaNum(to);
				
				/**
				 * 住宿额度：自有酒店住宿天数 * 自有酒店标准(与住宿标准取高) + 其余住宿天数 * 住宿标准
				 */
				
//				离家日期与返程日期考虑超过报销单与行程确认单日期的情况
				Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));//行程确认表的出差截止日期
				Date thisbegindate = tripentry.getDate("startdate");//本行起始日期
				Date thisenddate = tripentry.getDate("enddate");//本行截止日期
				BigDecimal thisdays = BigDecimal.ZERO;//本行行去除自有酒店外的住宿天数
				
				//按发票确认的自有酒店住宿天数

				String fromName = tripentry.getDynamicObject("from").getString("name");
		 		String toName = tripentry.getDynamicObject("to").getString("name");
		 		BigDecimal invoiceDays = invoiceCarMap.get(fromName) == null ? BigDecimal.ZERO : 
		 			invoiceCarMap.get(fromName).get(toName) == null ? BigDecimal.ZERO : 
		 				invoiceCarMap.get(fromName).get(toName);
		 		
		 		//线上订单中自有酒店的住宿天数
				BigDecimal onLineDays = BigDecimal.ZERO;
				Set<LocalDate> datesInRange = null;
				//截止日期大于出差申请截止日期
				if(conenddate.compareTo(thisenddate) <= 0) {
					if(conenddate.compareTo(thisbegindate) >= 0) {
						//开始日期~出差申请截止日期/实际行程日期
						datesInRange = getDatesInRange(thisbegindate, conenddate);
					}
				} else {
					//开始日期~截至日期
					 datesInRange = getDatesInRange(thisbegindate, thisenddate);
				}
				//求交集
				if(datesInRange != null) {
					// Keeps only the nights that fall on an online self-hotel booking;
					// getDatesInRange returns a new set, so selfHotelDays itself is not altered.
					datesInRange.retainAll(selfHotelDays);
					onLineDays = new BigDecimal(datesInRange.size());
				}
				
				//自有酒店住宿天数 = 发票确认的天数 + 线上订单的天数
				BigDecimal selfEntryDays = invoiceDays.add(onLineDays);
				
				//读取目的地自有酒店标准（取最高金额）
				BigDecimal zyjdbz = BigDecimal.ZERO;
				// The self-hotel rate is looked up only when there are self-hotel nights. It takes
				// the highest yrpg_amount among the records for the destination city name,
				// starting from zero.
				if(selfEntryDays.compareTo(BigDecimal.ZERO) > 0) {
					QFilter qFilter = new QFilter("yrpg_cityname","=",to.getString("name"));
					DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "yrpg_amount", qFilter.toArray());
					//获取目的地自有酒店金额
					for(DynamicObject selfhotel : selfhotels) {
						if(zyjdbz.compareTo(selfhotel.getBigDecimal("yrpg_amount")) < 0) {
							zyjdbz = selfhotel.getBigDecimal("yrpg_amount");
						}
					}
					
					if(selfhotels == null) {
						throw new KDBizException(to.getString("name") + "未维护自有酒店标准!");
					}
				}
				logger.info(toName + "线上自有酒店住宿总天数@@：" + selfEntryDays.toString());
				logger.info(toName + "自有酒店住宿标准@@：" + zyjdbz.toString());
				
				//获取酒店报销标准
				BigDecimal zsbz = new BigDecimal(0);
				// Same clipping as above, but nights are counted as a day difference after a
				// format and reparse through sdf, which drops the time of day. If the confirmed
				// end precedes the start, thisdays stays 0 and the row adds no allowance.
				if(conenddate.compareTo(thisenddate) <= 0) {
					if(conenddate.compareTo(thisbegindate) >= 0) {
						try {
							//开始日期~出差申请截止日期/实际行程日期
							String strbegin = sdf.format(thisbegindate);
							String strend = sdf.format(conenddate);
							Date star = sdf.parse(strbegin);
							Date endDay = sdf.parse(strend);
							long starTime = star.getTime();
							long endTime = endDay.getTime();
							long num = endTime - starTime;//时间戳相差的毫秒数
							long days = num / 24 / 60 / 60 / 1000;//日
							thisdays = new BigDecimal((int)days);
						} catch (ParseException exc) {
							exc.printStackTrace();
						}
					}
				} else {
					//开始日期~截至日期
					try {
						String strbegin = sdf.format(thisbegindate);
						String strend = sdf.format(thisenddate);
						Date star = sdf.parse(strbegin);
						Date endDay = sdf.parse(strend);
						long starTime = star.getTime();
						long endTime = endDay.getTime();
						long num = endTime - starTime;//时间戳相差的毫秒数
						long days = num / 24 / 60 / 60 / 1000;//日
						thisdays = new BigDecimal((int)days);
					} catch (ParseException exc) {
						exc.printStackTrace();
					}
				}
				
								
				// Rows with no trip area for the destination, or with zero nights, add nothing to
				// the allowance, yet their hotel claims still count toward sumbxamount.
				if(!StringUtils.isEmpty(areaNum) && thisdays.compareTo(BigDecimal.ZERO) > 0) {
					//当前行程表自有酒店的当地住宿标准
					BigDecimal selfAmount = BigDecimal.ZERO;//当地自有酒店报销金额(包括线上线下)											
					
					//标准额度
					logger.info("节约奖级别：" + bsjb.get(userid));
					
					//按报销级别与区域读取住宿标准
					QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id","=",bsjb.get(userid));
					// Reads the accommodation standard for the level, standard type 002 and the
					// destination area; zsbz stays 0 when no record matches.
					QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number","=","002");
					QFilter tripareaFilter = new QFilter("entryentity.triparea.number","=",areaNum);
					QFilter[] tripstandaccmodationfilters = {reimburselevelFilter,tripstandardtypeFilter,tripareaFilter};
					DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
					if(tripstandaccmodation != null) {
						zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
					}
					
					// Raises the self-hotel rate to the regular standard when that is higher, so
					// self-hotel nights are never valued below it.
					if(zsbz.compareTo(zyjdbz) > 0){
						zyjdbz = zsbz;
					}
					
					// Splits nights into self-hotel and other nights. With 5 nights, 2 of them
					// self-hotel, zsbz 300 and self rate 400, the row gives 2*400 + 3*300 = 1700.
					// With 2 nights and 3 self-hotel nights, only 2*400 counts.
					if(thisdays.compareTo(selfEntryDays) > 0) {
						//如果总住宿天数大于自有酒店住宿天数
						thisdays = thisdays.subtract(selfEntryDays);//非自有酒店住宿天数
						selfAmount = selfEntryDays.multiply(zyjdbz);
		
					}else {
						selfAmount = thisdays.multiply(zyjdbz);
						thisdays = BigDecimal.ZERO;
					}
					BigDecimal standerAmount = BigDecimal.ZERO;//一条报销单上该员工的住宿总金额
					
					// Allowances from several rows for the same traveler add up under that
					// traveler's id.
					if(cced.containsKey(userid)) {
						//cced.get(userid) + 当前行酒店标准住宿费 + 自有酒店住宿费
						standerAmount = cced.get(userid).add(thisdays.multiply(zsbz)).add(selfAmount);
					}else {
						standerAmount = thisdays.multiply(zsbz).add(selfAmount);
					}
					cced.put(userid, standerAmount);
				}
				
				//对于飞机和火车的校验
				DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
				for(int j=0;j<entryentitys.size();j++) {
					DynamicObject entryentity = entryentitys.get(j);
					DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
					// Expense item 001 is checked against the air cabin list and 006 against the
					// train list; a row with no seat grade skips the rest of its checks.
					if("001".equals(expenseitem.getString("number"))) {
						DynamicObjectCollection  mulseatgrades= entryentity.getDynamicObjectCollection("mulseatgrade");
						DynamicObject mulseatgrade = mulseatgrades.isEmpty() ? null : mulseatgrades.get(0).getDynamicObject("fbasedataid");
						String settlementtype = entryentity.getString("settlementtype");
						if(mulseatgrade == null) continue;
						String mulseatgradename = mulseatgrade.getString("name");
						// Rows whose settlement type is "2" skip the check. A traveler with no
						// list counts as out of standard, and the result is a flag set on the
						// bill, not an exception.
						if(!"2".equals(settlementtype)) { //结算方式不为2时校验舱位
							List<String> fjbzList = fjbz.get(userid);
							if(fjbzList == null || !fjbzList.contains(mulseatgradename)) {
								bill.set("yrpg_isover", true);
							}
						}
					}	
					
					if("006".equals(expenseitem.getString("number"))) {
						DynamicObjectCollection  mulseatgrades= entryentity.getDynamicObjectCollection("mulseatgrade");
						DynamicObject mulseatgrade = mulseatgrades.isEmpty() ? null : mulseatgrades.get(0).getDynamicObject("fbasedataid");
						String settlementtype = entryentity.getString("settlementtype");
						if(mulseatgrade == null) continue;
						String mulseatgradename = mulseatgrade.getString("name");
						if(!"2".equals(settlementtype)) { //结算方式不为2时校验座位
							List<String> hcbzList = hcbz.get(userid);
							if(hcbzList == null || !hcbzList.contains(mulseatgradename)) {
								bill.set("yrpg_isover", true);
							}
						}
					}	
					
					// Claims under item 002, the same code getSelfHotelDays treats as lodging, are
					// summed in base currency for the comparison below.
					if("002".equals(expenseitem.getString("number"))) {
						//累计住宿费报销金额
						BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
						sumbxamount = sumbxamount.add(orientryamount);
					}
					
					
				}
			}		
			//每个人总额度统计
			for(Map.Entry<Long, BigDecimal> entry : cced.entrySet()) {
				//人员总额度
				sumamount = sumamount.add(entry.getValue());
			}
			
			logger.info("@@住宿总额度：" + sumamount);
			logger.info("@@总报销费用：" + sumbxamount);
			// Rejects the bill when the claimed hotel total exceeds the allowance; equal amounts
			// pass. If cced is empty the allowance is 0, so any positive hotel claim fails.
			if(sumamount.compareTo(sumbxamount) < 0 ) {
				throw new KDBizException("差旅报销单住宿费总额度为" + sumamount.setScale(2) + ",小于总报销费用" + sumbxamount.setScale(2) + ",无法提交");
			}
			
			
			
		}
		
	}


	/**
	 * 通过城市地址获取城市区域的标识
	 */
	private String getAreaNum(DynamicObject to) {
		// 地址id与区域索引
		String areaNum = "";
		// Returns the number of the first er_triparea record with an entry whose city number
		// matches the destination. It returns an empty string when to is null or nothing matches,
		// and the data set is closed before returning.
		if (to != null) {
			QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
			DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[] { filter }, "");
			if (dataSet.hasNext()) {
				Row next = dataSet.next();
				areaNum = next.getString("number");
			}
			dataSet.close();
		}
		return areaNum;
	}

	/**
	 * 统计自有酒店线上订单的住宿日期，以及按发票确认的自有酒店住宿天数
	 */
	private void getSelfHotelDays(DynamicObject tripReimburse, Map<String, String> fpxx) {
		//自有酒店的所有住宿日期
		Set<LocalDate> allDays = new HashSet<LocalDate>();
		// Cleared first so that invoice nights from an earlier bill handled by this plugin
		// instance are not carried over.
		invoiceCarMap.clear();
		DynamicObjectCollection tripentrys = tripReimburse.getDynamicObjectCollection("tripentry");
		for (DynamicObject tripentry : tripentrys) {
			// 行程明细
			DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryentity : entryentitys) {
				DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
				if ("002".equals(expenseitem.getString("number"))) {
					String ordernum = entryentity.getString("ordernum");//订单号
					DynamicObject selfhotel = null;
					// Lodging rows without an order number are treated as invoice-based. The row's
					// invoice number gives the issuing company, and a self-hotel record with that
					// company in yrpg_invoicing marks the row as self-hotel.
					if (StringUtils.isEmpty(ordernum)) {
						//查询开票公司：发票号获取
						String invoicenoentry = entryentity.getString("invoiceno_entry");
						String kpcompany = fpxx.get(invoicenoentry);
						//查询自有酒店参数
						QFilter invoicingFilter = new QFilter("yrpg_invoicing", "=", kpcompany);
						QFilter[] selfhotelfilters = { invoicingFilter };
						selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount",
								selfhotelfilters);
						BigDecimal invoiceDays = BigDecimal.ZERO;
						if (selfhotel != null) {
							tripentry.getString("id");
							String from = tripentry.getDynamicObject("from").getString("name");
							String to = tripentry.getDynamicObject("to").getString("name");
							//天数：caldaycount（行）
							BigDecimal caldaycount = entryentity.getBigDecimal("caldaycount") == null ? BigDecimal.ZERO : entryentity.getBigDecimal("caldaycount");
							HashMap<String, BigDecimal> innerMap = null;
							
							//更新innerMap
							if(invoiceCarMap.containsKey(from)) {
								innerMap = invoiceCarMap.get(from);
								if(innerMap.containsKey(to)) {
									invoiceDays = innerMap.get(to).add(caldaycount);
								} else {
									invoiceDays = caldaycount;
								}
							} else {
								innerMap = new HashMap<String,BigDecimal>();
								invoiceDays = caldaycount;
							}
							innerMap.put(to, invoiceDays);
							//更新invoiceCarMap
							invoiceCarMap.put(from, innerMap);
						}
					} else {
						// Rows with an order number are matched to an er_hotelbill with that order
						// number and status 5 or 7. Only a hotel name equal to some yrpg_hotelname
						// counts as self-hotel.
						QFilter[] hotelBillFilters = {new QFilter("ordernum", "=", ordernum)
								.and(new QFilter("orderstatus", "in", new String[] {"5", "7"}))};
						DynamicObject hotelBill = QueryServiceHelper.queryOne("er_hotelbill", "hotelname,checkindate,checkoutdate", hotelBillFilters);
						if (hotelBill != null) {
							if (!StringUtils.isEmpty(hotelBill.getString("hotelname"))) {
								// 如果该酒店名于“自有酒店参数”中的“酒店名”一样 且在自有酒店列表内存在
								QFilter invoicingFilter = new QFilter("yrpg_hotelname", "=",
										hotelBill.getString("hotelname"));
								logger.info("自有酒店名称：" + hotelBill.getString("hotelname"));

								QFilter[] selfhotelfilters = { invoicingFilter };
								selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel",
										"id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);
								if (selfhotel != null) {
									// 获取自由酒店行的“入往日期”与“退房日期”
									Date checkindate = hotelBill.getDate("checkindate");
									Date checkoutdate = hotelBill.getDate("checkoutdate");
									// Adds the stay dates from check-in up to but not including
									// check-out; the set drops duplicates from overlapping orders.
									allDays.addAll(getDatesInRange(checkindate, checkoutdate));
								}

							}

						}
					}

				}

			}
		}
		
		// Assigned only after every row is scanned; the trip loop in
		// beforeExecuteOperationTransaction reads this field.
		selfHotelDays = allDays;
		logger.info("所有行程线上自有酒店住宿总天数：" + selfHotelDays);

	}
    
    private static LocalDate convertToDate(Date date) {
        // Converts using the JVM's default time zone, so the calendar day of a timestamp depends
        // on the server's zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Set<LocalDate> getDatesInRange(Date startDate, Date endDate) {
    	Set<LocalDate> dates = new HashSet<>();
        LocalDate start = convertToDate(startDate);
        LocalDate end = convertToDate(endDate);

        LocalDate current = start;
        // The condition equals isBefore(end), so the end day is excluded and the set holds nights.
        // Start D and end D+3 give D, D+1 and D+2, and a start on or after the end gives an empty
        // set.
        while (!current.isAfter(end) && !current.isEqual(end)) {
            dates.add(current);
            current = current.plusDays(1);
        }

        return dates;
    }

    
}
