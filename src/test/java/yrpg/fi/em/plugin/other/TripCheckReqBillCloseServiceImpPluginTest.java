/*
 * Checks whether a trip request may be closed, judging by the travel orders linked to it. order()
 * stores an order of any kind whose oabillnum points at request TR001, with isreimburse true
 * unless overridden. close() calls checkReqBillClose with an operation key. In these tests the
 * close passes when every linked order is in an ended state and fails while one is live. Train
 * tickets from the two servers are judged through their parent and change order numbers.
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class TripCheckReqBillCloseServiceImpPluginTest {

    private DynamicObject request;

    @BeforeEach
    void reset() {
        Host.reset();
        // The request's billno TR001 is the value that every order's oabillnum refers to.
        request = Store.add("er_tripreqbill", "billno", "TR001");
    }

    private static DynamicObject order(String entity, Object... fields) {
        DynamicObject order = Store.add(entity, "oabillnum", "TR001", "isreimburse", true);
        // Extra fields come as name/value pairs and may override the defaults, as with the plane
        // order's isreimburse false.
        for (int i = 0; i < fields.length; i += 2) {
            order.set((String) fields[i], fields[i + 1]);
        }
        // Saved again so the overrides set after Store.add are persisted.
        return Store.save(order);
    }

    private boolean close(String op) {
        return new TripCheckReqBillCloseServiceImpPlugin().checkReqBillClose(request, op);
    }

    @Test
    void aRequestWithOnlyEndedOrdersClosesAndItsOrdersBecomeApproved() {
        order("er_planebill", "ticketstatus", "REFOUND", "isreimburse", false);
        order("er_hotelbill", "orderstatus", "10");
        order("er_vehiclebill", "orderstatus", "Canceled");
        order("er_mealbill", "orderstatus", "ALL_REFUND");
        order("er_trainbill", "server", "XIECHENG", "ordernum", "T1", "parentordernum", "T1", "orderstatus", "1");
        order("er_trainbill", "server", "XIECHENG", "ordernum", "T1-1", "parentordernum", "T1", "orderstatus", "3");
        order("er_trainbill", "server", "HUILIANYI", "ordernum", "H1", "orderstatus", "1");
        order("er_trainbill", "server", "HUILIANYI", "ordernum", "H1-1", "parentordernum", "H1", "orderstatus", "3");
        // The same ended orders give false for "unsubmit" and true for "closebill".
        assertEquals(false, close("unsubmit"));
        assertEquals(true, close("closebill"));
        // After a successful close every stored order of all five kinds is marked isapprove,
        // including the plane order with isreimburse false.
        for (String entity : new String[]{"er_planebill", "er_hotelbill", "er_vehiclebill", "er_mealbill", "er_trainbill"}) {
            for (DynamicObject o : Store.stored(entity)) {
                assertEquals(true, o.getBoolean("isapprove"), entity);
            }
        }
    }

    @Test
    void liveOrdersOrUnchangedTrainTicketsBlockTheClose() {
        // A request with no linked orders may close.
        assertEquals(true, close("closebill"));
        // Hotel status "1" blocks, while "10" in the other test counted as ended.
        DynamicObject hotel = order("er_hotelbill", "orderstatus", "1");
        assertEquals(false, close("closebill"));
        Store.delete("er_hotelbill", hotel.getPkValue());
        // A XIECHENG ticket whose parent is itself, with status "1" and no change row, blocks.
        DynamicObject ctrip = order("er_trainbill", "server", "XIECHENG", "ordernum", "T1", "parentordernum", "T1", "orderstatus", "1");
        assertEquals(false, close("closebill"));
        Store.delete("er_trainbill", ctrip.getPkValue());
        // HUILIANYI chain: H1 alone with status "1" blocks, and a status "2" change H1-1 still
        // blocks. The close passes once H1-1-1, a change of H1-1, has status "3".
        order("er_trainbill", "server", "HUILIANYI", "ordernum", "H1", "orderstatus", "1");
        assertEquals(false, close("closebill"));
        order("er_trainbill", "server", "HUILIANYI", "ordernum", "H1-1", "parentordernum", "H1", "orderstatus", "2");
        assertEquals(false, close("closebill"));
        order("er_trainbill", "server", "HUILIANYI", "ordernum", "H1-1-1", "parentordernum", "H1-1", "orderstatus", "3");
        assertEquals(true, close("closebill"));
    }
}
