/*
 * Narrows the picker of the yrpg_activityitem field to the group chosen in yrpg_activitygroup.
 * registerListener attaches this plugin to the field's F7 control. beforeF7Select runs just before
 * the picker opens and sets the group filters on its show parameters.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Description: 活动过滤单据插件,类型为单据插件，按所选活动大分类过滤活动小分类
 */
public class ActivityFilterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit activityitem = (BasedataEdit) getControl("yrpg_activityitem");
        activityitem.addBeforeF7SelectListener(this);
    }

    /**
     * The event fires for every field this listener is attached to, so the property name is
     * checked before any filter is set.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        //逻辑：大分类选择后，小分类按大分类字段动态过滤
        if (StringUtils.equals(fieldKey, "yrpg_activityitem")) {
            DynamicObject activitygroup = (DynamicObject) this.getModel().getValue("yrpg_activitygroup");
            Long actgroupId = null;
            // With no group chosen, no filter is set and the picker opens with its default list.
            if (activitygroup != null) {
                actgroupId = activitygroup.getLong("id");
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("id", "=", actgroupId));
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                // The tree pane is limited to the chosen group's node and the list to items whose
                // group id matches; group 100 shows only items with group.id = 100.
                showParameter.getTreeFilterParameter().setQFilters(qFilters);
                showParameter.getListFilterParameter().setFilter(new QFilter("group.id", "=", actgroupId));
            }
        }


    }
}
