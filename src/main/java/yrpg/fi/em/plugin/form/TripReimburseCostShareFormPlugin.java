/*
 * Fills and totals the cost-share rows (yrpg_shareinfoentry) of a trip reimbursement from the
 * order amounts in its trip entries, and does so only when yrpg_isnohistory is set. afterBindData
 * locks the share grid for bills without several cost centers and recalculates bills created by
 * push. propertyChanged recalculates and relabels when any of six amount or expense fields
 * changes, and afterDoOperation relabels after deletehotelshare. setDefaultShareAmount loads order
 * bills by order number to collect service fees, sums amounts per traveler, then writes either one
 * row per traveler or only the first row, and setAmountLabel shows the grand total.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class TripReimburseCostShareFormPlugin extends AbstractFormPlugin implements Plugin {
    private static Log logger = LogFactory.getLog(TripReimburseCostShareFormPlugin.class);
    private static String TOOlBAR = "yrpg_caspayinfo_toolbar";
    private static String HOTEL_SHARE = "yrpg_hotelshare";
    private static String SHARE_INFO_ENTRY = "yrpg_shareinfoentry";
    private static String IS_HOTEL_SHARE = "yrpg_ishotelshare";
    private static String TRIP_USER = "yrpg_tripuser";
    private static String HOTEL_BILL = "yrpg_hotelbill";
    private static String IS_MULT_COST_CENTER = "yrpg_ismultcostcenter";

    @Override
    public void afterBindData(EventObject e) {
        // 获取当前分摊数据包
        DynamicObject bill = getModel().getDataEntity(true);
        //多次分摊不加载带出数据
        if (bill.getBoolean("yrpg_isnohistory")) {
            //如果没有多个费用中心，锁定分摊信息
            if (!bill.getBoolean(IS_MULT_COST_CENTER))
                this.getView().setEnable(false, SHARE_INFO_ENTRY);
            // isPushChanged marks a bill just produced by a push from another bill, and only such
            // bills get their share rows recomputed from the trip entries.
            boolean isPushChanged = bill.getDataEntityState().isPushChanged();
            // 如果是下推生成的分摊单，重新加载分摊信息分录，汇总处理其中的数据
            if (isPushChanged) {
                setDefaultShareAmount(bill);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // 触发字段
        BasedataEdit tripUser = (BasedataEdit) this.getView().getControl(TRIP_USER);
        RefBillEdit hotelBill = (RefBillEdit) this.getView().getControl(HOTEL_BILL);
        this.addItemClickListeners(new String[] {TOOlBAR});
        this.addClickListeners(new String[] {HOTEL_SHARE});
    }
    
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject bill = getModel().getDataEntity(true);
        //多次分摊不加载带出数据
        if (!bill.getBoolean("yrpg_isnohistory"))
            return;
        String name = e.getProperty().getName();
		// Only these six fields trigger a recalculation, under the same yrpg_isnohistory gate as
		// on bind.
		if (StringUtils.equals(name, "yrpg_hotelamount") || StringUtils.equals(name, "amount")
				|| StringUtils.equals(name, "yrpg_nomonthamount") || StringUtils.equals(name, "orientryappamount")
				|| StringUtils.equals(name, "expenseitem")||StringUtils.equals(name, "orientryamount")) {
			setDefaultShareAmount(bill);
			setAmountLabel();
		}
		
        
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        DynamicObject bill = getModel().getDataEntity(true);
        //多次分摊不加载带出数据
        if (!bill.getBoolean("yrpg_isnohistory"))
            return;
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // The deletehotelshare operation refreshes only the total label; the share amounts are not
        // recomputed here.
        if(StringUtils.equals(operateKey, "deletehotelshare"))
            setAmountLabel();
    }
        
    /**
     * 默认加载带出数据
     * @param bill 带出明细数据对象
     */
    private void setDefaultShareAmount(DynamicObject bill) {
        // trainMap, airTicketMap and serverMap are keyed by the traveler id read from each order
        // bill, so amounts for one traveler add up across entries.
        HashMap<Long, BigDecimal> trainMap = new HashMap<Long, BigDecimal>();
        HashMap<Long, BigDecimal> airTicketMap = new HashMap<Long, BigDecimal>();
        BigDecimal trainAmount = BigDecimal.ZERO;
        BigDecimal airTicketAmount = BigDecimal.ZERO;
        BigDecimal hotelAmount = BigDecimal.ZERO;
        BigDecimal otherAmount = BigDecimal.ZERO;
        HashMap<Long, BigDecimal> serverMap = new HashMap<Long, BigDecimal>();
        HashMap<String, BigDecimal> hotelServerAmountMap = new HashMap<>();
        BigDecimal serverTotalAmount = BigDecimal.ZERO;
        // 是否分摊
        boolean  isShare = bill.getBoolean("yrpg_ismultcostcenter");
        //从原始票据获取金额
        for (DynamicObject tripEntry :  bill.getDynamicObjectCollection("tripentry")){            
            for (DynamicObject entryEntity : tripEntry.getDynamicObjectCollection("entryentity")) {
                String orderNum = entryEntity.getString("ordernum");               
                // A missing orientryappamount counts as zero.
                BigDecimal amount = ( entryEntity.getBigDecimal(  "orientryappamount") == null ? 
                                        BigDecimal.ZERO : entryEntity.getBigDecimal("orientryappamount"));
                
                // Rows without an order number count as other expenses and are never looked up as
                // orders.
                if (StringUtils.isEmpty(orderNum))
                    otherAmount = otherAmount.add(amount);
                else {
                    DynamicObject expenseItem = entryEntity.getDynamicObject("expenseitem");
                    
                    Long trip2traveler = null;
                    QFilter filter = new QFilter("ordernum", "=", orderNum);
                    DynamicObject orderBill = null;
                    BigDecimal serviceFee = BigDecimal.ZERO;
                    
                    // The expense item's longnumber picks the order bill: 001 loads er_planebill,
                    // 006 loads er_trainbill, 002 loads er_hotelbill. Any other value, or no
                    // expense item, loads nothing and leaves the service fee at zero.
                    switch (expenseItem == null ? "" : expenseItem.getString("longnumber")) {
                        case "001":
                            // The order is found by its order number, and only servicefee and the
                            // traveler reference used as the map key are read.
                            orderBill = BusinessDataServiceHelper.loadSingle("er_planebill", "servicefee,sourcetravelerid", filter.toArray());
                            serviceFee = orderBill.getBigDecimal("servicefee");
                            trip2traveler = orderBill.getDynamicObject("sourcetravelerid").getLong("id");
                            airTicketAmount = airTicketAmount.add(amount);
                            airTicketMap.put(trip2traveler, airTicketMap.get(trip2traveler) == null ? amount : airTicketMap.get(trip2traveler).add(amount));
                            serverMap.put(trip2traveler, serverMap.get(trip2traveler) == null ? serviceFee : serverMap.get(trip2traveler).add(serviceFee));
                        break;
                        case "006":
                            orderBill = BusinessDataServiceHelper.loadSingle("er_trainbill", "servicefee,passeger", filter.toArray());
                            serviceFee = orderBill.getBigDecimal("servicefee");
                            trip2traveler = orderBill.getDynamicObject("passeger").getLong("id");
                            trainAmount = trainAmount.add(amount);
                            trainMap.put(trip2traveler, trainMap.get(trip2traveler) == null ? amount : trainMap.get(trip2traveler).add(amount));
                            serverMap.put(trip2traveler, serverMap.get(trip2traveler) == null ? serviceFee : serverMap.get(trip2traveler).add(serviceFee));
                        break;
                        case "002":
                            orderBill = BusinessDataServiceHelper.loadSingle("er_hotelbill", "servicefee,sourcetravelerid", filter.toArray());
                            serviceFee = orderBill.getBigDecimal("servicefee");
                            // Hotel fees are kept per order number rather than per traveler and
                            // count only toward serverTotalAmount. In the multi-cost-center path,
                            // hotel rows take their amounts from the row itself.
                            hotelServerAmountMap.put(orderNum, serviceFee);
                            hotelAmount = hotelAmount.add(amount);
                        break;
                        default:
                    }
                    // Every entry with an order number adds its service fee to the total that the
                    // single-row path uses.
                    serverTotalAmount = serverTotalAmount.add(serviceFee);
                }
            }
        }
       
        DynamicObjectCollection shareInfoEntries = bill.getDynamicObjectCollection(SHARE_INFO_ENTRY);
        if(isShare) {
            int j = 0;
            for (DynamicObject entry : shareInfoEntries) {                   
                // 非酒店分摊行：按出差人汇总火车、飞机及服务费
                if(!entry.getBoolean(IS_HOTEL_SHARE)) {
                    // Each non-hotel row looks up its traveler's train, plane and service sums by
                    // the yrpg_tripuser id.
                    long id = entry.getDynamicObject(TRIP_USER).getLong("id");
                    logger.info("@@@"+entry.getDynamicObject(TRIP_USER).getString("name")+"(火车):"+trainMap.get(id));
                    logger.info("@@@"+entry.getDynamicObject(TRIP_USER).getString("name")+"(飞机):"+airTicketMap.get(id));
                    // Here otherAmount is replaced by the row's own yrpg_nomonthamount, so the sum
                    // gathered from entries without order numbers does not reach these rows.
                    otherAmount = entry.getBigDecimal("yrpg_nomonthamount")==null?BigDecimal.ZERO:
						entry.getBigDecimal("yrpg_nomonthamount");
                    entry.set("yrpg_trainamount", trainMap.get(id));
                    entry.set("yrpg_airticketamount", airTicketMap.get(id));
                    // The row total adds train, plane, other and service fee, with missing values
                    // as zero; e.g. train 200, plane 800, other 50 and fee 30 give 1080.
                    entry.set("yrpg_sumamount", (trainMap.get(id)==null?BigDecimal.ZERO:trainMap.get(id))
                            .add(airTicketMap.get(id)==null?BigDecimal.ZERO:airTicketMap.get(id)).add(otherAmount)
    						.add(serverMap.get(id)==null?BigDecimal.ZERO:serverMap.get(id)));
                    entry.set("yrpg_serviceamount", serverMap.get(id));
                }else {
                	// 酒店不帶出直接合計总攤
                	DynamicObject hotelBill = entry.getDynamicObject(HOTEL_BILL);
                	// If yrpg_hotelamount is null the total is zero; otherwise it is the hotel
                	// amount plus the service amount, with a missing service amount as zero, e.g.
                	// 300 and 20 give 320.
                	hotelAmount = entry.getBigDecimal("yrpg_hotelamount")==null?BigDecimal.ZERO:
						entry.getBigDecimal("yrpg_hotelamount").add(entry.getBigDecimal("yrpg_serviceamount")
						==null?BigDecimal.ZERO:entry.getBigDecimal("yrpg_serviceamount"));
                	entry.set("yrpg_sumamount",hotelAmount);
                }
                j++;
            }
        }else {
            //非多分摊单只用第一行分摊信息
            shareInfoEntries.get(0).set("yrpg_trainamount", trainAmount);
            shareInfoEntries.get(0).set("yrpg_airticketamount", airTicketAmount);
            shareInfoEntries.get(0).set("yrpg_hotelamount", hotelAmount); 
            shareInfoEntries.get(0).set("yrpg_nomonthamount", otherAmount);
            shareInfoEntries.get(0).set("yrpg_sumamount", trainAmount.add(airTicketAmount).add(hotelAmount).add(otherAmount));
            shareInfoEntries.get(0).set("yrpg_serviceamount", serverTotalAmount);
        }
        // The cache is updated before the share grid is redrawn, so the view shows the values set
        // directly on the data entity.
        getModel().updateCache();
        this.getView().updateView(SHARE_INFO_ENTRY);
    }
    
    /**
     * Sums the other, hotel, train and plane amounts over all share rows, leaving out service
     * amounts and row totals, and shows the result in yrpg_labelap1 if that control exists; e.g.
     * rows with 100 and 50 show ￥150.0.
     */
    private void setAmountLabel() {
        Control control = getView().getControl("yrpg_labelap1");
		if (control != null) {
			BigDecimal amount = BigDecimal.ZERO;
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SHARE_INFO_ENTRY);
			if (entryEntity != null && entryEntity.size() > 0) {
				for (DynamicObject object : entryEntity) {
					amount = amount.add(object.getBigDecimal("yrpg_nomonthamount")==null?BigDecimal.ZERO:object.getBigDecimal("yrpg_nomonthamount"));
					amount = amount.add(object.getBigDecimal("yrpg_hotelamount")==null?BigDecimal.ZERO:object.getBigDecimal("yrpg_hotelamount"));
					amount = amount.add(object.getBigDecimal("yrpg_trainamount")==null?BigDecimal.ZERO:object.getBigDecimal("yrpg_trainamount"));
					amount = amount.add(object.getBigDecimal("yrpg_airticketamount")==null?BigDecimal.ZERO:object.getBigDecimal("yrpg_airticketamount"));
				}
			}
			((Label) control).setText("￥" + amount.doubleValue());
		}
    }

}
