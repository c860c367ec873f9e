/*
 * Tests CheckingTaxInsertOpPlugin on save of flight and vehicle checking bills. reset stores an
 * enabled invoice setting for server HUILIANYI with two operation-type 4 rows, service item 1 at
 * rate 9 and service item 3 at rate 6, and registers the plugin on save for both bill types. save
 * runs the operation and reloads the bill, so assertions read the stored values.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Operations;
import standin.Store;

class CheckingTaxInsertOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        DynamicObject setting = Store.newObject("er_invoicesetting");
        setting.set("isp", "HUILIANYI");
        setting.set("enable", "1");
        setting.getDynamicObjectCollection("entryentity").addNew().set("operationtype", "4");
        setting.getDynamicObjectCollection("entryentity").get(0).set("serviceitem", "1");
        setting.getDynamicObjectCollection("entryentity").get(0).set("deductrate", new BigDecimal("9"));
        setting.getDynamicObjectCollection("entryentity").addNew().set("operationtype", "4");
        setting.getDynamicObjectCollection("entryentity").get(1).set("serviceitem", "3");
        setting.getDynamicObjectCollection("entryentity").get(1).set("deductrate", new BigDecimal("6"));
        Store.save(setting);
        Operations.register("er_flightcheckingbill", "save", CheckingTaxInsertOpPlugin.class);
        Operations.register("er_vehiclecheckingbill", "save", CheckingTaxInsertOpPlugin.class);
    }

    /**
     * Only totalamount varies; the service fee of 106 and airport price of 50 are the same on
     * every bill.
     */
    private static DynamicObject checking(String entity, String server, String booked, String total) {
        return Store.add(entity, "server", server, "bookedname", booked, "operationtype", "4",
                "totalamount", new BigDecimal(total), "servicefee", new BigDecimal("106"), "airportprice", new BigDecimal("50"));
    }

    private static DynamicObject save(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        Operations.execute("save", entity, new DynamicObject[]{bill}, null);
        return Store.load(entity, bill.getPkValue());
    }

    @Test
    void hlyCheckingBillGetsDeductibleTaxesFromTheInvoiceSetting() {
        // The order part is 1246 − 106 − 50 = 1090, taxed at 9% included: 1090 / 1.09 × 0.09 =
        // 90.00; the fee gives 106 / 1.06 × 0.06 = 6.00, for a total of 96.00.
        DynamicObject saved = save(checking("er_flightcheckingbill", "HUILIANYI", "张三", "1246"));
        assertEquals(new BigDecimal("90.00"), saved.getBigDecimal("orderamounttax"));
        assertEquals(new BigDecimal("9.00"), saved.getBigDecimal("orderdeductrate"));
        assertEquals(new BigDecimal("6.00"), saved.getBigDecimal("serviceamounttax"));
        assertEquals(new BigDecimal("6.00"), saved.getBigDecimal("servicedeductrate"));
        assertEquals(new BigDecimal("96.00"), saved.getBigDecimal("totaltax"));
    }

    @Test
    void vehicleBillWithoutDeductibleTaxGetsNoRateAndOtherBillsAreLeft() {
        // The vehicle bill is expected to get an order rate of 0 and a total equal to the 6.00
        // service tax alone.
        DynamicObject vehicle = save(checking("er_vehiclecheckingbill", "HUILIANYI", "张三", "156"));
        assertEquals(new BigDecimal("0"), vehicle.getBigDecimal("orderdeductrate"));
        assertEquals(new BigDecimal("6.00"), vehicle.getBigDecimal("totaltax"));
        // A bill from another server, or one booked under the integration robot's name, keeps
        // totaltax empty.
        assertEquals(null, save(checking("er_flightcheckingbill", "CTRIP", "张三", "1246")).get("totaltax"));
        assertEquals(null, save(checking("er_flightcheckingbill", "HUILIANYI", "汇联易集成机器人", "1246")).get("totaltax"));
    }
}
