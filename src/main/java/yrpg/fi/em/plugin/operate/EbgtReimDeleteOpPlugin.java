/*
 * After a save, submit or refix, this plugin handles each bill that carries a yrpg_ebgt_id. It
 * rebuilds the bill's t_rim_attach_relation rows from the EBGT record's attachments. It rebuilds
 * the invoiceandexpense entries by matching the invoice numbers listed in each expense row against
 * the invoice rows, and then saves all of the operation's entities. On delete, it loads the EBGT
 * reimbursement records the deleted bills point to and runs their save operation. The two private
 * helpers load a record with every field and run SQL on the "fi" route.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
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
 * @Description: 报销单保存/提交时同步附件及发票关联关系，删除时重新保存对应的EBGT报销单
 */
public class EbgtReimDeleteOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static final Log logger = LogFactory.getLog(EbgtReimDeleteOpPlugin.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (e.getOperationKey().equals("save") || e.getOperationKey().equals("submit") || e.getOperationKey().equals("refix")){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                String yrpgEbgtId = dataEntity.getString("yrpg_ebgt_id");
                // Bills without an EBGT link are skipped, but they are still included in the save
                // after the loop.
                if (!StringUtils.isEmpty(yrpgEbgtId)){
                    logger.info( "EbgtReimOpPlugin yrpg_ebgt_id:" + yrpgEbgtId);
                    /*********************保存/提交操作 报销单附件回写  开始*******************************************/
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                    logger.info( "EbgtReimOpPlugin attachments:" + attachments.size());

                    //先删除报销单的与附件关联关系
                    Object[] deleteParams = new Object[] {dataEntity.getString("id")};
                    String deleteSql = "delete from t_rim_attach_relation where fexpense_id = ?";
                    // The existing relation rows for this bill are deleted first, so the rows
                    // inserted below replace them instead of adding to them.
                    execute(DBRoute.of("fi"), deleteSql, deleteParams);


                    for (Map<String, Object> att : attachments) {
                        String uid = String.valueOf(att.get("uid"));
                        // Only the underscore form is reduced here, so "a_b_c" becomes "b_c". Any
                        // other uid, including one with dashes, is looked up unchanged.
                        if(uid.contains("_")) {
                            String[] parts = uid.split("_", 2);

                            uid = parts[1];

                        }
                        //根据uid=attach_no插入数据
                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                        DynamicObject rimAttach = getDynamicObjectByMultiCondition("rim_attach", qFilter);
                        if (rimAttach == null) {
                            continue;
                        }
                        Object pkValue = rimAttach.getPkValue();

                        long l = ID.genLongId();
                        // The new row links the rim_attach primary key to the bill id with
                        // relation type '2', under a freshly generated id.
                        Object[] params = new Object[] {l, pkValue.toString(), '2', dataEntity.getString("id")};
                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                        execute(DBRoute.of("fi"), insertSql, params);
                    }
                    /*********************保存/提交操作 报销单附件回写  结束*******************************************/

                    /*********************保存/提交操作 发票和费用明细行的关系 回写  开始*******************************************/

                    DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                    DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
                    DynamicObjectCollection invoiceandexpense = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                    //清空旧的关系行数据，重新更新
                    invoiceandexpense.clear();
                    for (DynamicObject expense : expenseentryentity) {
                        // invoiceno_entry may hold several comma-separated numbers. For example,
                        // "A,B" splits to A and B, and each is matched against invoiceno on every
                        // invoice row.
                        String invoicenoEntry = expense.getString("invoiceno_entry");//A,B
                        //处理一个费用分录对应多张发票的情况
                        String[] split = invoicenoEntry.split(",");
                        //遍历拆分后的发票号，把一一对应的费用分录行和发票行存入到关联关系中
                        for (String s : split) {
                            // Empty segments, such as the one in "A,,B", are ignored. If two
                            // invoice rows share a number, both are linked to the expense row.
                            if(!StringUtils.isEmpty(s)){
                                for (DynamicObject invoice : invoiceentry) {
                                    String invoiceno = invoice.getString("invoiceno");
                                    if (s.equals(invoiceno)){
                                        DynamicObject relation = invoiceandexpense.addNew();
                                        // Each match adds one row that pairs the expense entry id
                                        // with the invoice entry id.
                                        relation.set("expenseentryid",expense.getLong("id"));
                                        relation.set("invoiceentryid",invoice.getLong("id"));
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // Every entity in the operation is saved, whether or not it had an EBGT link.
            SaveServiceHelper.save(dataEntities);

        }
        if (e.getOperationKey().equals("delete")){
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> saveSRCList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                String yrpgEbgtId = dataEntity.getString("yrpg_ebgt_id");
                // Only bills with an EBGT id that resolves to an existing record contribute a
                // record to the list.
                if (!StringUtils.isEmpty(yrpgEbgtId)){
                    QFilter qFilter = new QFilter("id", "=", Long.valueOf(yrpgEbgtId));
                    DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                    if (yrpgEbgtReimbursement != null) {
                        saveSRCList.add(yrpgEbgtReimbursement);
                    }
                }
            }
            // saveOperate runs the save operation of the yrpg_ebgt_reimbursement entity on the
            // collected records, rather than writing them directly.
            SaveServiceHelper.saveOperate("yrpg_ebgt_reimbursement",saveSRCList.toArray(new DynamicObject[0]), OperateOption.create());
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
        // The field list comes from all of the entity's metadata field keys, so the loaded record
        // carries every field and can be saved back. When no record matches the filters, the
        // result is null.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        return dynamicObject;
    }
}
