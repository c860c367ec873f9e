/*
 * Tests the card-info task, which pages cards from BankCardServer for each enabled org record.
 * Each card whose employee number matches a user becomes or updates an er_payeer. Setup uses a
 * page size of 2, one client whose stored credentials match, a bank, a currency and two users.
 * payees() renders the stored payees in store order as "account:user number:account name".
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import outside.BankCardServer;
import standin.Host;
import standin.Store;
import standin.Tasks;

class CardInfoDataQueryTaskTest {

    private BankCardServer bank;

    @BeforeEach
    void setUp() {
        Host.reset();
        bank = BankCardServer.start();
        // With three cards and a page size of 2, listing them takes two pages.
        bank.pageSize = 2;
        bank.addClient("SPACE1", "cid", "secret");
        Store.add("bos_formmeta", "number", "yrpg_orgbusidatainfo");
        Store.add("yrpg_orgbusidatainfo", "enable", "1", "yrpg_cornum", "SPACE1", "yrpg_clientid", "cid", "yrpg_clientsecret", "secret");
        Store.add("bd_bebank", "number", "308312802021");
        Store.add("bd_currency", "number", "CNY");
        Store.add("bos_user", "number", "0001", "name", "张三");
        Store.add("bos_user", "number", "0002", "name", "李四");
    }

    @AfterEach
    void close() {
        bank.close();
    }

    /**
     * The list replaces any cards already set for that corporate number.
     */
    private void cards(String corNum, String... json) {
        List<JSONObject> list = new ArrayList<>();
        for (String card : json) {
            list.add(JSON.parseObject(card));
        }
        bank.cards.put(corNum, list);
    }

    private static String payees() {
        return Store.stored("er_payeer").stream().map(p -> p.getString("payeraccount") + ":" + p.getString("payer.number")
                + ":" + p.getString("payeraccountname")).collect(Collectors.toList()).toString();
    }

    @Test
    void everyPageOfCardsBecomesABusinessCardPayee() {
        DynamicObject org = Store.add("bos_org", "number", "YZJ01", "name", "某某公司");
        // This payee already holds account 6222-2, so the card with that number should update it
        // instead of adding a duplicate.
        Store.add("er_payeer", "payeraccount", "6222-2", "payeraccountname", "旧名");
        cards("SPACE1", "{cardNumber:'6222-1',empNumber:'0001',corChiName:'某某公司'}", "{cardNumber:'6222-2',empNumber:'0002'}",
                "{cardNumber:'6222-3',empNumber:'0001'}");
        Tasks.run(CardInfoDataQueryTask.class, null);
        // The existing payee stays first, with its name replaced by the user's; new payees follow
        // in card order.
        assertEquals("[6222-2:0002:李四, 6222-1:0001:张三, 6222-3:0001:张三]", payees());
        DynamicObject payee = Store.stored("er_payeer").get(1);
        // Index 1 is card 6222-1, whose corChiName matches the bos_org name, so that org becomes
        // its creating org.
        assertEquals(org.getPkValue(), payee.getDynamicObject("createorg").getPkValue());
        // Every new payee gets the bank, currency, business-card flag true, isshare true and the
        // user's name as outpayer.
        assertEquals("308312802021|CNY|true|true|张三", String.join("|", payee.getString("payerbank.number"),
                payee.getString("currency.number"), payee.getString("yrpg_isbusinesscrd"), payee.getString("isshare"),
                payee.getString("outpayer")));
        // Lists the currPage sent in each /busi/cards request, in order.
        assertEquals("[1, 1, 2]", bank.received("/busi/cards").stream()
                .map(r -> r.json().getJSONObject("paraMap").get("currPage")).collect(Collectors.toList()).toString());
    }

    @Test
    void cardsOfUnknownEmployeesOrRefusedCredentialsAreSkipped() {
        // SPACE2's stored secret differs from the server's, so its card 6222-4 is expected never
        // to arrive.
        Store.add("yrpg_orgbusidatainfo", "enable", "1", "yrpg_cornum", "SPACE2", "yrpg_clientid", "cid", "yrpg_clientsecret", "wrong");
        bank.addClient("SPACE2", "cid", "secret");
        // 9999 matches no stored user, so card 6222-1 is skipped while the next card is still
        // saved.
        cards("SPACE1", "{cardNumber:'6222-1',empNumber:'9999'}", "{cardNumber:'6222-3',empNumber:'0001'}");
        cards("SPACE2", "{cardNumber:'6222-4',empNumber:'0002'}");
        Tasks.run(CardInfoDataQueryTask.class, null);
        assertEquals("[6222-3:0001:张三]", payees());
    }

    @Test
    void cardsWithoutAnEmployeeNumberAreSkipped() {
        // A card without empNumber is skipped without stopping the rest of the page.
        cards("SPACE1", "{cardNumber:'6222-1'}", "{cardNumber:'6222-3',empNumber:'0001'}");
        Tasks.run(CardInfoDataQueryTask.class, null);
        assertEquals("[6222-3:0001:张三]", payees());
    }
}
