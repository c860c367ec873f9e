/*
 * Keeps the item-type field and the cost-item picker of a mobile bill in line with the budget type
 * and the academic and research flags. One rule is shared by all three handlers: the item type is
 * shown and required only when the budget type number is "LX002" and both flags are false, and a
 * flag whose control is absent from the view counts as false. afterBindData applies the rule when
 * data is bound. propertyChanged reapplies it and clears cost items when any of the four driving
 * fields changes. beforeF7Select, registered in registerListener, limits the cost-item list to the
 * chosen item type under the same rule.
 */
package yrpg.fi.em.plugin.form.mobile;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

/**
 * @Description: 根据队伍类型过滤费用项目(移动端)
 */
public class ItemTypeAutoMobBillPlugin extends AbstractMobBillPlugIn implements Plugin, BeforeF7SelectListener {
    /**
     * 预算类型标识
     */
    private static final String BGTYPE = "yrpg_bgtype";
    /**
     * 队伍类型标识
     */
    private static final String ITEMTYPE = "yrpg_itemtype";

    /**
     * 费用项目表体字段标识
     */
    private String COSTITEM_FIELD = "yrpg_costelem";

    /**
     * 是否学术类
     */
    private static final String ACADEMIC = "yrpg_academic";

    /**
     * 是否学研究与实验类
     */
    private static final String RESEARCH_ACTIVITIES= "yrpg_researchactivities";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给费用项目控件添加前端过滤控制
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(COSTITEM_FIELD);
        // Registration is skipped when the view has no cost-item control, and beforeF7Select is
        // then never called for cost items from this plugin.
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Control control = this.getView().getControl(BGTYPE);
        // The rule runs only when the view has a budget-type control; otherwise the item-type
        // field keeps its configured visibility and mandatory state.
        if (control != null) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            //根据预算类型控制队伍类型必录
            Object yrpgBgtype = getModel().getValue(BGTYPE);
            //是否学术类
            Boolean isAcademic = false;
            if (this.getView().getControl(ACADEMIC) != null) {
                isAcademic = bill.getBoolean(ACADEMIC);
            }
            //是否学研究与实验类
            Boolean isResearchActivities = false;
            if (this.getView().getControl(RESEARCH_ACTIVITIES) != null) {
                isResearchActivities = bill.getBoolean(RESEARCH_ACTIVITIES);
            }
            // For example, budget type "LX002" with both flags false makes the field visible and
            // required. "LX002" with the academic flag true, or no budget type at all, hides it
            // and makes it optional.
            if ((yrpgBgtype != null) && StringUtils.equals(((DynamicObject) yrpgBgtype).getString("number"), "LX002")&&!isAcademic&&!isResearchActivities) {
                //可见
                this.getView().setVisible(Boolean.TRUE, new String[]{ITEMTYPE});

                BasedataEdit yrpgItemtypeEdit = (BasedataEdit) this.getControl(ITEMTYPE);
                yrpgItemtypeEdit.setMustInput(true);

                // The item-type control is refreshed after its visibility and mandatory state
                // change.
                this.getView().updateView(ITEMTYPE);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{ITEMTYPE});

                BasedataEdit yrpgItemtypeEdit = (BasedataEdit) this.getControl(ITEMTYPE);
                yrpgItemtypeEdit.setMustInput(false);

