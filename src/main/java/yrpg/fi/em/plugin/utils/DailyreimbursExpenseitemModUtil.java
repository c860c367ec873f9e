/*
 * Keeps expense items on the reimbursement's expense rows consistent with the cost element of a
 * linked actual row. It finds that cost element, loads the expense items allowed for it, and
 * collects the expense rows tied to the given invoice through invoiceandexpense. It then replaces
 * any disallowed item on those rows and refreshes the grid, leaving rows not tied to the invoice
 * alone.
 */
package yrpg.fi.em.plugin.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用报销单：实绩的费用要素变更后，修改关联发票对应费用分录的费用项目
 * 费用项目须在该费用要素可用的费用项目(yrpg_expenseofcostelem1)内，否则改为其第一个，没有则清空
 */
public class DailyreimbursExpenseitemModUtil {

    /**
     * @param view 单据视图
     * @param model 单据模型
     * @param real 实绩与发票的关联行(yrpg_realaffiliations)：yrpg_exryid 实绩行ID，yrpg_invoid 发票分录ID
     */
    public static void setData(IFormView view, IDataModel model, DynamicObject real) {
        // 实绩行的费用要素
        DynamicObject costElem = null;
        // There is no break: if several rows share the ID, the last match's cost element wins. No
        // match, or an empty cost element, ends the method with nothing changed.
        for (DynamicObject row : model.getEntryEntity("yrpg_loauthenticity")) {
            if (real.getString("yrpg_exryid").equals(row.getString("yrpg_exprealrowid"))) {
                costElem = row.getDynamicObject("yrpg_ebgt_realcostelem1");
            }
        }
        if (costElem == null) {
            return;
        }
        // 费用要素可用的费用项目
        List<Long> expenseItemIds = new ArrayList<>();
        // One result row per allowed item; the list keeps query order, so its first element is the
        // replacement used below.
        DynamicObjectCollection expenses = QueryServiceHelper.query("yrpg_expenseofcostelem1",
                "yrpg_entryentity.yrpg_expenseitemedit.id",
                new QFilter[]{new QFilter("yrpg_costelem.id", "=", costElem.getLong("id"))});
        for (DynamicObject expense : expenses) {
            expenseItemIds.add(expense.getLong("yrpg_entryentity.yrpg_expenseitemedit.id"));
        }
        // 与该发票关联的费用分录
        Set<Long> expenseEntryIds = new HashSet<>();
        for (DynamicObject relation : model.getEntryEntity("invoiceandexpense")) {
            // invoiceentryid is a long while yrpg_invoid is text, so the long is turned into its
            // decimal string to compare: 1024 matches "1024" but not " 1024".
            if (String.valueOf(relation.getLong("invoiceentryid")).equals(real.getString("yrpg_invoid"))) {
                expenseEntryIds.add(relation.getLong("expenseentryid"));
            }
        }
        DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < expenseEntry.size(); i++) {
            DynamicObject row = expenseEntry.get(i);
            DynamicObject expenseItem = row.getDynamicObject("expenseitem");
            // A linked row with no item at all counts as disallowed and is replaced too.
            if (!expenseEntryIds.contains(row.getLong("id"))
                    || expenseItem != null && expenseItemIds.contains(expenseItem.getLong("id"))) {
                continue;
            }
            DynamicObject newItem = expenseItemIds.isEmpty() ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(expenseItemIds.get(0), "er_expenseitemedit");
            // Written through the model by row index i; with no allowed items, null clears the
            // field.
            model.setValue("expenseitem", newItem, i);
        }
        view.updateView("expenseentryentity");
    }
}
