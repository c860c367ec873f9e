/*
 * Tests the transaction query task against a local BankCardServer that serves transactions per
 * corporate number to clients whose credentials it knows. Setup registers metadata, a CNY currency
 * and one enabled org record whose corporate number, id and secret match a client on the server. A
 * page size of 1 puts one transaction on each page. Tests seed transactions, run the task with an
 * explicit date range or none, and read the stored yrpg_bfinformations rows as "serial:employee"
 * strings.
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import outside.BankCardServer;
import standin.Host;
import standin.Store;
import standin.Tasks;

class BusinessTransactionDataQueryTaskTest {

    private BankCardServer bank;

    @BeforeEach
    void setUp() {
        Host.reset();
        // A server is started for each test and shut down in close(), so no state carries between
        // tests.
        bank = BankCardServer.start();
        bank.pageSize = 1;
        Store.add("bos_formmeta", "number", "yrpg_bfinformations");
        Store.add("bos_formmeta", "number", "yrpg_orgbusidatainfo");
        Store.add("bd_currency", "number", "CNY");
        org("COR1", "id1", "s1");
        bank.addClient("COR1", "id1", "s1");
    }

    @AfterEach
    void close() {
        bank.close();
    }

    private void org(String corNum, String clientId, String secret) {
        Store.add("yrpg_orgbusidatainfo", "enable", "1", "yrpg_cornum", corNum, "yrpg_clientid", clientId, "yrpg_clientsecret", secret);
    }

    private void transaction(String corNum, String serial, String day, String empNum) {
        JSONObject t = new JSONObject();
        t.put("globalSerialNo", serial);
        t.put("posDate", day);
        t.put("trsDte", day);
        // trsDte and trxTim together are expected to become 10:30:15 on the transaction day, as
        // the last assertion of the first test checks.
        t.put("trxTim", "103015");
        t.put("posCurCod", "CNY");
        t.put("empNum", empNum);
        bank.transactions.computeIfAbsent(corNum, k -> new ArrayList<>()).add(t);
    }

    /**
     * Dates are plain yyyy-MM-dd strings, and both keys are set for an explicit range.
     */
    private static Map<String, Object> range(String begin, String end) {
        Map<String, Object> map = new HashMap<>();
        map.put("beginDate", begin);
        map.put("endDate", end);
        return map;
    }

    private static List<String> saved() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject b : Store.stored("yrpg_bfinformations")) {
            rows.add(b.getString("yrpg_globalserialno") + ":" + b.getString("yrpg_empnum"));
        }
        return rows;
    }

    @Test
    void savesNewTransactionsOfEveryDayAndUpdatesKnownOnes() throws Exception {
        // G1 already exists with a stale employee number and yrpg_isuse true.
        DynamicObject known = Store.add("yrpg_bfinformations", "number", "G1", "yrpg_globalserialno", "G1", "yrpg_empnum", "old",
                "yrpg_isuse", true);
        transaction("COR1", "G1", "2024-03-01", "E1");
        transaction("COR1", "G2", "2024-03-02", "E2");
        transaction("COR1", "G3", "2024-03-03", "E3");
        Tasks.run(BusinessTransactionDataQueryTask.class, range("2024-03-01", "2024-03-02"));
        // G1 should be updated in place and G2 created, while G3 on 03-03 lies outside the range,
        // so both the begin and end days are queried.
        assertEquals(Arrays.asList("G1:E1", "G2:E2"), saved());
        DynamicObject updated = Store.load("yrpg_bfinformations", known.getPkValue());
        // The update is expected to set a modify time and keep the existing yrpg_isuse value.
        assertEquals(true, updated.getDate("yrpg_modifytime") != null && updated.getBoolean("yrpg_isuse"));
        DynamicObject created = Store.stored("yrpg_bfinformations").get(1);
        // A new row takes its serial as number, status C, yrpg_isuse false and the currency found
        // by posCurCod.
        assertEquals("G2|C|false|CNY", String.join("|", created.getString("number"), created.getString("status"),
                created.getString("yrpg_isuse"), created.getString("yrpg_poscurcod.number")));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-02 10:30:15"), created.getDate("yrpg_trsdte"));
    }

    @Test
    void queriesYesterdayByDefaultOnlyForRecognisedClients() {
        Store.add("yrpg_bfinformations", "yrpg_globalserialno", "G0", "yrpg_empnum", "E0", "yrpg_isuse", true);
        // COR2's stored secret differs from the server's "s2", so its transaction G2 is expected
        // never to be saved.
        org("COR2", "id2", "wrong");
        bank.addClient("COR2", "id2", "s2");
        // Yesterday is taken as now minus 24 hours, matching the date the task should query when
        // no dates are passed.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400_000L));
        transaction("COR1", "G1", yesterday, "E1");
        transaction("COR2", "G2", yesterday, "E2");
        Tasks.run(BusinessTransactionDataQueryTask.class, new HashMap<>());
        assertEquals(Arrays.asList("G0:E0", "G1:E1"), saved());
        Tasks.run(BusinessTransactionDataQueryTask.class, range("2024-03-02", "2024-03-01"));
        // The count is taken after both runs, so it includes whatever the reversed range (begin
        // after end) requested.
        assertEquals(3, bank.requests.size());
    }
}
