// Stand-in of the Kingdee Cosmic platform: filters on expense items (er_expenseitemedit).
package kd.fi.er.business.servicehelper;

import kd.bos.orm.query.QFilter;

public final class ExpenseItemServiceHelper {

    private ExpenseItemServiceHelper() {
    }

    /** Items open to the cost org: no related departments (relatedept), or the org among them. */
    public static QFilter getRelDeptFilter(Long costOrgId) {
        return new QFilter("relatedept.fbasedataid.id", "=", costOrgId).or(QFilter.isNull("relatedept.fbasedataid.id"));
    }

    /** Enabled items (enable "1") open to the cost org. */
    public static QFilter getRelExpItemsFilter(String formIdSign, Long costOrgId) {
        return new QFilter("enable", "=", "1").and(getRelDeptFilter(costOrgId));
    }
}
