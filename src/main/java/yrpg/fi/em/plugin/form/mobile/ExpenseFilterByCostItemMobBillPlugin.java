/*
 * Limits the expenseitem picker on an expense entry row to items linked to the row's
 * yrpg_costelem. The links come from yrpg_expenseofcostelem1, and the limit applies only when the
 * parent bill's yrpg_bgtype number is "LX002". registerListener attaches the picker hook,
 * beforeF7Select checks the conditions, and expenseFilter stores the matching item ids as a
 * comma-joined string in the page cache under "cusFilter".
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据费用要素过滤费用项目插件
 */
public class ExpenseFilterByCostItemMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {
    private static final String ENTRY = "expenseentryentity";
    private static final String COST_ITEM_FIELD = "yrpg_costelem";
    private static final String EXPENSE_FIELD = "expenseitem";
    private static final String BG_TYPE_FIELD = "yrpg_bgtype";
    // 费用要素与费用项目对应表
    private static final String EXPENSE_OF_COST_ITEM = "yrpg_expenseofcostelem1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getControl(EXPENSE_FIELD);
        // Without this registration, beforeF7Select never fires for the expense item field.
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取父页面
        IDataModel model = this.getView().getParentView().getModel();
        //当前分录行
        int row =beforeF7SelectEvent.getRow();
        this.getModel().getEntryCurrentRowIndex(ENTRY);
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject billEntity = model.getDataEntity(true);
        // A missing budget type becomes an empty string, so it fails the "LX002" test without a
        // null check later on.
        String bgTypeNumber=String.valueOf(billEntity.getDynamicObject(BG_TYPE_FIELD)==null?"":billEntity.getDynamicObject(BG_TYPE_FIELD).get("number"));
        // Both the budget type and the field must match; otherwise the picker opens without any
        // filter step.
        if("LX002".equals(bgTypeNumber)&&EXPENSE_FIELD.equals(fieldName)){
            //获取分录行数据实体
            DynamicObject item = this.getModel().getEntryRowEntity(ENTRY, row);
            //取出费用要素信息
            DynamicObject costItem = item.getDynamicObject(COST_ITEM_FIELD);
            if(costItem==null){
                // Throwing stops the picker from opening and shows this message, so a cost element
                // must be chosen before an expense item.
                throw new KDBizException("请先选择费用要素!");
            }else{
                expenseFilter(costItem,beforeF7SelectEvent);
            }
        }
    }
    /**
     * Collects one expense item id per link row of the matching cost element.
     */
    private void expenseFilter(DynamicObject costItem,BeforeF7SelectEvent beforeF7SelectEvent){
        ArrayList<String> ids = new ArrayList<>();

        // The query returns one row per link-table entry, flattening the yrpg_entryentity rows.
        DynamicObjectCollection expenses = QueryServiceHelper.query(EXPENSE_OF_COST_ITEM, "yrpg_entryentity,yrpg_entryentity.yrpg_expenseitemedit.id", new QFilter("yrpg_costelem.id", "=", costItem.getLong("id")).toArray());
        for (DynamicObject expense: expenses) {
            ids.add(expense.getString("yrpg_entryentity.yrpg_expenseitemedit.id"));
        }
        // For example, linked ids 101 and 102 are stored as "101,102"; with no links, the stored
        // value is an empty string.
        this.getPageCache().put("cusFilter",String.join(",",ids));
    }
}
