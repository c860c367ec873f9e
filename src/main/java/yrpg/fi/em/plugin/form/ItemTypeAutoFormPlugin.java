/*
 * Controls the team-type field (yrpg_itemtype) and the cost-item lookup on several expense and
 * budget bills. The team-type field is shown and required only when the budget type's number is
 * "LX002" and neither the academic nor the research-activity flag is set; afterBindData applies
 * this rule on load and propertyChanged applies it on every edit. Changing the budget type, either
 * flag, or the team type clears the cost items already picked, on the header or on every entry
 * row. beforeF7Select then limits the cost-item list to items of the chosen team type. All
 * handlers share the mutable COSTITEM_FIELD key, which switches to "yrpg_costelem1" on the expense
 * share bill.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

/**
 * 按预算类型控制队伍类型字段的显示与必录，并按队伍类型过滤成本费用项目。
 */


public class ItemTypeAutoFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {

    private static final String BGTYPE = "yrpg_bgtype";
    private static final String ITEMTYPE = "yrpg_itemtype";
    /**
     * Not final, because each handler rewrites it to match the current bill type; it names the
     * cost-item field that is cleared and filtered.
     */
    private String COSTITEM_FIELD = "yrpg_costelem";
    private static final String ACADEMIC = "yrpg_academic";//学术活动类
    private static final String RESEARCH_ACTIVITIES = "yrpg_researchactivities";//科研活动类


