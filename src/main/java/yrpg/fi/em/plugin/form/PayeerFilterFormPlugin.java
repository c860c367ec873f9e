/*
 * Restricts the F7 selection list of the "payer" field to enabled, audited records.
 * registerListener attaches this plugin as the field's before-select listener. beforeF7Select then
 * replaces the list's filters when either this form or its parent is a daily or public
 * reimbursement bill.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class PayeerFilterFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Only the "payer" control is wired, but beforeF7Select still checks the property name
        // before acting.
        BasedataEdit expenseBase = this.getView().getControl("payer");
        expenseBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("payer".equals(beforeF7SelectEvent.getProperty().getName())) {
            // 获取上级页面的表单标识
            String name = this.getView().getParentView().getEntityId();
            //表单标识
            String entityId = this.getView().getEntityId();
            // The check covers both cases: the reimbursement bill is the parent page or the
            // current form itself.
            if (StringUtils.equals("er_publicreimbursebill", name)
                    || StringUtils.equals("er_dailyreimbursebill", name)
                    || StringUtils.equals("er_publicreimbursebill", entityId)
                    || StringUtils.equals("er_dailyreimbursebill", entityId)) {
                // 只显示可用且已审核的数据

                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                //获取F7列表原过滤条件
                List<QFilter> qFilters =listFilterParameter.getQFilters();
                // The existing F7 filters are discarded, so only the two conditions added below
                // restrict the selectable records.
                qFilters.clear();
                //新增过滤条件
                qFilters.add(new QFilter("enable", "=", "1"));
                qFilters.add(new QFilter("status", "=", "C"));
            }
        }
    }

}
