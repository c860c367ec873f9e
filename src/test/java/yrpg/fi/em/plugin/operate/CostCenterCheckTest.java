/*
 * Checks that submitting a daily reimbursement is refused when any expense row's cost centre
 * belongs to an organisation other than the bill's cost company. Setup builds one centre for the
 * company and one for another organisation and registers the check on submit. Each test saves a
 * draft bill and submits it by primary key through the standard operation service helper. It then
 * checks the result and the stored bill status.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Operations;
import standin.Store;

class CostCenterCheckTest {

    private DynamicObject company;
    private DynamicObject ownCenter;
    private DynamicObject otherCenter;

    @BeforeEach
    void setUp() {
        // Clears the store and the registrations directly instead of resetting the whole host.
        Store.clear();
        Operations.clear();
        company = Store.add("bos_org", "number", "YZJ01");
        ownCenter = Store.add("bos_costcenter", "number", "CC01", "accountorg", company);
        // CC02's accounting organisation is YZJ02, not the bill's cost company YZJ01.
        otherCenter = Store.add("bos_costcenter", "number", "CC02", "accountorg", Store.add("bos_org", "number", "YZJ02"));
        Operations.register("er_dailyreimbursebill", "submit", CheckCostCenterOpPlugin.class);
    }

    /**
     * Saves a bill in status A with one expense row per centre given; a null centre leaves that
     * row's field empty.
     */
    private Object bill(DynamicObject... centers) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_dailyreimbursebill");
        bill.set("billstatus", "A");
        bill.set("costcompany", company);
        for (DynamicObject center : centers) {
            bill.getDynamicObjectCollection("expenseentryentity").addNew().set("std_entrycostcenter", center);
        }
        return Store.save(bill).getPkValue();
    }

    @Test
    void submitPassesWhenEveryCostCentreBelongsToTheCostCompany() {
        // A row with no cost centre does not make the submit fail.
        Object pk = bill(ownCenter, null);
        assertEquals(true, OperationServiceHelper.executeOperate("submit", "er_dailyreimbursebill",
                new Object[]{pk}, OperateOption.create()).isSuccess());
        // A successful submit moves the stored bill from A to B.
        assertEquals("B", Store.load("er_dailyreimbursebill", pk).getString("billstatus"));
    }

    @Test
    void submitIsRefusedWhenARowsCostCentreBelongsToAnotherCompany() {
        Object pk = bill(ownCenter, otherCenter);
        KDBizException e = assertThrows(KDBizException.class, () -> OperationServiceHelper.executeOperate("submit",
                "er_dailyreimbursebill", new Object[]{pk}, OperateOption.create()));
        assertEquals("成本中心不在费用承担公司下！", e.getMessage());
        // The refusal is thrown before anything is saved, so the stored bill stays in A.
        assertEquals("A", Store.load("er_dailyreimbursebill", pk).getString("billstatus"));
    }
}
