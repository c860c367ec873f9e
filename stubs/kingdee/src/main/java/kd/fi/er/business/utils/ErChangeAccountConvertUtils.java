// Stand-in of the Kingdee Cosmic platform: what a public reimbursement's downstream rows (bill-flow tracker) are.
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import standin.Store;

public final class ErChangeAccountConvertUtils {

    private ErChangeAccountConvertUtils() {
    }

    public static Builder PublicReimBurseBFRowDataHandlerBuilder() {
        return new Builder();
    }

    public static class Builder {

        private List<BFRow> rows = new ArrayList<>();

        public Builder setBFRow(List<BFRow> rows) {
            this.rows = rows;
            return this;
        }

        public PublicReimBurseBFRowDataHandler build() {
            return new PublicReimBurseBFRowDataHandler(rows);
        }
    }

    public static class PublicReimBurseBFRowDataHandler {

        private final List<BFRow> rows;

        PublicReimBurseBFRowDataHandler(List<BFRow> rows) {
            this.rows = rows;
        }

        /** Linked rows in saved ap_finapbill bills: bill id -> row ids. */
        public Map<Long, List<Long>> getFinApbill() {
            Map<Long, List<Long>> found = new LinkedHashMap<>();
            for (DynamicObject[] hit : hits("ap_finapbill")) {
                found.computeIfAbsent(hit[0].getLong("id"), k -> new ArrayList<>()).add(hit[1].getLong("id"));
            }
            return found;
        }

        /** The source rows (sourceentryid) of linked rows in saved er_applypaybill bills. */
        public Set<Long> getAccountEntryAssociateWithApplyPayBill() {
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject[] hit : hits("er_applypaybill")) {
                long id = hit[1].getLong("sourceentryid");
                if (id != 0L) {
                    ids.add(id);
                }
            }
            return ids;
        }

        /** {bill, linked row (the bill itself or an entry row)} for each linked row of the entity's saved bills. */
        private List<DynamicObject[]> hits(String entity) {
            List<DynamicObject[]> hits = new ArrayList<>();
            for (DynamicObject bill : Store.stored(entity)) {
                if (linked(EntityMetadataCache.loadTableDefine(entity, entity).getTableId(), bill.getLong("id"))) {
                    hits.add(new DynamicObject[]{bill, bill});
                }
                for (String key : bill.keys()) {
                    if (bill.get(key) instanceof DynamicObjectCollection) {
                        Long table = EntityMetadataCache.loadTableDefine(entity, key).getTableId();
                        for (DynamicObject row : bill.getDynamicObjectCollection(key)) {
                            if (linked(table, row.getLong("id"))) {
                                hits.add(new DynamicObject[]{bill, row});
                            }
                        }
                    }
                }
            }
            return hits;
        }

        private boolean linked(Long table, long rowId) {
            for (BFRow row : rows) {
                if (table.equals(row.getId().getTableId()) && rowId == row.getId().getEntryId()) {
                    return true;
                }
            }
            return false;
        }
    }
}
