/*
 * Manages the yrpg_tripexpenseitem field on the form's own header rather than on entry rows or a
 * parent bill. When the academic flag or budget type changes, propertyChanged clears that field
 * and refreshes the view. When its picker opens, beforeF7Select filters the list by those same two
 * fields, read from this form's own data entity. Clearing on change ensures that any value kept
 * was chosen under the current filter.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 费用报销单、事前申请单、出差申请单的行程信息、差旅费用移动端
 *       1、费用报销单差旅费用子单
 *       2、出差事前申请单行程信息、差旅费用子单
 */
public class FilterFyxmForClbxOrCcsqMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 差旅费用分类辅助核算
        BasedataEdit  basedataEdit = this.getControl("yrpg_tripexpenseitem");
        // Routes the yrpg_tripexpenseitem picker's open event to beforeF7Select in this class.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 改变学研或预算类型后清空差旅费用分类
     * @param e 属性改变事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("yrpg_academic".equals(e.getProperty().getName()) || "yrpg_bgtype".equals(e.getProperty().getName())) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            // This is a single header field, so one set clears it, unlike the entry-row loops used
            // for expenseitem.
            bill.set("yrpg_tripexpenseitem", null);
            // The field was set on the data entity directly, so the view is refreshed for the
            // blank value to show.
            this.getView().updateView();
        }
    }

    /**
     * 动态过滤差旅费用分类
     * @param beforeF7SelectEvent the before f7 select event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if("yrpg_tripexpenseitem".equals(fieldName)) {
            // getBoolean returns a primitive that is boxed here. The if below then reads it as
            // true or false.
            Boolean isacademic = (Boolean)getModel().getDataEntity().getBoolean("yrpg_academic");
            DynamicObject bgtype = getModel().getDataEntity().getDynamicObject("yrpg_bgtype");
            String isxscostnew = "0";
            if(isacademic) {
                isxscostnew = "1";
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Academic false gives %0% and true gives %1%, matched as a substring of
            // yrpg_isxscostnew.
            QFilter isxscostFilter = new QFilter("yrpg_isxscostnew", "like","%"+isxscostnew+"%");
            // Replaces any existing list filter and must precede the and below, which extends the
            // filter returned by getFilter.
            showParameter.getListFilterParameter().setFilter(isxscostFilter);
            if(bgtype != null){
                // A budget type numbered A01 gives %A01%, keeping any yrpg_budgettype that
                // contains A01. With no budget type, this condition is skipped.
                QFilter budgettypeFilter = new QFilter("yrpg_budgettype", "like","%"+bgtype.getString("number")+"%");
                showParameter.getListFilterParameter().getFilter().and(budgettypeFilter);
            }
        }
    }
}
