/*
 * Keeps the stay-bonus calculation on a mobile expense detail row in step as its fields change,
 * and pushes bonus changes into the parent bill. Only rows whose expense item number is "002" and
 * whose settlement type is "1" are handled. Choosing a trip city or a day count sets
 * yrpg_staystand to the stay standard amount times the number of days. A new standard or a new
 * reimbursed amount sets yrpg_staybonus to 40 percent of whatever the standard exceeds the amount,
 * and a bonus change adds its difference to the parent's "999" row. Each setValue raises
 * propertyChanged again, so one edit cascades through this chain.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.plugin.Plugin;

public class CountDownLineStayBonusMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    /**
     * Reads only the first entry of the change set, so that entry's row index and parent row index
     * are used for every lookup and write below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();    //获取当前字段标识

        //获取事件变化信息
        ChangeData[] valueSet = e.getChangeSet();

        //获取主要变量
        int parentIndex = valueSet[0].getParentRowIndex();
        int Index = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();	//新值
        Object oldValue = valueSet[0].getOldValue();	//旧值

        IDataModel model = this.getModel();


        Object expenseitemobj = model.getValue("expenseitem", Index, parentIndex);
        String expenseitemno = "";

        if (expenseitemobj != null) {
            DynamicObject expenseitem = (DynamicObject) expenseitemobj;
            expenseitemno = expenseitem.getString("number");
        }

        Object settlementtypeobj = model.getValue("settlementtype", Index, parentIndex);

        // Rows with any other item or settlement type are left untouched by every case below.
        if (("002".equals(expenseitemno)) && ("1".equals(settlementtypeobj.toString()))) {    //留宿费
            BigDecimal staystand;
            BigDecimal orientryamount;
            BigDecimal staybonus;

            switch (propName) {
                case "yrpg_tripcity": //选择的差旅城市
                    // Clearing the city resets the standard to 0, which in turn raises the
                    // yrpg_staystand case and zeroes the bonus.
                    if (newValue == null){
                        //设置 留宿标准 为0
                        model.setValue("yrpg_staystand", new BigDecimal(0),Index,parentIndex);
                        break;
                    }

                    // A missing traveler gives user id 0, and getAreaNum throws a business
                    // exception before any value is set if the city belongs to no area.
                    long userid = getCurrUser(model.getValue("trip2travelers",Index,parentIndex));   //获取出差人员id，唯一标识符
                    String areaNum = getAreaNum((DynamicObject)newValue);   //获取区域号

                    // The level map holds one entry, so the loop just takes its key. If no user is
                    // found, that key is 0.
                    long reimbursesetid = 0L;
                    Map<Long, Boolean> reimburseMap = this.getReimbursesetting(userid);    //获取出差人员报销级别
                    for (Long key: reimburseMap.keySet()) {
                        reimbursesetid = key;
                    }
                    BigDecimal standardamount = this.getStandardamount(reimbursesetid,areaNum); //获取留宿报销标准金额
                    Object caldaycount = model.getValue("caldaycount",Index,parentIndex);

                    // A product of zero or less, from no standard being found or from no days,
                    // stores 0. Example: a standard of 300 for 2 days stores 600.
                    if (standardamount.multiply((BigDecimal) caldaycount).compareTo(new BigDecimal(0)) <= 0) {
                        model.setValue("yrpg_staystand", new BigDecimal(0),Index,parentIndex);
                    } else {
                        model.setValue("yrpg_staystand", standardamount.multiply((BigDecimal) caldaycount),Index,parentIndex);   //设置 留宿标准
                    }

                    break;
                // Zero or negative days zero the standard. Otherwise a city must already be
                // chosen; with no city the standard keeps its current value.
                case "caldaycount": //留宿天数:计算天数
                    Object caldaycountca = newValue;

                    //计算留宿标准=留宿天数*标准金额
                    if (new BigDecimal(0).compareTo((BigDecimal) caldaycountca) >= 0){
                        model.setValue("yrpg_staystand",new BigDecimal(0),Index,parentIndex);
                    } else {

                        long useridca = getCurrUser(model.getValue("trip2travelers",Index,parentIndex));   //获取出差人员id，唯一标识符
                        Object tripcity = model.getValue("yrpg_tripcity",Index,parentIndex);
                        if (tripcity == null){
                            break;
                        }
                        String areaNumca = getAreaNum((DynamicObject)tripcity);   //获取区域号

                        long reimbursesetidca = 0L;
                        Map<Long, Boolean> reimbursecaMap = this.getReimbursesetting(useridca);    //获取出差人员报销级别
                        for (Long key: reimbursecaMap.keySet()) {
                            reimbursesetidca = key;
                        }
                        BigDecimal standardamountca = this.getStandardamount(reimbursesetidca,areaNumca); //获取留宿报销标准金额
                        model.setValue("yrpg_staystand", standardamountca.multiply((BigDecimal) caldaycountca),Index,parentIndex);
                    }
                    break;
                case "orientryamount": //报销金额
                    BigDecimal orientryamountobj = (BigDecimal) newValue;
                    // A positive amount recomputes the bonus only when the stored standard is
                    // positive; otherwise the bonus keeps its value. A zero or negative amount
                    // zeroes the bonus.
                    if (new BigDecimal(0).compareTo(orientryamountobj) < 0) {

                        Object staystandobj = model.getValue("yrpg_staystand",Index,parentIndex);
                        staystand = (BigDecimal) staystandobj;

                        if(new BigDecimal(0).compareTo(staystand) < 0){
                            // Example: a standard of 500 and an amount of 300 leave 200, so the
                            // bonus becomes 40 percent of that, about 80. An amount at or above
                            // the standard gives 0.
                            staybonus = staystand.subtract((BigDecimal) newValue);
                            if (new BigDecimal(0).compareTo(staybonus) < 0) {

                                long useriden = getCurrUser(model.getValue("trip2travelers",Index,parentIndex));   //获取出差人员id，唯一标识符

                                // The flag is true only when the traveler's level number is
                                // "General-05", and in that case the bonus is held at 0.
                                Boolean islv7en = false;
                                Map<Long, Boolean> reimburseenMap = this.getReimbursesetting(useriden);    //获取出差人员报销级别是否为7级
                                for (Long key: reimburseenMap.keySet()) {
                                    islv7en = reimburseenMap.get(key);
                                }

                                if(islv7en){
                                    model.setValue("yrpg_staybonus", new BigDecimal(0),Index,parentIndex);
                                } else {
                                    //设置 留宿奖赏 =（留宿标准-报销金额）*40%  0.4
                                    model.setValue("yrpg_staybonus", staybonus.multiply(new BigDecimal(0.4)),Index,parentIndex);
                                }
                            } else {
                                //设置 留宿奖赏 为 0
                                model.setValue("yrpg_staybonus", new BigDecimal(0),Index,parentIndex);
                            }
                        }
                    } else {
                        //设置 留宿奖赏 为 0
                        model.setValue("yrpg_staybonus", new BigDecimal(0),Index,parentIndex);
                    }
                    break;
                case "yrpg_staystand": //留宿标准
                    staystand = (BigDecimal) newValue;
                    // This mirrors the amount case from the other side. A positive standard needs
                    // a positive stored amount before a bonus is set, and a standard of 0 or less
                    // zeroes the bonus.
                    if (new BigDecimal(0).compareTo(staystand) < 0) {

                        Object orientryamountobjstay = model.getValue("orientryamount",Index,parentIndex);
                        orientryamount = (BigDecimal) orientryamountobjstay;
                        // If the stored amount is 0 or less, the bonus is left unchanged.
                        if (new BigDecimal(0).compareTo(orientryamount) < 0) {
                            staybonus = staystand.subtract(orientryamount);
                            if (new BigDecimal(0).compareTo(staybonus) < 0) {

                                long useridstay = getCurrUser(model.getValue("trip2travelers",Index,parentIndex));   //获取出差人员id，唯一标识符

                                Boolean islv7stay = false;
                                Map<Long, Boolean> reimbursestayMap = this.getReimbursesetting(useridstay);    //获取出差人员报销级别是否为7级
                                for (Long key: reimbursestayMap.keySet()) {
                                    islv7stay = reimbursestayMap.get(key);
                                }

                                if(islv7stay){
                                    model.setValue("yrpg_staybonus", new BigDecimal(0),Index,parentIndex);
                                } else {
                                    //设置 留宿奖赏 =（留宿标准-报销金额）*40%  0.4
                                    model.setValue("yrpg_staybonus", staybonus.multiply(new BigDecimal(0.4)),Index,parentIndex);
                                }

                            } else {
                                //设置 留宿奖赏 为 0
                                model.setValue("yrpg_staybonus", new BigDecimal(0),Index,parentIndex);
                            }
                        }
                    } else {
                        //设置 留宿奖赏 为 0
                        model.setValue("yrpg_staybonus", new BigDecimal(0),Index,parentIndex);
                    }
                    break;
                case "yrpg_staybonus":  //留宿奖赏
                    // Only the change in the bonus is applied, and a missing old value counts as
                    // 0. Raising a bonus from 80 to 100 adds 20 to the parent's "999" row, and
                    // lowering it subtracts the difference.
                    BigDecimal oldval = new BigDecimal(0);
                    if (oldValue != null) {
                        oldval = (BigDecimal) oldValue;
                    }
                    BigDecimal newval = (BigDecimal) newValue;
                    BigDecimal sumval = newval.subtract(oldval);
                    IDataModel parentModel = getView().getParentView().getModel();	//获取父视图Model
                    IFormView parentView = getView().getParentView();	//获取父视图view
                    DynamicObject parentBill = parentModel.getDataEntity(true);//获取父单据数据包
                    // Only the first trip entry of the parent bill is searched, and parent row 0
                    // is used in every write below.
                    DynamicObjectCollection tripentrys = parentBill.getDynamicObjectCollection("tripentry");
                    DynamicObjectCollection entryentitys = tripentrys.get(0).getDynamicObjectCollection("entryentity");

                    //遍历父单据分录
                    for (int i = 0; i < entryentitys.size(); i++) {
                        DynamicObject entryentity = entryentitys.get(i);
                        DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");

                        if (expenseitem != null && "999".equals(expenseitem.getString("number"))) {
                            orientryamount = (BigDecimal)parentModel.getValue("orientryamount", i, 0);
                            BigDecimal finaamount = orientryamount.add(sumval);

                            //同时更新数据包与界面值
                            entryentity.set("orientryamount", finaamount);
                            entryentity.set("entryamount", finaamount);
                            entryentity.set("orientryappamount", finaamount);
                            parentModel.setValue("orientryamount", finaamount, i, 0);
                            parentModel.setValue("entryamount", finaamount, i, 0);
                            parentModel.setValue("orientryappamount", finaamount, i, 0);


                            //重新计算税额
                            BigDecimal taxRate = (BigDecimal)parentModel.getValue("taxrate", i, 0);
                            // The flag passed is true only when the parent row's tax rate is
                            // non-zero.
                            AmountChangeUtil.updateTaxAmount(parentView, i, 0, !(taxRate.compareTo(BigDecimal.ZERO) == 0));

                            //刷新Form
                            getView().sendFormAction(getView().getParentView());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns the id of the first traveler in the multi-select value, or 0 when the collection is
     * null or empty. Any other travelers are ignored.
     */
    private long getCurrUser(Object travelersObjbonus){
        DynamicObjectCollection travelersbonus = (DynamicObjectCollection) travelersObjbonus;
        if (travelersbonus == null || travelersbonus.isEmpty()) {
            return 0;
        }
        Object travelObjbonus = travelersbonus.get(0).get("fbasedataId");
        DynamicObject travelbonus = (DynamicObject) travelObjbonus;
        long user = travelbonus.getLong("id");
        return user;
    }

    /**
     * Looks up one accommodation standard row that matches the level, the area and the standard
     * type "002", and returns its amount. Returns 0 when no row matches.
     */
    private BigDecimal getStandardamount(long reimbursesetid,String areaNum){
        BigDecimal standardamount = new BigDecimal(0);
        QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", reimbursesetid);
        QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
        QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
        QFilter[] tripstandaccmodationfilters = {reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
        DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
        if(tripstandaccmodation != null){
            standardamount = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
        }
        return standardamount;
    }

    /**
     * Maps a city to the number of the first travel area whose entries contain that city's number.
     * A null city, or a city that is in no area, raises a business exception.
     */
    private String getAreaNum(DynamicObject to){
        String areaNum = "";
        if (to != null) {
            QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            // The data set is closed after at most its first row has been read.
            dataSet.close();
        }

        if("".equals(areaNum)){
            throw new KDBizException("差旅城市所属地域未维护，请维护好后重新进行报销");
        }
        return areaNum;
    }

    /**
     * Returns a one-entry map from the traveler's reimbursement level id to a flag that is true
     * when the level number is "General-05". The user is found by id among entries that are not
     * part-time jobs. A missing level setting raises a business exception, while a missing user
     * yields the entry 0 mapped to false.
     */
    private Map<Long,Boolean> getReimbursesetting(long userid){
        Map<Long,Boolean> reimburseMap = new HashMap<>();
        long reimburselevelid = 0L;
        Boolean islv7 = false;

        QFilter useridFilter = new QFilter("id","=", userid);
        QFilter deptFilter = new QFilter("entryentity.ispartjob","=", false);
        QFilter[] userfilters = {useridFilter,deptFilter};
        DynamicObject user = QueryServiceHelper.queryOne("bos_user","id,number,entryentity.dpt.number,entryentity.dpt.id",userfilters);
        if (user != null) {
            String userno = user.getString("number");
            String dptno = user.getString("entryentity.dpt.number");
            Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
            DynamicObject company = null;
            // When the department resolves to a company, the company number replaces the
            // department number in the level filter; otherwise the department number is used.
            if(companyMap.size() > 0){
                Object companyid = companyMap.get("id");
                company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                dptno = company.getString("number");
            }
            QFilter usernumber = new QFilter("user.number", "=", userno);
            QFilter companyfi = new QFilter("company.number", "=", dptno);
            QFilter[] reimbursesettingfilters = {usernumber,companyfi};
            DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id,reimburselevel.number",reimbursesettingfilters);

            if (reimbursesetting == null) {
                throw new KDBizException("人员报销级别未维护，请维护好后重新进行报销");
            }
            reimburselevelid = reimbursesetting.getLong("reimburselevel.id");
            String general = reimbursesetting.getString("reimburselevel.number");

            if("General-05".equals(general)){
                islv7 = true;
            }
        }

        reimburseMap.put(reimburselevelid,islv7);
        return reimburseMap;
    }
}
