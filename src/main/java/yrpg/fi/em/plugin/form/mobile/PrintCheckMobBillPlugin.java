/*
 * Blocks the yrpg_newprint button on a mobile bill unless the bill's status allows printing, and
 * it blocks by throwing KDBizException from beforeClick. Statuses "A" and "D" always block.
 * Statuses "E" through "I" require generated vouchers that carry a yrpg_docvoucherno, and statuses
 * "B" and "C" require yrpg_printcheck authorisation for each expense item of the applier. Any
 * other status prints without checks.
 */
package yrpg.fi.em.plugin.form.mobile;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class PrintCheckMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

        @Override
        public void registerListener(EventObject e) {
            super.registerListener(e);
            String[] tableControls = {"yrpg_newprint"};
            // yrpg_newprint must be registered as a click listener for beforeClick to see it.
            addClickListeners(tableControls);
        }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("yrpg_newprint", source.getKey())) {
            String status = (String) this.getModel().getValue("billstatus");

            // The entity type name identifies which bill form is printing; it is used both to
            // exempt reimbursement bills and as the key into the check matrix and print-check
            // records.
            String name = this.getModel().getDataEntity().getDataEntityType().getName();
            if ("A".equals(status) || "D".equals(status)){
                throw new KDBizException("单据未提交不允许打印！");
            }else if("E".equals(status)||"F".equals(status)||"G".equals(status)||"H".equals(status)||"I".equals(status)){
                if ("er_tripreimbursebill".equals(name)){
                    BigDecimal encashamount = (BigDecimal) this.getModel().getValue("encashamount");
                    // A trip reimbursement bill with no cash-out amount skips the voucher check.
                    // compareTo is used so that 0.00 also counts as zero, which equals would not
                    // treat as ZERO.
                    if (encashamount == null||BigDecimal.ZERO.compareTo(encashamount)==0){
                        return;
                    }
                }
                long id = (long) this.getModel().getDataEntity(true).getPkValue();
                QFilter vouFilter = new QFilter("sourcebill","=",id);
                // Vouchers are matched by sourcebill equal to this bill's primary key. At least
                // one voucher must exist, and every voucher found must have a non-empty
                // yrpg_docvoucherno.
                DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "billno,sourcebill,yrpg_docvoucherno",new QFilter[]{vouFilter});
                if (vouchers.length>0){
                    for (DynamicObject voucher : vouchers) {
                        if (voucher.getString("yrpg_docvoucherno").isEmpty()){
                            throw new KDBizException("单据未生成凭证，不允许打印！");
                        }
                    }
                }else {
                    throw new KDBizException("单据未生成凭证，不允许打印！");
                }
            }else if ("B".equals(status)||"C".equals(status)){
                // The check-item matrix is looked up by the bill's entity name. With no matrix
                // row, bills in "B" or "C" print without any per-item check.
                DynamicObject itemBill = BusinessDataServiceHelper.loadSingle("yrpg_matrix_checkitem", new QFilter[]{new QFilter("number", QCP.equals, name)});
                DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
                String applierNum = applier.getString("number");
                if (itemBill != null) {

                    String itemIdentity = itemBill.getString("yrpg_expenseitem");
                    // yrpg_expenseitem holds either an "entry.field" path or a header field key.
                    // For example, "expenseentry.expenseitem" splits into entry "expenseentry" and
                    // field "expenseitem". Only the first two parts of the path are used.
                    if(itemIdentity.contains(".")){
                        String[] split = itemIdentity.split("\\.");
                        String entryStr = split[0];
                        String itemStr = split[1];
                        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryStr);
                        // Every entry row must name an expense item, and each one needs a
                        // print-check record that matches this bill type, that item's number and
                        // the applier's number. The first row that fails throws.
                        for (DynamicObject row : entryEntity) {
                            DynamicObject item = row.getDynamicObject(itemStr);
                            if (item != null) {
                                String itemNum = item.getString("number");
                                QFilter qFilter1 = new QFilter("yrpg_datatype", QCP.equals, name);
                                QFilter qFilter2 = new QFilter("yrpg_expenseitem.number", QCP.equals, itemNum);
                                QFilter qFilter3 = new QFilter("yrpg_userentry.yrpg_user.number", QCP.equals, applierNum);
                                DynamicObject[] checks = BusinessDataServiceHelper.load("yrpg_printcheck", "id", new QFilter[]{qFilter1, qFilter2, qFilter3});
                                if (checks.length == 0) {
                                    throw new KDBizException("单据未审核不允许打印！");
                                }
                            } else {
                                throw new KDBizException("费用项目为空！");
                            }
                        }
                    }else {
                        // In the header case, an empty expense item passes without a check,
                        // whereas an empty item in an entry row throws.
                        DynamicObject item = (DynamicObject) this.getModel().getValue(itemIdentity);
                        if (item != null) {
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
