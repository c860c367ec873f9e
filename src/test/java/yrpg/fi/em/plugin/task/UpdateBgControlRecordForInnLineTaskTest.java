/*
 * Checks two tasks that copy budget control records from a raw H2 table into a platform entity:
 * UpdateBgControlRecordTask fills yrpg_edbcr from one table, and
 * UpdateBgControlRecordForInnLineTask fills yrpg_edbcr_inn from another. run() creates the given
 * table, inserts two records, seeds a stale OLD entity record and runs the task. Both tasks must
 * give the rows and log message held by expected(). OLD not showing up proves that each run
 * replaces the entity's previous contents.
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import standin.H2;
import standin.Host;
import standin.Store;
import standin.Tasks;

class UpdateBgControlRecordForInnLineTaskTest {

    /**
     * All these id columns are BIGINT DEFAULT 0, so any the inserts leave out read as 0.
     */
    private static final String IDS = "fmodelid,freqorgunitid,forgunitid,freqaccountid,faccountid,fbgperiodid,fcurrencyid,fversionid,"
            + "fatid,fctid,fdtid,fmetricid,foccperiodid,frequestid,fcreatorid,fruleid,fuserdefinedid1,fuserdefinedid2,fuserdefinedid3";

    @BeforeEach
    void reset() {
        Host.reset();
        // Model 7 with shown number M01; both records point to it through fmodelid, and the result
        // shows M01 as yrpg_model.
        H2.execute("CREATE TABLE t_eb_model (fid BIGINT, fshownumber VARCHAR)");
        H2.execute("INSERT INTO t_eb_model VALUES (7, 'M01')");
    }

    private List<String> run(String table, String entity, Class<? extends AbstractTask> task) {
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + table + " (fid VARCHAR, fentitynumber VARCHAR, fbizid VARCHAR, "
                + "fbiznumber VARCHAR, frefbizid VARCHAR, foperation VARCHAR, focctype VARCHAR, fstatus VARCHAR, famount DECIMAL(20,2), "
                + "fcreatetime TIMESTAMP, fwriteofftype VARCHAR");
        for (String id : IDS.split(",")) {
            ddl.append(", ").append(id).append(" BIGINT DEFAULT 0");
        }
        H2.execute(ddl.append(")").toString());
        // Org member ORG1 and user U1; the inserts write their ids into forgunitid and fcreatorid,
        // and the task must resolve them back into number and name.
        Object org = Store.add("epm_entitymembertree", "number", "ORG1", "name", "一部").getPkValue();
        Object user = Store.add("bos_user", "number", "U1", "name", "张三").getPkValue();
        String insert = "INSERT INTO " + table + " (fid, fentitynumber, fbizid, fbiznumber, frefbizid, foperation, focctype, fstatus, "
                + "famount, fcreatetime, fmodelid, forgunitid, fcreatorid) VALUES (?, 'er_dailyapplybill', ?, ?, ?, 'submit', ?, '1', ?, ?, 7, ?, ?)";
        // R1 has operation type initocc, expected as 初次占用, amount 12.50, creator U1 and no
        // referenced bill.
        H2.execute(insert, "R1", "B1", "SQ01", "", "initocc", new BigDecimal("12.50"), Timestamp.valueOf("2024-05-06 15:20:00"), org, user);
        // R2 references R1's business id B1, so its yrpg_refbiznumber resolves to SQ01. Creator id
        // 0 matches no user and gives a null creator name, and amount 3 shows as 3.00.
        H2.execute(insert, "R2", "B2", "BX01", "B1", "execute", new BigDecimal("3"), Timestamp.valueOf("2024-05-07 08:00:00"), org, 0);
        Store.add(entity, "billno", "OLD");
        Tasks.run(task, null);
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : Store.stored(entity)) {
            rows.add(String.join("|", r.getString("billno"), r.getString("yrpg_model"), r.getString("yrpg_biznumber"),
                    r.getString("yrpg_orgunit"), r.getString("yrpg_orgunitname"), r.getString("yrpg_occtype"),
                    r.getBigDecimal("yrpg_amount").toPlainString(), String.valueOf(r.getDate("yrpg_createtime").getTime()),
                    r.getString("yrpg_creatorname"), r.getString("yrpg_refbiznumber")));
        }
        // Sorted so the check does not depend on the order in which the store returns records; R1
        // sorts before R2.
        rows.sort(null);
        // The first log record's response reports how many records the run processed, which is 2
        // here.
        rows.add(Store.stored("openapi_log_data").get(0).getString("response"));
        return rows;
    }

    private static String expected() {
        // Create times are built with the same Timestamp.valueOf as the inserts, so both sides of
        // the comparison use the JVM's time zone.
        return "[R1|M01|SQ01|ORG1|一部|初次占用|12.50|" + Timestamp.valueOf("2024-05-06 15:20:00").getTime() + "|张三|null, "
                + "R2|M01|BX01|ORG1|一部|执行|3.00|" + Timestamp.valueOf("2024-05-07 08:00:00").getTime() + "|null|SQ01, 本次执行数据条数2]";
    }

    @Test
    void rebuildsTheOuterLineControlRecordSnapshot() {
        assertEquals(expected(), run("t_eb_cr1905133383822922752", "yrpg_edbcr", UpdateBgControlRecordTask.class).toString());
    }

    @Test
    void rebuildsTheInnerLineControlRecordSnapshot() {
        assertEquals(expected(), run("t_eb_cr1905132387994486784", "yrpg_edbcr_inn", UpdateBgControlRecordForInnLineTask.class).toString());
    }
}
