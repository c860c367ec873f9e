/*
 * Keeps a stay bonus on the trip expense rows of this bill and mirrors it into the rows whose
 * expense item is 999. For a row with item 002 and settlement type 1, a new trip city or day count
 * sets yrpg_staystand to the accommodation standard times the days; the standard comes from the
 * traveler's reimbursement level and the city's area. A new standard or orientryappamount then
 * sets yrpg_staybonus from the amount left under the standard, and a new bonus shifts the trip's
 * 999 rows by the change. Each value set here is handled again by propertyChanged, so the steps
 * form a chain; clicking delexpense takes the row's bonus back out.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.plugin.Plugin;

/**
 * @description : 滞留补助单据界面
 */
public class CountDownLineStayBonusBillPlugin extends AbstractBillPlugIn implements Plugin {
	/**
	 * This is the key of the watched control: registerListener adds it as a click target, and
	 * beforeClick compares the clicked control's key with it.
	 */
	public static final String KEY_TEXTFIELD1 = "delexpense";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册点击事件
		this.addClickListeners(new String[] { KEY_TEXTFIELD1 });

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		IDataModel model = this.getModel();
		// 根据控件的key来判断是否为自己定义的控件
		if (KEY_TEXTFIELD1.equals(source.getKey())) {
			// Reads the row that is currently selected in the current trip, so the bonus that is
			// taken back belongs to the row the user is on.
			int parentIndex = model.getEntryCurrentRowIndex("tripentry");
			int Index = model.getEntryCurrentRowIndex("entryentity");
			Object expenseitemobj = model.getValue("expenseitem", Index, parentIndex);
			String expenseitemno = "";
			if (expenseitemobj != null) {
				DynamicObject expenseitem = (DynamicObject) expenseitemobj;
				expenseitemno = expenseitem.getString("number");
			}
			Object settlementtypeobj = model.getValue("settlementtype", Index, parentIndex);
			// settlementtypeobj is converted with toString, so the row must carry a settlement
			// type; only item 002 rows settled as type 1 hold a bonus to take back.
			if ("002".equals(expenseitemno) && "1".equals(settlementtypeobj.toString())) {
				BigDecimal staybonus = (BigDecimal) model.getValue("yrpg_staybonus", Index, parentIndex);
				if (staybonus != null && staybonus.compareTo(new BigDecimal(0)) > 0) {
					DynamicObject bill = this.getModel().getDataEntity(true);
					// Passing the negated bonus lowers each 999 row by that amount; for example, a
					// bonus of 80 turns a 999 amount of 500 into 420.
					updateOrientryamount(bill, model, new BigDecimal(0).subtract(staybonus), parentIndex);

				}

			}

		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is read, so the row index, the parent-row index
		// and the old and new values all come from that entry.
		int parentIndex = valueSet[0].getParentRowIndex();
		int Index = valueSet[0].getRowIndex();
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		IDataModel model = this.getModel();
		// 只对费用类型为滞留补助的进行操作

		Object expenseitemobj = model.getValue("expenseitem", Index, parentIndex);
		String expenseitemno = "";
		if (expenseitemobj != null) {
			DynamicObject expenseitem = (DynamicObject) expenseitemobj;
			expenseitemno = expenseitem.getString("number");
		}
		Object settlementtypeobj = model.getValue("settlementtype", Index, parentIndex);

		// Every case runs only for stay rows (item 002, settlement type 1). Other rows, including
		// the 999 rows this plugin writes, fall through with no action, so those writes do not
		// start the chain again.
		if ("002".equals(expenseitemno) && "1".equals(settlementtypeobj.toString())) {

			switch (propName) {
			case "yrpg_tripcity":// 选择差旅城市后，找出所属地域和报销级别，再在差旅标准-住宿费里找标准，乘以天数得出标准总和
				if (newValue == null) {
					model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
					break;
				}
				// getAreaNum and getReimbursesetting throw a business exception when the city's
				// area or the traveler's level is not maintained, which ends this handling before
				// anything is set.
				long userid = getCurrUser(model, parentIndex);
				String areaNum = getAreaNum((DynamicObject) newValue);
				long reimbursesetid = 0;
				Map<Long, Boolean> reimburseMap = getReimbursesetting(userid);
				// The map holds one entry, so this loop simply takes its key, which is the
				// reimbursement level id.
				for (Long key : reimburseMap.keySet()) {
					reimbursesetid = key;
				}
				BigDecimal standardamount = getStandardamount(reimbursesetid, areaNum);
				Object caldaycount = model.getValue("caldaycount", Index, parentIndex);
				// caldaycount is cast to BigDecimal, so the day count must be set. For example, a
				// standard of 300 and 3 days give 900; a product of zero or below, as when no
				// standard is found, stores 0.
				if (standardamount.multiply((BigDecimal) caldaycount).compareTo(new BigDecimal(0)) <= 0) {
					model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
					break;
				}
				model.setValue("yrpg_staystand", (standardamount.multiply((BigDecimal) caldaycount)), Index,
						parentIndex);
				break;

			case "caldaycount":
				Object caldaycountca = newValue;
				// A day count of zero or below clears the standard; if no city has been chosen
				// yet, the standard is left as it is, because there is no area to look up.
				if (new BigDecimal(0).compareTo((BigDecimal) caldaycountca) >= 0) {
					model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
					break;
				}
				long useridca = getCurrUser(model, parentIndex);
				Object tripcity = model.getValue("yrpg_tripcity", Index, parentIndex);
				if (tripcity == null) {
					break;
				}
				String areaNumca = getAreaNum((DynamicObject) tripcity);
				long reimbursesetidca = 0;
				Map<Long, Boolean> reimbursecaMap = getReimbursesetting(useridca);
				for (Long key : reimbursecaMap.keySet()) {
					reimbursesetidca = key;
				}
				BigDecimal standardamountca = getStandardamount(reimbursesetidca, areaNumca);

				model.setValue("yrpg_staystand", standardamountca.multiply((BigDecimal) caldaycountca), Index,
						parentIndex);
				break;

			case "orientryappamount":// 修改原币申请金额时，按标准与金额的差额计算补助

				// The bonus is 0.4 of what the amount leaves under the standard: a standard of 500
				// and an amount of 300 leave 200, giving roughly 80. An amount of zero or below,
				// or one at or above the standard, gives 0; a standard of zero or below leaves the
				// bonus unchanged.
				if (new BigDecimal(0).compareTo((BigDecimal) newValue) < 0) {
					Object staystandobj = model.getValue("yrpg_staystand", Index, parentIndex);
					BigDecimal staystand = (BigDecimal) staystandobj;
					if (new BigDecimal(0).compareTo(staystand) < 0) {
						BigDecimal staybonus = staystand.subtract((BigDecimal) newValue);
						if (new BigDecimal(0).compareTo(staybonus) < 0) {
							long useriden = getCurrUser(model, parentIndex);
							Boolean islv7en = false;

							Map<Long, Boolean> reimburseenMap = getReimbursesetting(useriden);
							// The flag comes from the single map entry; it is true when the
							// traveler's level number is General-05, and such travelers get a
							// bonus of 0.
							for (Long key : reimburseenMap.keySet()) {
								islv7en = reimburseenMap.get(key);
							}

							if (islv7en) {
								model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
							} else {
								model.setValue("yrpg_staybonus", (staybonus).multiply(new BigDecimal(0.4)), Index,
										parentIndex);
							}
						} else {
							model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
						}
					}
				} else {
					model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
				}
				break;
			case "yrpg_staystand":// 修改标准时，按标准与金额的差额计算补助
				BigDecimal staystand = (BigDecimal) newValue;
				// This applies the same rule as the orientryappamount case, using the new standard
				// and the stored amount; a stored amount of zero or below leaves the bonus
				// unchanged.
				if (new BigDecimal(0).compareTo(staystand) < 0) {
					Object orientryamountobjstay = model.getValue("orientryappamount", Index, parentIndex);
					BigDecimal orientryamountstay = (BigDecimal) orientryamountobjstay;
					if (new BigDecimal(0).compareTo(orientryamountstay) < 0) {
						BigDecimal staybonus = staystand.subtract(orientryamountstay);
						if (new BigDecimal(0).compareTo(staybonus) < 0) {
							long useridstay = getCurrUser(model, parentIndex);
							Boolean islv7stay = false;

							Map<Long, Boolean> reimbursestayMap = getReimbursesetting(useridstay);
							for (Long key : reimbursestayMap.keySet()) {
								islv7stay = reimbursestayMap.get(key);
							}
							if (islv7stay) {
								model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
							} else {
								model.setValue("yrpg_staybonus", (staybonus).multiply(new BigDecimal(0.4)), Index,
										parentIndex);
							}
						} else {
							model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
						}
					}
				} else {
					model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
				}
				break;
			case "yrpg_staybonus":// 修改补助时，编码为999的费用行金额及汇总金额都要进行相应修改
				// A missing old value counts as 0, so the first bonus on a row adds its full
				// amount. Going from 80 to 120 adds 40 to the 999 rows, and going from 120 to 0
				// takes 120 off.
				BigDecimal oldval = new BigDecimal(0);

				if (oldValue != null) {
					oldval = (BigDecimal) oldValue;
				}
				BigDecimal newval = (BigDecimal) newValue;
				BigDecimal sumval = newval.subtract(oldval);
				DynamicObject bill = this.getModel().getDataEntity();
				updateOrientryamount(bill, model, sumval, parentIndex);
				break;
			}
		}
	}

