/*
 * Tests two open-API plugins. For source system purf, ContractBillQueryApiOp replaces the caller's
 * contract filter with the contract that lies upstream of the named payment bill.
 * bgOccupySaveApiSavePlugin resolves the external ids in write-off rows to the ids of the NEWERP
 * occupation bill and entry they reverse.
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import standin.Converts;
import standin.Host;
import standin.OpenApi;
import standin.Store;

class ContractBillQueryApiOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * The query's own filter always asks for HT2. The body supplies the business number and source
     * system, and the method returns the first bill number, or "" when no rows come back.
     */
    private static String query(String sourceSys, String businessNo) {
        DynamicObjectCollection rows = OpenApi.query("er_contractbill", "id,billno", new QFilter("billno", "=", "HT2"),
                "{\"data\":{\"businessno\":\"" + businessNo + "\",\"sourcesys\":\"" + sourceSys + "\"}}", new ContractBillQueryApiOp());
        return rows.isEmpty() ? "" : rows.get(0).getString("billno");
    }

    @Test
    void purfQueriesReturnTheContractUpstreamOfThePaymentBill() {
        DynamicObject contract = Store.add("er_contractbill", "billno", "HT1");
        Store.add("er_contractbill", "billno", "HT2");
        DynamicObject pay = Store.add("cas_paybill", "billno", "FK001");
        Store.add("cas_paybill", "billno", "FK002");
        // Links HT1 upstream of FK001 and leaves FK002 unlinked.
        Converts.link("er_contractbill", contract.getPkValue(), "cas_paybill", pay.getPkValue(), null, null);
        // purf returns HT1 in place of the filtered HT2, while oa leaves the filter alone. An
        // unknown bill number and an unlinked payment bill fail with two different messages.
        assertEquals("HT1", query("purf", "FK001"));
        assertEquals("HT2", query("oa", "FK001"));
        assertEquals("根据业务单据号，未查询到对应业务单据！", assertThrows(KDBizException.class, () -> query("purf", "FK404")).getMessage());
        assertEquals("根据业务单据号未查询到合同信息，请联系星瀚方检查单据关联关系！（付款单号查上游报销类单据，报销类单据查上游合同）",
                assertThrows(KDBizException.class, () -> query("purf", "FK002")).getMessage());
    }

    @Test
    void occupyWriteOffsGetTheIdsOfTheNewerpOccupationTheyReverse() {
        DynamicObject newerp = Store.add("yrpg_sourcesys", "number", "NEWERP");
        // The occupation bill carries external id 9001 and external entry ids E1 and E2 from
        // source system NEWERP.
        DynamicObject occupy = Store.add("yrpg_bgoccupy", "billno", "ZY001", "yrpg_sourcesysid", "9001", "yrpg_sourcesys", newerp);
        for (String id : new String[]{"E1", "E2"}) {
            occupy.getDynamicObjectCollection("entryentity").addNew().set("yrpg_sourcesysentryid", id);
        }
        Store.save(occupy);
        String body = "{\"data\":[{\"billno\":\"CX001\",\"entryentity\":[{\"yrpg_sourceapplybillid\":\"9001\",\"yrpg_sourceapplyentryid\":\"%s\"}]}]}";
        OpenApi.save("yrpg_bgoccupy", String.format(body, "E2"), new bgOccupySaveApiSavePlugin());
        DynamicObject row = Store.stored("yrpg_bgoccupy").get(1).getDynamicObjectCollection("entryentity").get(0);
        // The stored write-off row ends up holding the occupation bill's own key and the key of
        // its E2 entry, not the external ids it was sent.
        assertEquals(occupy.getPkValue() + ":" + occupy.getDynamicObjectCollection("entryentity").get(1).getPkValue(),
                row.getString("yrpg_sourceapplybillid") + ":" + row.getString("yrpg_sourceapplyentryid"));
        assertEquals("未查询到需要冲销的指标占用单!", assertThrows(KDBizException.class,
                () -> OpenApi.save("yrpg_bgoccupy", String.format(body, "E3"), new bgOccupySaveApiSavePlugin())).getMessage());
        // After the source system is renamed, the same valid body fails, so only NEWERP
        // occupations are matched. The count of 2 shows the failed saves stored nothing.
        newerp.set("number", "OLDERP");
        Store.save(newerp);
        assertThrows(KDBizException.class, () -> OpenApi.save("yrpg_bgoccupy", String.format(body, "E2"), new bgOccupySaveApiSavePlugin()));
        assertEquals(2, Store.stored("yrpg_bgoccupy").size());
    }
}
