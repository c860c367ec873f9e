/*
 * Runs the JDE contract import task against a database started for each test, whose contract view
 * is created in setUp with the columns the task reads, and checks the yrpg_contractrecord bills it
 * writes. setUp also seeds the org, currency, user, tax rate and supplier records that contract
 * lines are resolved against, and close shuts the database after each test. Lines are grouped into
 * one record per list number in BMELM03. The ifall parameter chooses between an incremental and a
 * full import, and a save validator plugin shows how refused saves are reported.
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import outside.JdeDatabase;
import standin.Host;
import standin.Operations;
import standin.Store;
import standin.Tasks;

class GetJdeContractTaskTest {

    private JdeDatabase jde;

    @BeforeEach
    void setUp() throws SQLException {
        Host.reset();
        jde = JdeDatabase.start();
        // BMELM03 is CHAR(19), the length of the list numbers used here, so a blank list number is
        // 19 spaces; the date and amount columns are typed and all others are VARCHAR(40).
        StringBuilder columns = new StringBuilder("BMELM03 CHAR(19), HTJE NUMBER(15,2), SE NUMBER(15,2), HTRQ DATE, BMUPMJ DATE");
        for (String c : ("JFSBH,YFSH,BMCO,JYDWMC,BMRP03,SGSMC,BMMCU,BSCMC,BME4XSDW,XSDWMC,BMPYR,YWYMC,BMKCO,GS,BMAN8,FWGS,JZZH,"
                + "KHH,BMUKID,BMLNID,BME4FYXM,FYXMMC,SL,JYFW,BMEV11,HTLX,BMEV05,BMPST,BMEV03,BMUPMT").split(",")) {
            columns.append(", ").append(c).append(" VARCHAR(40)");
        }
        jde.execute("CREATE TABLE " + JdeDatabase.VIEW + " (" + columns + ")");
        // Fallback org with id 100000, expected when a line's company matches no org.
        Store.add("bos_org", "id", 100000L, "number", "100000");
        Store.add("bd_currency", "id", 1L, "number", "CNY");
        // YZJ101 is the org expected for company 0101 in these tests, and its yrpg_companynum 101
        // is what ends up in yrpg_company.
        Store.add("bos_org", "number", "YZJ101", "yrpg_companynum", "101");
        // The expected salesman is this user, although the inserted lines carry BMPYR '123'.
        Store.add("bos_user", "number", "00000123", "name", "王五");
        Store.add("bd_taxrate", "number", "V13");
        Store.add("bd_supplier", "number", "8001");
    }

    @AfterEach
    void close() throws SQLException {
        jde.close();
    }

    /**
     * Inserts one contract line for the given list number; BMUPMJ is today minus daysAgo, which
     * decides whether an incremental run picks it up, and the fixed columns supply tax number
     * 9144, salesman 123, supplier 8001, rate 13, and the contract type and expense names.
     */
    private void row(String list, String contract, String company, String amount, int daysAgo) throws SQLException {
        jde.execute("INSERT INTO " + JdeDatabase.VIEW + " (BMELM03, YFSH, BMCO, JYDWMC, BMPYR, BMKCO, BMAN8, BMUKID, HTJE,"
                + " HTRQ, SE, SL, BMEV11, HTLX, BMEV05, BME4FYXM, FYXMMC, BMUPMJ) VALUES ('" + list + "', '9144', '" + company
                + "', '经营单位', '123', '0101', '8001', '" + contract + "', " + amount + ", DATE '2024-03-01', 13, '13', 'A1',"
                + " '框架合同', 'N', 'F01', '广告费', DATE '" + LocalDate.now().minusDays(daysAgo) + "')");
    }

    private static String entries(DynamicObject record) {
        // stripTrailingZeros and toPlainString turn NUMBER(15,2) values such as 1000.00 into 1000.
        return record.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("yrpg_contractno") + "="
                + r.getBigDecimal("yrpg_contractamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString();
    }

    @Test
    void contractsChangedSinceYesterdayAreSavedWithTheirLines() throws SQLException {
        // An existing record for list 001 with HT-1 at 1, showing that the import updates it
        // rather than adding another record.
        DynamicObject old = Store.newObject("yrpg_contractrecord");
        old.set("billno", "HTLS-2024-000000001");
        old.getDynamicObjectCollection("entryentity").addNew().set("yrpg_contractno", "HT-1");
        old.getDynamicObjectCollection("entryentity").get(0).set("yrpg_contractamount", BigDecimal.ONE);
        Store.save(old);
        row("HTLS-2024-000000001", "HT-1", "0101", "1000", 0);
        row("HTLS-2024-000000001", "HT-2", "0101", "2000", 1);
        // Changed three days ago, so the incremental run ignores it, as it does the blank list
        // number below.
        row("HTLS-2024-000000002", "HT-3", "0101", "3000", 3);
        row("                   ", "HT-4", "0101", "4000", 0);
        Tasks.run(GetJdeContractTask.class, Collections.singletonMap("ifall", "false"));
        // Only the existing record remains, now holding HT-1 at 1000 from JDE and HT-2, which
        // changed yesterday.
        assertEquals(1, Store.stored("yrpg_contractrecord").size());
        DynamicObject record = Store.load("yrpg_contractrecord", old.getPkValue());
        assertEquals("[HT-1=1000, HT-2=2000]", entries(record));
        // Header values are status C, org and payment org YZJ101, salesman 00000123, service
        // supplier 8001, currency CNY, company code 101, and tax number 9144 from YFSH.
        assertEquals("C|YZJ101|YZJ101|00000123|8001|CNY|101|9144", String.join("|", record.getString("billstatus"),
                record.getString("org.number"), record.getString("yrpg_payment.number"),
                record.getString("yrpg_salesman.number"), record.getString("yrpg_service.number"),
                record.getString("yrpg_currency.number"), record.getString("yrpg_company"), record.getString("yrpg_taxnumber")));
        DynamicObject line = record.getDynamicObjectCollection("entryentity").get(1);
        // The second line has tax rate V13 from the rate 13, the contract type name from HTLX and
        // the expense name from FYXMMC.
        assertEquals("V13|框架合同|广告费", String.join("|", line.getString("yrpg_taxrateid.number"),
                line.getString("yrpg_contracttypename"), line.getString("yrpg_expensename")));
    }

    @Test
    void fullImportTakesEveryContractAndFallsBackToTheDefaultOrg() throws SQLException {
        row("HTLS-2024-000000001", "HT-1", "0101", "1000", 0);
        // Thirty days old and under company 0909, which has no org, so the full import still takes
        // it and assigns the 100000 org.
        row("HTLS-2024-000000002", "HT-3", "0909", "3000", 30);
        Tasks.run(GetJdeContractTask.class, Collections.singletonMap("ifall", "true"));
        assertEquals("[HTLS-2024-000000001:YZJ101:[HT-1=1000], HTLS-2024-000000002:100000:[HT-3=3000]]", Store.stored("yrpg_contractrecord").stream()
                .map(r -> r.getString("billno") + ":" + r.getString("org.number") + ":" + entries(r))
                .collect(Collectors.toList()).toString());
    }

    /**
     * Save plugin whose validator refuses the batch when its first entity is list 001, with the
     * message the task is expected to report.
     */
    public static class RefusesFirstList extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    if ("HTLS-2024-000000001".equals(getDataEntities()[0].getDataEntity().getString("billno"))) {
                        addErrorMessage(getDataEntities()[0], "组织未启用");
                    }
                }
            });
        }
    }

    @Test
    void aRefusedSaveFailsTheRunAfterTheOtherContractsAreSaved() throws SQLException {
        // Registered for save on yrpg_contractrecord so the task's saves go through the validator.
        Operations.register("yrpg_contractrecord", "save", RefusesFirstList.class);
        row("HTLS-2024-000000001", "HT-1", "0101", "1000", 0);
        row("HTLS-2024-000000002", "HT-3", "0101", "3000", 0);
        // The run throws one KDBizException naming the refused list number with its validator
        // message, while list 002 is still stored.
        assertEquals("合同流水保存失败：HTLS-2024-000000001：组织未启用；", assertThrows(KDBizException.class,
                () -> Tasks.run(GetJdeContractTask.class, Collections.singletonMap("ifall", "true"))).getMessage());
        assertEquals("HTLS-2024-000000002", Store.stored("yrpg_contractrecord").get(0).getString("billno"));
    }
}
