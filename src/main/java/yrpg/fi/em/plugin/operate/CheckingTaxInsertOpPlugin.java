/*
 * Calculates the deductible tax on HUILIANYI travel settlement bills just before they are saved.
 * The rates come from the enabled invoice setting for that supplier. For each bill,
 * beforeExecuteOperationTransaction loads the setting rows, flattened into string maps by
 * getInvoiceSetting, and keeps the rows for the bill's service type. For each row with a positive
 * rate, it writes either the order tax and rate or the service fee tax and rate. It then sums them
 * into totaltax with getTotalTax and saves every bill of the operation. getAmount picks the base
 * amount by service type, and the tax is taken out of a tax-inclusive amount as amount × rate / (1
 * + rate).
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.sdk.plugin.Plugin;

/**
 * @Description : 商旅集成账单保存时，按发票设置计算扣税金额
 */
public class CheckingTaxInsertOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(CheckingTaxInsertOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        // Loads the fields read or written below: the supplier and service type that select
        // setting rows, the amounts used by getAmount, the traveller name used for skipping, and
        // the tax and rate fields written before saving.
        e.getFieldKeys().add("server");//供应商
        e.getFieldKeys().add("operationtype");//服务类型
        e.getFieldKeys().add("servicefee");//服务费金额
        e.getFieldKeys().add("serviceamounttax");//服务费扣税金额
        e.getFieldKeys().add("servicedeductrate");//服务费抵扣率(%)
        e.getFieldKeys().add("orderamounttax");//销售单扣税金额
        e.getFieldKeys().add("orderdeductrate");//销售单抵扣率(%)
        e.getFieldKeys().add("orderamounttax");//销售单扣税金额
        e.getFieldKeys().add("totalamount");//价税合计
        e.getFieldKeys().add("totaltax");//扣税总额
        e.getFieldKeys().add("assuranceamount");//基础服务费金额
        e.getFieldKeys().add("airportprice");//机建费
        e.getFieldKeys().add("ticketprice");//票价金额
        e.getFieldKeys().add("fuelprice");//燃油费
        e.getFieldKeys().add("personalfee");//人身意外险
        e.getFieldKeys().add("orderamounttax");//销售单扣税金额
        e.getFieldKeys().add("serviceamounttax");//服务费扣税金额
        e.getFieldKeys().add("bookedname");//出行人姓名

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);

        // 商旅集成账单
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill:bills){
            String bookedname = bill.getString("bookedname");
            // Bills whose traveller name equals this fixed value get no tax calculation, but they
            // are still included in the save at the end.
            if("汇联易集成机器人".equals(bookedname)){
                continue;
            }
            DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
            String entityName = dynamicObjectType.getName();
            String server = bill.getString("server");
            // 服务类型
            String operationtype = bill.getString("operationtype");
            // 只处理汇联易的账单
            if (!"HUILIANYI".equals(server)) {
                continue;
            }
            // The settings are loaded once per bill. getInvoiceSetting returns an empty list when
            // no enabled setting exists for the supplier, and that case skips the bill.
            List<Map<String, String>> invoiceSettings = getInvoiceSetting("HUILIANYI",null);
            if (Objects.isNull(invoiceSettings)||invoiceSettings.size()<=0){
                continue;
            }
            // Groups the setting rows by service type, so the bill's own operationtype selects the
            // rows that apply to it.
            Map<Object, List<Map<String, String>>> invoiceSetting = invoiceSettings.stream().collect(Collectors.groupingBy(item -> item.get("operationtype")));
            // 从发票设置拿数据
            List<Map<String, String>> invoiceSetByOperation = null;
            if(Objects.nonNull(operationtype)){
                invoiceSetByOperation = invoiceSetting.get(operationtype);
            }
            // A bill with a null operationtype, or a type with no rows, stops here. This is what
            // lets getAmount call equals on operationtype without a null check.
            if (Objects.isNull(invoiceSetByOperation)) {
                continue;
            }
            // 汇联易开启价税分离时不计算
            if ("HUILIANYI".equals(server)&&TripSyncConfigUtil.getBoolean("ttrip_Price&Tax_Separated")){
                continue;
            }
            // 供应商/服务类型-->设置的发票有不止一条
            Iterator<Map<String, String>> invoiceSetIterator = invoiceSetByOperation.iterator();
            // Each row with a positive rate overwrites the fields for its service item, so when
            // several rows share one item, the last one wins. Rows with a zero, negative or
            // missing rate change nothing.
            while (invoiceSetIterator.hasNext()) {
                Map<String, String> invoiceSet = invoiceSetIterator.next();
                // 抵扣率
                BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                if(BigDecimal.ZERO.compareTo(deductrate)<0){
                    Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                    if (Serviceitem.TICKET.equals(serviceItem)||Serviceitem.ITINERARY.equals(serviceItem)){
                        // 账单扣税金额 = 金额 * 抵扣率/（1+抵扣率）
                        BigDecimal amount = getAmount(bill);
                        logger.info("商旅集成,结算单保存,AbstractCheckingDetailDao amount:"+amount);
                        if(!Supplier.CHAILVYIHAO.name().equals("HUILIANYI")){
                            // Worked example: an amount of 900 at rate 0.06 gives 900 × 0.06 /
                            // 1.06 = 50.943…, stored as 50.94 at two decimals with half-up
                            // rounding.
                            bill.set("orderamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                        }
                        // 用车账单扣税金额为0时抵扣率置0
                        if (entityName.equals("er_vehiclecheckingbill")){
                            // orderamounttax is read back from the bill, so for vehicle bills a
                            // zero tax, whether just calculated or already stored, sets the rate
                            // to 0 instead of the configured percentage.
                            if (bill.getBigDecimal("orderamounttax").compareTo(BigDecimal.ZERO)==0){
                                bill.set("orderdeductrate",BigDecimal.ZERO);
                            }else{
                                // The rate is stored back as a percentage, e.g. 0.06 × 100 = 6.00.
                                bill.set("orderdeductrate", deductrate.multiply(new BigDecimal(100)));
                            }
                        }else{
                            bill.set("orderdeductrate", deductrate.multiply(new BigDecimal(100)));
                        }
                    }else if(Serviceitem.SERVICE.equals(serviceItem)){
                        BigDecimal amount = bill.getBigDecimal("servicefee");
                        /**
                         * 设置账单扣税
                         * 1.服务费抵扣金额 = 服务费金额 * 抵扣率/（1+抵扣率）
                         * 2.抵扣率从发票设置中获取
                         */
                        bill.set("serviceamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                        // The service fee tax uses servicefee alone, e.g. 21.20 × 0.06 / 1.06 =
                        // 1.20, and the rate is again stored as a percentage.
                        bill.set("servicedeductrate", deductrate.multiply(new BigDecimal(100)));
                    }
                }
                logger.info(String.format("商旅集成,结算单保存,deductrate=%s", deductrate));
            }
            // 扣税总额
            Object totalTax = getTotalTax(bill);
            // totaltax is recomputed even when no row had a positive rate, from whatever tax
            // values the bill already carries.
            bill.set("totaltax",totalTax);
        }
        // 更新数据库
        SaveServiceHelper.save(bills);
    }

    /**
     * 按供应商查询启用的发票设置
     */
    public static List<Map<String, String>> getInvoiceSetting(String server, Object companyId) {
        List<Map<String, String>> ret = new ArrayList<>();

        // Only an enabled setting whose isp equals the supplier is read. Its entry rows hold one
        // rate per service type and service item.
        QFilter[] filters = new QFilter[]{new QFilter("isp", "=", server).and(new QFilter("enable", "=", "1"))};
        DynamicObject invoiceSettingObject = BusinessDataServiceHelper.loadSingleFromCache("er_invoicesetting", filters);
        if (invoiceSettingObject != null) {
            ret = getInvoiceSetting(invoiceSettingObject, server);
        }
        // Returns an empty list rather than null when no matching setting is found.
        return ret;
    }

    /**
     * 发票设置
     */
    public static List<Map<String, String>> getInvoiceSetting(DynamicObject invoiceSettingObject, String server) {
        List<Map<String, String>> ret = new ArrayList<>();
        DynamicObjectCollection collection = invoiceSettingObject.getDynamicObjectCollection("entryentity");
        // Flattens each entry row into a string map keyed by the names the save logic reads. Every
        // map also carries the supplier passed in.
        collection.stream().forEach(entry -> {
            Map<String, String> map = new HashMap<>();
            // 服务类型
            map.put("operationtype", entry.getString("operationtype"));
            // 供应商服务项
            map.put("serviceitem", entry.getString("serviceitem"));
            // 摘要
            map.put("brief", entry.getString("brief"));
            // 发票类型
            map.put("invoicetype", entry.getString("invoicetype"));
            // 供应商
            map.put("server", server);
            // 是否抵扣
            map.put("isdeductible", entry.getString("isdeductible"));
            // 抵扣率
            if (entry.getBigDecimal("deductrate") != null) {
                // The stored percentage becomes a fraction, e.g. 6 becomes 0.06. Dividing by 100
                // always terminates, so the divide without a scale cannot throw. Rows without a
                // rate get no key, and the caller then treats them as rate 0.
                map.put("deductrate", entry.getBigDecimal("deductrate").divide(new BigDecimal("100")).toString());
            }
            ret.add(map);
        });
        return ret;
    }

    /**
     * 按服务类型计算扣税基数金额
     */
    private BigDecimal getAmount(DynamicObject checkingDynamic) {
        // 总金额字段
        BigDecimal totalAmount = checkingDynamic.getBigDecimal("totalamount") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("totalamount");
        // 服务费金额
        BigDecimal servicefee = checkingDynamic.getBigDecimal("servicefee") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("servicefee");
        // 基础服务费
        BigDecimal assuranceamount = BigDecimal.ZERO;
        // assuranceamount is read only when the bill type defines that property; other bill types
        // subtract zero. For type 4, a total of 1000, service fee 20, base service fee 30 and
        // airport fee 50 leave 900.
        if (checkingDynamic.getDynamicObjectType().getProperties().containsKey("assuranceamount")) {
            assuranceamount = checkingDynamic.getBigDecimal("assuranceamount");
        }
        // 服务类型
        if (checkingDynamic.get("operationtype").equals("4")) {
            // 机建费
            BigDecimal ticketprice = checkingDynamic.getBigDecimal("airportprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("airportprice");
            // 总金额-服务费-基础服务费-机建费
            return totalAmount.subtract(servicefee).subtract(assuranceamount).subtract(ticketprice);
        } else if (checkingDynamic.get("operationtype").equals("2")) {
            // 票价金额
            BigDecimal ticketprice = checkingDynamic.getBigDecimal("ticketprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("ticketprice");
            // 燃油费
            BigDecimal personalfee = checkingDynamic.getBigDecimal("fuelprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("fuelprice");
            // Type 2 ignores totalamount and adds ticket price and fuel charge, e.g. 800 + 50 =
            // 850.
            return ticketprice.add(personalfee);
        } else if (checkingDynamic.get("operationtype").equals("6")) {
            // 票价金额
            BigDecimal ticketprice = checkingDynamic.getBigDecimal("ticketprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("ticketprice");
            // 人身意外险
            BigDecimal personalfee = checkingDynamic.getBigDecimal("personalfee") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("personalfee");
            // Type 6 takes the ticket price less the personal accident insurance, e.g. 300 − 20 =
            // 280. All other types use the total less both service fees.
            return ticketprice.subtract(personalfee);
        } else {
            // 总金额-服务费-基础服务费
            return totalAmount.subtract(servicefee).subtract(assuranceamount);
        }
    }

    /**
     * 销售单扣税金额 + 服务费扣税金额 = 扣税总额
     */
    private Object getTotalTax(DynamicObject orderDynamic) {
        // Missing tax values count as zero, so a bill with only a service fee tax of 1.20 gets a
        // total of 1.20.
        BigDecimal orderamounttax = orderDynamic.getBigDecimal("orderamounttax");//销售单扣税金额
        BigDecimal serviceamounttax = orderDynamic.getBigDecimal("serviceamounttax");//服务费扣税金额
        // 空值按0处理
        orderamounttax = orderamounttax == null ? BigDecimal.ZERO : orderamounttax;
        serviceamounttax = serviceamounttax == null ? BigDecimal.ZERO : serviceamounttax;
        return orderamounttax.add(serviceamounttax);
    }

}
