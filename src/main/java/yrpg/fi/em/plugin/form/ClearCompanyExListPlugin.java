/*
 * Clears the preset value of the org.id common filter when the list's filter panel is built, after
 * the parent's own setup, so the list does not open already limited to a default organisation.
 * Other common filters keep their defaults.
 */
package yrpg.fi.em.plugin.form;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class ClearCompanyExListPlugin extends AbstractListPlugin implements Plugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        args.getFilterColumn("org.id");

        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filter : commonFilterColumns) {
            // 清空组织过滤字段的默认值
            String fieldName = filter.getFieldName();
            if ("org.id".equals(fieldName)) {
                filter.setDefaultValue(null);
            }
        }

    }

}
