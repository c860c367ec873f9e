/*
 * Restricts the expense item picker on expense entry rows to the items mapped to the row's cost
 * element in yrpg_expenseofcostelem1. This happens only when the bill's budget type number is
 * "LX002". propertyChanged clears the expense item when the new cost element has no mapping
 * record. beforeF7Select blocks the picker until a cost element is chosen, then calls
 * expenseFilter to add an id filter.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpenseFilterByCostItemFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {
    private static final String ENTRY = "expenseentryentity";
    private static final String COST_ITEM_FIELD = "yrpg_costelem";
    private static final String EXPENSE_FIELD = "expenseitem";
    private static final String BG_TYPE_FIELD = "yrpg_bgtype";
    private static final String EXPENSE_OF_COST_ITEM = "yrpg_expenseofcostelem1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expenseBase = getView().getControl(EXPENSE_FIELD);
        // Registering here is what makes beforeF7Select run when the expense item picker opens.
        expenseBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (COST_ITEM_FIELD.equals(name)) {
            // One change can touch several rows, so each changed row is checked on its own.
            for (ChangeData changeData : e.getChangeSet()) {
                Object newValue = changeData.getNewValue();
                Long costId = newValue == null ? null : ((DynamicObject) newValue).getLong("id");
                DynamicObject expenses = QueryServiceHelper.queryOne(EXPENSE_OF_COST_ITEM, "yrpg_entryentity,yrpg_entryentity.yrpg_expenseitemedit.id"
                        , new QFilter("yrpg_costelem.id", QCP.equals, costId).toArray());
                // The expense item is cleared only when the cost element has no mapping record at
                // all; an existing item is kept even if it is not among the mapped items.
                if (expenses == null){
                    int rowIndex = changeData.getRowIndex();
                    getView().getModel().setValue(EXPENSE_FIELD, "", rowIndex);
                }
            }
            // Only the expense item column of the entry is refreshed, not the whole view.
            getView().updateView(ENTRY + "." + EXPENSE_FIELD);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        int row = beforeF7SelectEvent.getRow();
        String name = beforeF7SelectEvent.getProperty().getName();
        IDataModel model = getView().getModel();
        DynamicObject bill = model.getDataEntity(true);
        // A missing budget type becomes "", so the comparison below fails and the picker stays
        // unfiltered.
        String bgTypeNumber = String.valueOf(bill.getDynamicObject(BG_TYPE_FIELD) == null ? "" : bill.getDynamicObject(BG_TYPE_FIELD).get("number"));
        if ("LX002".equals(bgTypeNumber) && EXPENSE_FIELD.equals(name)){
            DynamicObject rowEntity = getView().getModel().getEntryRowEntity(ENTRY, row);
            DynamicObject costItem = rowEntity.getDynamicObject(COST_ITEM_FIELD);
            if (costItem == null){
                getView().showTipNotification("请先选择费用要素!");
                // Cancelling stops the picker from opening until a cost element is chosen on this
                // row.
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 过滤费用项目
            expenseFilter(costItem,beforeF7SelectEvent);

        }

    }

    private void expenseFilter(DynamicObject costItem, BeforeF7SelectEvent beforeF7SelectEvent) {
        // 过滤费用项目
        ArrayList<Long> ids = new ArrayList<>();
        DynamicObjectCollection expenses = QueryServiceHelper.query(EXPENSE_OF_COST_ITEM, "yrpg_entryentity,yrpg_entryentity.yrpg_expenseitemedit.id"
                , new QFilter("yrpg_costelem.id", QCP.equals, costItem.getLong("id")).toArray());
        // 循环expenses  获取yrpg_entryentity.yrpg_expenseitemedit.id
        for (DynamicObject expense : expenses) {
            // Each mapping entry row yields one expense item id, so the ids list holds every item
            // linked to the cost element.
            ids.add(expense.getLong("yrpg_entryentity.yrpg_expenseitemedit.id"));
        }
        QFilter eFilter = new QFilter("id", QCP.in, ids.toArray());
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The filter is added to the list's existing filters rather than replacing them.
        showParameter.getListFilterParameter().getQFilters().add(eFilter);
    }
}
