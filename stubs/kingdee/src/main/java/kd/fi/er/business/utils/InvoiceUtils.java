// Stand-in of the Kingdee Cosmic platform: which invoice rows (invoiceentry) belong to which expense rows.
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class InvoiceUtils {

    private static final Log LOGGER = LogFactory.getLog(InvoiceUtils.class);

    private InvoiceUtils() {
    }

    /** Auto-mapped: the bill's invoiceandexpense rows, expense row id -> invoice row ids. */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : rows(bill, "invoiceandexpense")) {
            map.computeIfAbsent(row.getLong("expenseentryid"), k -> new LinkedHashSet<>()).add(row.getLong("invoiceentryid"));
        }
        return map;
    }

    /** Not auto-mapped: the invoice numbers in each expense row's invoiceno_entry, expense row id -> invoice row ids. */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        for (DynamicObject expense : expenseRows(bill)) {
            List<String> numbers = Arrays.asList(String.valueOf(expense.get("invoiceno_entry")).split(","));
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject invoice : rows(bill, "invoiceentry")) {
                if (numbers.contains(invoice.getString("invoiceno"))) {
                    ids.add(invoice.getLong("id"));
                }
            }
            if (!ids.isEmpty()) {
                map.put(expense.getLong("id"), ids);
            }
        }
        return map;
    }

    public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        return invoices(bill, autoMapInvoiceMappingInfo(bill).get(itemId));
    }

    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        return invoices(bill, nonAutoMapInvoiceMappingInfo(bill).get(itemId));
    }

    /** Logs the bill's invoice rows. */
    public static void outLogInfo(DynamicObject bill) {
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject invoice : rows(bill, "invoiceentry")) {
            serialNos.add(invoice.getString("serialno"));
        }
        LOGGER.info("bill " + bill.getString("billno") + " invoices " + serialNos);
    }

    /** Logs the saved bills' invoice rows. */
    public static void outLogInfo(Set<Object> pks, MainEntityType entityType) {
        for (Object pk : pks) {
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
            if (saved != null) {
                outLogInfo(saved);
            }
        }
    }

    private static List<DynamicObject> invoices(DynamicObject bill, Set<Long> ids) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject invoice : rows(bill, "invoiceentry")) {
            if (ids != null && ids.contains(invoice.getLong("id"))) {
                found.add(invoice);
            }
        }
        return found;
    }

    /** Expense rows: expenseentryentity, or tripentry.entryentity. */
    private static List<DynamicObject> expenseRows(DynamicObject bill) {
        List<DynamicObject> found = new ArrayList<>(rows(bill, "expenseentryentity"));
        for (DynamicObject trip : rows(bill, "tripentry")) {
            found.addAll(rows(trip, "entryentity"));
        }
        return found;
    }

    private static List<DynamicObject> rows(DynamicObject obj, String entry) {
        Object value = obj.get(entry);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new ArrayList<>();
    }
}
