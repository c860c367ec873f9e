/*
 * Filters and clears a department field using settings from one yrpg_expensefilt record, whose
 * number is matched against the string form of the model's data entity type. That record names the
 * department and company fields, the entry that holds them, and whether each one sits on the
 * header. registerListener hooks this plugin onto the department control, so beforeF7Select runs
 * when its picker opens. beforeF7Select limits the picker to organisations under the selected
 * company's "01" structure path. propertyChanged clears the department when the company changes.
 * Each handler loads the settings record again on its own.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DepartmentFilterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(DepartmentFilterBillPlugin.class);
    /**
     * 重写registerListener方法
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        //获取表单ID
        String formId = getModel().getDataEntityType().toString();

        // 查询 yrpg_expensefilt 表数据
        DynamicObject expensefilt = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt",
                new QFilter[]{new QFilter("number", "=", formId)});
        // With no settings record for this form, no listener is added, so beforeF7Select never
        // runs for this form.
        if (expensefilt != null){
            //取出yrpg_department的值
            String yrpg_department = expensefilt.getString("yrpg_department");

            //给对应的字段添加F7弹出框过滤
            BasedataEdit basedataEdit = getControl(yrpg_department);
            // This registration is what routes the department field's picker to beforeF7Select;
            // without it the department list would not be filtered.
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    /**
     * 重写propertyChanged方法
     * @param e  属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取表单ID
        String formId = getModel().getDataEntityType().toString();

        // 查询 yrpg_expensefilt 表数据
        DynamicObject expensefilt = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt",
                new QFilter[]{new QFilter("number", "=", formId)});
        // Forms without a settings record keep their department values when the company changes.
        if (expensefilt != null){
            //取出各字段的值
            String yrpg_department = expensefilt.getString("yrpg_department");
            String yrpg_company = expensefilt.getString("yrpg_company");
            boolean yrpg_ifcompanyhead = expensefilt.getBoolean("yrpg_ifcompanyhead");
            boolean yrpg_ifdepartmenthead = expensefilt.getBoolean("yrpg_ifdepartmenthead");
            //如果改变的是申请公司，就清空部门字段
            if (yrpg_company.equals(e.getProperty().getName())){
                DynamicObject entity = getModel().getDataEntity(true);
                // Company and department both on the header: clear the one header department
                // value.
                if (yrpg_ifcompanyhead && yrpg_ifdepartmenthead){
                    entity.set(yrpg_department,null);
                } else if (yrpg_ifcompanyhead && !yrpg_ifdepartmenthead) {
                    String yrpg_entry = expensefilt.getString("yrpg_entry");
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(yrpg_entry);
                    for(DynamicObject entry : entryEntity) {
                        entry.set(yrpg_department,null);
                    }
                } else if (!yrpg_ifcompanyhead && !yrpg_ifdepartmenthead) {
                    String yrpg_entry = expensefilt.getString("yrpg_entry");
                    int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(yrpg_entry);
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(yrpg_entry);
                    for(DynamicObject entry : entryEntity) {
                        // 获取序号
                        int seq = entry.getInt("seq");
                        // seq is 1-based and the current row index is 0-based, so row index 2
                        // matches the row with seq 3.
                        if (entryCurrentRowIndex == seq-1){
                            entry.set(yrpg_department,null);
                            // For these two bill types the row's cost center field is cleared
                            // together with its department.
                            if ("er_contractbill".equals(formId)){
                                entry.set("entrycostcenter", null);
                            } else if ("er_applyprojectbill".equals(formId)) {
                                entry.set("std_entrycostcenter", null);
                            }

                        }
                    }

                }
                // Values were written straight onto the data objects, so the whole view is
                // refreshed to show the cleared fields.
                getView().updateView();
            }
        }

    }

    /**
     * 重写beforeF7Select方法  给部门字段添加F7弹出框过滤->按申请公司的组织结构过滤部门
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取当前点击控件
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        //获取表单ID
        String formId = getModel().getDataEntityType().toString();

        // 查询 yrpg_expensefilt 表数据
        DynamicObject expensefilt = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt",
                new QFilter[]{new QFilter("number", "=", formId)});
        // Without a settings record the picker opens unfiltered.
        if (expensefilt != null){
            //取出各字段的值
            String yrpg_department = expensefilt.getString("yrpg_department");
            String yrpg_company = expensefilt.getString("yrpg_company");
            boolean yrpg_ifcompanyhead = expensefilt.getBoolean("yrpg_ifcompanyhead");
            boolean yrpg_ifdepartmenthead = expensefilt.getBoolean("yrpg_ifdepartmenthead");
            //如果当前控件是部门
            if (yrpg_department.equals(propertyName)){
                //公司、部门都在表头
                if (yrpg_ifcompanyhead && yrpg_ifdepartmenthead){
                    // 获取表头的申请公司
                    DynamicObject yrpg_company1  = (DynamicObject) getModel().getValue(yrpg_company);
                    // If no company is chosen yet, no filter is set and the full department list
                    // is shown.
                    if (yrpg_company1 != null){
                        //定义longname
                        String longname = "";
                        // 查找bos_org
                        DynamicObject bos_org = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", yrpg_company1.getLong("id"))});

                        // 获取fullnames
                        DynamicObjectCollection fullnames = bos_org.getDynamicObjectCollection("structure");

                        // 遍历fullnames
                        for (DynamicObject name : fullnames) {
                            // 检查view的number是否为"01"
                            if ("01".equals(name.getDynamicObject("view").getString("number"))) {
                                // longname is the company's full path in the structure view
                                // numbered "01"; the first matching structure row wins.
                                longname = name.getString("fullname");
                                // Only the first "01" structure row is used; any later ones are
                                // ignored.
                                break; // 当找到匹配项时，跳出循环
                            }
                        }
                        // 创建 QFilter
                        QFilter filters = (new QFilter("structure.fullname", QCP.like, "%" + longname + "\\_%"))
                                .or(new QFilter("structure.fullname", QCP.equals, longname));
                        //添加多一个条件
                        filters = filters.and(new QFilter("structure.view.number","=","01"));
                        // The like pattern escapes the underscore, so it matches a literal "_"
                        // after the path. For example, with path "Group_East", "Group_East" and
                        // "Group_East_Sales" match but "Group_Eastern" does not. setFilter
                        // replaces any filter the list already had.
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(filters);

                    }

                } else if (yrpg_ifcompanyhead && !yrpg_ifdepartmenthead) {
                    // 获取表头的申请公司
                    DynamicObject yrpg_company1  = (DynamicObject) getModel().getValue(yrpg_company);
                    // The company is on the header here as well, so the filter is built exactly as
                    // in the branch above, even though the department sits in an entry row.
                    if (yrpg_company1 != null){
                        //定义longname
                        String longname = "";
                        // 查找bos_org
                        DynamicObject bos_org = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", yrpg_company1.getLong("id"))});

                        // 获取fullnames
                        DynamicObjectCollection fullnames = bos_org.getDynamicObjectCollection("structure");

                        // 遍历fullnames
                        for (DynamicObject name : fullnames) {
                            // 检查view的number是否为"01"
                            if ("01".equals(name.getDynamicObject("view").getString("number"))) {
                                longname = name.getString("fullname");
                                break; // 当找到匹配项时，跳出循环
                            }
                        }
                        // 创建 QFilter
                        QFilter filters = (new QFilter("structure.fullname", QCP.like, "%" + longname + "\\_%"))
                                .or(new QFilter("structure.fullname", QCP.equals, longname));
                        //添加多一个条件
                        filters = filters.and(new QFilter("structure.view.number","=","01"));
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(filters);

                    }
                } else if (!yrpg_ifcompanyhead && !yrpg_ifdepartmenthead) {

                    // 先获取所在分录名称
                    String yrpg_entry = expensefilt.getString("yrpg_entry");
                    // 获取当前所在分录行
                    int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(yrpg_entry);
                    // 获取当前行的申请公司
                    DynamicObject yrpg_company1  = (DynamicObject) getModel().getValue(yrpg_company,entryCurrentRowIndex);
                    // The company is taken from the entry row the user is editing, so each row
                    // filters by its own company.
                    if (yrpg_company1 != null){
                        //定义longname
                        String longname = "";
                        // 查找bos_org
                        DynamicObject bos_org = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", yrpg_company1.getLong("id"))});

                        // 获取fullnames
                        DynamicObjectCollection fullnames = bos_org.getDynamicObjectCollection("structure");

                        // 遍历fullnames
                        for (DynamicObject name : fullnames) {
                            // 检查view的number是否为"01"
                            if ("01".equals(name.getDynamicObject("view").getString("number"))) {
                                longname = name.getString("fullname");
                                break; // 当找到匹配项时，跳出循环
                            }
                        }
                        // 创建 QFilter
                        QFilter filters = (new QFilter("structure.fullname", QCP.like, "%" + longname + "\\_%"))
                                .or(new QFilter("structure.fullname", QCP.equals, longname));
                        //添加多一个条件
                        filters = filters.and(new QFilter("structure.view.number","=","01"));
                        // Same filter as the header cases, built from this row's company.
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(filters);

                    }


                }
            }


        }


    }
}
