/*
 * Restricts which expense items can be picked on a project application bill according to the
 * bill's academic flag. registerListener hooks this plugin into the expense item picker.
 * beforeF7Select then limits the picker list to items whose yrpg_isxscost matches yrpg_academic.
 * propertyChanged blanks every chosen expense item whenever that flag changes.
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
import kd.bos.orm.query.QFilter;

/**
 * 立项申报,学术费用限制
 */
public class FilterAboutIsAcademicForApplyProjectBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("expenseitem");
        // Without this registration beforeF7Select is never called for the expenseitem field.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("yrpg_academic".equals(e.getProperty().getName())){
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                // Items chosen under the old flag may not pass the new picker filter, so each
                // entry row is blanked and must be picked again.
                expenseentryentity.set("expenseitem",null);
            }
            this.getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if ("expenseitem".equals(fieldName)){
            Boolean isacademic = (Boolean)this.getModel().getDataEntity().getBoolean("yrpg_academic");
            QFilter qFilter = new QFilter("yrpg_isxscost", "=",isacademic);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // The filter is set on the picker's list parameter; e.g. with yrpg_academic ticked
            // only items whose yrpg_isxscost is true are listed.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }
}
