/*
 * Duplicates the single selected row of the expense entry grid after the "rowcopy" operation. The
 * selection must hold exactly one row. A new row is then appended to expenseentryentity, and a
 * fixed list of fields is copied one by one from the selected row into it through the data model.
 * The grid is refreshed at the end. Fields not named in the list keep the new row's defaults.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sdk.plugin.Plugin;

public class RowCopyBillPlugin extends AbstractBillPlugIn implements Plugin {
    /**
     * Runs after the platform has executed the operation, so the selection checks here only report
     * a message; any other operation key is ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("rowcopy",formOperate.getOperateKey())){
            EntryGrid entryGrid = this.getControl("expenseentryentity");
            IDataModel model = this.getModel();
            // 原先选中的行
            int[] selectRows = entryGrid.getSelectRows();
            // Together with the next check this leaves exactly one index, so the loop below runs
            // once.
            if (selectRows.length == 0){
                throw new KDBizException("请选择行");
            }
            if (selectRows.length > 1){
                throw new KDBizException("只能选择一行数据");
            }
            // 单据体
            DynamicObjectCollection entity = this.getModel().getEntryEntity("expenseentryentity");
            for (int selectRow : selectRows) {
                // 当前行对象
                DynamicObject row = entity.get(selectRow);
                // 新建一个分录，复制刚才选中的行的内容
                int rowindex = this.getModel().createNewEntryRow("expenseentryentity");
                // Base-data fields are copied as the referenced DynamicObject, so the new row
                // points to the same expense item, currency, company and department records.
                model.setValue("expenseitem",row.getDynamicObject("expenseitem"),rowindex);
                model.setValue("happendate",row.getDate("happendate"),rowindex);
                model.setValue("entrycurrency",row.getDynamicObject("entrycurrency"),rowindex);
                // Rates, amounts and tax values are taken straight from the source row rather than
                // recalculated here.
                model.setValue("exchangerate",row.getBigDecimal("exchangerate"),rowindex);
                model.setValue("expenseamount",row.getBigDecimal("expenseamount"),rowindex);
                model.setValue("currexpenseamount",row.getBigDecimal("currexpenseamount"),rowindex);
                model.setValue("expeapproveamount",row.getBigDecimal("expeapproveamount"),rowindex);
                model.setValue("expeapprovecurramount",row.getBigDecimal("expeapprovecurramount"),rowindex);
                model.setValue("entrycostcompany",row.getDynamicObject("entrycostcompany"),rowindex);
                model.setValue("entrycostdept",row.getDynamicObject("entrycostdept"),rowindex);
                // budgetamount, expquotetype and payterms are read with getString and set back as
                // strings.
                model.setValue("budgetamount",row.getString("budgetamount"),rowindex);
                model.setValue("std_project",row.getDynamicObject("std_project"),rowindex);
                model.setValue("expquotetype",row.getString("expquotetype"),rowindex);
                model.setValue("payterms",row.getString("payterms"),rowindex);
                model.setValue("taxrate",row.getBigDecimal("taxrate"),rowindex);
                model.setValue("taxamount",row.getBigDecimal("taxamount"),rowindex);
                model.setValue("orientryamount",row.getBigDecimal("orientryamount"),rowindex);
                model.setValue("entrycostcenter",row.getDynamicObject("entrycostcenter"),rowindex);
                model.setValue("yrpg_product",row.getDynamicObject("yrpg_product"),rowindex);
                model.setValue("invoicetype",row.getDynamicObject("invoicetype"),rowindex);
                model.setValue("entryremark",row.getString("entryremark"),rowindex);
                model.setValue("orgiexpebalanceamount",row.getBigDecimal("orgiexpebalanceamount"),rowindex);
                model.setValue("pushedamount",row.getBigDecimal("pushedamount"),rowindex);
                model.setValue("reimbursedamount",row.getBigDecimal("reimbursedamount"),rowindex);
                model.setValue("canloanamount",row.getBigDecimal("canloanamount"),rowindex);
                // mobiledeldoneflag is carried over as an int.
                model.setValue("mobiledeldoneflag",row.getInt("mobiledeldoneflag"),rowindex);
                model.setValue("wbsrcbilltype",row.getString("wbsrcbilltype"),rowindex);
                // The wbsrc link fields are copied, so the new row refers to the same upstream
                // bill and entry as the original.
                model.setValue("wbsrcbillid",row.getLong("wbsrcbillid"),rowindex);
                model.setValue("wbsrcentryid",row.getLong("wbsrcentryid"),rowindex);
                model.setValue("exporiwithholdingamount",row.getBigDecimal("exporiwithholdingamount"),rowindex);
                model.setValue("wbsrcbillno",row.getString("wbsrcbillno"),rowindex);
                model.setValue("entryorichangeamount",row.getBigDecimal("entryorichangeamount"),rowindex);
                model.setValue("entrycontractamount",row.getBigDecimal("entrycontractamount"),rowindex);
                model.setValue("entrychangeableamount",row.getBigDecimal("entrychangeableamount"),rowindex);
                model.setValue("itemfrom",row.getString("itemfrom"),rowindex);
                model.setValue("acexpeapproveamount",row.getBigDecimal("acexpeapproveamount"),rowindex);
                model.setValue("changetaxamount",row.getBigDecimal("changetaxamount"),rowindex);
                model.setValue("actaxamount",row.getBigDecimal("actaxamount"),rowindex);
                model.setValue("changeorientryamount",row.getBigDecimal("changeorientryamount"),rowindex);
                model.setValue("paymenttypeid",row.getDynamicObject("paymenttypeid"),rowindex);
                model.setValue("paypercent",row.getBigDecimal("paypercent"),rowindex);
                model.setValue("assetunit",row.getDynamicObject("assetunit"),rowindex);
                model.setValue("exppricewithtax",row.getBigDecimal("exppricewithtax"),rowindex);
                model.setValue("oriexppayedamount",row.getBigDecimal("oriexppayedamount"),rowindex);
                model.setValue("expnotpayamount",row.getBigDecimal("expnotpayamount"),rowindex);
                model.setValue("exppayedamount",row.getBigDecimal("exppayedamount"),rowindex);
                model.setValue("exppayprogress",row.getBigDecimal("exppayprogress"),rowindex);
                // The overpay flag is copied as a boolean.
                model.setValue("expisoverpay",row.getBoolean("expisoverpay"),rowindex);
                model.setValue("orientrycontracttax",row.getBigDecimal("orientrycontracttax"),rowindex);
                model.setValue("yrpg_bigintfield",row.getLong("yrpg_bigintfield"),rowindex);
                model.setValue("yrpg_entrycostdeptscb",row.getDynamicObject("yrpg_entrycostdeptscb"),rowindex);
            }
            // Refreshes the client grid so the appended row shows its copied values.
            this.getView().updateView("expenseentryentity");
        }
    }
}
