/*
 * Reorders the travel order rows of the entryentity grid each time a bill's data is bound, then
 * rewrites arrival locations on some ticket rows. afterBindData first bubble-sorts the rows by
 * begintime through model row moves. It then rebuilds the collection with rows whose orderstatus
 * is in the list from getNormalStatus first and all other rows after, each group keeping its
 * sorted order. Finally it resolves city codes in the "to" field to city names through an er_city
 * query and refreshes the grid once.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class SortByBegintimeAfterOpenTravelOrderFormPlugin extends AbstractFormPlugin implements Plugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	//打开单据后按开始时间排序航班、车次、酒店等订单
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObjectCollection entryentitys = getModel().getEntryEntity("entryentity");
		// A grid with zero or one row is left exactly as loaded, with no sort, regrouping, city
		// lookup or refresh.
		if(entryentitys.size()>1) {
			//冒泡法按时间顺序排序
			for(int i=0;i<entryentitys.size()-1;i++) {
				for(int j=0;j<entryentitys.size()-1-i;j++) {
					Date date = entryentitys.get(j).getDate("begintime");
					Date date1 = entryentitys.get(j+1).getDate("begintime");
					// Each inner pass moves a row down when the next row starts earlier, so the
					// latest time sinks to the end; e.g. begin times 10:00 then 08:00 move row 0
					// below row 1.
					if(date1.before(date)) {
						getModel().moveEntryRowDown("entryentity", j);
					}
				}
			}

			//对关闭的订单置底
			DynamicObject normalBillInfo = BusinessDataServiceHelper.newDynamicObject("er_travel_up_order");
			// The two new er_travel_up_order objects only serve as holders for their entryentity
			// collections, which split the rows into a normal group and a closed group.
			DynamicObjectCollection normalentrys = normalBillInfo.getDynamicObjectCollection("entryentity");
			DynamicObject abnormalBillInfo = BusinessDataServiceHelper.newDynamicObject("er_travel_up_order");
			DynamicObjectCollection abnormalentrys = abnormalBillInfo.getDynamicObjectCollection("entryentity");
			List<String> normalStatusStr = getNormalStatus();
			
			for(int i=0;i<entryentitys.size();i++) {
				String orderstatus = entryentitys.get(i).getString("orderstatus");
				// A status that is not in the list, null included, puts the row in the bottom
				// group.
				if(normalStatusStr.contains(orderstatus)) {
					normalentrys.add(entryentitys.get(i));
				}else {
					abnormalentrys.add(entryentitys.get(i));
				}
			}
			// The live collection is emptied and refilled with normal rows first, so closed orders
			// end up at the bottom.
			entryentitys.clear();
			for (Object normalentry : normalentrys) {
				entryentitys.add((DynamicObject)normalentry);
			}
			
			for (Object abnormalentry : abnormalentrys) {
				entryentitys.add((DynamicObject)abnormalentry);
			}
			
			// 其他火车票或飞机票，出发/到达地址切换显示为城市名
			for (DynamicObject entryentity : entryentitys) {
				// 出行方式
				String operationtype = entryentity.getString("operationtype");
				// 服务商
				String server = entryentity.getString("server");
				// 到达地城市/地区
				String to = entryentity.getString("to");
				// 按照票务的城市ID查找城市名称，携程取出cityid，汇联易查询自己维护的汇联易城市代码
				if (!StringUtils.isEmpty(operationtype)
						&& ("1".equals(operationtype) || "5".equals(operationtype))) {
					QFilter cityFilter = null;
					if ("XIECHENG".equals(server)) {
						try {
							// A non-numeric XIECHENG value makes Integer.valueOf throw, which
							// leaves the filter null, so the field keeps its original value.
							int cityid = Integer.valueOf(to);
							cityFilter = new QFilter("cityid", "=", cityid);
						} catch (Exception ex) {
							cityFilter = null;
						}
					} else if ("HUILIANYI".equals(server)) {
						cityFilter = new QFilter("yrpg_hlycode", "=", to);
					}
					if (cityFilter != null) {
						DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city",
								"admindivisionid.number,admindivisionid.name", new QFilter[] { cityFilter });
						// When no city matches, the original value is written back unchanged.
						if (ercitys.size() > 0)
							to = ercitys.get(0).getString("admindivisionid.name");
						entryentity.set("to", to);
					}
				}
			}
			this.getView().updateView("entryentity");
		}
		
	}
	
	/**
	 * Builds a fresh list of the eight order status codes that count as normal; a row with any
	 * other code goes to the bottom.
	 */
	public List<String> getNormalStatus(){
		List<String> normalStatus = new ArrayList<>();//订单状态
		String status1="er_planebill_40000";//机票
		String status2="er_planebill_50203";//机票
		String status3="er_trainbill_1";//火车票
		String status4="er_hotelbill_5";//酒店
		String status5="er_hotelbill_7";//酒店
		String status6="er_vehiclebill_EndService";//约车
		String status7="er_vehiclebill_Successful";//约车
		String status8="er_mealbill_PAY";//餐食
		normalStatus.add(status1);
		normalStatus.add(status2);
		normalStatus.add(status3);
		normalStatus.add(status4);
		normalStatus.add(status5);
		normalStatus.add(status6);
		normalStatus.add(status7);
		normalStatus.add(status8);
		return normalStatus;
	}
}
