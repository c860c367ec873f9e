/*
 * Fills a travel reimbursement bill that is bound, unsaved and in status A with per-day lodging
 * savings, daily travel allowances and a rebuilt list of hotel, train and plane order rows.
 * afterBindData drives everything. It finds the upstream trip request through the first write-off
 * application and collects each confirmed traveler's return date and reimbursement level. It then
 * prices each trip day. getHotelPerk fills userbzbyday with per-day savings, and the allowance
 * loop fills the last slot of each clbzMap array; the order rows read both maps, so they must be
 * built after both are filled. getAreaNum and getAreaNumByCitynum map a city to its trip-area
 * number for the lodging-standard lookups.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * Holds no instance state: every map afterBindData uses is built afresh on each bind, so nothing
 * from one load carries into the next.
 */
public class AfterOpenTripReimburseBillPlugin extends AbstractBillPlugIn implements Plugin {

	/**
	 * Shared static logger; it records the looked-up levels, daily standards and savings so the
	 * computed figures can be traced in the logs.
	 */
	private static Log logger = LogFactory.getLog(AfterOpenTripReimburseBillFormPlugin.class);


	/**
	 * Only passes through to the base class; no data is prepared at load time.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	/**
	 * Runs after the model is bound, so the bill's entries and status can be read here; any
	 * KDBizException thrown below reaches the user while the form opens.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The bill's in-memory data entity; the order entries and trip-entry subentries edited
		// below are changed on this object and are not saved here.
		DynamicObject bill = getModel().getDataEntity(true);
		// One day-precision formatter, reused for map keys and for cutting times down to midnight;
		// it stays local to this call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		DynamicObject costelem = bill.getDynamicObject("yrpg_costelem");
		// Bills whose cost element has any of these three numbers are left untouched.
		if (costelem != null && ("FY020141".equals(costelem.getString("number")) || "FY020161".equals(costelem.getString("number")) || "FY020164".equals(costelem.getString("number")))) {
			return;
		}

		Boolean hasbill = false;
		// An id of 0 means the entity has no key yet; a nonzero id still counts as unsaved unless
		// a matching er_tripreimbursebill row is found.
		long id = bill.getLong("id");
		if (id != 0) {
			QFilter idfilter = new QFilter("id", "=", id);
			QFilter[] tripreimbursebillfilters = {idfilter};
			DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill", "id", tripreimbursebillfilters);
			if (tripreimbursebills.size() > 0) {
				hasbill = true;
			}
		}
		// 状态为A且单据尚未保存时生成
		if ("A".equals(bill.getString("billstatus")) && !hasbill) {
			// 获取上游申请单
			DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
			// Without an upstream application there is no request number to work from, so opening
			// is stopped with a message.
			if (writeoffapplys.size() <= 0) {
				throw new KDBizException("上游出差申请单为空");
			}
			// Only the first write-off application is used; its number drives the request lookup
			// and every order query keyed on tripno.
			String tripno = writeoffapplys.get(0).getString("applybillno");

			QFilter billnofilter = new QFilter("billno", "=", tripno);
			QFilter[] tripreqfilters = {billnofilter};
			// Every request with this bill number is loaded, but type and bg type are read from
			// the first one; the confirmation entries of all loaded requests are merged below.
			DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_enddate,yrpg_bgtype", tripreqfilters);
			String bgtypeno = tripreqbills[0].getDynamicObject("yrpg_bgtype").getString("number");
			String typeno = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
			// Returning here leaves the bill exactly as bound, including any existing order rows.
			if (!"LX001".equals(bgtypeno)) {// 非离线环节
				return;
			}
			//出差出行申请单据行程确认人及返程结束日期
			Map<Long, Date> tripconfirm = new HashMap<>();
			//出差住宿人及节约奖补奖级别
			Map<Long, Long> bsjb = new HashMap<>();
			// Maps each confirming user to that entry's end date; when a user appears in several
			// entries, the last one read wins.
			for (DynamicObject tripreqbill : tripreqbills) {
				DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
				for (DynamicObject tripconfirmentry : tripconfirmentrys) {
					tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
				}
			}
			if (tripconfirm.size() > 0) {
				// For each confirmed user, finds the reimbursement level through the user's
				// non-part-time department and its company.
				for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
					QFilter useridfilter = new QFilter("id", "=", entry.getKey());
					QFilter deptfilter = new QFilter("entryentity.ispartjob", "=", false);
					QFilter[] userfilters = {useridfilter, deptfilter};
					// queryOne yields a single row even if the user has several matching
					// department entries, so only one department is used.
					DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
					if (user != null) {
						String userno = user.getString("number");
						String dptno = user.getString("entryentity.dpt.number");
						Map<String, Object> companymap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
						DynamicObject company = null;
						// When the department resolves to a company, dptno is replaced by the
						// company number; otherwise the department number itself is used as the
						// company filter for the level lookup.
						if (companymap.size() > 0) {
							Object companyid = companymap.get("id");
							company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
							dptno = company.getString("number");
						}
						QFilter usernumber = new QFilter("user.number", "=", userno);
						QFilter companyfi = new QFilter("company.number", "=", dptno);
						QFilter[] reimbursesettingfilters = {usernumber, companyfi};
						DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);
						// Users without a setting get no bsjb entry, so bsjb.get(userid) returns
						// null for them further down.
						if (reimbursesetting != null) {
							bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));

						} else {
							logger.info("节约奖报销级别设置关联表为空");
						}
					}
				}
			}
			BigDecimal zsbzsum = new BigDecimal(0);
			BigDecimal tripamountsum = new BigDecimal(0);
			int usercount = tripconfirm.size();
			BigDecimal zsjyrate = new BigDecimal(0.4);

			//每天每人的住宿补助
			Map<String, Object[]> userbzbyday = new HashMap<String, Object[]>();
			// 已使用住宿补助
			DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
			// Each reimbursement trip entry is priced for the traveler listed first on it; other
			// travelers on the same entry are not priced here.
			for (DynamicObject tripentry : tripentrys) {
				// 每天每人使用的住宿标准
				Map<String, BigDecimal> edamountMap = new HashMap<>();

				long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
				// 出差目的地
				DynamicObject to = tripentry.getDynamicObject("to");
				String areaNum = getAreaNum(to);

				// A traveler with no confirmation falls back to the entry's own end date, so the
				// whole entry is counted.
				Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));//确认单结束日期
				Date thisbegindate = tripentry.getDate("startdate");
				Date thisenddate = tripentry.getDate("enddate");
				int thisdays = 0;
				BigDecimal zsbz = new BigDecimal(0);
				// The priced span ends at the earlier of the confirmed and entry end dates, e.g.
				// an entry running to day 5 with confirmation on day 3 is priced only through day
				// 3.
				Date enddate = new Date((conenddate.compareTo(thisenddate) <= 0 ? conenddate.getTime() : thisenddate.getTime()));
				Date startdate = new Date(thisbegindate.getTime());
				if (conenddate.compareTo(thisenddate) <= 0) { // 结束时间提早
					if (conenddate.compareTo(thisbegindate) >= 0) { // 出发日期不晚于结束日期(确认单)
						try {
							String strbegin = sdf.format(thisbegindate);
							String strend = sdf.format(conenddate);
							Date star = sdf.parse(strbegin);
							Date endDay = sdf.parse(strend);
							long starTime = star.getTime();
							long endTime = endDay.getTime();
							long num = endTime - starTime;//时间戳相差的毫秒数
							long days = num / 24 / 60 / 60 / 1000;
							thisdays = (int) days + 1;

						} catch (ParseException exc) {
							exc.printStackTrace();
						}

					}
				} else {// 结束时间延长
					try {
						String strbegin = sdf.format(thisbegindate);
						String strend = sdf.format(thisenddate);
						Date star = sdf.parse(strbegin);
						Date endDay = sdf.parse(strend);
						long starTime = star.getTime();
						long endTime = endDay.getTime();
						long num = endTime - starTime;//时间戳相差的毫秒数
						long days = num / 24 / 60 / 60 / 1000;
						thisdays = (int) days + 1;
					} catch (ParseException exc) {
						exc.printStackTrace();
					}
				}

				// Without a trip area for the destination, edamountMap stays empty and
				// getHotelPerk starts each day from a standard of zero.
				if (!StringUtils.isEmpty(areaNum)) {
					logger.info("节约奖级别：" + bsjb.get(userid));
					QFilter bxjbfilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
					// Looks up the lodging standard of type 002 for the user's level and the
					// destination area.
					QFilter typefilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
					QFilter areafilter = new QFilter("entryentity.triparea.number", "=", areaNum);
					QFilter[] tripstandaccmodationfilters = {bxjbfilter, typefilter, areafilter};
					DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
					if (tripstandaccmodation != null) {
						zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
						logger.info("节约奖额度：" + zsbz);
						// Writes the same standard for every day from start through the capped
						// end, inclusive, keyed as date-userid; startdate is advanced here, which
						// is why it was copied from thisbegindate.
						while (enddate.compareTo(startdate) >= 0) {
							String dateStr = sdf.format(startdate);
							edamountMap.put(dateStr + "-" + userid, zsbz);
							logger.info("节约奖额度：" + dateStr + "-" + userid + "#" + zsbz);
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(startdate);
							calendar.add(Calendar.DATE, 1);
							startdate = calendar.getTime();
						}
					}
				}

				// 获取其他住宿补助明细
				BigDecimal perk = getHotelPerk(tripno, thisbegindate, enddate, zsjyrate, userid, edamountMap, userbzbyday, bsjb.get(userid));
				// Besides returning the day total, the getHotelPerk call fills userbzbyday with
				// each saved day keyed userid-date, which the hotel order rows read later.
				zsbzsum = zsbzsum.add(perk);
			}
			BigDecimal bzsum = new BigDecimal(0);
			for (String key : userbzbyday.keySet()) {
				Object[] objects = userbzbyday.get(key);
				bzsum = bzsum.add(new BigDecimal(objects[0].toString()));
			}
			BigDecimal zsjyavg = usercount > 0 ? bzsum.multiply(zsjyrate).divide(new BigDecimal(usercount), 2, RoundingMode.HALF_UP) : new BigDecimal(0);
			if ("er_tripreqbill_WB".equals(typeno)) {
				zsjyavg = new BigDecimal(0);
			}
			Map<Long, BigDecimal> clbz = new HashMap<>();
			// Reloads the same upstream requests with their trip entries to build one allowance
			// slot per traveler per day.
			DynamicObject[] entrys = BusinessDataServiceHelper.load("er_tripreqbill", "id,tripentry.travelers,tripentry.startdate,tripentry.enddate,tripentry.to,tripentry.yrpg_allowancetype,tripentry.yrpg_travellocation", tripreqfilters);
			Map<String, Object[]> clbzMap = new HashMap<>();
			for (DynamicObject entry : entrys) {
				//上游行程申请单
				DynamicObjectCollection tripents = entry.getDynamicObjectCollection("tripentry");
				for (DynamicObject tripent : tripents) {
					//行程申请分录
					DynamicObjectCollection travelers = tripent.getDynamicObjectCollection("travelers");
					String allowancetype = tripent.getString("yrpg_allowancetype");
					String travellocation = tripent.getString("yrpg_travellocation");
					DynamicObject city = tripent.getDynamicObject("to");
					Boolean isfirstcity = false;
					QFilter citynumfilter = new QFilter("entryentity.city.number", "=", city.getString("number"));
					QFilter numberfilter = new QFilter("number", "=", "YZJ-01");
					QFilter[] tripareafilters = {citynumfilter, numberfilter};
					// The destination counts as a first city when it belongs to the trip area
					// numbered YZJ-01; that switches the allowance to the first-city amount below.
					DynamicObject triparea = QueryServiceHelper.queryOne("er_triparea", "id", tripareafilters);
					if (triparea != null) {
						isfirstcity = true;
					}
					Date begdate = tripent.getDate("startdate");
					Date endate = tripent.getDate("enddate");
					// Walks each day from start to end inclusive; a traveler's day is dropped once
					// it falls after that traveler's confirmed end date, while travelers without a
					// confirmation keep every day.
					while (endate.compareTo(begdate) >= 0) {
						String dateStr = sdf.format(begdate);
						for (DynamicObject traveler : travelers) {
							long userid = (Long) traveler.getDynamicObject("fbasedataid").getPkValue();
							Date conenddate = tripconfirm.get(userid);
							if (conenddate == null || conenddate.compareTo(begdate) >= 0) {
								// Key is date#userid; the slots are allowance type, first-city
								// flag, city, travel location, city name and the daily allowance,
								// which starts at zero and is set below. Overlapping entries for
								// the same day and user overwrite each other.
								clbzMap.put(dateStr + "#" + userid, new Object[]{allowancetype, isfirstcity, city, travellocation, city.getString("name"), new BigDecimal(0)});
							}
						}
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(begdate);
						calendar.add(Calendar.DATE, 1);
						begdate = calendar.getTime();
					}
				}
			}

			// 当前申请人的出差补助
			for (String key : clbzMap.keySet()) {
				// Prices each traveler-day: types other than D use the latest audited allowance
				// bill for that type, and D uses one matched by city and travel location.
				Object[] objects = clbzMap.get(key);
				String allowancetype = objects[0].toString();
				Boolean isfirstcity = (Boolean) objects[1];
				DynamicObject city = (DynamicObject) objects[2];

				// The user id is the part after #, matching how the clbzMap keys were built.
				String[] split = key.split("#");
				String useridStr = split[1];
				Long userid = Long.parseLong(useridStr);
				if (!"D".equals(allowancetype)) {
					QFilter billstafilter = new QFilter("billstatus", "=", "C");
					QFilter allowancetypefilter = new QFilter("yrpg_typeentryentity.yrpg_allowancetype", "=", allowancetype);
					QFilter[] travelallowancebillfilters = {billstafilter, allowancetypefilter};
					// Sorted by audit date descending, so get(0) is the most recently audited bill
					// in status C.
					DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_typeentryentity.yrpg_amount,yrpg_typeentryentity.yrpg_firstcityamount,auditdate", travelallowancebillfilters, "auditdate desc");
					if (travelallowancebills.size() > 0) {
						DynamicObject travelallowancebill = travelallowancebills.get(0);
						BigDecimal citybz = new BigDecimal(0);
						if (isfirstcity) {
							citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_firstcityamount");
						} else {
							citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_amount");
						}
						// Keeps a running total per user, while the daily value goes into
						// objects[5], which changes the array stored in clbzMap itself.
						if (clbz.containsKey(userid)) {
							BigDecimal befosum = clbz.get(userid);
							clbz.put(userid, befosum.add(citybz));
						} else {
							clbz.put(userid, citybz);
						}
						objects[5] = citybz;
					} else {
						// For request type er_tripreqbill_WB a missing allowance bill leaves the
						// day at zero instead of stopping the form.
						if (!"er_tripreqbill_WB".equals(typeno)) {  //外报不需要出差补助维护单
							throw new KDBizException("请先维护差旅补助维护单");
						}
					}
				} else {
					String travellocation = objects[3].toString();
					if (StringUtils.isEmpty(travellocation)) { //出行申请等级为空时，出行等级区域补助时间补助为0
						BigDecimal citybz = new BigDecimal(0);
						if (clbz.containsKey(userid)) {
							BigDecimal befosum = clbz.get(userid);
							clbz.put(userid, befosum.add(citybz));
						} else {
							clbz.put(userid, citybz);
						}
						objects[5] = citybz;
					} else {
						QFilter billstafilter = new QFilter("billstatus", "=", "C");
						QFilter cityfilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", "=", city.getString("number"));
						QFilter travellocationfilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", "=", travellocation);
						QFilter[] travelallowancebillfilters = {billstafilter, cityfilter, travellocationfilter};
						// Matches city number and travel location together; the first-city flag
						// plays no part on this path.
						DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_cityentryentity.yrpg_cityamount,auditdate", travelallowancebillfilters, "auditdate desc");
						if (travelallowancebills.size() > 0) {
							DynamicObject travelallowancebill = travelallowancebills.get(0);
							BigDecimal citybz = travelallowancebill.getBigDecimal("yrpg_cityentryentity.yrpg_cityamount");
							if (clbz.containsKey(userid)) {
								BigDecimal befosum = clbz.get(userid);
								clbz.put(userid, befosum.add(citybz));
							} else {
								clbz.put(userid, citybz);
							}
							objects[5] = citybz;
						} else {
							if (!"er_tripreqbill_WB".equals(typeno)) {  //外报不需要出差补助维护单
								throw new KDBizException("请先维护差旅补助维护单");
							}
						}
					}
				}
			}
			// 订单信息
			DynamicObjectCollection travelorderentrys = bill.getDynamicObjectCollection("yrpg_travelorderentry");
			// Existing order rows are discarded so each bind rebuilds them from the order tables.
			if (travelorderentrys.size() > 0) {
				travelorderentrys.clear();
			}
			// Order rows are built only for confirmed users, each matched to the request number
			// through oabillnum.
			for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
				QFilter oabillnumfilter = new QFilter("oabillnum", "=", tripno);
				QFilter userfilter = new QFilter("sourcetravelerid", "=", entry.getKey());
				QFilter orderstatusfilter = new QFilter("orderstatus", "=", "7");//离店
				QFilter[] hotelbillfilters = {oabillnumfilter, userfilter, orderstatusfilter};
				// Only hotel orders in status 7 are listed, newest check-in first.
				DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "operationtype,travelername,cityname,checkindate,checkoutdate,totalamount,parentordernum,ordertype,orderstatus",
						hotelbillfilters, "checkindate desc");
				if (hotelbills.size() > 0) {
					for (DynamicObject hotelbill : hotelbills) {
						Date checkindate = hotelbill.getDate("checkindate");
						Date checkoutdate = hotelbill.getDate("checkoutdate");
						try {
							// Format-then-parse drops the time of day, so the day difference
							// counts nights, e.g. check-in on a day 1 evening and check-out on a
							// day 4 morning gives 3.
							checkindate = sdf.parse(sdf.format(checkindate));
							checkoutdate = sdf.parse(sdf.format(checkoutdate));
						} catch (ParseException ex) {
							throw new RuntimeException(ex);
						}
						long difference = checkoutdate.getTime() - checkindate.getTime();
						long daysDifference = difference / (24 * 60 * 60 * 1000);
						BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
						// The two maps use different key layouts: clbzMap is date#userid and
						// userbzbyday is userid-date. A stay is listed only when its check-in day
						// has both an allowance slot and a recorded saving.
						Object[] clbzobjects = clbzMap.get(sdf.format(checkindate) + "#" + entry.getKey());
						Object[] userbzbydayobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
						if (clbzobjects != null && userbzbydayobjects != null) {
							String cityname = clbzobjects[4].toString();
							BigDecimal citybz = new BigDecimal(clbzobjects[5].toString());
							BigDecimal staysubsidy = new BigDecimal(0);
							BigDecimal zsbz = new BigDecimal(userbzbydayobjects[1].toString());
							// Adds the saving of each night from check-in up to, but excluding,
							// check-out; nights without a recorded saving add nothing.
							while (checkoutdate.compareTo(checkindate) > 0) {
								Object[] userbzbyobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
								if (userbzbyobjects != null) {
									staysubsidy = staysubsidy.add(new BigDecimal(userbzbyobjects[0].toString()));
								}
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(checkindate);
								calendar.add(Calendar.DATE, 1);
								checkindate = calendar.getTime();
							}
							DynamicObject travelorderentry = travelorderentrys.addNew();
							travelorderentry.set("yrpg_biztype", "国内酒店");
							travelorderentry.set("yrpg_useperson", hotelbill.getString("travelername"));
							travelorderentry.set("yrpg_startplace", "");
							travelorderentry.set("yrpg_endplace", cityname);
							// Dates are reread from the order because checkindate was advanced by
							// the loop above.
							travelorderentry.set("yrpg_starttime", sdf.format(hotelbill.getDate("checkindate")));
							travelorderentry.set("yrpg_endtime", sdf.format(hotelbill.getDate("checkoutdate")));
							travelorderentry.set("yrpg_ticketprice", hotelbill.getBigDecimal("totalamount"));
							travelorderentry.set("yrpg_parentorder", hotelbill.getString("parentordernum"));
							travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(hotelbill.getString("ordertype")));
							travelorderentry.set("yrpg_orderstatus", "已离店");
							travelorderentry.set("yrpg_travelstandard", citybz);
							travelorderentry.set("yrpg_traveldays", days);
							// Travel subsidy is the check-in day's allowance times the nights,
							// e.g. 100 per day over 3 nights gives 300; the stay standard is
							// likewise taken from the check-in day.
							travelorderentry.set("yrpg_travelsubsidy", citybz.multiply(days));
							travelorderentry.set("yrpg_staystandard", zsbz);
							travelorderentry.set("yrpg_staydays", days);
							travelorderentry.set("yrpg_staysubsidy", staysubsidy);
						}
					}
				}
				// Train orders match on passeger with status 1 and reuse the request filter built
				// for hotels.
				QFilter trainuserfilter = new QFilter("passeger", "=", entry.getKey());
				QFilter trainorderstatusfilter = new QFilter("orderstatus", "=", "1");//出票
				QFilter[] trainfilters = {oabillnumfilter, trainuserfilter, trainorderstatusfilter};
				DynamicObjectCollection trainbills = QueryServiceHelper.query("er_trainbill", "operationtype,passegername,departcity,arrivecity,departtime,arrivetime,totalamount,parentordernum,ordertype,orderstatus", trainfilters, "departtime desc");
				if (trainbills.size() > 0) {
					for (DynamicObject trainbill : trainbills) {
						DynamicObject travelorderentry = travelorderentrys.addNew();
						travelorderentry.set("yrpg_biztype", "国内火车");
						travelorderentry.set("yrpg_useperson", trainbill.getString("passegername"));
						travelorderentry.set("yrpg_startplace", trainbill.getString("departcity"));
						travelorderentry.set("yrpg_endplace", trainbill.getString("arrivecity"));
						travelorderentry.set("yrpg_starttime", sdf.format(trainbill.getDate("departtime")));
						travelorderentry.set("yrpg_endtime", sdf.format(trainbill.getDate("arrivetime")));
						travelorderentry.set("yrpg_ticketprice", trainbill.getBigDecimal("totalamount"));
						travelorderentry.set("yrpg_parentorder", trainbill.getString("parentordernum"));
						travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(trainbill.getString("ordertype")));
						travelorderentry.set("yrpg_orderstatus", "已出票");
					}
				}
				// Plane orders reuse the hotel traveler filter on sourcetravelerid and need both
				// order status 40000 and ticket status USED.
				QFilter planeorderstatusfilter = new QFilter("orderstatus", "=", "40000");//出票
				QFilter planeticketstatusfilter = new QFilter("ticketstatus", "=", "USED");//已使用
				QFilter[] planefilters = {oabillnumfilter, userfilter, planeorderstatusfilter, planeticketstatusfilter};
				DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill", "sourcetravelerid,operationtype,travelername,fromcityname,tocityname,takeofftime,landingtime,totalamount,parentordernum,ordertype,orderstatus",
						planefilters, "takeofftime desc");//订单已使用
				if (planebills.size() > 0) {
					for (DynamicObject planebill : planebills) {
						DynamicObject travelorderentry = travelorderentrys.addNew();
						travelorderentry.set("yrpg_biztype", "国内机票");
						travelorderentry.set("yrpg_useperson", planebill.getString("travelername"));
						travelorderentry.set("yrpg_startplace", planebill.getString("fromcityname"));
						travelorderentry.set("yrpg_endplace", planebill.getString("tocityname"));
						travelorderentry.set("yrpg_starttime", sdf.format(planebill.getDate("takeofftime")));
						travelorderentry.set("yrpg_endtime", sdf.format(planebill.getDate("landingtime")));
						travelorderentry.set("yrpg_ticketprice", planebill.getBigDecimal("totalamount"));
						travelorderentry.set("yrpg_parentorder", planebill.getString("parentordernum"));
						travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(planebill.getString("ordertype")));
						travelorderentry.set("yrpg_orderstatus", "已出票(已使用)");
					}
				}
			}
			// Refreshes only the order entry grid on the view.
			this.getView().updateView("yrpg_travelorderentry");
			DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
			// Trip entries whose tripamount is zero lose all their subentry rows.
			for (DynamicObject entry : tripentry) {
				BigDecimal tripamount = entry.getBigDecimal("tripamount");
				if (BigDecimal.ZERO.compareTo(tripamount) == 0) {
					DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
					entryentity.clear();
				}
			}

		}
	}

	/**
	 * Only passes through to the base class.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * Maps an order-type code to its display text; unknown codes fall back to the text used for O,
	 * and a null value throws because a String switch cannot take null.
	 */
	private String getOrderTypeByValue(String value) {
		switch (value) {
			case "O":
				return "原始单";
			case "G":
				return "改签单";
			case "T":
				return "退票单";
			case "C":
				return "调整单";
			default:
				return "原始单";
		}
	}

