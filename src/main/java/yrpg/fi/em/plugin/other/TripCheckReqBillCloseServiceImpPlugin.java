/*
 * Decides whether a travel request bill may be closed, acting only on the "closebill" operation,
 * by loading every travel order (plane, hotel, vehicle, train, meal) whose oabillnum equals the
 * bill number. Plane, hotel, vehicle and meal orders block closing if any remain outside their
 * excluded statuses. Train orders are checked in two passes: one groups them by supplier and
 * parent order, and one requires each chain to end in status "3". Once all checks pass, all linked
 * orders are reloaded without status filters and handed to isCloseable, which may mark them
 * approved and save them, before true is returned.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.er.extpoint.trip.ITripCheckReqBillCloseService;

/**
 * 差旅申请单关闭时校验关联的差旅订单
 */
public class TripCheckReqBillCloseServiceImpPlugin implements ITripCheckReqBillCloseService {

    private static Log logger = LogFactory.getLog(TripCheckReqBillCloseServiceImpPlugin.class);

    @Override
    public Boolean checkReqBillClose(DynamicObject requestBill, String operationkey) {
        // operationkey must be non-null, since equals is called on it directly; any other key
        // returns false at the end.
        if(operationkey.equals("closebill")){
            String billno = requestBill.getString("billno");
            // 机票单
            QFilter qFilter = new QFilter("oabillnum", "=", billno);
            QFilter planeFilter = new QFilter("ticketstatus", "not in",
                    new String[] {"REFOUND"});
            // 酒店单
            QFilter hotelFilter = new QFilter("orderstatus", "not in",
                    new String[] {"10", "14"});
            // 用车单
            QFilter vehicleFilter = new QFilter("orderstatus", "not in",
                    new String[] {"Canceled", "Refunded"});
            // 用餐单
            QFilter mealFilter = new QFilter("orderstatus", "!=", "ALL_REFUND");
            //查询单据
            DynamicObject[][] ordersArray = new DynamicObject[5][0];
            // Shared select list for every load; the train load adds parentordernum, server and
            // orderstatus, which the train pass needs.
            String sic="isreimburse,isapprove,totalamount,oabillnum,ordernum";
            ordersArray[0] = BusinessDataServiceHelper.load(
                    "er_planebill",
                    sic, new QFilter[] {planeFilter, qFilter });
            ordersArray[1] = BusinessDataServiceHelper.load(
                    "er_hotelbill",
                    sic, new QFilter[] {hotelFilter, qFilter });
            ordersArray[2] = BusinessDataServiceHelper.load(
                    "er_vehiclebill",
                    sic, new QFilter[] {vehicleFilter, qFilter });
            ordersArray[3] = BusinessDataServiceHelper.load(
                    "er_trainbill",
                    sic+",parentordernum,server,orderstatus", new QFilter[] {qFilter });
            ordersArray[4] = BusinessDataServiceHelper.load(
                    "er_mealbill",
                    sic, new QFilter[] {mealFilter, qFilter });
            // Index 3 holds train orders, which are loaded without a status filter, so the loop
            // skips them here and they are judged by the train logic below.
            int i = 0;
            // 若其中之一有关联数据,则不允许关闭
            for (DynamicObject[] dynamicObjects : ordersArray) {
                if(i!=3) {
                    if (dynamicObjects != null && dynamicObjects.length > 0) {
                        return false;
                    }
                }
                i++;
            }
            // trainMap holds the last status kept per parent order for one supplier,
            // innitArrayList holds order numbers of root orders for the other, and trainSubMap
            // groups that supplier's child orders under their parent number.
            HashMap<String,String> trainMap=new HashMap<>();
            ArrayList<String> innitArrayList=new ArrayList<String>();
            HashMap<String,ArrayList<DynamicObject>> trainSubMap=new HashMap<>();
            for (DynamicObject trainBill : ordersArray[3]) {
                String parentordernum = trainBill.getString("parentordernum");
                String ordernum =trainBill.getString("ordernum");
                String server = trainBill.getString("server");
                String orderstatus = trainBill.getString("orderstatus");
               if(StringUtils.equals("XIECHENG",server)){
                   //调用了携程类
                   if(!trainMap.containsKey(parentordernum)||!StringUtils.equals(trainMap.get(parentordernum),"3")){
                       trainMap.put(parentordernum,orderstatus);
                   }
               }else if(StringUtils.equals("HUILIANYI",server)){
                   //调用了汇联易类
                   if(StringUtils.isEmpty(parentordernum)){
                       innitArrayList.add(ordernum);
                   }else {
                       if(trainSubMap.containsKey(parentordernum)){
                           ArrayList<DynamicObject> dynamicObjects = trainSubMap.get(parentordernum);
                           dynamicObjects.add(trainBill);
                       }else {
                           ArrayList<DynamicObject> list = new ArrayList<>();
                           list.add(trainBill);
                           trainSubMap.put(parentordernum,list);
                       }
                   }
               }
           }
            // Every root must have children, and at least one child must have status "3" or have
            // its own child with status "3"; any root failing this stops the close.
            for (String parentOrderNum : innitArrayList) {
                if(trainSubMap.containsKey(parentOrderNum)){
                    Boolean isBack=false;
                    for (DynamicObject trainBill : trainSubMap.get(parentOrderNum)) {
                        String ordernum = trainBill.getString("ordernum");
                        String orderstatus = trainBill.getString("orderstatus");
                        if(StringUtils.equals("3",orderstatus)){
                            //有一个已改签
                            isBack=true;
                            continue;
                        }
                        // Scans all train orders for grandchildren whose parent is this child's
                        // ordernum, so a chain two levels deep also counts.
                        for (DynamicObject subOrder : ordersArray[3]) {
                            String subparentordernum = subOrder.getString("parentordernum");
                            String suborderstatus = subOrder.getString("orderstatus");
                            if(StringUtils.equals(subparentordernum,ordernum)&&StringUtils.equals("3",suborderstatus)){
                                isBack=true;
                            }
                        }
                    }

                    if(!isBack){
                        return false;
                    }
                }else {
                    //没有改签,不允许关闭
                    return false;
                }
            }

            // Every parent in trainMap must have kept status "3"; the first other status returns
            // false.
            for (String parentOrderNum : trainMap.keySet()) {
                if(StringUtils.equals(trainMap.get(parentOrderNum),"3")){
                    continue;
                }
                return  false;
            }

            // 接下来需要查表,查看是否都被审核通过
            DynamicObject[][] ordersArray1 = new DynamicObject[5][0];
            // Reloaded with only the bill-number filter, so cancelled or refunded orders are
            // included in the approval step too.
            ordersArray1[0] =BusinessDataServiceHelper.load(
                    "er_planebill",
                    sic, new QFilter[] { qFilter });
            ordersArray1[1] =BusinessDataServiceHelper.load(
                    "er_hotelbill",
                    sic, new QFilter[] { qFilter });
            ordersArray1[2] =BusinessDataServiceHelper.load(
                    "er_vehiclebill",
                    sic, new QFilter[] { qFilter });
            ordersArray1[3] =BusinessDataServiceHelper.load(
                    "er_trainbill",
                    sic, new QFilter[] { qFilter });
            ordersArray1[4] =BusinessDataServiceHelper.load(
                    "er_mealbill",
                    sic, new QFilter[] { qFilter });
            // The result of isCloseable is not used; the method returns true once the checks above
            // pass.
            isCloseable(ordersArray1);
            return true;
        }
        return false;
    }
    /**
     * If any order across all five groups lacks either flag, every loaded order gets isapprove set
     * to "1" and each group is saved with one update call.
     */
    private void isCloseable(DynamicObject[][] ordersArray){
        if(!isAllAudit(ordersArray)){
            for (DynamicObject[] orders : ordersArray) {
                for (DynamicObject order : orders) {
                    order.set("isapprove","1");
                }
                SaveServiceHelper.update(orders);
            }
        }
    }

    private boolean isAllAudit(DynamicObject[][] ordersArray){
        for (DynamicObject[] orders : ordersArray){
            for(DynamicObject order : orders){
                // Returns false on the first order where either isreimburse or isapprove is false;
                // empty groups leave the result true.
                if(!order.getBoolean("isreimburse")||!order.getBoolean("isapprove")){
                    return false;
                }
            }
        }
        return true;
    }


}
