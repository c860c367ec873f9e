/*
 * After the operation's transaction, writes each bill's per-invoice deduction choice onto the
 * matching rim_invoice records. The bill's invoice rows are collected into an
 * invoice-number-to-flag map. The invoices with those numbers are then loaded, their
 * yrpg_deduction_flag is set to "1" or "0", and they are saved, one bill at a time.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 操作完成后,根据单据发票信息的是否抵减把发票管理页面的发票标识字段进行更新赋值
 */
public class UpdateRimInvoiceForCheckingpayBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("invoiceentry.invoiceno");//发票号码
        e.getFieldKeys().add("invoiceentry.offset_invoice");//是否抵减

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill : bills){

            //获取发票数组
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            //发票号码
            List<String> invoiceentrynolists = new ArrayList<>();
            //定义发票号码与是否抵减标志数据
            Map<String,Boolean> invoiceentrylists = new HashMap<>();
            for(DynamicObject invoiceentry : invoiceentrys){

                String invoiceno = invoiceentry.getString("invoiceno");
                Boolean bizdeductstatus = invoiceentry.getBoolean("offset_invoice");
                invoiceentrynolists.add(invoiceno);
                // When two rows share an invoice number, the later row's flag overwrites the
                // earlier one.
                invoiceentrylists.put(invoiceno,bizdeductstatus);
            }

            // Loads only the invoices whose invoice_no appears on this bill.
            QFilter invoicenoFilter = new QFilter("invoice_no", "in", invoiceentrynolists);
            QFilter[] invoicefilters = new QFilter[] {invoicenoFilter};
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,invoice_no,yrpg_deduction_flag", invoicefilters);
            if(invoices.length > 0){

                for(DynamicObject invoice : invoices){

                    String invono = invoice.getString("invoice_no");
                    if(invoiceentrylists.get(invono) != null){

                        Boolean bizdeductstatus = invoiceentrylists.get(invono);
                        // true becomes "1" and false becomes "0"; invoices with no map entry keep
                        // their current flag.
                        if(bizdeductstatus){
                            invoice.set("yrpg_deduction_flag","1");
                        }else{
                            invoice.set("yrpg_deduction_flag","0");
                        }
                    }
                }
            }
            // Saves every loaded invoice for this bill, changed or not, before moving to the next
            // bill.
            SaveServiceHelper.save(invoices);
        }
    }
}
