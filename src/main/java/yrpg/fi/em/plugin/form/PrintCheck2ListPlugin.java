package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @description  打印校验类2 （未审核、未生成凭证的单据不允许打印）
 */
public class PrintCheck2ListPlugin  extends AbstractListPlugin implements Plugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        // Only the baritemap_print item is checked, and nothing happens when no rows are selected.
        if ("baritemap_print".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
            String name = ((ListView) this.getView()).getBillFormId();
            if (!selectedRows.isEmpty()) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

                for (Object primaryKeyValue : primaryKeyValues) {
                    // The cast assumes Long primary keys; the id is used to find vouchers whose
                    // sourcebill is this bill.
                    long id = (Long) primaryKeyValue;

                    // Loads the full bill, since which fields are read later depends on the form
                    // and on the matrix configuration.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, name);

                    //审核状态
                    String status = bill.getString("billstatus");
                    if ("A".equals(status) || "D".equals(status)) {
                        // 未提交的单据不允许打印
                        throw new KDBizException("单据未提交不允许打印！");
                    }

                    if ("E".equals(status) || "F".equals(status) || "G".equals(status) || "H".equals(status) || "I".equals(status)) {
                        // 报销金额为0的出差报销单，直接打印 不需要校验
                        if ("er_tripreimbursebill".equals(name)){
                            //报销金额
                            BigDecimal encashamount = bill.getBigDecimal("encashamount");
                            // Trip reimbursements with a null or zero encashamount skip the
                            // voucher check and print directly.
                            if (encashamount != null && !(BigDecimal.ZERO.compareTo(encashamount)== 0)){
                                QFilter vouFilter = new QFilter("sourcebill", QCP.equals, id);
                                DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "billno,sourcebill,yrpg_docvoucherno", new QFilter[]{vouFilter});
                                // Every voucher must have a voucher number; a bill with no voucher
                                // fails as well.
                                if (vouchers.length > 0) {
                                    for (DynamicObject voucher : vouchers) {
                                        // 凭证号码
                                        if (voucher.getString("yrpg_docvoucherno").isEmpty()) {

                                            throw new KDBizException("单据未生成凭证，不允许打印！");
                                        }
                                    }
                                } else {

                                    throw new KDBizException("单据未生成凭证，不允许打印！");
                                }
                            }
                        }else {
                            // The same voucher rule applies to every form other than the trip
                            // reimbursement, without an amount exemption.
                            QFilter vouFilter = new QFilter("sourcebill", QCP.equals, id);
                            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "billno,sourcebill,yrpg_docvoucherno", new QFilter[]{vouFilter});
                            if (vouchers.length > 0) {
                                for (DynamicObject voucher : vouchers) {
                                    // 凭证号码
                                    if (voucher.getString("yrpg_docvoucherno").isEmpty()) {

                                        throw new KDBizException("单据未生成凭证，不允许打印！");
                                    }
                                }
                            } else {

                                throw new KDBizException("单据未生成凭证，不允许打印！");
                            }
                        }
                    }
                    if ("B".equals(status) || "C".equals(status)) {
                        //获取控制类型
                        DynamicObject itemBill = BusinessDataServiceHelper.loadSingle("yrpg_matrix_checkitem", new QFilter[]{new QFilter("number", "=", name)});
                        // applier is read before the config check, so it must be present on any B
                        // or C bill of this form.
                        DynamicObject applier = bill.getDynamicObject("applier");
                        String applierNum = applier.getString("number");
                        if (itemBill != null) {
                            //获取控制类型
                            String itemIdentity = itemBill.getString("yrpg_expenseitem");
                            //判断类型
                            if (itemIdentity.contains(".")) {
                                // A dotted yrpg_expenseitem value names an entry collection and a
                                // field in its rows, e.g. "expenseentryentity.expenseitem" checks
                                // each row's expenseitem; a plain value names a header field.
                                String[] split = itemIdentity.split("\\.");
                                String entryStr = split[0];
                                String itemStr = split[1];
                                // Every row must have an expense item and a matching print grant
                                // for the applier; one missing grant blocks printing.
                                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection(entryStr);
                                for (DynamicObject row : entryEntity) {
                                    DynamicObject item = row.getDynamicObject(itemStr);
                                    if (item == null) {
                                        throw new KDBizException("费用项目为空！");
                                    }
                                    //获取项目的编号
                                    String itemNum = item.getString("number");
                                    QFilter qFilter1 = new QFilter("yrpg_datatype", QCP.equals, name);
                                    QFilter qFilter2 = new QFilter("yrpg_expenseitem.number", QCP.equals, itemNum);
                                    QFilter qFilter3 = new QFilter("yrpg_userentry.yrpg_user.number", QCP.equals, applierNum);
                                    DynamicObject[] checks = BusinessDataServiceHelper.load("yrpg_printcheck", "id", new QFilter[]{qFilter1, qFilter2, qFilter3});
                                    if (checks.length == 0) {
                                        throw new KDBizException("单据未审核不允许打印！");
                                    }
                                }
                            } else {
                                // Header variant: a null expense item passes, unlike the entry
                                // variant, which throws.
                                DynamicObject item = bill.getDynamicObject(itemIdentity);
                                if (item != null) {
                                    //获取项目的编号
                                    String itemNum = item.getString("number");
                                    QFilter qFilter1 = new QFilter("yrpg_datatype", QCP.equals, name);
                                    QFilter qFilter2 = new QFilter("yrpg_expenseitem.number", QCP.equals, itemNum);
                                    QFilter qFilter3 = new QFilter("yrpg_userentry.yrpg_user.number", QCP.equals, applierNum);
                                    DynamicObject[] checks = BusinessDataServiceHelper.load("yrpg_printcheck", "id", new QFilter[]{qFilter1, qFilter2, qFilter3});
                                    if (checks.length == 0) {
                                        throw new KDBizException("单据未审核不允许打印");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
