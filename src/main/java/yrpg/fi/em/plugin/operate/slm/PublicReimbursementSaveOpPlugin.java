/*
 * Runs on the save operation of a bill with expense entry rows and keeps one yrpg_ebgt_application
 * record in step with each saved bill. Before the transaction writes the bills,
 * beginOperationTransaction maps the first expense row's cost center, through a settings table, to
 * values for yrpg_provorg and yrpg_ebgt_saleteam. After the save, afterExecuteOperationTransaction
 * finds the application record linked by entity name and primary key, or creates one, and rebuilds
 * its yrpg_ebgt_authenticity rows from the bill's yrpg_loauthenticity rows. New records take their
 * organisation and sales team from the values set in the first hook.
 */
package yrpg.fi.em.plugin.operate.slm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * Has no fields; values pass between the two hooks only on the data entities.
 */
public class PublicReimbursementSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Sets organisation and sales team on each bill from two lookups keyed by cost center id,
     * built from the settings table.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] data = e.getDataEntities();
        // With no bills, the settings table is not queried.
        if (data.length > 0){
            //获取费用营销默认组织表  用于填充“申请组织”
            QFilter filter_type=new QFilter("yrpg_type","=","D");
            QFilter filter_sta=new QFilter("billstatus","=","C");
            DynamicObject[] accountPushSet=BusinessDataServiceHelper.load("yrpg_exp_accountpushset","yrpg_costcenter,org,yrpg_saleteam",new QFilter[]{filter_type,filter_sta});
            // 使用Stream API将dyn统计成Map<Long, DynamicObject>
            Map<Long, DynamicObject> costCenterOrg  = Arrays.stream(accountPushSet)
                    .filter(x -> x.getDynamicObject("org") != null)
                    .collect(Collectors.toMap(
                            x -> x.getDynamicObject("yrpg_costcenter").getLong("id"),
                            y -> y.getDynamicObject("org"),
                            (a, b) -> a
                    ));
            // Records with an empty sales team are skipped, and for a repeated cost center the
            // first record loaded wins. For example, [cc 7 → team P, cc 7 → team Q] yields {7: P}.
            Map<Long, DynamicObject> costCenterSaleTeam  = Arrays.stream(accountPushSet)
                    .filter(x -> x.getDynamicObject("yrpg_saleteam") != null)
                    .collect(Collectors.toMap(
                            x -> x.getDynamicObject("yrpg_costcenter").getLong("id"),
                            y -> y.getDynamicObject("yrpg_saleteam"),
                            (a, b) -> a
                    ));
            for (DynamicObject da : data) {
                DynamicObjectCollection expEntry = da.getDynamicObjectCollection("expenseentryentity");
                // Only the first expense row is consulted; bills without expense rows keep their
                // current header values.
                if (expEntry.size()>0){
                    DynamicObject entry = expEntry.get(0);
                    DynamicObject costCenter = (DynamicObject)entry.get("std_entrycostcenter");
                    if (costCenter != null){
                        // If the cost center has no entry in a map, the matching header field
                        // keeps its present value.
                        if (costCenterOrg.containsKey(costCenter.getLong("id"))) da.set("yrpg_provorg",costCenterOrg.get(costCenter.getLong("id")));
                        if (costCenterSaleTeam.containsKey(costCenter.getLong("id"))) da.set("yrpg_ebgt_saleteam",costCenterSaleTeam.get(costCenter.getLong("id")));
                    }
                }
            }

        }
    }

    /**
     * Each saved bill either rewrites the first matching application record, saving it at once, or
     * adds a new record to a list that is saved in one call after the loop.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The entity name and the primary key string together form the link stored on the
        // application record and searched for by getSlmExpBill.
        String billKey=this.billEntityType.getName();
        DynamicObject[] data = e.getDataEntities();
        List<DynamicObject> expNewBills = new ArrayList<DynamicObject>();
        for (DynamicObject da : data) {
            da.getDynamicObject("yrpg_billtypefield");
            String id = da.getPkValue().toString();
            DynamicObjectCollection loauthenticity=da.getDynamicObjectCollection("yrpg_loauthenticity");
            DynamicObject []expBills= getSlmExpBill(billKey,id);
            if (expBills.length > 0){
                // Only the first match is rewritten, though the save below receives every record
                // returned.
                DynamicObject expBill = expBills[0];
                DynamicObjectCollection authenticity = expBill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                setEntry(authenticity,loauthenticity);
                SaveServiceHelper.save(expBills);
            }else {
                // New records start with billstatus "A" and carry yrpg_ebgt_sourcesys and
                // yrpg_ebgt_documentsid, so the next save of the same bill finds and updates this
                // record instead of creating another.
                DynamicObject expBill = BusinessDataServiceHelper.newDynamicObject("yrpg_ebgt_application");
                expBill.set("billno", da.getString("billno"));
                expBill.set("billstatus", "A");
                expBill.set("yrpg_ebgt_sourcesys",billKey);
                expBill.set("yrpg_ebgt_documentsid",id);
                expBill.set("yrpg_ebgt_srcbillno",da.getString("billno"));
                expBill.set("yrpg_ebgt_period", CommonUtils.getPeriodByDate(da.getDate("yrpg_bgdate"),null,"YXQJ"));
                expBill.set("yrpg_ebgt_applier",da.get("applier"));
                expBill.set("yrpg_ebgt_businessdate",da.getDate("bizdate"));
                expBill.set("yrpg_ebgt_ywdate",da.getDate("yrpg_ywdate"));
                expBill.set("yrpg_ebgt_org",da.get("costcompany"));
                expBill.set("yrpg_ebgt_bgtype",da.get("yrpg_bgtype"));
                expBill.set("yrpg_ebgt_srcbilltype", "\u5bf9\u516c\u62a5\u9500\u5355");
                // These header values were filled in beginOperationTransaction before the bill
                // itself was saved.
                expBill.set("yrpg_provorg",da.get("yrpg_provorg"));
                expBill.set("yrpg_ebgt_saleteam",da.get("yrpg_ebgt_saleteam"));

                //单据类型
                QFilter filter_number=new QFilter("number","=","yrpg_ebgt_application_BT");
                // The bill type record is queried by its number once for each new application
                // record.
                DynamicObject bosBillType = BusinessDataServiceHelper.loadSingle("bos_billtype",new QFilter[]{filter_number});
                expBill.set("yrpg_billtypefield",bosBillType);

                DynamicObjectCollection authenticity = expBill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                setEntry(authenticity,loauthenticity);
                expNewBills.add(expBill);
            }
        }
        // For example, if two of five bills have no application record yet, those two are saved
        // together here, while the other three were saved one by one in the loop.
        if (expNewBills.size() > 0){
            SaveServiceHelper.save(expNewBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns every application record matching both link fields, loading only the id and the
     * listed entry fields.
     */
    private DynamicObject[] getSlmExpBill(String billKey,String id){
        QFilter QFsourceBillNo = new QFilter("yrpg_ebgt_sourcesys", "=",billKey);
        QFilter QFId = new QFilter("yrpg_ebgt_documentsid", "=",id);
        DynamicObject []bill = BusinessDataServiceHelper.load(
                "yrpg_ebgt_application",
                "id,yrpg_ebgt_authenticity.yrpg_ebgt_reentrycostdep,yrpg_ebgt_authenticity.yrpg_ebgt_upoffice," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_realcostelem1,yrpg_ebgt_authenticity.yrpg_finance_course," +
                        "yrpg_ebgt_authenticity.yrpg_commerce_course,yrpg_ebgt_authenticity.yrpg_ebgt_realcostscene," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_realhappendate,yrpg_ebgt_authenticity.yrpg_ebgt_busiperiod," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_realclient,yrpg_ebgt_authenticity.yrpg_ebgt_realproducts," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_realexpamount,yrpg_ebgt_authenticity.yrpg_ebgt_realfinamount," +
                        "yrpg_ebgt_authenticity.yrpg_lineremark,yrpg_ebgt_authenticity.yrpg_ebgt_nowscbillno," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_nowrittenof,yrpg_ebgt_authenticity.yrpg_ebgt_invoiceno," +
                        "yrpg_realaffiliations.yrpg_exryid,yrpg_realaffiliations.yrpg_invoid," +
                        "yrpg_ebgt_authenticity.yrpg_attachmentfield,yrpg_ebgt_authenticity.yrpg_ebgt_person",
                new QFilter[]{QFsourceBillNo,QFId}
        );
        return bill;
    }

    /**
     * Empties the target collection and appends one freshly built row per source row; an empty
     * source leaves the target empty.
     */
    private void setEntry(DynamicObjectCollection compliance,DynamicObjectCollection loauthenticity){
        compliance.clear();
        for (DynamicObject entry : loauthenticity) {
            DynamicObject row = new DynamicObject(compliance.getDynamicObjectType());
            // A filled yrpg_exprealrowid is parsed as a long and set as the new row's id, so the
            // rebuilt row keeps the id of the application row it mirrors. Text that is not a
            // number makes Long.parseLong throw.
            if (entry.getString("yrpg_exprealrowid") !="" && StringUtils.isNotEmpty(entry.getString("yrpg_exprealrowid"))){
                row.set("id", Long.parseLong(entry.getString("yrpg_exprealrowid")));
            }
            row.set("yrpg_ebgt_reentrycostdep",entry.get("yrpg_ebgt_reentrycostdep"));
            row.set("yrpg_ebgt_upoffice",entry.get("yrpg_ebgt_upoffice"));
            row.set("yrpg_ebgt_realcostelem1",entry.get("yrpg_ebgt_realcostelem1"));
            row.set("yrpg_finance_course",entry.get("yrpg_finance_course"));
            row.set("yrpg_commerce_course",entry.get("yrpg_commerce_course"));
            row.set("yrpg_ebgt_realcostscene",entry.get("yrpg_ebgt_realcostscene"));
            row.set("yrpg_ebgt_realhappendate",entry.getDate("yrpg_ebgt_realhappendate"));
            row.set("yrpg_ebgt_busiperiod",entry.get("yrpg_ebgt_busiperiod"));
            row.set("yrpg_ebgt_realclient",entry.get("yrpg_ebgt_realclient"));
            row.set("yrpg_ebgt_realproducts",entry.get("yrpg_ebgt_realproducts"));
            row.set("yrpg_ebgt_realexpamount",entry.getBigDecimal("yrpg_ebgt_realexpamount"));
            row.set("yrpg_ebgt_realfinamount",entry.getBigDecimal("yrpg_ebgt_realfinamount"));
            row.set("yrpg_lineremark",entry.getString("yrpg_lineremark"));
            row.set("yrpg_ebgt_nowrittenof",entry.getBigDecimal("yrpg_ebgt_nowrittenof"));
            row.set("yrpg_ebgt_invoiceno",entry.getString("yrpg_ebgt_invoiceno"));
            // The value is read from yrpg_attachmentfield1 on the source row and written to
            // yrpg_attachmentfield on the target row.
            row.set("yrpg_attachmentfield",entry.get("yrpg_attachmentfield1"));
            row.set("yrpg_ebgt_person",entry.get("yrpg_ebgt_person"));
            compliance.add(row);
        }
    }
}