	/**
	 * @param model       单据界面数据模型
	 * @param parentIndex 分录行号
	 * @return 该行程第一位出差人ID
	 */
	private long getCurrUser(IDataModel model, int parentIndex) {
		// Travelers are read on the trip row, not on the expense row; with no travelers the id 0
		// is returned and the later queries run with that id.
		Object travelersObjbonus = model.getValue("travelers", parentIndex);
		DynamicObjectCollection travelersbonus = (DynamicObjectCollection) travelersObjbonus;
		if (travelersbonus == null || travelersbonus.isEmpty()) {
			return 0;
		}
		// Only the first traveler is used; each item of the multi-value field holds the traveler
		// under fbasedataId.
		Object travelObjbonus = travelersbonus.get(0).get("fbasedataId"); 
		DynamicObject travelbonus = (DynamicObject) travelObjbonus;
		return travelbonus.getLong("id");
	}

	/**
	 * @description :按补助的变动金额调整编码为999的费用行金额
	 * @param bill        单据数据
	 * @param model       单据界面数据模型
	 * @param sumval      补助变动金额
	 * @param parentIndex 分录行号
	 */
	private void updateOrientryamount(DynamicObject bill, IDataModel model, BigDecimal sumval, int parentIndex) {
		// The bill object is only read to find the 999 rows of this trip; every new amount is
		// written through the model at that row's index.
		DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
		DynamicObjectCollection entryentitys = (tripentrys.get(parentIndex)).getDynamicObjectCollection("entryentity");
		for (int j = 0; j < entryentitys.size(); ++j) {
			DynamicObject entryentity = entryentitys.get(j);
			DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
			if (expenseitem != null && "999".equals(expenseitem.getString("number"))) {
				// The new figure is built from orientryappamount and written to orientryamount and
				// entryamount as well, so the three amounts on a 999 row stay equal.
				BigDecimal entryamount = (BigDecimal) model.getValue("orientryappamount", j, parentIndex);
				BigDecimal finaamount = (entryamount).add(sumval);
				model.setValue("orientryamount", finaamount, j, parentIndex);
				model.setValue("entryamount", finaamount, j, parentIndex);
				model.setValue("orientryappamount", finaamount, j, parentIndex);
				// taxrate is cast without a null check, so a 999 row must carry a tax rate; a
				// non-zero rate is passed to the tax helper as true, and the trip and head totals
				// are refreshed afterwards.
				BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", j, parentIndex);
				AmountChangeUtil.updateTaxAmount(this.getView(), j, parentIndex,
						taxRate.compareTo(BigDecimal.ZERO) != 0);
				AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
			}
		}
	}

