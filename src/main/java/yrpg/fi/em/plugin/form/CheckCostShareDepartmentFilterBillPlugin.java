/*
 * Narrows the F7 pickers for two fields of the cost-share entry rows to the company chosen on the
 * same row. registerListener attaches this plugin to both pickers. Each time a picker opens,
 * beforeF7Select reads that row's company, loads it from bos_org and sets the list filter.
 * Departments are filtered by organisation full name under view 01, and cost centers by accounting
 * organisation number. When the row has no company, no filter is set here and the picker opens as
 * it would otherwise.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分摊分录-费用归属部门、成本中心按所选公司过滤
 * **/
public class CheckCostShareDepartmentFilterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * 输出日志文件
     */
    private static final Log logger = LogFactory.getLog(CheckCostShareDepartmentFilterBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("yrpg_entrycostdept");
        basedataEdit.addBeforeF7SelectListener(this);

        BasedataEdit basedataEditcenter = (BasedataEdit) this.getControl("yrpg_entrycostcenter");
        basedataEditcenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // One handler serves both pickers; the field name decides which filter is built, and a
        // picker for any other field is left untouched.
        String fieldName = beforeF7SelectEvent.getProperty().getName();

        if("yrpg_entrycostdept".equals(fieldName)){
            int index = 0;
            String entryIdentifying ="yrpg_costshareentry"; //分摊分录
            // The company is read from the row the user is editing, so each cost-share row is
            // filtered by its own company.
            index = this.getModel().getEntryCurrentRowIndex(entryIdentifying);
            DynamicObject company = (DynamicObject)this.getModel().getValue("yrpg_entrycostcompany",index);
            if(company != null){
                String companyLongName="";
                // The reference held on the row is reloaded by id so that its structure entries
                // can be read.
                DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", company.getLong("id"))});
                DynamicObjectCollection structure =   org.getDynamicObjectCollection("structure");
                // Only the first structure entry whose view number is 01 supplies the full name;
                // later entries are not examined.
                for (DynamicObject dynamicObject : structure) {
                    if("01".equals(dynamicObject.getDynamicObject("view").getString("number"))){
                        companyLongName=dynamicObject.getString("fullname");
                        break;
                    }
                }
                // 公司本身或其下级组织（视图01）
                QFilter  qFilter=new QFilter("structure.fullname", "like", "%"+companyLongName+"\\_%").or(new QFilter("structure.fullname", "=", companyLongName));
                // With the pattern above, a full name such as X_Y matches X_Y itself and any full
                // name containing X_Y followed by an underscore, such as X_Y_Z. This clause also
                // requires the match to come from a structure entry of view 01.
                qFilter=qFilter.and(new QFilter("structure.view.number", "=", "01")) ;


              ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // The filter is put on the picker's list parameter before the list is shown, so
                // only matching departments are offered.
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
        if("yrpg_entrycostcenter".equals(fieldName)){
            int index = 0;
            String entryIdentifying ="yrpg_costshareentry"; //分摊分录
            index = this.getModel().getEntryCurrentRowIndex(entryIdentifying);
            DynamicObject company = (DynamicObject)this.getModel().getValue("yrpg_entrycostcompany",index);
            if(company != null){
                String companynumber = "";
                DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", company.getLong("id"))});
                // Cost centers are matched on the company's number, so the org is loaded only to
                // turn the row's reference into that number.
                companynumber = org.getString("number");
                QFilter qFilter  = new QFilter("accountorg.number", "=", companynumber);

                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }
}
