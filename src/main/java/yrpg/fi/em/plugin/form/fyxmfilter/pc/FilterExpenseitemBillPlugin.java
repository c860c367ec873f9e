/*
 * Narrows the expense item picker on this form and clears chosen items whenever the fields that
 * drive that narrowing change. registerListener attaches beforeF7Select to the expenseitem
 * control. When the picker opens, its list filter is built from the yrpg_academic flag and the
 * yrpg_bgtype reference on the header. propertyChanged blanks expenseitem on every
 * expenseentryentity row when either of those two fields changes, so no row keeps an item picked
 * under the old filter.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.pc;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 报销费用项目控制费用项目按情况过滤
 *
 *
 */
public class FilterExpenseitemBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener has to be attached during registration, or beforeF7Select is never
        // called when this field's picker opens.
        BasedataEdit basedataEdit = this.getControl("expenseitem");
        basedataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("yrpg_academic".equals(e.getProperty().getName())||"yrpg_bgtype".equals(e.getProperty().getName())){//当为研究所或预算套类型改变时清空费用项目分录
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");//expenseentryentity表示分录标识
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                expenseentryentity.set("expenseitem",null);
            }
            // The rows were changed on the data entity directly, so the view is refreshed to show
            // the blanked items.
            this.getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if ("expenseitem".equals(fieldName)) {
            Boolean isacademic =(Boolean) this.getModel().getDataEntity().getBoolean("yrpg_academic");
            DynamicObject bgtype =this.getModel().getDataEntity().getDynamicObject("yrpg_bgtype");
            String isxscostnew ="0";                                      //是否学科cost开放：默认值0
            if(isacademic){                                               //若研究所为是：是否学科cost开放：1
                isxscostnew ="1";
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // With yrpg_academic ticked, only items whose yrpg_isxscostnew contains "1" are
            // listed; unticked, only those containing "0". setFilter replaces whatever filter the
            // picker held before, so this must come before the and call below.
            QFilter isxscostFilter = new QFilter("yrpg_isxscostnew", "like", "%" + isxscostnew + "%");
            showParameter.getListFilterParameter().setFilter(isxscostFilter);
            // With no budget set type, only the flag test applies. With a type numbered, for
            // example, B1, items must also have yrpg_budgettype containing B1, and that test is
            // ANDed onto the filter set above.
            if(bgtype != null){
                QFilter budgettypeFilter = new QFilter("yrpg_budgettype", "like", "%" + bgtype.getString("number") + "%");
                showParameter.getListFilterParameter().getFilter().and(budgettypeFilter);
            }
        }
    }
}
