/*
 * Keeps the expense item picker on the cost-share rows consistent with three header fields: the
 * academic-meeting flag, the budget type and the bill type. When any of those changes,
 * propertyChanged clears the expense item on every cost-share row, so no row keeps an item chosen
 * under the old values. Each time the picker opens, beforeF7Select builds its filter from the
 * current header values. The filter only limits new choices, and the clearing handles rows already
 * filled.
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
 * 分摊分录-费用项目过滤
 * **/
public class CheckCostShareFilterExpenseitemBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("yrpg_expenseitem");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if("yrpg_academic".equals(e.getProperty().getName()) || "yrpg_bgtype".equals(e.getProperty().getName())
                || "yrpg_billtype".equals(e.getProperty().getName())){
            // The rows are changed on the data entity directly, so the updateView call after the
            // loop is what shows the cleared items on the page.
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("yrpg_costshareentry"); //分录
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                expenseentryentity.set("yrpg_expenseitem",null);
            }
            this.getView().updateView();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if("yrpg_expenseitem".equals(fieldName)){
            Boolean isacademic = (Boolean) this.getModel().getDataEntity().getBoolean("yrpg_academic");  //是否学术会议费
            DynamicObject bgtype = this.getModel().getDataEntity().getDynamicObject("yrpg_bgtype");  //预算类型
            DynamicObject type = this.getModel().getDataEntity().getDynamicObject("yrpg_billtype");
            // Both flags start at 0 and become 1 only when their condition holds, so an unset
            // academic flag or a missing bill type selects items marked 0.
            String isxscostnew = "0";
            String isspecialnew ="0";

            if(type != null  &&  "er_dailyreimbursebill_ZXFY".equals(type.getString("number"))){  //单据类型为单独费用报销
                isspecialnew = "1";
            }
            if(isacademic == true){
                isxscostnew = "1";
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            //过滤是否学术会议费
            QFilter isxscostFilter  = new QFilter("yrpg_isxscostnew", "like", "%"+isxscostnew+"%");

            //过滤是否单独费用报销
            QFilter isspecialFilter = new QFilter("yrpg_isspecialnew", "like", "%"+isspecialnew+"%");
            // Both tests use like with the value wrapped in %, so an item passes when its field
            // contains that character anywhere; a field holding both 0 and 1 passes either way.
            QFilter expenseitemFilter = isxscostFilter.and(isspecialFilter);

            // Without a budget type, no budget condition is added and items are not limited by
            // budget type at all.
            if(bgtype != null){
                QFilter budgettypeFilter = new QFilter("yrpg_budgettype", "like", "%"+bgtype.getString("number")+"%");
                expenseitemFilter = expenseitemFilter.and(budgettypeFilter);
            }
            showParameter.getListFilterParameter().setFilter(expenseitemFilter);
        }
    }

}
