/*
 * Links expense rows to invoice rows on a bill. It stamps the invoice number text onto chosen
 * expense rows, then rebuilds invoiceandexpense so the given expense IDs relate to exactly the
 * given invoice IDs, and refreshes that grid.
 */
package yrpg.fi.em.plugin.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 费用（行程）明细与发票关联
 * 费用分录的“关联发票号”(invoiceno_entry)，及单据的发票与费用关联分录(invoiceandexpense)
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {
    private static final Log logger = LogFactory.getLog(RelateExpenseOrTripItemAndInvoiceUtil.class);

    /**
     * 将费用分录与发票分录关联
     *
     * @param view         单据视图
     * @param expenseEntry 费用分录
     * @param expenseIds   关联的费用分录ID
     * @param invoiceIds   关联的发票分录ID
     * @param invoiceNo    发票号，多张以逗号分隔
     * @param invoiceLink  发票链接，与发票号一一对应，仅记录日志
     * @param rowIndex     关联的费用分录序号(seq)
     */
    public static void mapExpenseEntryAndInvoiceEntryBy(IFormView view, DynamicObjectCollection expenseEntry,
            List<Long> expenseIds, List<Long> invoiceIds, String invoiceNo, String invoiceLink, List<Integer> rowIndex) {
        IDataModel model = view.getModel();
        // 费用分录带出关联的发票号
        for (Integer seq : rowIndex) {
            // rowIndex holds 1-based seq values, so seq 3 writes row index 2. Zero, negatives and
            // values past the grid size are skipped silently.
            if (seq > 0 && seq <= expenseEntry.size()) {
                model.setValue("invoiceno_entry", invoiceNo, seq - 1);
            }
        }
        // 去掉这些费用分录原有的关联，再逐张发票关联
        DynamicObjectCollection relations = model.getEntryEntity("invoiceandexpense");
        // Clearing first keeps repeat calls from piling up duplicate pairs; relations of other
        // expense rows are kept.
        relations.removeIf(relation -> expenseIds.contains(relation.getLong("expenseentryid")));
        for (Long expenseId : expenseIds) {
            // Every pairing is added: 2 expense IDs and 3 invoice IDs give 6 rows. An empty
            // invoice list leaves those expenses with no relation at all.
            for (Long invoiceId : invoiceIds) {
                DynamicObject relation = relations.addNew();
                relation.set("expenseentryid", expenseId);
                relation.set("invoiceentryid", invoiceId);
            }
        }
        view.updateView("invoiceandexpense");
        logger.info("费用分录" + expenseIds + "关联发票：" + invoiceNo + "，发票链接：" + invoiceLink);
    }
}
