/*
 * Limits the trip expense item lookup according to the bill type, leaving out one fixed item
 * number for each of two known type numbers.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Expense item filter of the trip requisition.
 */
public class TripReqItemFilterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control is used without a null check, so the form must contain the expense item
        // field.
        BasedataEdit basedataEdit = getControl("yrpg_tripexpenseitem");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        // filter the expense item
        if ("yrpg_tripexpenseitem".equals(fieldName)) {
            // bill type
            DynamicObject type = (DynamicObject)getModel().getValue("yrpg_type");
            // With no type chosen, or a type other than the two handled below, the lookup keeps
            // its full list.
            if (type != null) {
                String typeNum = type.getString("number");
                if ("er_tripreqbill_NB".equals(typeNum)) {
                    // setFilter replaces the lookup filter with one that leaves out a single item
                    // number.
                    QFilter qFilter = new QFilter("number", "!=", "EXP014.005");
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                else if ("er_tripreqbill_WB".equals(typeNum)) {
                    QFilter qFilter = new QFilter("number", "!=", "EXP014.012");
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        }
    }
}
