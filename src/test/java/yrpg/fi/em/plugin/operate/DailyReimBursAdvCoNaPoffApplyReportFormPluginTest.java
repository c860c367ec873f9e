/*
 * Checks the repair report for public reimbursements, which rebuilds a bill's project summary
 * rows. The rows come from the bill's own project fields or, failing those, from the project row
 * of its single linked contract. Each test stores bills with no summary rows and yrpg_alter false.
 * It then opens the report, searches with the list data plugin, selects every row and clicks the
 * repair button. Finally it reads back each bill's flag and summary rows together with the tips
 * the report shows.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Forms;
import standin.Host;
import standin.ReportView;
import standin.Store;
import yrpg.fi.em.plugin.form.DailyReimBursAdvCoNaPoffApplyReportListDataPlugin;

class DailyReimBursAdvCoNaPoffApplyReportFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Every contract points at project bill 7, so contracts made with the same entry id and
     * project number resolve to the same project row.
     */
    private static DynamicObject contract(long sourceEntry, String projectNo) {
        DynamicObject contract = Store.newObject("er_contractbill");
        contract.set("detailtype", "biztype_applybill");
        DynamicObject row = contract.getDynamicObjectCollection("projectentryentity").addNew();
        row.set("sourcebillid", 7L);
        row.set("sourceentryid", sourceEntry);
        row.set("projectbillno", projectNo);
        return Store.save(contract);
    }

    /**
     * Each expense array is project bill id, project entry id, project number and approved amount
     * in that order. The amount is given as a string and turned into a BigDecimal.
     */
    private static DynamicObject bill(String billno, DynamicObject[] contracts, Object[]... expenses) {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        bill.set("billno", billno);
        bill.set("yrpg_alter", false);
        for (DynamicObject contract : contracts) {
            bill.getDynamicObjectCollection("contractentry").addNew().set("contractsid", contract.getPkValue());
        }
        for (Object[] e : expenses) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("yrpg_projectnoid", e[0]);
            row.set("yrpg_projectnoentryid", e[1]);
            row.set("entryprojectno", e[2]);
            row.set("expeapproveamount", new BigDecimal((String) e[3]));
        }
        return Store.save(bill);
    }

    /**
     * Search has to run before select-all so that there are loaded rows to select and repair.
     */
    private static ReportView repairAll() {
        ReportView view = Forms.form("yrpg_dgbxrepair").view(ReportView.class)
                .plugin(DailyReimBursAdvCoNaPoffApplyReportFormPlugin.class).open(null);
        view.search(DailyReimBursAdvCoNaPoffApplyReportListDataPlugin.class);
        view.itemClick("toolbarap", "yrpg_selectall");
        view.itemClick("toolbarap", "alterdata");
        return view;
    }

    /**
     * Renders the stored flag and then each summary row as number:bill/entry=amount, so a single
     * string shows both the flag and the rebuilt rows.
     */
    private static String projectRows(DynamicObject bill) {
        DynamicObject saved = Store.load("er_publicreimbursebill", bill.getPkValue());
        StringBuilder s = new StringBuilder().append(saved.getBoolean("yrpg_alter"));
        for (DynamicObject r : saved.getDynamicObjectCollection("yrpg_entryentity")) {
            s.append(' ').append(r.getString("yrpg_entryprojectno")).append(':').append(r.getLong("yrpg_projectnoid1")).append('/')
                    .append(r.getLong("yrpg_projectnoentryid1")).append('=').append(r.getBigDecimal("yrpg_wbamount"));
        }
        return s.toString();
    }

    @Test
    void repairRebuildsProjectRowsOfSelectedBillsFromProjectsOrTheirContract() {
        DynamicObject[] none = {};
        // DG01's two rows share project 5/51, so they merge into one row of 100 + 50 = 150.
        DynamicObject project = bill("DG01", none, new Object[]{5L, 51L, "XM5", "100"}, new Object[]{5L, 51L, "XM5", "50"});
        // DG02 has no project ids on its rows, so the project comes from its one contract: 7/71,
        // with 30 + 20 = 50.
        DynamicObject contracted = bill("DG02", new DynamicObject[]{contract(71L, "XM7")},
                new Object[]{0L, 0L, "", "30"}, new Object[]{0L, 0L, "", "20"});
        // DG03 has two contracts, so it is left unrepaired and named in the tips.
        DynamicObject twoContracts = bill("DG03", new DynamicObject[]{contract(71L, "XM7"), contract(72L, "XM7")},
                new Object[]{0L, 0L, "", "30"});
        // DG04 has neither project ids nor a contract, so there is nothing to rebuild.
        DynamicObject plain = bill("DG04", none, new Object[]{0L, 0L, "", "10"});
        ReportView view = repairAll();
        // Four bills are loaded and two repaired (DG01 and DG02), and only DG03 is reported as
        // having several contracts.
        assertEquals("[实际加载4条数据;修复了2条;关联多合同单据:[DG03]]", view.tips().toString());
        assertEquals("true XM5:5/51=150", projectRows(project));
        assertEquals("true XM7:7/71=50", projectRows(contracted));
        assertEquals("false", projectRows(twoContracts));
        assertEquals("false", projectRows(plain));
    }

    @Test
    void billLinkedToTwoProjectsStopsTheRepair() {
        // Unlike the several-contracts case, a bill whose rows name two different projects aborts
        // the whole repair with an exception.
        bill("DG05", new DynamicObject[0], new Object[]{5L, 51L, "XM5", "100"}, new Object[]{6L, 61L, "XM6", "50"});
        assertEquals("存在一个对公关联多个立项的情况,单据号:DG05",
                assertThrows(KDBizException.class, DailyReimBursAdvCoNaPoffApplyReportFormPluginTest::repairAll).getMessage());
    }
}
