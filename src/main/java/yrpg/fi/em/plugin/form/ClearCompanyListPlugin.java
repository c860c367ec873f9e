/*
 * When the list's filter panel is built, removes the preset value from the company.name common
 * filter so the list opens without a company limit. Every other common filter keeps its default,
 * and this runs after the parent's own initialisation.
 */
package yrpg.fi.em.plugin.form;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class ClearCompanyListPlugin extends AbstractListPlugin implements Plugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        args.getFilterColumn("company.name");

        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filter : commonFilterColumns) {
            // 清空公司过滤字段的默认值
            String fieldName = filter.getFieldName();
            if ("company.name".equals(fieldName)) {
                filter.setDefaultValue(null);
            }
        }

    }

}
