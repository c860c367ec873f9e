// Stand-in of the Kingdee Cosmic platform (host side): the example run: CheckCostCenterOpPlugin on two expense bills.
package standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import yrpg.fi.em.plugin.operate.CheckCostCenterOpPlugin;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject company = Store.add("bos_org", "number", "YZJ01", "name", "扬子江药业集团");
        DynamicObject otherCompany = Store.add("bos_org", "number", "YZJ02", "name", "上海海尼药业");
        DynamicObject ownCenter = Store.add("bos_costcenter", "number", "CC01", "name", "财务部", "accountorg", company);
        DynamicObject otherCenter = Store.add("bos_costcenter", "number", "CC02", "name", "销售部", "accountorg", otherCompany);
        Operations.register("er_dailyreimbursebill", "submit", CheckCostCenterOpPlugin.class);

        DynamicObject good = bill("FYBX-0001", company, ownCenter, ownCenter);
        DynamicObject bad = bill("FYBX-0002", company, ownCenter, otherCenter);
        for (DynamicObject bill : new DynamicObject[]{good, bad}) {
            String outcome;
            try {
                OperationResult result = OperationServiceHelper.executeOperate("submit", "er_dailyreimbursebill",
                        new DynamicObject[]{BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "er_dailyreimbursebill")},
                        OperateOption.create());
                outcome = result.isSuccess() ? "passes, billstatus "
                        + BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "er_dailyreimbursebill").getString("billstatus")
                        : "refused: " + result.getAllErrorOrValidateInfo();
            } catch (KDBizException e) {
                outcome = "refused with '" + e.getMessage() + "'";
            }
            System.out.println(bill.getString("billno") + ": " + outcome);
        }
    }

    private static DynamicObject bill(String billno, DynamicObject costCompany, DynamicObject... centers) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_dailyreimbursebill");
        bill.set("billno", billno);
        bill.set("billstatus", "A");
        bill.set("costcompany", costCompany);
        for (DynamicObject center : centers) {
            bill.getDynamicObjectCollection("expenseentryentity").addNew().set("std_entrycostcenter", center);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }
}
