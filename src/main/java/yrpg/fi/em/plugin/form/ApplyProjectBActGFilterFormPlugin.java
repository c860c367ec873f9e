/*
 * Filters the yrpg_activitygroup picker by the activity checkboxes ticked on the form.
 * registerListener hooks the field's F7 control, and beforeF7Select reads the two checkboxes when
 * that picker opens. It then asks setActivityGroupFilter to build the condition and append it to
 * the picker's list filters.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

/**
 * Description: 类型为表单插件，按勾选的活动类型过滤活动大分类
 */
public class ApplyProjectBActGFilterFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {


    /**
     * 活动大分类
     */
    private static String ACTIVITY_GROUP = "yrpg_activitygroup";

    /**
     * 是否研究活动
     */
    private static String RESEARCH_ACTIVITIES = "yrpg_researchactivities";

    /**
     * Model key of the second checkbox; when ticked, groups whose yrpg_isacademic flag is true are
     * offered.
     */
    private static String ACADEMIC = "yrpg_academic";


    @Override
    public void registerListener(EventObject e) {
        // Only the activity group field is hooked, so beforeF7Select is reached from this field
        // alone.
        BasedataEdit expenseBase = this.getView().getControl(ACTIVITY_GROUP);
        expenseBase.addBeforeF7SelectListener(this);
    }

    /**
     * 重写弹窗类的过滤方法，动态获取过滤条件,过滤大分类
     *
     * @param beforeF7SelectEvent 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (ACTIVITY_GROUP.equals(beforeF7SelectEvent.getProperty().getName())) {
            // Both checkbox values are read from the model at the moment the picker opens, so a
            // change made just before opening is already used.
            Boolean isResearchAct = (Boolean) this.getModel().getValue(RESEARCH_ACTIVITIES);
            Boolean isAcademic = (Boolean) this.getModel().getValue(ACADEMIC);
            setActivityGroupFilter(isResearchAct, isAcademic, beforeF7SelectEvent);
        }
    }

    /**
     * 按勾选项组合大分类过滤条件（多项勾选时取或），并加入弹窗列表过滤
     */
    private void setActivityGroupFilter(Boolean isResearchAct, Boolean isAcademic, BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter qFilter = null;
        // A condition is created only for a ticked box; an unticked box adds no condition rather
        // than one requiring false.
        if (isResearchAct) {
            qFilter = new QFilter("yrpg_isresearchactivities", "=", isResearchAct);
        }

        if (isAcademic) {
            if (qFilter != null) {
                // With both boxes ticked the conditions are joined with or, giving
                // yrpg_isresearchactivities = true OR yrpg_isacademic = true, so groups with
                // either flag appear.
                qFilter = qFilter.or(new QFilter("yrpg_isacademic", "=", isAcademic));
            } else {
                qFilter = new QFilter("yrpg_isacademic", "=", isAcademic);
            }
        }

        // With neither box ticked no filter is added and the picker shows its unfiltered list.
        if(qFilter!=null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The condition is appended to the list filters already present on the show parameter
            // rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

}
