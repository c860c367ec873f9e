package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class PrintCheckListPlugin extends AbstractListPlugin implements Plugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if("tblprint".equals(itemKey)){
            // The view is cast to ListView, so this plugin only works on list forms.
            ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows();
            // The list's bill form id serves as the entity name for loading bills and for the
            // matrix and permission lookups, so every selected row is treated as that one bill
            // type.
            String name = ((ListView)getView()).getBillFormId();
            // With nothing selected, no check runs and printing goes ahead.
            if(!selectedRows.isEmpty()){
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                for (Object primaryKeyValue : primaryKeyValues){
                    // The cast expects long primary keys, because the id is used as the voucher
                    // sourcebill filter value.
                    long id = (long) primaryKeyValue;
                    // Each selected bill is loaded from the database one by one. The checks
                    // therefore see saved data, not edits still open in a form.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, name);
                    String status = bill.getString("billstatus");
                    // The first failing bill ends the loop by throwing, so bills already checked
                    // do not print on their own.
                    if("A".equals(status) || "D".equals(status)){
                        throw new KDBizException("单据未提交不允许打印！");
                    }
                    if("E".equals(status) || "F".equals(status) || "G".equals(status) || "H".equals(status) || "I".equals(status)){
                        if("er_tripreimbursebill".equals(name)){
                            // 差旅报销单无兑现金额时不校验凭证
                            BigDecimal encashamount = bill.getBigDecimal("encashamount");
                            if(encashamount == null || BigDecimal.ZERO.compareTo(encashamount) == 0) {
                                // continue skips only this bill's voucher check and moves on to
                                // the next selected bill; return here would skip the rest of the
                                // selection.
                                continue;
                            }
                        }
                        // 获取该单据生成的凭证，如无凭证或凭证号为空，则不允许打印
                        QFilter vouFilter = new QFilter("sourcebill", "=", id);
                        // The same voucher query as the form plugin, keyed on the bill's primary
                        // key.
                        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "billno,sourcebill,yrpg_docvoucherno", new QFilter[]{vouFilter});
                        if(vouchers.length > 0){
                            for(DynamicObject voucher : vouchers){
                                // A single unnumbered voucher fails the bill even when its other
                                // vouchers have numbers.
                                if(voucher.getString("yrpg_docvoucherno").isEmpty()){
                                    throw new KDBizException("单据未生成凭证，不允许打印！");
                                }
                            }
                        }else{
                            throw new KDBizException("单据未生成凭证，不允许打印！");
                        }
                    }else if("B".equals(status) || "C".equals(status)){
                        // 按配置的费用项目校验申请人的打印权限
                        DynamicObject itemBill = BusinessDataServiceHelper.loadSingle("yrpg_matrix_checkitem", new QFilter[]{new QFilter("number", "=", name)});
                        // The applicant comes from the loaded bill rather than the form model.
                        DynamicObject applier = bill.getDynamicObject("applier");
                        String applierNum = applier.getString("number");
                        if(itemBill != null){
                            String itemIdentity = itemBill.getString("yrpg_expenseitem");
                            // Same field-path rule as the form plugin: "entry.field" checks every
                            // entry row, and a plain name checks one header field.
                            if(itemIdentity.contains(".")){
                                String[] split = itemIdentity.split("\\.");
                                String entryStr = split[0];
                                String itemStr = split[1];
                                // The entry collection is read from the loaded bill, so its rows
                                // are the saved rows.
                                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection(entryStr);
                                for(DynamicObject row : entryEntity){
                                    DynamicObject item = row.getDynamicObject(itemStr);
                                    if(item == null){
                                        throw new KDBizException("费用项目为空！");
                                    }else{
                                        String itemNum = item.getString("number");
                                        QFilter qFilter1 = new QFilter("yrpg_datatype", "=", name);
                                        QFilter qFilter2 = new QFilter("yrpg_expenseitem.number", "=", itemNum);
                                        QFilter qFilter3 = new QFilter("yrpg_userentry.yrpg_user.number", "=", applierNum);
                                        DynamicObject[] checks = BusinessDataServiceHelper.load("yrpg_printcheck","id", new QFilter[]{qFilter1, qFilter2, qFilter3});
                                        if(checks.length == 0){
                                            throw new KDBizException("单据未审核不允许打印！");
                                        }
                                    }
                                }
                            }else{
                                // A null header item skips the check for this bill, while a null
                                // item in an entry row throws.
                                DynamicObject item = bill.getDynamicObject(itemIdentity);
                                if(item != null){
                                    String itemNum = item.getString("number");
                                    QFilter qFilter1 = new QFilter("yrpg_datatype", "=", name);
                                    QFilter qFilter2 = new QFilter("yrpg_expenseitem.number", "=", itemNum);
                                    QFilter qFilter3 = new QFilter("yrpg_userentry.yrpg_user.number", "=", applierNum);
                                    // The permission must match the bill type, the item number and
                                    // the applicant all at once.
                                    DynamicObject[] checks = BusinessDataServiceHelper.load("yrpg_printcheck","id", new QFilter[]{qFilter1, qFilter2, qFilter3});
                                    if(checks.length == 0){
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
