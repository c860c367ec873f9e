/*
 * Links each expense reimbursement bill that carries a yrpg_ebgt_id to its yrpg_ebgt_reimbursement
 * record after the operation transaction. On save, submit or refix it writes the bill's primary
 * key back onto that record and replaces the bill's rows in t_rim_attach_relation with rows for
 * the rim_attach records matched from the record's attachment panel. It also rebuilds the bill's
 * invoice-to-expense entries from the record's yrpg_realaffiliations1 rows, then saves the bills
 * and, in a separate new transaction, the linked records. On audit or fix it reloads each bill
 * from er_dailyreimbursebill and redoes the write-back and attachment relinking, saving nothing.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class EbgtReimOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(EbgtReimOpPlugin.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if(e.getOperationKey().equals("save")||e.getOperationKey().equals("submit")||e.getOperationKey().equals("refix")){
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> ebgtreimList = new ArrayList<>();
        List<DynamicObject> dataEntityList = new ArrayList<>();
        for(DynamicObject dataEntity : dataEntities){
            String yrpgEbgtId = dataEntity.getString("yrpg_ebgt_id");
            // A bill with an empty yrpg_ebgt_id is skipped entirely, gets no attachment or entry
            // changes and is not added to the list saved below.
            if (!StringUtils.isEmpty(yrpgEbgtId)) {
                logger.info("EbgtReimOpPlugin "+"yrpg_ebgt_id:"+yrpgEbgtId);
                //反写云表单-支出，反写费用报销单ID
                QFilter qFilterEBGT = new QFilter("id", "=", Long.valueOf(yrpgEbgtId));
                DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                if(yrpgEbgtReimbursement!=null) {
                    // The cast selects the Object overload of String.valueOf, so the field
                    // receives the text form of the bill's primary key.
                    yrpgEbgtReimbursement.set("yrpg_reim_id1", String.valueOf((Object) dataEntity.getPkValue()));
                    // Linked records are only collected here, so that they are all saved together
                    // in one new transaction after the loop.
                    ebgtreimList.add(yrpgEbgtReimbursement);
                }

                //将云表单中的附件关联到费用报销单
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                logger.info("EbgtReimOpPlugin "+"attachments:"+attachments.size());

                // The bill's existing relation rows are deleted first so that saving the same bill
                // again does not add duplicates; every matched attachment is then inserted afresh.
                Object[] deleteParams = new Object[]{dataEntity.getString("id")};
                String deleteSql = "delete from t_rim_attach_relation where fexpense_id = ?";
                execute(DBRoute.of("fi"), deleteSql, deleteParams);

                for(Map<String, Object> att: attachments){
                    String uid = String.valueOf(att.get("uid"));
                    // An uid with an underscore keeps everything after the first underscore, so
                    // "a_b_c" becomes "b_c"; otherwise an uid with hyphens keeps its fourth piece,
                    // so "w-x-y-z" becomes "z"; any other uid is used as it is.
                    if (uid.contains("_")){
                        String[] parts = uid.split("_",2);
                        uid =  parts[1];
                    }else if (uid.contains("-")) {
                        String[] parts = uid.split("-");
                        uid =  parts[3];
                    }
                    QFilter qFilter = new QFilter("attach_no", "=", uid);
                    DynamicObject rimAttach=getDynamicObjectByMultiCondition("rim_attach", qFilter);
                    // An attachment with no rim_attach record of that number gets no relation row.
                    if (rimAttach == null) {
                        continue;
                    }
                    Object pkValue = rimAttach.getPkValue();
                    long l = ID.genLongId();
                    // Each relation row gets a newly generated id, the character '2' as relation
                    // type and the bill's id as text for fexpense_id.
                    Object[] params = new Object[]{l, pkValue.toString(),'2', dataEntity.getString("id")};
                    String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                    execute(DBRoute.of("fi"), insertSql, params);
                }

                //获取实际控制人信息 若有实际控制人信息，则获取费用报销单中的发票明细中 发票号信息 若匹配则 赋值

                DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                DynamicObjectCollection invoiceandexpense = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                // The relation entry is emptied before it is rebuilt, so its rows come only from
                // this run's matches; with no linked record or no affiliation rows it stays empty.
                invoiceandexpense.clear();
                DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                if(yrpgEbgtReimbursement!=null) {

                DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                    //yrpgRealaffiliations 实际控制信息
                    if(yrpgRealaffiliations.size()>0){
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());
                        //若有实际控制信息 获取相关信息
                        for (int i = 0; i<yrpgRealaffiliations.size();i++) {
                            DynamicObject relations = yrpgRealaffiliations.get(i);
                            long relationExpenseentryid = relations.getLong("yrpg_exryid1");
                            long relationInvoiceentryid = relations.getLong("yrpg_invoid1");
                            for (DynamicObject expenseentryentity : expenseentryentitys) {
                                long expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                logger.info("EbgtReimToExpenseReimbursementConvertPlugin 费用明细源分录IDwbsrcentryid :{}", expensewbsrcentryid);
                                if (expensewbsrcentryid == relationExpenseentryid) {
                                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);
                                    for (DynamicObject invoiceentry : invoiceentrys) {
                                        long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin 发票明细源分录invoicesrcentryid :{}", invoicesrcentryid);
                                        if (invoicesrcentryid == relationInvoiceentryid) {
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);
                                            DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                            String invoiceno = invoiceentry.getString("invoiceno");
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceno :{}", invoiceno);
                                            // When several invoice rows share the matched source
                                            // id, each one adds a relation row and the expense row
                                            // keeps the last invoice number written.
                                            expenseentryentity.set("invoiceno_entry", invoiceno);
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin expenseentryentity.getLong(\"id\") :{}", expenseentryentity.getLong("id"));
                                            invoiceandexpenseEntry.set("expenseentryid", expenseentryentity.getLong("id"));
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceentry.getLong(\"id\") :{}", invoiceentry.getLong("id"));
                                            invoiceandexpenseEntry.set("invoiceentryid", invoiceentry.getLong("id"));
                                        }
                                    }
                                }
                            }
                        }
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());
                    }
              }
                // The bill is saved again with its rebuilt relation entry and invoice numbers.
                dataEntityList.add(dataEntity);
                    }

                }
            SaveServiceHelper.save(dataEntityList.toArray(new DynamicObject[0]));
        // The linked records are saved in their own new transaction. Any throwable marks it for
        // rollback and is rethrown, so none of the collected records are kept when one save fails.
        try(TXHandle h = TX.requiresNew("EbgtReimOpPlugin")){
           try{
               SaveServiceHelper.save(ebgtreimList.toArray(new DynamicObject[0]));
            }catch(Throwable thre){
               h.markRollback();
               throw thre;
            }
        }catch(Exception exc){
            // A failure is logged with its stack trace and raised again as a business exception
            // carrying the original message.
            logger.error("EbgtReimOpPlugin 发生异常: {}", exc.getMessage(), exc);
            throw new KDBizException("处理过程中发生异常：" + exc.getMessage());
        }
    }
        if(e.getOperationKey().equals("audit")||e.getOperationKey().equals("fix")){
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> ebgtreimList = new ArrayList<>();
            List<DynamicObject> dataEntityList = new ArrayList<>();
            for(DynamicObject dataEntity : dataEntities){
                QFilter qFilterreim = new QFilter("id", "=", dataEntity.getLong("id"));
                // The bill is reloaded with all of its fields from er_dailyreimbursebill, and the
                // rest of this loop works on the reloaded copy.
                dataEntity = getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilterreim);
                String yrpgEbgtId = dataEntity.getString("yrpg_ebgt_id");
                if (!StringUtils.isEmpty(yrpgEbgtId)) {
                    logger.info("EbgtReimOpPlugin "+"yrpg_ebgt_id:"+yrpgEbgtId);
                    //反写云表单-支出，反写费用报销单ID
                    QFilter qFilterEBGT = new QFilter("id", "=", Long.valueOf(yrpgEbgtId));
                    DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                    if(yrpgEbgtReimbursement!=null) {
                        yrpgEbgtReimbursement.set("yrpg_reim_id1", String.valueOf((Object) dataEntity.getPkValue()));
                        ebgtreimList.add(yrpgEbgtReimbursement);
                    }

                    //将云表单中的附件关联到费用报销单
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                    logger.info("EbgtReimOpPlugin "+"attachments:"+attachments.size());

                    // Existing relation rows are removed and rebuilt in the same way as in the
                    // save branch, using the reloaded bill's id.
                    Object[] deleteParams = new Object[]{dataEntity.getString("id")};
                    String deleteSql = "delete from t_rim_attach_relation where fexpense_id = ?";
                    execute(DBRoute.of("fi"), deleteSql, deleteParams);

                    for(Map<String, Object> att: attachments){
                        String uid = String.valueOf(att.get("uid"));
                        if (uid.contains("_")){
                            String[] parts = uid.split("_",2);
                            uid =  parts[1];
                        }else if (uid.contains("-")) {
                            String[] parts = uid.split("-");
                            uid =  parts[3];
                        }
                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                        DynamicObject rimAttach=getDynamicObjectByMultiCondition("rim_attach", qFilter);
                        if (rimAttach == null) {
                            continue;
                        }
                        Object pkValue = rimAttach.getPkValue();
                        long l = ID.genLongId();
                        Object[] params = new Object[]{l, pkValue.toString(),'2', dataEntity.getString("id")};
                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                        execute(DBRoute.of("fi"), insertSql, params);
                    }



                }

            }


        }
    }

    /**
     * Runs the statement with its parameters through DB.execute on the "fi" route.
     */
    private void execute(DBRoute of, String insertSql, Object[] params) {
        DB.execute(DBRoute.of("fi"), insertSql, params);
    }

    /**
     * Loads a single record of the named entity with every field its metadata declares, joined
     * into one comma-separated select list; callers that expect a record may be missing check the
     * result for null.
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName,String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()),filters);
        return dynamicObject;
    }
}