	/**
	 * 
	 * @param reimbursesetid 报销级别
	 * @param areaNum        所属地域编码
	 * @return 差旅参与人的差旅标准
	 */
	private BigDecimal getStandardamount(long reimbursesetid, String areaNum) {
		BigDecimal standardamount = new BigDecimal(0);
		// Looks up the accommodation standard (type 002) for the given level and area; with no
		// match the result stays 0, and both callers then store a standard of 0.
		QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", reimbursesetid);
		QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
		QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
		QFilter[] tripstandaccmodationfilters = { reimburselevelFilter, tripstandardtypeFilter, tripareaFilter };
		DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation",
				"id,entryentity.standardamount", tripstandaccmodationfilters);
		if (tripstandaccmodation != null) {
			standardamount = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
		}
		return standardamount;

	}

	/**
	 * @param to 所选目的城市的关联基础资料对象
	 * @return 区域编码
	 */
	private String getAreaNum(DynamicObject to) {
		String areaNum = "";
		if (to != null) {
			QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
			// The area is the first er_triparea record whose city entries include the chosen
			// city's number; the data set is closed once that record has been read.
			DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[] { filter },
					"");
			if (dataSet.hasNext()) {
				Row next = dataSet.next();
				areaNum = next.getString("number");
			}
			dataSet.close();
		}
		// An empty result, including a null city, throws instead of returning, so callers never
		// receive an empty area code.
		if ("".equals(areaNum)) {
			throw new KDBizException("差旅城市所属地域未维护，请维护好后重新进行报销");
		} else {
			return areaNum;
		}
	}

	/**
	 * @param userid 操作人id
	 * @return 操作人报销级别，以及操作人报销级别是否为General-05
	 */
	private Map<Long, Boolean> getReimbursesetting(long userid) {
		// Returns a one-entry map that pairs the level id with the General-05 flag; if no user
		// matches, the pair is 0 and false.
		Map<Long, Boolean> reimburseMap = new HashMap<>();

		long reimburselevelid = 0;
		Boolean islv7 = false;
		QFilter useridFilter = new QFilter("id", "=", userid);
		// Only the user's department entry that is not a part-time job is used to find the
		// company.
		QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
		QFilter[] userfilters = { useridFilter, deptFilter };
		DynamicObject user = QueryServiceHelper.queryOne("bos_user",
				"id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
		if (user != null) {
			String userno = user.getString("number");
			String dptno = user.getString("entryentity.dpt.number");
			Map<String,Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
			DynamicObject company = null;

			// When the department's admin org maps to a company, that company's number replaces
			// the department number in the lookup below; otherwise the department number is
			// matched against company.number.
			if (companyMap.size()>0) {
				Object companyid = companyMap.get("id");
				company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
				dptno = company.getString("number");
			}
			QFilter usernumber = new QFilter("user.number", "=", userno);
			QFilter companyfi = new QFilter("company.number", "=", dptno);
			QFilter[] reimbursesettingfilters = { usernumber, companyfi };
			DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel",
					"id,reimburselevel.id,reimburselevel.number", reimbursesettingfilters);
			// A user who has no reimbursement setting for that company causes a business exception
			// here.
			if (reimbursesetting == null) {
				throw new KDBizException("人员报销级别未维护，请维护好后重新进行报销");
			}
			reimburselevelid = reimbursesetting.getLong("reimburselevel.id");
			String general = reimbursesetting.getString("reimburselevel.number");
			if ("General-05".equals(general)) {
				islv7 = true;
			}
		}
		reimburseMap.put(reimburselevelid, islv7);

		return reimburseMap;
	}

}
