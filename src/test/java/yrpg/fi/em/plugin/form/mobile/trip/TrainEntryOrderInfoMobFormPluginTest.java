/*
 * Checks that TrainEntryOrderInfoMobFormPlugin fills orderentry when er_orderinfo_mob opens under
 * er_unconfirmbillinfo. Each er_trainbill whose oabillnum equals the billNo custom parameter
 * becomes one row, and currencyId and isReimburse are copied onto that row. Opened under
 * er_tripreimbursebill, the form gets no rows.
 */
package yrpg.fi.em.plugin.form.mobile.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import standin.Forms;
import standin.Host;
import standin.Store;

class TrainEntryOrderInfoMobFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Opens the form with no data object; only the parent form id changes between calls, and the
     * custom parameters are always CLBX-01, 1 and true.
     */
    private static IDataModel open(String parentFormId) {
        FormShowParameter p = new FormShowParameter();
        p.setParentFormId(parentFormId);
        p.setCustomParam("billNo", "CLBX-01");
        p.setCustomParam("currencyId", 1);
        p.setCustomParam("isReimburse", true);
        return Forms.form("er_orderinfo_mob").with(p).plugin(TrainEntryOrderInfoMobFormPlugin.class).open(null).getModel();
    }

    @Test
    void trainOrdersOfTheBillFillTheOrderRows() {
        Date depart = new Date(1700000000000L);
        // 3,600,000 ms after depart, so the order spans one hour.
        Date arrive = new Date(1700003600000L);
        Store.add("er_trainbill", "oabillnum", "CLBX-01", "ordernum", "T100", "parentordernum", "T0", "orderstatus", "1",
                "totalamount", new BigDecimal("120.50"), "server", "XIECHENG", "departtime", depart, "arrivetime", arrive,
                "departcity", "泰州", "arrivecity", "南京");
        // This train bill belongs to another bill number, so exactly one row is expected.
        Store.add("er_trainbill", "oabillnum", "CLBX-02", "ordernum", "T200");
        IDataModel model = open("er_unconfirmbillinfo");
        assertEquals(1, model.getEntryRowCount("orderentry"));
        // Compares row zero column by column. title is a fixed label and orderformid is the source
        // entity. oriordernum comes from parentordernum, and the int currencyId 1 must come back
        // as the long 1L.
        assertEquals(Arrays.asList("火车订单编号", "er_trainbill", depart, arrive, "泰州", "南京", new BigDecimal("120.50"), "T100", "1",
                "XIECHENG", "T0", 1L, true), Stream.of("title", "orderformid", "startdate", "enddate", "fromcityname", "tocityname",
                "totalamount", "orderNum", "orderstatus", "server", "oriordernum", "currency", "isReimburse")
                .map(f -> model.getValue(f, 0)).collect(Collectors.toList()));
        // The same stored orders under a different parent form produce no rows.
        assertEquals(0, open("er_tripreimbursebill").getEntryRowCount("orderentry"));
    }
}
