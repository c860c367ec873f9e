/*
 * Checks clicks on the bar_print button of a cost share bill and throws KDBizException to block
 * printing, based on billstatus. Status A is always refused. Status D needs at least one
 * gl_voucher whose sourcebill is this bill's id, and each such voucher must have a non-empty
 * yrpg_docvoucherno. Status B needs, for every yrpg_costshareentry row, a yrpg_printcheck record
 * that matches the bill's entity name, the row's expense item number and the applier's user
 * number. Any other status prints with no check.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Description 费用摊销单 打印校验: 必须是已生成凭证的单据才可以打印 或者用户被授权了单据类型、费用项目的"可打印/可重打印"权限下才可以打印已提交的单据
 */
public class CheckCostShareBeforePrintBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_print".equals(itemKey)) {
            // The entity type name is the value that yrpg_printcheck records are matched on,
            // through yrpg_datatype.
            String name = this.getModel().getDataEntity().getDataEntityType().getName();
            String status = (String) this.getModel().getValue("billstatus");
            //1、是暂存: 阻止打印
            if ("A".equals(status)) {
                throw new KDBizException("单据未提交不允许打印！");
            }
            //2、已审核: 判断是否生成凭证
            if ("D".equals(status)) {
                // The primary key is cast to long, so this bill's key must hold a long value.
                long id = (long) this.getModel().getDataEntity(true).getPkValue();
                QFilter vouFilter = new QFilter("sourcebill", QCP.equals, id);
                DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher",
                        "billno,sourcebill,yrpg_docvoucherno",
                        new QFilter[]{vouFilter});
                if (vouchers.length <= 0) {
                    throw new KDBizException("单据未生成凭证，不允许打印！");
                }
                //凭证号为空的直接阻止
                for (DynamicObject voucher : vouchers) {
                    if (voucher.getString("yrpg_docvoucherno").isEmpty()) {
                        throw new KDBizException("单据未生成凭证，不允许打印！");
                    }
                }
            }
            else if ("B".equals(status)) {
                // Permission lookups use the applier's number taken from the bill, not the number
                // of the user who clicked.
                DynamicObject applier = (DynamicObject) this.getModel().getValue("yrpg_applier");
                String applierNum = applier.getString("number");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yrpg_costshareentry");
                for (DynamicObject row : entryEntity) {
                    //未审核: 每一条明细都需要有打印权限
                    DynamicObject item = row.getDynamicObject("yrpg_expenseitem");
                    if (item == null){
                        throw new KDBizException("费用项目为空！");
                    }
                    String itemNum = item.getString("number");
                    QFilter qFilter1=new QFilter("yrpg_datatype", QCP.equals, name);
                    QFilter qFilter2=new QFilter("yrpg_expenseitem.number", QCP.equals, itemNum);
                    QFilter qFilter3=new QFilter("yrpg_userentry.yrpg_user.number", QCP.equals, applierNum);
                    // The three filters are AND-ed, so a permission record must match all three
                    // values. One row without a match blocks printing, and a bill with no entry
                    // rows prints.
                    DynamicObject[] checks = BusinessDataServiceHelper.load("yrpg_printcheck","id", new QFilter[]{qFilter1 ,qFilter2,qFilter3});
                    if(checks.length==0){
                        throw new KDBizException("单据未审核不允许打印！");
                    }
                }
            }
        }
    }

}