                this.getView().updateView(ITEMTYPE);
            }
        }



    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only these four fields start the reset; changes to other fields leave cost items and
        // item type untouched.
        if (StringUtils.equals(BGTYPE, name) || StringUtils.equals(ACADEMIC, name) ||
                StringUtils.equals(RESEARCH_ACTIVITIES, name) || StringUtils.equals(ITEMTYPE, name)) {
            //1.清空费用项目
            DynamicObjectCollection entryentity = null;
            String entryStr = null;
            DynamicObject bill = this.getModel().getDataEntity(true);
            // The entity name selects the entry collection that holds the cost-item column. For
            // example, "yrpg_ebgt_records" maps to "yrpg_entryentity", and "yrpg_bgreduce" or
            // "yrpg_bgoccupy" map to "entryentity". Any unlisted type leaves entryStr null.
            String billtype = bill.getDataEntityType().getName();
            if ("er_dailyapplybill".equals(billtype) ||
                    "er_dailyreimbursebill".equals(billtype) ||
                    "er_publicreimbursebill".equals(billtype) ||
                    "er_applyprojectbill".equals(billtype) ||
                    "er_dailyloanbill".equals(billtype) ||
                    "er_prepaybill".equals(billtype)) {
                entryStr = "expenseentryentity";
            } else if ("yrpg_ebgt_records".equals(billtype)) {
                entryStr = "yrpg_entryentity";
            } else if ("yrpg_bgreduce".equals(billtype) || "yrpg_bgoccupy".equals(billtype)) {
                entryStr = "entryentity";
            }
            if (!StringUtils.isEmpty(entryStr)) {
                entryentity = bill.getDynamicObjectCollection(entryStr);
            }
            // With no known entry collection, the cost item is cleared as a header field. A known
            // collection with zero rows clears nothing.
            if (StringUtils.isEmpty(entryStr)) {
                this.getView().getModel().setValue(COSTITEM_FIELD, null);
            } else if (entryentity != null && entryentity.size() > 0) {
                for (int i = 0; i < entryentity.size(); i++) {
                    // The row-indexed setValue clears the cost item on every row, because cost
                    // items chosen under the old budget type or item type may no longer match the
                    // filter.
                    this.getView().getModel().setValue(COSTITEM_FIELD, null, i);
                }
            }

            // 2. 根据预算类型控制队伍类型可见及必录
            DynamicObject yrpgBgtype = this.getModel().getValue(BGTYPE) == null ? null : (DynamicObject) this.getModel().getValue(BGTYPE);

            //是否学术类
            Boolean isAcademic = false;
            if (this.getView().getControl(ACADEMIC) != null) {
                isAcademic = bill.getBoolean(ACADEMIC);
            }
            //是否学研究与实验类
            Boolean isResearchActivities = false;
            if (this.getView().getControl(RESEARCH_ACTIVITIES) != null) {
                isResearchActivities = bill.getBoolean(RESEARCH_ACTIVITIES);
            }
            // Same condition as in afterBindData, so loading and editing give the item-type field
            // the same state.
            if ((yrpgBgtype != null && StringUtils.equals(yrpgBgtype.getString("number"), "LX002"))&&!isAcademic&&!isResearchActivities) {
                //可见
                this.getView().setVisible(Boolean.TRUE, new String[]{ITEMTYPE});

                BasedataEdit yrpgItemtypeEdit = (BasedataEdit) this.getControl(ITEMTYPE);
                yrpgItemtypeEdit.setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{ITEMTYPE});

                BasedataEdit yrpgItemtypeEdit = (BasedataEdit) this.getControl(ITEMTYPE);
                yrpgItemtypeEdit.setMustInput(false);
                //清空值
                this.getModel().setValue(ITEMTYPE, null);
            }
            // One refresh covers both branches after the visibility, mandatory state and possible
            // value change.
            this.getView().updateView(ITEMTYPE);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        String bgTypeNumber;
        DynamicObject bill;
        DynamicObject itemType;
        // Whether the current view has a budget-type control decides where the bill data is read
        // from: this view, or the parent view when the picker sits on a child form.
        Control control = this.getView().getControl(BGTYPE);
        bill = this.getModel().getDataEntity(true);
        //是否学术类
        Boolean isAcademic = false;
        //是否学研究与实验类
        Boolean isResearchActivities = false;
        if(control != null){
            if (this.getView().getControl(ACADEMIC) != null) {
                isAcademic = bill.getBoolean(ACADEMIC);
            }
            if (this.getView().getControl(RESEARCH_ACTIVITIES) != null) {
                isResearchActivities = bill.getBoolean(RESEARCH_ACTIVITIES);
            }

            // With no budget type this yields "", which never equals "LX002", so no filter is
            // added.
            bgTypeNumber = String.valueOf(bill.getDynamicObject(BGTYPE) == null ? "" : bill.getDynamicObject(BGTYPE).get("number"));
            itemType = bill.getDynamicObject(ITEMTYPE);
        }else{
            // 当前页面无预算类型时取父页面单据数据
            IFormView parentView = this.getView().getParentView();
            // Without a parent view there is no bill to read, so the picker opens with no extra
            // filter.
            if(parentView == null){
                return;
            }
            bill = parentView.getModel().getDataEntity(true);
            if (parentView.getControl(ACADEMIC) != null) {
                isAcademic = bill.getBoolean(ACADEMIC);
            }
            if (parentView.getControl(RESEARCH_ACTIVITIES) != null) {
                isResearchActivities = bill.getBoolean(RESEARCH_ACTIVITIES);
            }
            bgTypeNumber = String.valueOf(bill.getDynamicObject(BGTYPE) == null ? "" : bill.getDynamicObject(BGTYPE).get("number"));
            itemType = bill.getDynamicObject(ITEMTYPE);
        }

        if (StringUtils.equals(name, COSTITEM_FIELD) ) {
            // The flags are resolved against whichever view supplied the bill, so a flag whose
            // control is missing there counts as false.
            if (StringUtils.equals("LX002", bgTypeNumber)&&!isAcademic&&!isResearchActivities) {
                //依据队伍类型过滤
                if(itemType == null){
                    // When the rule applies but no item type is chosen, the picker is cancelled
                    // with a tip rather than opened unfiltered.
                    this.getView().showTipNotification("请先选择队伍类型!");
                    //取消选择
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Keeps only cost items whose yrpg_itemtype id equals the selected item type's id,
                // added to the list filters already on the show parameter.
                QFilter qFilter = new QFilter("yrpg_itemtype.id", "=", itemType.getLong("id"));
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }
}