	/**
	 * Returns the number of the first trip area that contains the destination city, or an empty
	 * string when the destination is null or in no area; the data set is closed after reading.
	 */
	private String getAreaNum(DynamicObject to) {
		String areaNum = "";
		if (to != null) {
			QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
			DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
			if (dataSet.hasNext()) {
				Row next = dataSet.next();
				areaNum = next.getString("number");
			}
			dataSet.close();
		}
		return areaNum;
	}

	/**
	 * Same lookup keyed by a city number; returns an empty string for an empty number or when no
	 * area matches.
	 */
	private String getAreaNumByCitynum(String cityNum) {
		String areaNum = "";
		if (!StringUtils.isEmpty(cityNum)) {
			QFilter filter = new QFilter("entryentity.city.number", "=", cityNum);
			DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
			if (dataSet.hasNext()) {
				Row next = dataSet.next();
				areaNum = next.getString("number");
			}
		}
		return areaNum;
	}

	//获取住宿补助
	private BigDecimal getHotelPerk(String tripno, Date startdate, Date enddate, BigDecimal zsjyrate, long userid, Map<String, BigDecimal> edamountMap, Map<String, Object[]> userbzbyday, Long bsjb) {
		// 节约奖
		BigDecimal amount = BigDecimal.ZERO;
		// Walks each day from startdate to enddate inclusive and totals the savings of days where
		// the per-night hotel spend is positive but under that day's standard; startdate is
		// reassigned only locally.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 当前日期为起始日
		while (enddate.compareTo(startdate) >= 0) {

			//每天的日期
			String dateStr = sdf.format(startdate);
			// 每天的定额
			BigDecimal ed = edamountMap.get(dateStr + "-" + userid);
			// Days outside the priced span or without an area standard start from zero, which
			// yields no saving unless a hotel below supplies a standard.
			if (ed == null) {
				ed = new BigDecimal(0);
			}

			// 每天的住宿发票
			BigDecimal amountdetail = BigDecimal.ZERO;
			// 根据差旅计划单号进行查找
			QFilter oabillnumfilter = new QFilter("oabillnum", "=", tripno);
			QFilter userfilter = new QFilter("sourcetravelerid", "=", userid);
			// Selects orders whose stay covers this day: checked in on or before it and checked
			// out after it. No status filter applies here, unlike the order rows built in
			// afterBindData.
			QFilter checkindateFilter = new QFilter("checkindate", "<=", startdate);
			QFilter checkoutdateFilter = new QFilter("checkoutdate", ">", startdate);
			QFilter[] filters = {oabillnumfilter, checkindateFilter, checkoutdateFilter, userfilter};
			DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "server,cityname,hotelname,id,totalamount,roomcount,checkindate,checkoutdate", filters);

			// 自有酒店住宿金额，大于0时不计节约奖
			BigDecimal selfhotel = BigDecimal.ZERO;
			for (DynamicObject hotelbill : hotelbills) {

				String cityname = hotelbill.getString("cityname");
				String hotelname = hotelbill.getString("hotelname");

				String server = hotelbill.getString("server");
				QFilter cityfilter = null;
				// The city field holds a numeric city id for XIECHENG orders and a code for
				// HUILIANYI orders; a non-numeric XIECHENG value, or any other server, skips the
				// per-hotel standard.
				if ("XIECHENG".equals(server)) {
					try {
						int cityid = Integer.valueOf(cityname);
						cityfilter = new QFilter("cityid", "=", cityid);
					} catch (Exception e) {
						cityfilter = null;
					}
				} else if ("HUILIANYI".equals(server)) {
					cityfilter = new QFilter("yrpg_hlycode", "=", cityname);
				}

				if (cityfilter != null) {
					DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city", "admindivisionid.number,admindivisionid.name", new QFilter[]{cityfilter});
					if (ercitys.size() > 0) {
						// cityname becomes the administrative division name, so the self-hotel
						// match below uses it.
						cityname = ercitys.get(0).getString("admindivisionid.name");
						String areaNum = getAreaNumByCitynum(ercitys.get(0).getString("admindivisionid.number"));
						if (!StringUtils.isEmpty(areaNum)) {
							QFilter bxjbfilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb);
							QFilter typefilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
							QFilter areafilter = new QFilter("entryentity.triparea.number", "=", areaNum);
							QFilter[] tripstandaccmodationfilters = {bxjbfilter, typefilter, areafilter};
							DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
							if (tripstandaccmodation != null) {
								// A found standard replaces the day's standard; with several
								// orders on one day, the last order that finds one decides.
								ed = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
							}
						}
					}
				}
				QFilter hotelnamefilter = new QFilter("yrpg_hotelname", "=", hotelname);
				// yrpg_selfhotel is matched on exact hotel name and a like on the city name.
				QFilter citynamefilter = new QFilter("yrpg_cityname", "like", cityname);
				DynamicObjectCollection query = QueryServiceHelper.query("yrpg_selfhotel", "id", new QFilter[]{hotelnamefilter, citynamefilter});
				BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
				BigDecimal roomcount = new BigDecimal(1);
				// A room count of zero is treated as one room to avoid dividing by zero.
				if (hotelbill.getBigDecimal("roomcount").compareTo(new BigDecimal(0)) != 0) {
					roomcount = hotelbill.getBigDecimal("roomcount");
				}
				// Spend is taken per room and then per night, e.g. 1800 for 2 rooms over 3 nights
				// gives 900 and then 300.00.
				totalamount = totalamount.divide(roomcount, 2, RoundingMode.HALF_UP);
				Date checkindate = hotelbill.getDate("checkindate");
				Date checkoutdate = hotelbill.getDate("checkoutdate");
				try {
					checkindate = sdf.parse(sdf.format(checkindate));
					checkoutdate = sdf.parse(sdf.format(checkoutdate));
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
				long difference = checkoutdate.getTime() - checkindate.getTime();
				long daysDifference = difference / (24 * 60 * 60 * 1000);
				BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
				// A stay of one night or less keeps the per-room amount undivided.
				if (days.compareTo(BigDecimal.ONE) > 0) {
					totalamount = totalamount.divide(days, 2, RoundingMode.HALF_UP);
				}
				amountdetail = amountdetail.add(totalamount);
				// A self-hotel order makes selfhotel positive, which rules out any saving for the
				// day.
				if (query.size() > 0) {
					selfhotel = amountdetail.add(totalamount);
				}
			}
			// A day saves only when no self-hotel was used and 0 < spend < standard, e.g. standard
			// 400 and spend 300 record [100, 400] and add 100; spend at or above the standard
			// records nothing.
			if (selfhotel.compareTo(BigDecimal.ZERO) <= 0 && amountdetail.compareTo(ed) < 0 && amountdetail.compareTo(BigDecimal.ZERO) > 0) { // 发票小于标准
				userbzbyday.put(userid + "-" + dateStr, new Object[]{ed.subtract(amountdetail), ed});
				amount = amount.add(ed.subtract(amountdetail));
				logger.info("节约奖1：" + sdf.format(startdate) + "-" + ed + "-" + amountdetail);
			}

			// 计算下一天的日期
			Calendar calendar = Calendar.getInstance();
			// Calendar steps by one calendar day, so the walk ends once startdate passes enddate.
			calendar.setTime(startdate);
			calendar.add(Calendar.DATE, 1);
			startdate = calendar.getTime();
		}

		return amount;
	}


}
