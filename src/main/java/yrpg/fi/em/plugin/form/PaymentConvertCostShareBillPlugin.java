/*
 * Rebuilds the expense entry grid of a bill created by push conversion, splitting hotel room-fee
 * and service-fee rows across cost centers. afterBindData walks each entry and loads its linked
 * checking bill and travel request. It then either keeps the row or, for multi-cost-center hotel
 * orders, passes it to setTicketEntry, which builds one row per matching hotel share line of the
 * reimbursement bill. Kept and split rows collect in the shared newEntries field. Only after the
 * loop is the grid cleared, and setNewEntriesRow recreates the rows while summing room-fee amounts
 * into hoteltotalamount; getRate supplies the deductible tax rate and setCostCenter stamps the
 * traveler's cost center.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

public class PaymentConvertCostShareBillPlugin extends AbstractBillPlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(PaymentConvertCostShareBillPlugin.class);
    /**
     * Entity key of the reimbursement bill loaded for hotel orders; its bill number comes from the
     * checking bill's allorderbase.reimbursenum.
     */
    private static String Reimburse_Name = "er_tripreimbursebill";
    /**
     * Rows to write back to entryentity, in order: filled by afterBindData and setTicketEntry,
     * consumed by setNewEntriesRow. It starts empty when the plugin instance is created and is not
     * reset anywhere in this class.
     */
    private DynamicObjectCollection newEntries = new DynamicObjectCollection();
    /**
     * Provider value read from the bill's server field in afterBindData; getRate filters invoice
     * settings by isp against it, so getRate must run after it is set.
     */
    private String server = "";
    /**
     * Running total of actentryamount over TICKET rows, added up in setNewEntriesRow and then
     * written to the hoteltotalamount field; it starts at zero only when the instance is created.
     */
    private BigDecimal hoteltotalamount = BigDecimal.ZERO;



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only bills produced by push conversion are rebuilt; bills opened normally keep their
        // stored rows.
        if (!this.getModel().getDataEntity().getDataEntityState().isPushChanged()) return;
        this.server = (String) this.getModel().getValue("server");
        //遍历
        for (DynamicObject entry : this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")) {
            String invoiceOperationtype = entry.getString("entry_operationtype");
            //对应结算单实体
            String invoiceCloudtype = null;

            // Operation type picks the checking-bill entity to load: 1 hotel, 2 plane, 4 train;
            // types 3 and 5 are copied through with no lookup at all.
            if ("2".equals(invoiceOperationtype)) {//机票
                invoiceCloudtype = "er_planecheckingbill";
            } else if ("3".equals(invoiceOperationtype)) {
                newEntries.add(entry);
                continue;
            } else if ("1".equals(invoiceOperationtype)) {//酒店
                invoiceCloudtype = "er_hotelcheckingbill";
            } else if ("4".equals(invoiceOperationtype)) {//火车
                invoiceCloudtype = "er_traincheckingbill";
            } else if ("5".equals(invoiceOperationtype)) {
                // 不拆分
                newEntries.add(entry);
                continue;
            }

            // checkingbillnum is matched against the checking bill's ordernum; no match aborts the
            // whole conversion with an exception.
            String number = entry.getString("checkingbillnum");
            logger.info("@@checkingbillnum:" + number);

            //结算单查询字段
            String select = "allorderbase.reimbursenum,allorderbase,allorderbase.orderid,oabillnum,parentordernum,orderstatus,ordertype";
            QFilter qFilter = new QFilter("ordernum", "=", number);

            String traverFiled = "";
            //酒店、机票取来源出行人，其余取乘客
            if ("1".equals(invoiceOperationtype) || "2".equals(invoiceOperationtype)) {
                traverFiled = "sourcetravelerid";
            } else {
                traverFiled = "passeger";
            }
            // The traveler field is appended to the select list so setCostCenter can read it from
            // the loaded bill.
            DynamicObject checkingBill = BusinessDataServiceHelper.loadSingle(invoiceCloudtype, select + "," + traverFiled, new QFilter[]{qFilter});
            if (checkingBill == null) {
                throw new KDBizException("关联结算单查询异常");
            }

            // Without a travel request number the row cannot be split by cost center and is kept
            // as is.
            String oabillnum = checkingBill.getString("oabillnum");
            if (StringUtils.isEmpty(oabillnum)) {
                newEntries.add(entry);
                continue;
            }
            // Reads the travel request's multi-cost-center flag; when false the row is kept
            // without any cost-center change.
            DynamicObject reqbill = QueryServiceHelper.queryOne("er_tripreqbill", "yrpg_ismultcostcenter", new QFilter[]{new QFilter("billno", "=", oabillnum)});
            if (!reqbill.getBoolean("yrpg_ismultcostcenter")) {
                newEntries.add(entry);
                continue;
            }


            // Reached only for multi-cost-center requests: writes the traveler's cost center into
            // the source entry before it is kept. Rows built by setTicketEntry take their cost
            // center from the reimbursement share lines instead.
            setCostCenter(checkingBill,entry,traverFiled,oabillnum);


            String UseItem = entry.getString("serviceitem");
            // Only hotel rows are split further; plane and train rows go to the else branch and
            // are kept with the cost center just set.
            if ("1".equals(invoiceOperationtype)) {
                // Splitting needs the reimbursement bill, so an empty reimbursement number stops
                // the conversion with an error telling the user to finish reimbursement first.
                String reimbursenum = checkingBill.getDynamicObject("allorderbase").getString("reimbursenum");

                if (StringUtils.isEmpty(reimbursenum)) {
                    throw new KDBizException("未查询到关联报销单,请确认对应出差申请单已报销完成!");
                }
                // The select list covers the header back amounts and the share-entry fields that
                // setTicketEntry reads: traveler, service and hotel amounts, cost center,
                // hotel-share flag and hotel bill.
                DynamicObject reimburse_bill = BusinessDataServiceHelper.loadSingle(Reimburse_Name, "yrpg_backroomamount,yrpg_backserviceamount,yrpg_hotelbill,yrpg_shareinfoentry.yrpg_tripuser,yrpg_shareinfoentry.yrpg_serviceamount,,yrpg_shareinfoentry.yrpg_hotelamount,yrpg_shareinfoentry,yrpg_shareinfoentry.yrpg_costcenter,yrpg_shareinfoentry.yrpg_ishotelshare,yrpg_ismultcostcenter,yrpg_isnohistory", new QFilter[]{new QFilter("billno", "=", reimbursenum)});
                //1 如果是报销单为空
                if (reimburse_bill == null) {
                    throw new KDBizException("未查询到关联报销单,请确认对应出差申请单已报销完成!（多成本中心分摊时必须先报销后付款）");
                }

                // orderid identifies the hotel order; setTicketEntry compares it with each share
                // line's hotel bill id.
                String orderid = checkingBill.getDynamicObject("allorderbase").getString("orderid");
                String orderstatus = checkingBill.getString("orderstatus");
                String ordertype = checkingBill.getString("ordertype");
                // Orders whose type is T are kept whole instead of being split.
                if (ordertype.equals("T")){
                    newEntries.add(entry);
                    continue;
                }

                BigDecimal rate;
                //房费/服务费 按报销单分摊信息拆分
                if ("TICKET".equals(UseItem) || "SERVICE".equals(UseItem)) {
                    // The rate is looked up per row because it depends on the row's yrpg_sfzp flag
                    // and its service item.
                    rate = getRate(entry, UseItem);
                    this.setTicketEntry(entry, reimburse_bill, rate, UseItem,orderid);
                } else {//不用使用成本中心控件的其它项，直接赋值
                    newEntries.add(entry);
                }

            } else {
                //不用使用成本中心控件的其它项，直接赋值
                newEntries.add(entry);
            }
        }

        // Clearing must follow the loop, because the kept source rows are read from this same
        // grid. setNewEntriesRow then recreates every row from newEntries in the collected order.
        this.getModel().deleteEntryData("entryentity");
        this.setNewEntriesRow();
        // Set after the rows are rebuilt, since setNewEntriesRow is what adds up the TICKET
        // amounts.
        this.getModel().setValue("hoteltotalamount",hoteltotalamount);
        this.getView().updateView("entryentity");
    }



    /**
     * 房费/服务费 ，按报销单的酒店分摊信息构建分录信息
     *
     * @param entry            订单分录
     * @param reimburse_bill   报销单
     * @param rate             适用税率
     * @param serviceitem      服务项目
     * @param orderid          酒店订单ID
     */
    private void setTicketEntry(DynamicObject entry, DynamicObject reimburse_bill, BigDecimal rate, String serviceitem,String orderid) {

        // The hotel order is read only to put its order number into the error raised when no share
        // line matches; Long.parseLong requires orderid to be numeric.
        DynamicObject hotelBill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,parentordernum", new QFilter[]{new QFilter("id","=", Long.parseLong(orderid))});

        // Becomes true once any share line has produced a row; a hotel order that needs splitting
        // but has no matching line is an error rather than a pass-through.
        Boolean isShare = false;

        // A share line counts only if it is flagged as a hotel share and its hotel bill id string
        // equals orderid. Each such line yields one new row, so two matching lines turn one entry
        // into two rows.
        for (DynamicObject share : reimburse_bill.getDynamicObjectCollection("yrpg_shareinfoentry")) {
            if (!share.getBoolean("yrpg_ishotelshare")) continue;
            DynamicObject Shareorderbill = share.getDynamicObject("yrpg_hotelbill");
            if (Shareorderbill == null) continue;
            String Sorderid = Shareorderbill.getString("id");
            if (!StringUtils.equals(Sorderid, orderid)) continue;
            //每条分摊行构建一条新分录
            DynamicObject newEntry = new DynamicObject(entry.getDynamicObjectType());

            newEntry.set("yrpg_costcenter", share.getDynamicObject("yrpg_costcenter"));

            newEntry.set("user", share.getDynamicObject("yrpg_tripuser"));

            // The department is the main organization of the share line's traveler, looked up by
            // user id.
            long m_personId = UserServiceHelper.getUserMainOrgId(share.getDynamicObject("yrpg_tripuser").getLong("id"));
            newEntry.set("dept", m_personId);
            BigDecimal actentryamount = BigDecimal.ZERO;
            // For TICKET the amount is the share's hotel amount minus the room back amount; for
            // SERVICE it is the service amount minus the service back amount. Any other item
            // leaves zero, though afterBindData only calls with these two.
            if ("TICKET".equals(serviceitem)) {
                actentryamount = share.getBigDecimal("yrpg_hotelamount").subtract(share.getBigDecimal("yrpg_backroomamount"));
            } else if ("SERVICE".equals(serviceitem)) {
                actentryamount = share.getBigDecimal("yrpg_serviceamount").subtract(share.getBigDecimal("yrpg_backserviceamount"));
            }

            newEntry.set("actentryamount", actentryamount);
            newEntry.set("taxrate", rate);
            // Tax is backed out of the tax-inclusive amount, with rate taken as a percentage:
            // amount/(1+rate/100) to six decimals, times rate/100, rounded to two. For 106 at rate
            // 6: 106/1.06 = 100.000000, times 0.06 gives 6.00 tax.
            BigDecimal notaxoriamount = actentryamount.divide(BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100))), 6, RoundingMode.HALF_UP).multiply(rate.divide(BigDecimal.valueOf(100))).setScale(2, RoundingMode.HALF_UP);
            newEntry.set("taxamount", notaxoriamount);
            // Net is derived by subtraction, so net plus tax always equals actentryamount; in the
            // example, 106 - 6.00 = 100.00.
            newEntry.set("notaxoriamount", actentryamount.subtract(notaxoriamount));
            /**
             * 其它默认赋值
             */

            newEntry.set("checkingbillid", entry.get("checkingbillid"));
            // The remaining fields are copied from the source entry so each split row keeps its
            // checking bill, invoice and price details. setNewEntriesRow writes the same field
            // list, so a field added in one place must also be added in the other.
            newEntry.set("entry_operationtype", entry.get("entry_operationtype"));
            newEntry.set("serviceitem", entry.get("serviceitem"));
            newEntry.set("yrpg_deductiondate", entry.get("yrpg_deductiondate"));
            newEntry.set("yrpg_expenseitemed", entry.get("yrpg_expenseitemed"));
            newEntry.set("yrpg_costelem", entry.get("yrpg_costelem"));
            newEntry.set("yrpg_business", entry.get("yrpg_business"));
            newEntry.set("yrpg_product", entry.get("yrpg_product"));
            newEntry.set("checkingbillnum", entry.get("checkingbillnum"));
            newEntry.set("ticketnum", entry.get("ticketnum"));
            newEntry.set("travelbill", entry.get("travelbill"));
            newEntry.set("isuploadinvoicecloud", entry.get("isuploadinvoicecloud"));
            newEntry.set("match", entry.get("match"));
            newEntry.set("checkingbillno", entry.get("checkingbillno"));
            newEntry.set("ticketprice", entry.get("ticketprice"));
            newEntry.set("airportprice", entry.get("airportprice"));
            newEntry.set("invoicenum", entry.get("invoicenum"));
            newEntry.set("fuelprice", entry.get("fuelprice"));
            newEntry.set("endorsementamount", entry.get("endorsementamount"));
            newEntry.set("refundamount", entry.get("refundamount"));
            newEntry.set("yrpg_ishavereqbill", entry.get("yrpg_ishavereqbill"));
            newEntry.set("assuranceamount", entry.get("assuranceamount"));
            newEntry.set("yrpg_assurancetax", entry.get("yrpg_assurancetax"));
            newEntry.set("otheramount", entry.get("otheramount"));
            newEntry.set("yrpg_reqbilltype", entry.get("yrpg_reqbilltype"));
            newEntry.set("yrpg_nooffset", entry.get("yrpg_nooffset"));
            newEntry.set("yrpg_pmje", entry.get("yrpg_pmje"));
            newEntry.set("yrpg_pmse", entry.get("yrpg_pmse"));
            newEntry.set("yrpg_zcje", entry.get("yrpg_zcje"));
            newEntry.set("yrpg_sfzp", entry.get("yrpg_sfzp"));
            newEntries.add(newEntry);
            isShare = true;
        }
        // Checked after the loop so that every share line is tried first.
        if (!isShare) throw new KDBizException("订单:" + hotelBill.getString("ordernum") + "需要分摊,但是未找到分摊信息");

    }

    /**
     * 插入分录
     */
    private void setNewEntriesRow() {

        // Rows appear in newEntries order: the original entry order, with split rows in share-line
        // order.
        for (DynamicObject newEntry : newEntries) {
            int rowIndex = this.getModel().createNewEntryRow("entryentity");

            // Only the fields listed here survive the rebuild; a value set on a collected entry
            // but missing from this list is lost when the grid is recreated.
            this.getModel().setValue("yrpg_costcenter", newEntry.get("yrpg_costcenter"), rowIndex);
            this.getModel().setValue("user", newEntry.get("user"), rowIndex);
            this.getModel().setValue("dept", newEntry.get("dept"), rowIndex);
            this.getModel().setValue("actentryamount", newEntry.get("actentryamount"), rowIndex);
            this.getModel().setValue("taxrate", newEntry.get("taxrate"), rowIndex);
            this.getModel().setValue("notaxoriamount", newEntry.get("notaxoriamount"), rowIndex);
            this.getModel().setValue("taxamount", newEntry.get("taxamount"), rowIndex);
            this.getModel().setValue("checkingbillid", newEntry.get("checkingbillid"), rowIndex);
            this.getModel().setValue("entry_operationtype", newEntry.get("entry_operationtype"), rowIndex);
            this.getModel().setValue("serviceitem", newEntry.get("serviceitem"), rowIndex);
            this.getModel().setValue("yrpg_deductiondate", newEntry.get("yrpg_deductiondate"), rowIndex);
            this.getModel().setValue("yrpg_expenseitemed", newEntry.get("yrpg_expenseitemed"), rowIndex);
            this.getModel().setValue("yrpg_costelem", newEntry.get("yrpg_costelem"), rowIndex);
            this.getModel().setValue("yrpg_business", newEntry.get("yrpg_business"), rowIndex);
            this.getModel().setValue("yrpg_product", newEntry.get("yrpg_product"), rowIndex);
            this.getModel().setValue("checkingbillnum", newEntry.get("checkingbillnum"), rowIndex);
            this.getModel().setValue("ticketnum", newEntry.get("ticketnum"), rowIndex);
            this.getModel().setValue("travelbill", newEntry.get("travelbill"), rowIndex);
            this.getModel().setValue("isuploadinvoicecloud", newEntry.get("isuploadinvoicecloud"), rowIndex);
            this.getModel().setValue("match", newEntry.get("match"), rowIndex);
            this.getModel().setValue("checkingbillno", newEntry.get("checkingbillno"), rowIndex);
            this.getModel().setValue("ticketprice", newEntry.get("ticketprice"), rowIndex);
            this.getModel().setValue("airportprice", newEntry.get("airportprice"), rowIndex);
            this.getModel().setValue("invoicenum", newEntry.get("invoicenum"), rowIndex);
            this.getModel().setValue("fuelprice", newEntry.get("fuelprice"), rowIndex);
            this.getModel().setValue("endorsementamount", newEntry.get("endorsementamount"), rowIndex);
            this.getModel().setValue("refundamount", newEntry.get("refundamount"), rowIndex);
            this.getModel().setValue("yrpg_ishavereqbill", newEntry.get("yrpg_ishavereqbill"), rowIndex);
            this.getModel().setValue("assuranceamount", newEntry.get("assuranceamount"), rowIndex);
            this.getModel().setValue("yrpg_assurancetax", newEntry.get("yrpg_assurancetax"), rowIndex);
            this.getModel().setValue("otheramount", newEntry.get("otheramount"), rowIndex);
            this.getModel().setValue("yrpg_reqbilltype", newEntry.get("yrpg_reqbilltype"), rowIndex);
            this.getModel().setValue("yrpg_nooffset", newEntry.get("yrpg_nooffset"), rowIndex);
            this.getModel().setValue("yrpg_pmje", newEntry.get("yrpg_pmje"), rowIndex);
            this.getModel().setValue("yrpg_pmse", newEntry.get("yrpg_pmse"), rowIndex);
            this.getModel().setValue("yrpg_zcje", newEntry.get("yrpg_zcje"), rowIndex);
            this.getModel().setValue("yrpg_sfzp", newEntry.get("yrpg_sfzp"), rowIndex);

            //累计汇总酒店代收费用
            if("TICKET".equals(newEntry.get("serviceitem"))){
                hoteltotalamount = hoteltotalamount.add(newEntry.getBigDecimal("actentryamount"));
            }
        }
    }

    /**
     * 获取酒店代收费税率
     *
     * @param entry     分录
     * @param usetitem  服务项目
     * @return 可抵扣税率
     */
    private BigDecimal getRate(DynamicObject entry, String usetitem) {
        BigDecimal rate = BigDecimal.ZERO;
        // yrpg_sfzp selects the invoice types to match: 1 or 6 when set, 0 or 2 otherwise.
        boolean yrpg_sfzp = entry.getBoolean("yrpg_sfzp");
        QFilter qFilter = new QFilter("entryentity.serviceitem", "=", usetitem);

        if (yrpg_sfzp) {
            qFilter.and(new QFilter("entryentity.invoicetype", "=", "1").or("entryentity.invoicetype", "=", "6"));
        } else {
            qFilter.and(new QFilter("entryentity.invoicetype", "=", "0").or("entryentity.invoicetype", "=", "2"));
        }
        qFilter.and("entryentity.operationtype","=","1"); //酒店
        // The filter also limits matches to settings for the provider that afterBindData read into
        // server.
        qFilter.and("isp", "=", this.server);

        // Only the entry deduct rate is loaded; a missing setting, or one with no entry rows,
        // aborts with an error asking the user to check the invoice settings.
        DynamicObject planeBill = BusinessDataServiceHelper.loadSingle("er_invoicesetting",
                "entryentity.deductrate", qFilter.toArray());
        if (planeBill == null || planeBill.getDynamicObjectCollection("entryentity") == null
                || planeBill.getDynamicObjectCollection("entryentity").size() == 0)
            throw new KDBizException("未查询到可抵扣税率，请检查开票设置!");
        // The first entry row's deductrate is returned as a percentage, for example 6 for six
        // percent, which setTicketEntry divides by 100.
        rate = planeBill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("deductrate");
        return rate;
    }

    /**
     * 存在多成本中心分摊时，录入成本中心为出差申请单中该出行人对应的成本中心值
     * @param checkingBill 结算单
     * @param entry        分录
     * @param traverFiled  结算单出行人字段
     * @param oabillnum    出差申请单号
     */
    private void setCostCenter(DynamicObject checkingBill,DynamicObject entry,String traverFiled,String oabillnum) {

        // The traveler is the sourcetravelerid or passeger reference chosen in afterBindData.
        DynamicObject traver = checkingBill.getDynamicObject(traverFiled);
        // Matches the travel request by number and requires a share line whose traveler is this
        // person, so the returned row carries that line's cost center.
        QFilter qFilter = QFilter.of("billno = ?", oabillnum).and("yrpg_shareinfoentry.yrpg_tripuser", "=", traver.getLong("id"));
        DynamicObject tripreqbill = QueryServiceHelper.queryOne("er_tripreqbill", "yrpg_shareinfoentry,yrpg_shareinfoentry.yrpg_costcenter", qFilter.toArray());
        // queryOne flattens the entry field into the path key and yields a single row, so the cost
        // center is stored as an id taken from one share line of this traveler.
        entry.set("yrpg_costcenter", tripreqbill.getLong("yrpg_shareinfoentry.yrpg_costcenter"));
    }


}
