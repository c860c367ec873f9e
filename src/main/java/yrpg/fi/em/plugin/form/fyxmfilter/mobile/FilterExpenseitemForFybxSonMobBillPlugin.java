/*
 * Limits the expense item picker on a sub-form according to the parent bill's header. The
 * expenseitem control is hooked in registerListener so that beforeF7Select runs before the picker
 * opens. That method reads the academic flag, budget type and bill type from the parent view's
 * model. It sets a yrpg_isxscostnew like filter and adds yrpg_isspecialnew and, when present,
 * yrpg_budgettype conditions with and.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 费用报销单(子表)移动端插件FilterExpenseitemForFybxSonMobBillPlugin类
 *
 */
public class FilterExpenseitemForFybxSonMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 费用项目
        BasedataEdit  basedataEdit = this.getControl("expenseitem");
        // Hooks this plugin into the expenseitem picker so the filter below is applied each time
        // it opens.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        // Header values belong to the parent bill, so its view's model is used instead of this
        // sub-form's model.
        IDataModel parentModel = this.getView().getParentView().getModel();
        if("expenseitem".equals(fieldName)) {
            Boolean isacademic = (Boolean)parentModel.getValue("yrpg_academic");
            DynamicObject bgtype = (DynamicObject)parentModel.getValue("yrpg_bgtype");
            DynamicObject type = (DynamicObject)parentModel.getValue("yrpg_billtypefield");
            String isxscostnew = "0";
            String isspecialnew = "0";
            // Only a bill type with exactly this number marks the lookup as special, giving 1.
            // Every other case gives 0.
            if(type != null && "er_dailyreimbursebill_ZXFY".equals(type.getString("number"))){
                isspecialnew = "1";
            }
            if(isacademic) {
                isxscostnew = "1";
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The academic flag picks the pattern: false gives %0%, true gives %1%, matched
            // anywhere in yrpg_isxscostnew.
            QFilter isxscostFilter = new QFilter("yrpg_isxscostnew", "like","%"+isxscostnew+"%");
            // Set first because it replaces whatever filter the list had. The following and calls
            // extend the filter it installs.
            showParameter.getListFilterParameter().setFilter(isxscostFilter);
            QFilter isspecialFilter = new QFilter("yrpg_isspecialnew", "like","%"+isspecialnew+"%");
            showParameter.getListFilterParameter().getFilter().and(isspecialFilter);
            if(bgtype != null){
                // Budget type number A01 gives %A01%, so every yrpg_budgettype containing A01
                // passes. A null budget type skips this condition.
                QFilter budgettypeFilter = new QFilter("yrpg_budgettype", "like","%"+bgtype.getString("number")+"%");
                showParameter.getListFilterParameter().getFilter().and(budgettypeFilter);
            }
        }

    }
}
