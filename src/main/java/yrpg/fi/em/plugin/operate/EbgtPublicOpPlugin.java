/*
 * After a save, submit or refix, this plugin handles each bill that carries a yrpg_ebgt_id. It
 * writes the bill's primary key into yrpg_reim_id1 of the matching yrpg_ebgt_reimbursement record.
 * It rebuilds the bill's rows in t_rim_attach_relation from that record's attachment panel. It
 * also rebuilds the bill's invoiceandexpense entries from the record's yrpg_realaffiliations1
 * rows, and then saves the bills and the records. After an audit or fix, it reloads each bill as
 * er_publicreimbursebill by id and repeats only the key write-back and the attachment relation
 * rebuild. Both branches load records through getDynamicObjectByMultiCondition and run SQL through
 * execute.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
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

/**
 * @Description: 单据保存/提交/审核操作后，将报销单id写入EBGT报销单，同步附件关联关系及发票和费用明细行的关系
 */
public class EbgtPublicOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static final Log logger = LogFactory.getLog(EbgtPublicOpPlugin.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Operation keys are compared case-sensitively, and a key outside both lists, such as
        // delete, matches neither branch, so nothing is done.
        if (e.getOperationKey().equals("save") || e.getOperationKey().equals("submit") || e.getOperationKey().equals("refix")){
            DynamicObject[] dataEntities = e.getDataEntities();
            // The lists are filled inside the loop and saved after it. dataEntityList takes only
            // bills with a non-empty yrpg_ebgt_id, so unlinked bills are not saved again.
            List<DynamicObject> ebgtreimList = new ArrayList<>();
            List<DynamicObject> dataEntityList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                String yrpgEbgtId = dataEntity.getString("yrpg_ebgt_id");
                // A bill without an EBGT link is skipped entirely. The id must be a numeric
                // string, because Long.valueOf below throws on anything else.
                if (!StringUtils.isEmpty(yrpgEbgtId)){
                    logger.info( "EbgtReimOpPlugin yrpg_ebgt_id:" + yrpgEbgtId);

                    /*******************************************
                     * 保存/提交操作 逻辑开始
                     * *******************************************/
                    QFilter qFilterEBGT = new QFilter("id", "=", Long.valueOf(yrpgEbgtId));
                    // loadSingle gives null when no record matches. In that case the key
                    // write-back and the invoice relation rebuild are skipped, but the attachment
                    // rebuild still runs.
                    DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                    if (yrpgEbgtReimbursement != null) {
                        yrpgEbgtReimbursement.set("yrpg_reim_id1",String.valueOf(dataEntity.getPkValue()) );
                        ebgtreimList.add(yrpgEbgtReimbursement);
                    }

                    /*********************保存/提交操作 报销单附件回写  开始*******************************************/
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                    logger.info( "EbgtReimOpPlugin attachments:" + attachments.size());

                    //先删除报销单的与附件关联关系
                    Object[] deleteParams = new Object[] {dataEntity.getString("id")};
                    String deleteSql = "delete from t_rim_attach_relation where fexpense_id = ?";
                    // All existing relation rows for this bill are deleted first, so each save
                    // replaces the set instead of adding duplicates to it.
                    execute(DBRoute.of("fi"), deleteSql, deleteParams);


                    for (Map<String, Object> att : attachments) {
                        String uid = String.valueOf(att.get("uid"));
                        // The uid is reduced to the attach_no key. With an underscore, everything
                        // after the first one is kept, so "a_b_c" becomes "b_c". Otherwise, with a
                        // dash, the fourth dash-separated segment is kept, so "p-q-r-s-t" becomes
                        // "s". A uid with neither is used unchanged.
                        if(uid.contains("_")) {
                            String[] parts = uid.split("_", 2);

                            uid = parts[1];

                        }else if(uid.contains("-")){
                            String[] parts = uid.split("-");

                            uid = parts[3];

                        }
                        //根据uid=attach_no插入数据
                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                        DynamicObject rimAttach = getDynamicObjectByMultiCondition("rim_attach", qFilter);
                        // An attachment with no rim_attach row of that attach_no gets no relation
                        // row.
                        if (rimAttach == null) {
                            continue;
                        }
                        Object pkValue = rimAttach.getPkValue();

                        long l = ID.genLongId();
                        // Each row gets a fresh id from ID.genLongId, links the rim_attach primary
                        // key to the bill id, and uses relation type '2'.
                        Object[] params = new Object[] {l, pkValue.toString(), '2', dataEntity.getString("id")};
                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                        execute(DBRoute.of("fi"), insertSql, params);
                    }
                    /*********************保存/提交操作 报销单附件回写  结束*******************************************/

                    /***********保存/提交操作 发票和费用明细行的关系 回写开始****************/
                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                    DynamicObjectCollection invoiceandexpense = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                    //重新保存时，先清空关联关系对应的行
                    invoiceandexpense.clear();
                    DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                    DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                    if (yrpgEbgtReimbursement != null) {
                        DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                        if(yrpgRealaffiliations.size() > 0){
                            logger.info( "EbgtReimToExpenseReimbursementConvertPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());
                            // For each EBGT relation row, the bill's expense rows are matched by
                            // wbsrcentryid against yrpg_exryid1, and its invoice rows by
                            // invoicesrcentryid against yrpg_invoid1. Every matching expense and
                            // invoice pair adds one invoiceandexpense row. For example, a relation
                            // of (10, 20) against one expense row with source id 10 and two
                            // invoice rows with source id 20 adds two rows.
                            for (int i = 0; i < yrpgRealaffiliations.size(); i++) {
                                DynamicObject relations = yrpgRealaffiliations.get(i);
                                long relationExpenseentryid = relations.getLong("yrpg_exryid1");
                                long relationInvoiceentryid = relations.getLong("yrpg_invoid1");
                                for (DynamicObject expenseentryentity : expenseentryentitys) {
                                    long expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");//目前只考虑了行分录的change
                                    logger.info( "EbgtReimToExpenseReimbursementConvertPlugin 费用明细源分录IDwbsrcentryid :{}", expensewbsrcentryid);
                                    if (expensewbsrcentryid == relationExpenseentryid ) {
                                        logger.info( "EbgtReimToExpenseReimbursementConvertPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}", (expensewbsrcentryid == relationExpenseentryid));
                                        for (DynamicObject invoiceentry : invoiceentrys) {
                                            long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");//目前只考虑了行分录的change
                                            logger.info( "EbgtReimToExpenseReimbursementConvertPlugin 发票明细源分录invoicesrcentryid :{}", invoicesrcentryid);
                                            if (invoicesrcentryid == relationInvoiceentryid) {
                                                logger.info( "EbgtReimToExpenseReimbursementConvertPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}", (expensewbsrcentryid == relationExpenseentryid));
                                                DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                                String invoiceno = invoiceentry.getString("invoiceno");
                                                logger.info( "EbgtReimToExpenseReimbursementConvertPlugin invoiceno :{}", invoiceno);
                                                // When several invoices match one expense row, each
                                                // match overwrites invoiceno_entry, so the last
                                                // matching invoice's number is the one that stays.
                                                expenseentryentity.set("invoiceno_entry",invoiceno);
                                                //把费用明细行ID和发票明细行ID 存入费用明细发票关联关系中保存
                                                logger.info( "EbgtReimToExpenseReimbursementConvertPlugin expenseentryentity.getLong(\"id\") :{}",expenseentryentity.getLong("id"));
                                                // The relation row stores the bill's own entry ids,
                                                // not the source entry ids used for matching.
                                                invoiceandexpenseEntry.set("expenseentryid",expenseentryentity.getLong("id"));
                                                logger.info( "EbgtReimToExpenseReimbursementConvertPlugin invoiceentry.getLong(\"id\") :{}",invoiceentry.getLong("id"));
                                                invoiceandexpenseEntry.set("invoiceentryid",invoiceentry.getLong("id"));
                                            }
                                        }
                                    }
                                }
                            }

                            logger.info( "EbgtReimToExpenseReimbursementConvertPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());
                        }
                    }
                    /***********保存/提交操作 发票和费用明细行的关系 回写结束****************/
                    dataEntityList.add(dataEntity);
                    /*******************************************
                     * 保存/提交操作 逻辑结束
                     * *******************************************/
                }
            }
            // The bills are saved before the EBGT records, and both saves run after the loop has
            // finished with every entity.
            SaveServiceHelper.save(dataEntityList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(ebgtreimList.toArray(new DynamicObject[0]));
        }
        if (e.getOperationKey().equals("audit") || e.getOperationKey().equals("fix")){
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> ebgtreimList = new ArrayList<>();
            List<DynamicObject> dataEntityList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                /*******************************************
                 * 审核操作 逻辑开始
                 * *******************************************/

                //为保证ebgt走完两写单据的审核操作控件获取主键会丢id，在外围加一层id过滤
                QFilter qFilterreim = new QFilter("id","=",dataEntity.getLong("id"));
                // From here on, the loop works on the freshly loaded copy of the bill rather than
                // the entity passed in by the operation.
                dataEntity = getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilterreim);

                String yrpgEbgtId = dataEntity.getString("yrpg_ebgt_id");
                if (!StringUtils.isEmpty(yrpgEbgtId)){
                    logger.info( "EbgtReimOpPlugin yrpg_ebgt_id:" + yrpgEbgtId);

                    /*********************审核操作 报销单id及附件回写  开始*******************************************/
                    QFilter qFilterEBGT = new QFilter("id", "=", Long.valueOf(yrpgEbgtId));
                    DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                    if (yrpgEbgtReimbursement != null) {
                        yrpgEbgtReimbursement.set("yrpg_reim_id1",String.valueOf(dataEntity.getPkValue()) );
                        ebgtreimList.add(yrpgEbgtReimbursement);
                    }
                    // The attachment relation rebuild follows the save branch: the old rows are
                    // deleted, the uid is normalised the same way, and unmatched attachments are
                    // skipped.
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                    logger.info( "EbgtReimOpPlugin attachments:" + attachments.size());

                    //先删除报销单的与附件关联关系
                    Object[] deleteParams = new Object[] {dataEntity.getString("id")};
                    String deleteSql = "delete from t_rim_attach_relation where fexpense_id = ?";
                    execute(DBRoute.of("fi"), deleteSql, deleteParams);


                    for (Map<String, Object> att : attachments) {
                        String uid = String.valueOf(att.get("uid"));
                        if(uid.contains("_")) {
                            String[] parts = uid.split("_", 2);

                            uid = parts[1];

                        }else if(uid.contains("-")){
                            String[] parts = uid.split("-");

                            uid = parts[3];

                        }
                        //根据uid=attach_no插入数据
                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                        DynamicObject rimAttach = getDynamicObjectByMultiCondition("rim_attach", qFilter);
                        if (rimAttach == null) {
                            continue;
                        }
                        Object pkValue = rimAttach.getPkValue();

                        long l = ID.genLongId();
                        Object[] params = new Object[] {l, pkValue.toString(), '2', dataEntity.getString("id")};
                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                        execute(DBRoute.of("fi"), insertSql, params);
                    }
                    /************审核操作 报销单id及附件回写  结束*******************************************/


                    /*******************************************
                     * 审核逻辑结束
                     * *******************************************/
                }
            }
        }

    }

    /**
     * 执行sql
     * @param dbRoute
     * @param sql
     * @param params
     */
    private void execute(DBRoute dbRoute, String sql, Object[] params) {
        // The statement runs through DB.execute on the "fi" route with positional parameters.
        DB.execute(DBRoute.of("fi"), sql, params);

    }

    /**
     * @Description: 获取单据实体，通过元数据获取字段集合，根据元数据实体动态获取查询字段
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName,QFilter... filters){
        // The select list is built by joining the keys of every field in the entity's metadata
        // with commas. This loads the record with all of its fields, so callers can read or set
        // any field and save the record again.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        return dynamicObject;
    }

}
