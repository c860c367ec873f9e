/*
 * Filters the picker on the single header field yrpg_tripexpenseitem and clears that field when
 * its filter inputs change. When the picker opens, the filter takes a yrpg_isxscostnew match from
 * the yrpg_academic flag. When yrpg_bgtype is set, it also ANDs a yrpg_budgettype match on that
 * type's number. propertyChanged resets the one header value when yrpg_academic or yrpg_bgtype
 * changes.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.pc;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 差旅报销差旅费用项目
 *
 */
public class FilterFyxmForClbxOrCcsqBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached to yrpg_tripexpenseitem, the same name beforeF7Select checks
        // before it builds a filter.
        BasedataEdit basedataEdit = this.getControl("yrpg_tripexpenseitem");
        basedataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("yrpg_academic".equals(e.getProperty().getName())||"yrpg_bgtype".equals(e.getProperty().getName())){
                DynamicObject bill = this.getModel().getDataEntity(true);
                // Only this one header value is reset, in contrast to the row-by-row clearing of
                // expenseitem in the other plugins.
                bill.set("yrpg_tripexpenseitem",null);
                this.getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if ("yrpg_tripexpenseitem".equals(fieldName)) {
            Boolean isacademic =(Boolean) this.getModel().getDataEntity().getBoolean("yrpg_academic");
            DynamicObject bgtype =this.getModel().getDataEntity().getDynamicObject("yrpg_bgtype");
            String isxscostnew ="0";
            if(isacademic){
                isxscostnew ="1";
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter isxscostFilter = new QFilter("yrpg_isxscostnew", "like", "%" + isxscostnew + "%");
            // With yrpg_academic ticked, only items whose yrpg_isxscostnew contains "1" are
            // listed; otherwise, only those containing "0".
            showParameter.getListFilterParameter().setFilter(isxscostFilter);

            // With budget set type B1, for example, items must also have yrpg_budgettype
            // containing B1. With no type chosen, only the flag test applies.
            if(bgtype != null){
                QFilter budgettypeFilter = new QFilter("yrpg_budgettype", "like", "%" + bgtype.getString("number") + "%");
                showParameter.getListFilterParameter().getFilter().and(budgettypeFilter);
            }
        }
    }
}
