// Stand-in of the Kingdee Cosmic platform: reimbursement standard types (er_projecttype), read from the store.
package kd.fi.er.business.amount.control.feestandard;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FeeStandardHelper {

    private FeeStandardHelper() {
    }

    /** The standard type whose reimbursetype is the given one, or null. */
    public static DynamicObject queryStandardType(String reimburseType) {
        return BusinessDataServiceHelper.loadSingle("er_projecttype", new QFilter("reimbursetype", "=", reimburseType).toArray());
    }

    /** Numbers of the expense items in the standard type's entryentity (empty for null). */
    public static Set<String> getStandardTypeFilterInExpenseItem(DynamicObject standardType) {
        Set<String> numbers = new LinkedHashSet<>();
        if (standardType != null) {
            for (DynamicObject row : standardType.getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("expenseitem") != null) {
                    numbers.add(row.getString("expenseitem.number"));
                }
            }
        }
        return numbers;
    }
}