    @Override
    public void registerListener(EventObject e) {
        // The share bill keeps its cost item under a different key, so the key must be switched
        // before getControl below picks the control that receives the F7 listener.
        if ("er_expensesharebill".equals(this.getView().getModel().getDataEntityType().getName())) {//扫码开票分摊表
            COSTITEM_FIELD = "yrpg_costelem1";
        }
        super.registerListener(e);
        BasedataEdit basedataEdit = getControl(COSTITEM_FIELD);
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bill = getModel().getDataEntity(true);//单据数据包
        Object yrpgBgtype = getModel().getValue(BGTYPE);
        Boolean isAcademic = false;//学术活动类
        // The flag is read only when the form has that control, otherwise it counts as false, so
        // forms without the checkboxes depend on the budget type alone.
        if(getView().getControl(ACADEMIC) != null){
            isAcademic = bill.getBoolean(ACADEMIC);
        }

        Boolean isResearchActivities = false;//科研活动类
        if(getView().getControl(RESEARCH_ACTIVITIES) != null){
            isResearchActivities = bill.getBoolean(RESEARCH_ACTIVITIES);
        }
        // Example: budget type LX002 with academic ticked gives false, so the field is hidden;
        // LX002 with both flags clear shows it and makes it required.
        if (yrpgBgtype != null && StringUtils.equals(((DynamicObject) yrpgBgtype).getString("number"), "LX002") && !isAcademic && !isResearchActivities) {//当预算类型为：基建工程
            //显示出‘队伍类型’字段
            this.getView().setVisible(true, ITEMTYPE);
            BasedataEdit yrpgItemtypeEdit = this.getControl(ITEMTYPE);
            yrpgItemtypeEdit.setMustInput(true);

        } else {
            // On load a hidden team type keeps whatever value it already has; only propertyChanged
            // clears it.
            this.getView().setVisible(false, ITEMTYPE);
            BasedataEdit yrpgItemtypeEdit = this.getControl(ITEMTYPE);
            yrpgItemtypeEdit.setMustInput(false);
        }
        this.getView().updateView(ITEMTYPE);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        kd.bos.dataentity.entity.DynamicObjectCollection entryentity = null;
        String entryStr = null;
        DynamicObject bill = getModel().getDataEntity(true);//单据数据包
        String billtype = bill.getDataEntityType().getName();
        // Reset on every call so a share-bill key set earlier does not carry over to another bill
        // type.
        COSTITEM_FIELD = "yrpg_costelem";
        // Maps the bill entity name to the entry collection holding the cost-item field; a bill
        // type not listed leaves entryStr null, which below means the cost item sits on the
        // header.
        if ("er_dailyapplybill".equals(billtype) || "er_dailyreimbursebill".equals(billtype)
                || "er_publicreimbursebill".equals(billtype) || "er_applyprojectbill".equals(billtype)
                || "er_dailyloanbill".equals(billtype) || "er_prepaybill".equals(billtype)) {
            entryStr = "expenseentryentity";
        } else if ("yrpg_ebgt_records".equals(billtype)) {
            entryStr = "yrpg_entryentity";
        } else if ("yrpg_bgreduce".equals(billtype) || "yrpg_bgoccupy".equals(billtype)) {//含可用预算占用单 yrpg_bgoccupy
            entryStr = "entryentity";
        } else if ("er_expensesharebill".equals(billtype)) {
            entryStr = "expenseentryentity_rule";//扫码开票分摊表
            COSTITEM_FIELD = "yrpg_costelem1";
        }
        if (!StringUtils.isEmpty(entryStr)) {
            entryentity = bill.getDynamicObjectCollection(entryStr);
        }

        // changeData is not read, so the same work repeats once for each entry in the change set.
        for (ChangeData changeData : e.getChangeSet()) {
            if (StringUtils.equals(BGTYPE, name) || StringUtils.equals(ACADEMIC, name) || StringUtils.equals(RESEARCH_ACTIVITIES, name)) {//预算类型、学术活动类、科研活动类
                DynamicObject yrpgBgtype = getModel().getValue(BGTYPE) == null ? null : (DynamicObject) getModel().getValue(BGTYPE);

                boolean isAcademic = false;//学术活动类
                if(getView().getControl(ACADEMIC) != null){
                    isAcademic = bill.getBoolean(ACADEMIC);
                }
                boolean isResearchActivities = false;//科研活动类
                if(getView().getControl(RESEARCH_ACTIVITIES) != null){
                    isResearchActivities = bill.getBoolean(RESEARCH_ACTIVITIES);
                }
                //清空单头或各分录行的成本费用项目
                if (StringUtils.isEmpty(entryStr)) {
                    this.getView().getModel().setValue(COSTITEM_FIELD, null);
                } else if (entryentity != null && entryentity.size() > 0) {
                    for (int i = 0; i < entryentity.size(); i++) {
                        this.getView().getModel().setValue(COSTITEM_FIELD, null, i);
                    }
                }

                // Same rule as in afterBindData, re-evaluated because the budget type or a flag
                // has just changed.
                if (yrpgBgtype != null && StringUtils.equals(yrpgBgtype.getString("number"), "LX002") && !isAcademic && !isResearchActivities) {//当预算类型为：基建工程
                    //显示出‘队伍类型’字段
                    this.getView().setVisible(true, ITEMTYPE);
                    BasedataEdit yrpgItemtypeEdit = this.getControl(ITEMTYPE);
                    yrpgItemtypeEdit.setMustInput(true);

                } else {
                    this.getView().setVisible(false, ITEMTYPE);
                    BasedataEdit yrpgItemtypeEdit = this.getControl(ITEMTYPE);
                    yrpgItemtypeEdit.setMustInput(false);
                    // Hiding the field also clears its value, so a team type no longer in force
                    // cannot stay on the bill.
                    getModel().setValue(ITEMTYPE, null);
                }
                this.getView().updateView(ITEMTYPE);

            }
            // Cost items picked under the old team type no longer match the lookup filter, so they
            // are cleared the same way as for a budget-type change.
            if (StringUtils.equals(ITEMTYPE, name)) {
                if (StringUtils.isEmpty(entryStr)) {
                    this.getView().getModel().setValue(COSTITEM_FIELD, null);
                } else if (entryentity != null && entryentity.size() > 0) {
                    for (int i = 0; i < entryentity.size(); i++) {
                        this.getView().getModel().setValue(COSTITEM_FIELD, null, i);
                    }
                }

                this.getView().updateView(ITEMTYPE);
            }

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObject bill = getModel().getDataEntity(true);//单据数据包
        if ("er_expensesharebill".equals(bill.getDataEntityType().getName())) {
            COSTITEM_FIELD = "yrpg_costelem1";
        }
        // With no budget type this becomes "", which never equals "LX002", so no filter is
        // applied.
        String bgTypeNumber = String.valueOf(bill.getDynamicObject(BGTYPE) == null ? "" : bill.getDynamicObject(BGTYPE).get("number"));

        Boolean isAcademic = false;//学术活动类
        if(getView().getControl(ACADEMIC) != null){
            isAcademic = bill.getBoolean(ACADEMIC);
        }
        Boolean isResearchActivities = false;//科研活动类
        if(getView().getControl(RESEARCH_ACTIVITIES) != null){
            isResearchActivities = bill.getBoolean(RESEARCH_ACTIVITIES);
        }
        // Only the cost-item lookup under the same LX002-and-no-flags rule is filtered; every
        // other F7 passes unchanged.
        if (StringUtils.equals(name, COSTITEM_FIELD) && StringUtils.equals("LX002", bgTypeNumber) && !isAcademic && !isResearchActivities) {
            DynamicObject itemType = bill.getDynamicObject(ITEMTYPE);

            // Without a team type there is nothing to filter by, so the lookup is cancelled and
            // the user is prompted.
            if (itemType == null) {
                this.getView().showTipNotification("请先选择队伍类型!");
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Added to the list's existing filters, so only cost items whose yrpg_itemtype id
            // equals the chosen team type's id are listed.
            QFilter qFilter = new QFilter("yrpg_itemtype.id", "=", itemType.getLong("id"));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
}
