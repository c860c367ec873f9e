/*
 * Fills in the expense rows of a newly pushed payment-request bill from the travel settlement
 * bills they point to. afterBindData runs only when the data has just been pushed: setInnitDat
 * first bulk-queries every referenced settlement bill, then the trip requests and train orders
 * those bills name, caching them in three instance maps. For each row it then sets the amounts,
 * applicant, expense item, cost element, product, business and cost center, and refreshes the
 * grid. beforeItemClick separately stamps a date on the header when the submit item is clicked.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * Bill form plugin whose three lookup maps are filled by setInnitDat and only read afterwards by
 * afterBindData and setEntryAmount, so the queries must run before any row is processed.
 */
public class PaymentConvertInsertBillPlugin extends AbstractBillPlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(PaymentConvertInsertBillPlugin.class);


    /**
     * Outer key is the settlement entity name chosen from entry_operationtype; inner key is the
     * settlement bill id. Values start as null placeholders and are replaced by query rows.
     */
    private HashMap<String, HashMap<Long, DynamicObject>> checkingBillMap = new HashMap<>();
    /**
     * Trip request rows keyed by billno, which is matched against a settlement bill's oabillnum;
     * null until the trip request query fills it.
     */
    private HashMap<String, DynamicObject> tripReqBillMap = new HashMap<>();
    /**
     * Train order rows keyed by order number, taken from a train settlement bill's
     * allorderbase.ordernum.
     */
    private HashMap<String, DynamicObject> orderBillMap = new HashMap<>();

    /**
     * Per-entity select lists; any settlement entity not listed here is queried with the shared
     * select string below.
     */
    private static HashMap<String, String> billTypeSelectMap = new HashMap<>();

    /**
     * Fields every settlement query needs for row filling: applicant, cost center, trip request
     * number, server and audit date.
     */
    private static String select = "id,oabillnum,std_costcenter.id,auditdate,server,sourcebookedid.id,ordernum";

    static {
        //火车票结算单
        billTypeSelectMap.put("er_traincheckingbill", select + ",allorderbase.ordernum,orderamounttax,ticketprice");
        // Order-level ticket price, read through orderBillMap as the face value of a train ticket.
        billTypeSelectMap.put("er_trainbill", "ordernum,ticketprice");
        //商旅住宿结算单
        billTypeSelectMap.put("er_hotelcheckingbill", select + ",pricebillingtype");
        // Fields copied onto rows that have a matching trip request, plus billno used as the map
        // key.
        billTypeSelectMap.put("er_tripreqbill", "yrpg_type.number,billno,yrpg_tripexpenseitem.id,yrpg_costelem.id,yrpg_product.id,yrpg_business.id");

    }

    /**
     * Runs on every data bind but acts only on push-changed data, so reopening a saved bill leaves
     * its rows alone.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 1.数据状态为已推送时进行字段赋值

        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            // 2.使用strict = true可以获得还未保存的值
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Loads every referenced settlement, trip request and train order up front; it throws
            // KDBizException if any query returns a different number of rows than the ids or
            // numbers asked for.
            setInnitDat(entryentity);
            // The loop index doubles as the grid row index passed to setValue, so rows must be
            // processed in collection order.
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entry = entryentity.get(i);
                String entryOperationtype = entry.getString("entry_operationtype");
                Long checkingbillid = entry.getLong("checkingbillid");
                //设置金额
                setEntryAmount(checkingbillid, entry);
                //获取结算单据
                // 判断操作类型
                String checkingbilltype = null;
                // 2 飞机 3 车 1 住宿 4 火车票 5 用餐
                if ("2".equals(entryOperationtype)) {
                    checkingbilltype = "er_planecheckingbill";
                } else if ("3".equals(entryOperationtype)) {
                    checkingbilltype = "er_vehiclecheckingbill";
                } else if ("1".equals(entryOperationtype)) {
                    checkingbilltype = "er_hotelcheckingbill";
                } else if ("4".equals(entryOperationtype)) {
                    checkingbilltype = "er_traincheckingbill";
                } else if ("5".equals(entryOperationtype)) {
                    checkingbilltype = "er_mealcheckingbill";
                }
                // 费用类别
                if (StringUtils.isEmpty(checkingbilltype) && "5".equals(entryOperationtype)) {
                    checkingbilltype = "er_mealcheckingbill";
                }
                logger.info("结算付款单：" + checkingbilltype + "---" + checkingbillid);
                HashMap<Long, DynamicObject> typeBillMap = checkingBillMap.get(checkingbilltype);
                // Rows with an unknown operation type or a zero id were never queried, so they
                // find no bill here and are skipped untouched.
                DynamicObject checkingbill = typeBillMap == null ? null : typeBillMap.get(checkingbillid);
                if (checkingbill == null) {
                    continue;
                }
                //设置申请人
                Long sourcebookedid = checkingbill.getLong("sourcebookedid.id");
                this.getModel().setValue("user", sourcebookedid, i);
                //设置出差单据
                String server = checkingbill.getString("server");
                // A missing oabillnum becomes an empty string so the branches below treat null and
                // empty alike.
                String oabillnum = checkingbill.getString("oabillnum") == null ? "" : checkingbill.getString("oabillnum");
                DynamicObject tripreqbill = tripReqBillMap.get(oabillnum);
                // For this server the shared business and expense item are set first; a matching
                // trip request then overwrites them with its own values.
                if (server.equals("XIECHENG")) {
                    //携程作为公共的主营业务
                    DynamicObject business = BusinessDataServiceHelper.loadSingleFromCache("yrpg_business", "number", new QFilter[]{new QFilter("number", "=", "FZXRCYW0001")});
                    this.getModel().setValue("yrpg_business", business, i);
                    //携程作为公共的费用项目编辑
                    DynamicObject expenseitemedit = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "number", new QFilter[]{new QFilter("number", "=", "EXP014.012")});
                    this.getModel().setValue("yrpg_expenseitemed", expenseitemedit, i);

                    if (tripreqbill != null) {
                        this.getModel().setValue("yrpg_expenseitemed", tripreqbill.getLong("yrpg_tripexpenseitem.id"), i);
                        this.getModel().setValue("yrpg_costelem", tripreqbill.getLong("yrpg_costelem.id"), i);
                        this.getModel().setValue("yrpg_product", tripreqbill.getLong("yrpg_product.id"), i);
                        this.getModel().setValue("yrpg_business", tripreqbill.getLong("yrpg_business.id"), i);
                    }
                } else {
                    // Without a trip request number only the shared expense item is set; business
                    // and product stay as pushed.
                    if ("".equals(oabillnum)) {
                        //对公项目
                        //携程作为公共的费用项目编辑
                        DynamicObject expenseitemedit = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "number", new QFilter[]{new QFilter("number", "=", "EXP014.012")});
                        this.getModel().setValue("yrpg_expenseitemed", expenseitemedit, i);
                    } else {
                        if (tripreqbill != null) {
                            this.getModel().setValue("yrpg_expenseitemed", tripreqbill.getLong("yrpg_tripexpenseitem.id"), i);
                            this.getModel().setValue("yrpg_costelem", tripreqbill.getLong("yrpg_costelem.id"), i);
                            this.getModel().setValue("yrpg_product", tripreqbill.getLong("yrpg_product.id"), i);
                            this.getModel().setValue("yrpg_business", tripreqbill.getLong("yrpg_business.id"), i);
                        }
                    }
                }
                // The request type is copied only when a trip request was actually found, so an
                // unmatched number leaves it unchanged.
                if (!"".equals(oabillnum) && tripreqbill != null) {
                    this.getModel().setValue("yrpg_reqbilltype", tripreqbill.getString("yrpg_type.number"), i);
                }
                Date audidate = checkingbill.getDate("auditdate");

                //成本要素
                if (tripreqbill == null) {
                    // A fixed cost element is the fallback whenever no trip request was found,
                    // including rows that have a number with no match.
                    DynamicObject costelem = BusinessDataServiceHelper.loadSingleFromCache("yrpg_costelem", "number", new QFilter[]{new QFilter("number", "=", "FY020101")});
                    this.getModel().setValue("yrpg_costelem", costelem, i);
                }
                //成本中心
                Long costcenter = checkingbill.getLong("std_costcenter.id");
                this.getModel().setValue("yrpg_costcenter", costcenter, i);
                //是否携带出差申请单
                if ("".equals(oabillnum)) {
                    // The flag follows the presence of a request number, not whether the request
                    // was found.
                    this.getModel().setValue("yrpg_ishavereqbill", false, i);

                } else {
                    this.getModel().setValue("yrpg_ishavereqbill", true, i);

                }

            }
            // 3.更新界面
            this.getView().updateView("entryentity");

        }
    }

    /**
     * Derives tax figures for a row from its own amount or from the cached settlement and train
     * order rows, writing straight into the entry object rather than through the model. It relies
     * on setInnitDat having run and returns early whenever a source value is missing or zero.
     */
    private void setEntryAmount(Long checkingbillid, DynamicObject entry) {
        logger.info("设置付款申请金额");
        String serviceitem = entry.getString("serviceitem");
        String entryOperationtype = entry.getString("entry_operationtype");
        BigDecimal actentryamount = entry.getBigDecimal("actentryamount");
        if ("3".equals(entryOperationtype)) {
            DynamicObject user = entry.getDynamicObject("user");
            if (user != null && "汇联易集成机器人".equals(user.getString("name"))) {
                // Backs a 6% tax out of a tax-inclusive amount: for 106.00, 106.00 × 0.06 / 1.06 =
                // 6.00 at scale 2, leaving 100.00 as the untaxed amount.
                BigDecimal tax = actentryamount.multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06), 2, BigDecimal.ROUND_HALF_UP);
                entry.set("taxrate", BigDecimal.valueOf(6));
                entry.set("taxamount", tax);
                entry.set("notaxoriamount", actentryamount.subtract(tax));
            }
        }
        // Train and hotel handling applies only to rows whose service item is TICKET.
        if ("TICKET".equals(serviceitem)) {
            if ("4".equals(entryOperationtype)) {
                DynamicObject erTraincheckingbill = checkingBillMap.getOrDefault("er_traincheckingbill", new HashMap<>()).get(checkingbillid);
                if (erTraincheckingbill != null) {
                    String ordernum = erTraincheckingbill.getString("allorderbase.ordernum");
                    if (StringUtils.isEmpty(ordernum)) {
                        return;
                    }
                    logger.info("设置付款申请订单号" + ordernum);
                    DynamicObject er_trainbill = orderBillMap.get(ordernum);
                    if (er_trainbill != null) {
                        /*计算公式 ticketprice / (1 + 税率) * 税率*/
                        BigDecimal ticketprice = er_trainbill.getBigDecimal("ticketprice");
                        BigDecimal ticketpriceCheck = erTraincheckingbill.getBigDecimal("ticketprice");
                        BigDecimal taxrate = entry.getBigDecimal("taxrate");
                        BigDecimal orderamounttax = erTraincheckingbill.getBigDecimal("orderamounttax");
                        // Both the settlement price and the order price must be non-zero,
                        // otherwise nothing on the row is changed.
                        if (ticketpriceCheck == null || ticketpriceCheck.compareTo(BigDecimal.ZERO) == 0 || ticketprice == null || ticketprice.compareTo(BigDecimal.ZERO) == 0) {
                            return;
                        }
                        // The tax is derived only when the settlement carries no tax amount and
                        // the row has a percentage rate, for example a settlement price of 109 at
                        // rate 9 gives 109 / 1.09 = 100.000000 × 0.09 = 9.00. The untaxed amount
                        // is then the order price minus that tax.
                        if (orderamounttax == null || orderamounttax.compareTo(BigDecimal.ZERO) == 0) {
                            if (taxrate != null && taxrate.compareTo(BigDecimal.ZERO) != 0) {
                                orderamounttax = ticketpriceCheck.divide(BigDecimal.ONE.add(taxrate.divide(BigDecimal.valueOf(100))), 6, BigDecimal.ROUND_HALF_UP).multiply(taxrate.divide(BigDecimal.valueOf(100))).setScale(2, BigDecimal.ROUND_HALF_UP);
                                entry.set("taxamount", orderamounttax);
                                entry.set("notaxoriamount", ticketprice.subtract(orderamounttax));
                            }
                        }
                        //票面金额
                        entry.set("yrpg_pmje", ticketprice);
                        logger.info("设置付款申请yrpg_pmje" + ticketprice);
                        // Face tax uses the order price with the same formula: 218 at rate 9 gives
                        // 18.00. The transferred-out amount set below is that face tax minus the
                        // row's taxamount, e.g. 18.00 − 9.00 = 9.00.
                        if (taxrate != null && taxrate.compareTo(BigDecimal.ZERO) != 0 && ticketprice != null && ticketprice.compareTo(BigDecimal.ZERO) != 0) {
                            logger.info("设置付款申请taxrate" + ticketprice  + "/" + BigDecimal.ONE.add(taxrate)+ "*" +taxrate);
                            BigDecimal tax = ticketprice.divide(BigDecimal.ONE.add(taxrate.divide(BigDecimal.valueOf(100))), 6, BigDecimal.ROUND_HALF_UP).multiply(taxrate.divide(BigDecimal.valueOf(100))).setScale(2, BigDecimal.ROUND_HALF_UP);
                            entry.set("yrpg_pmse", tax);
                            logger.info("设置付款申请yrpg_pmse" + tax);
                            //转出金额
                            entry.set("yrpg_zcje", tax.subtract(entry.getBigDecimal("taxamount")));
                            logger.info("设置付款申请yrpg_zcje" + tax.subtract(entry.getBigDecimal("taxamount")));
                        }
                    }
                }
            } else if ("1".equals(entryOperationtype)) {

                // For hotels only a billing type of "2" is acted on, marking the row with
                // yrpg_sfzp; any other value leaves the flag as it was.
                DynamicObject hotelcheckingbill = checkingBillMap.getOrDefault("er_hotelcheckingbill", new HashMap<>()).get(checkingbillid);
                if (hotelcheckingbill != null) {
                    //计费类型
                    String pricebillingtype = hotelcheckingbill.getString("pricebillingtype");
                    logger.info("设置付款申请订单号pricebillingtype" + pricebillingtype);
                    if ("2".equals(pricebillingtype)) {
                        entry.set("yrpg_sfzp", true);
                    }
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);

        String key = e.getItemKey();
        // Records the click time on the header before the submit operation proceeds.
        if ("bar_submit".equals(key)) {
            Date nowDate = new Date();
            this.getModel().setValue("yrpg_bgdate", nowDate);
        }
    }

    /**
     * Two-phase loader: the first loop collects settlement ids per entity as null placeholders,
     * and the second loop queries each entity and fills those placeholders. While doing so it
     * gathers the trip request and train order numbers to fetch next. Any row count mismatch
     * throws KDBizException and stops the bind.
     */
    private void setInnitDat(DynamicObjectCollection entryentity) {
        for (DynamicObject entry : entryentity) {
            String entryOperationtype = entry.getString("entry_operationtype");
            Long checkingbillid = entry.getLong("checkingbillid");

            // 判断操作类型
            String checkingbilltype = null;
            if ("2".equals(entryOperationtype)) {
                checkingbilltype = "er_planecheckingbill";
            } else if ("3".equals(entryOperationtype)) {
                checkingbilltype = "er_vehiclecheckingbill";
            } else if ("1".equals(entryOperationtype)) {
                checkingbilltype = "er_hotelcheckingbill";
            } else if ("4".equals(entryOperationtype)) {
                checkingbilltype = "er_traincheckingbill";
            } else if ("5".equals(entryOperationtype)) {
                checkingbilltype = "er_mealcheckingbill";
            }
            // 费用类别
            if (StringUtils.isEmpty(checkingbilltype) && "5".equals(entryOperationtype)) {
                checkingbilltype = "er_mealcheckingbill";
            }
            HashMap<Long, DynamicObject> innerMap;
            // Reuses the id set of an entity already seen so that rows of the same type share one
            // query; repeated ids collapse into one key.
            if (checkingBillMap.containsKey(checkingbilltype)) {
                innerMap = checkingBillMap.get(checkingbilltype);
            } else {
                innerMap = new HashMap<>();
            }
            // 如果单据key不为0时才赋值
            if (!(checkingbillid == null || checkingbillid == 0L)) {
                innerMap.put(checkingbillid, null);
                checkingBillMap.put(checkingbilltype, innerMap);
            }
        }
        //查询所有结算单
        for (String key : checkingBillMap.keySet()) {
            HashMap<Long, DynamicObject> hashMap = checkingBillMap.get(key);
            Set<Long> ids = hashMap.keySet();
            logger.info("查询到的结算单id.size:" + ids.size());
            String selectStr = select;
            // Entities with a listed select get their own field list; the rest fall back to the
            // shared select.
            if (billTypeSelectMap.containsKey(key)) {
                selectStr = billTypeSelectMap.get(key);
            }
            DynamicObjectCollection checkingBills = QueryServiceHelper.query(key, selectStr, new QFilter[]{new QFilter("id", QCP.in, ids)});
            // 判断自己是否全部都查询到
            if (ids.size() != checkingBills.size()) {
                throw new KDBizException("查询商旅结算单异常");
            }
            for (DynamicObject checkingBill : checkingBills) {
                hashMap.put(checkingBill.getLong("id"), checkingBill);
                if (null != checkingBill) {
                    if ("er_traincheckingbill".equals(key)) {
                        //火车票
                        String ordernum = checkingBill.getString("allorderbase.ordernum");
                        if (!StringUtils.isEmpty(ordernum)) {
                            orderBillMap.put(ordernum, null);
                        }
                    }
                    //查出差申请所有单
                    String oabillnum = checkingBill.getString("oabillnum") == null ? "" : checkingBill.getString("oabillnum");
                    if (!StringUtils.isEmpty(oabillnum)) {
                        tripReqBillMap.put(oabillnum, null);
                    }
                }
            }
            // These two lookups sit inside the per-entity loop, so each pass re-queries every trip
            // request number and train order number gathered so far, and the count checks cover
            // all of them.
            Set<String> billNos = tripReqBillMap.keySet();
            logger.info("查询到的出差申请单billNos.size:" + billNos.size());
            // 查询所有单子;
            DynamicObjectCollection tripReqBills = QueryServiceHelper.query("er_tripreqbill", billTypeSelectMap.get("er_tripreqbill"), new QFilter[]{new QFilter("billno", QCP.in, billNos)});
            if (billNos.size() != tripReqBills.size()) {
                throw new KDBizException("查询商旅结算单异常");
            }
            for (DynamicObject tripReqBill : tripReqBills) {
                tripReqBillMap.put(tripReqBill.getString("billno"), tripReqBill);
            }

            Set<String> oderNos = orderBillMap.keySet();
            logger.info("查询到的出差申请单oderNos.size:" + oderNos.size());
            // 查询所有单子;
            DynamicObjectCollection oderBills = QueryServiceHelper.query("er_trainbill", billTypeSelectMap.get("er_trainbill"), new QFilter[]{new QFilter("ordernum", QCP.in, oderNos)});
            // A null result is counted as zero rows, so it passes only when no train order numbers
            // were collected.
            int siz = 0;
            if (oderBills != null) {
                siz = oderBills.size();
            }
            if (oderNos.size() != siz) {
                throw new KDBizException("查询火车订单异常");
            }
            for (DynamicObject oderBill : oderBills) {
                orderBillMap.put(oderBill.getString("ordernum"), oderBill);
            }
        }
    }

}
