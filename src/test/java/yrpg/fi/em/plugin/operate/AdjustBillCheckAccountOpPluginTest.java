/*
 * Tests the submit validation that AdjustBillCheckAccountOpPlugin adds to yrpg_bgadjust. The
 * messages show that rows with account property FY0201 count as total rows, FY0202 as person rows
 * and FY0204 as management-org rows. Total rows may not share a bill with person or org rows, and
 * the error lists the 1-based row numbers of each kind.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;
import standin.Operations;
import standin.Store;

class AdjustBillCheckAccountOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Operations.register("yrpg_bgadjust", "submit", AdjustBillCheckAccountOpPlugin.class);
    }

    /**
     * Saves an account carrying one propertyentry row per given property number.
     */
    private static DynamicObject account(String... properties) {
        DynamicObject account = Store.add("epm_accountmembertree");
        for (String p : properties) {
            account.getDynamicObjectCollection("propertyentry").addNew().set("propertyvalue", Store.add("epm_propertyvalue", "number", p));
        }
        return Store.save(account);
    }

    /**
     * Adds one entry row per account in argument order, so the row numbers in the messages are
     * positions starting at 1.
     */
    private static OperationResult submit(DynamicObject... accounts) {
        DynamicObject bill = Store.add("yrpg_bgadjust");
        for (DynamicObject a : accounts) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("adjaccount", a);
        }
        return Operations.execute("submit", "yrpg_bgadjust", new DynamicObject[]{Store.save(bill)}, null);
    }

    @Test
    void totalAccountsMayNotShareABillWithPersonOrOrgAccounts() {
        // Rows one to three are FY0202, FY0203 and FY0201. FY0203 belongs to no kind, so the
        // message shows total row 3, person row 1 and an empty org list.
        OperationResult result = submit(account("FY0202"), account("FY0203"), account("FY0201"));
        assertEquals("总额类科目(3行)，不能与人员类科目(1行)或管理组织类科目()在同一张单据",
                result.getValidateResult().getAllErrorInfo().get(0).getMessage());
        assertEquals("总额类科目(1行)，不能与人员类科目()或管理组织类科目(2行)在同一张单据", submit(account("FY0201"), account("FY0204"))
                .getValidateResult().getAllErrorInfo().get(0).getMessage());
        // Person and org rows may be mixed when no total row is present.
        assertTrue(submit(account("FY0202"), account("FY0204")).isSuccess());
        // An account that has FY0203 beside FY0201 still counts only as total, so two total rows
        // pass.
        assertTrue(submit(account("FY0201"), account("FY0201", "FY0203")).isSuccess());
    }
}
