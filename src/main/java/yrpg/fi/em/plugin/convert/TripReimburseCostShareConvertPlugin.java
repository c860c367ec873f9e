/*
 * Appends per-traveller hotel cost-sharing rows to the share-info entry of each converted target
 * bill after field mapping. For qualifying bills, the source bill's number is used to load the
 * related er_hotelbill records. buildOrderMap fills two nested maps (parent order number to order
 * number to summed amounts) with room and service amounts from completed type "T" records, keyed
 * by the type "O" orders they match. setEntries then nets each "O" order against those sums and
 * builds a new row for each traveller whose net amount is non-zero. The new rows are collected
 * separately and added to the entry only after all hotel records are processed.
 */
package yrpg.fi.em.plugin.convert;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Conversion plugin that only overrides afterFieldMapping, so it runs after source fields have
 * been copied into the target bills.
 */
public class TripReimburseCostShareConvertPlugin extends AbstractConvertPlugIn {
    private static Log logger = LogFactory.getLog(TripReimburseCostShareConvertPlugin.class);

    /**
     * 字段映射完成后监听
     *
     * @param e
     */
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        String sourceEntityNumber = getSrcMainType().getName();
        // Only data entities of the target main entity are processed; one conversion can yield
        // several target bills.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            //非无申请单，则不处理
            if (!targetBill.getBoolean("yrpg_isnohistory")) {
                continue;
            }
            //非多成本中心业务，则不处理
            if (!targetBill.getBoolean("yrpg_ismultcostcenter")) {
                continue;
            }
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("yrpg_shareinfoentry");
            // Requires the share-info entry to have at least one row; the first row's yrpg_billid
            // is taken as the source bill id for the whole bill and must parse as a long.
            String billId = entries.get(0).getString("yrpg_billid");
            //获取申请单信息
            DynamicObject reqBill = BusinessDataServiceHelper.loadSingle(sourceEntityNumber
                    , "billno", new QFilter[]{new QFilter("id", "=", Long.parseLong(billId))});
            String reqNumber = reqBill.getString("billno");
            // Hotel records are linked to the source bill by its bill number through oabillnum,
            // not by id.
            QFilter qFilter = new QFilter("oabillnum", "=", reqNumber);
            //根据申请单信息获取三方单信息
            DynamicObject[] erHotelbills = BusinessDataServiceHelper.load("er_hotelbill"
                    , "sourcetravelerid,servicefee,orderstatus,ordertype,ordernum,roomamount,id,billno,totalamount,parentordernum"
                    , qFilter.toArray());
            //存订单与金额项次显示的关联，便于金额的分摊
            HashMap<String, HashMap<String, BigDecimal>> parentordMap = new HashMap<>();
            HashMap<String, HashMap<String, BigDecimal>> parentorSeverMap = new HashMap<>();
            // Both maps must be filled before setEntries, which reads an accumulator for every "O"
            // order and expects it to exist.
            buildOrderMap(erHotelbills, parentordMap, parentorSeverMap);
            // New rows go into a separate collection so the entry is not changed while the maps
            // and traveller lookup built from it are in use.
            DynamicObjectCollection collection = new DynamicObjectCollection();
            // Indexes existing share rows by traveller id; if two rows share a traveller, the
            // later row replaces the earlier one in the map.
            HashMap<Long, DynamicObject> tripUserMap = entries.stream()
                    .collect(HashMap::new,
                            (map, row) -> map.put(row.getDynamicObject("yrpg_tripuser").getLong("id"),row),
                            HashMap::putAll);
            setEntries(erHotelbills,parentordMap,parentorSeverMap,tripUserMap,billId,collection);
            // Appends rather than replaces, so the mapped rows stay and the hotel rows follow
            // them.
            entries.addAll(collection);

        }
    }

    /***
     * 建立订单号与金额项次的关联
     * @param erHotelbills
     * @param parentordMap
     * @param parentorSeverMap
     */
    private void buildOrderMap(DynamicObject[] erHotelbills
            ,HashMap<String, HashMap<String, BigDecimal>> parentordMap
            ,HashMap<String, HashMap<String, BigDecimal>> parentorSeverMap){
        // First pass: gives every "O" order a zero accumulator under its parent order in both
        // maps; a repeated order number under the same parent reuses one key.
        for (DynamicObject hotel : erHotelbills) {
            String ordernum = hotel.getString("ordernum");
            String parentordernum = hotel.getString("parentordernum");
            String ordertype = hotel.getString("ordertype");
            if ("O".equals(ordertype)) {
                if (parentordMap.containsKey(parentordernum)) {
                    parentordMap.get(parentordernum).put(ordernum, BigDecimal.ZERO);
                } else {
                    HashMap<String, BigDecimal> map = new HashMap<>();
                    map.put(ordernum, BigDecimal.ZERO);
                    parentordMap.put(parentordernum, map);
                }
                if (parentorSeverMap.containsKey(parentordernum)) {
                    parentorSeverMap.get(parentordernum).put(ordernum, BigDecimal.ZERO);
                } else {
                    HashMap<String, BigDecimal> map = new HashMap<>();
                    map.put(ordernum, BigDecimal.ZERO);
                    parentorSeverMap.put(parentordernum, map);
                }
            }
        }
        // Second pass runs only after all "O" keys exist, so a "T" record is matched whatever its
        // position in the array.
        for (DynamicObject hotel : erHotelbills) {
            String ordernum = hotel.getString("ordernum");
            String parentordernum = hotel.getString("parentordernum");
            String ordertype = hotel.getString("ordertype");
            String orderstatus = hotel.getString("orderstatus");
            // Only "T" records whose status is "10" add to the sums; other statuses are ignored.
            if ("T".equals(ordertype) && "10".equals(orderstatus)) {
                BigDecimal roomamount = hotel.getBigDecimal("roomamount");
                BigDecimal servicefee = hotel.getBigDecimal("servicefee");
                for (String parentKey : parentordMap.keySet()) {
                    if (parentKey.equals(parentordernum)) {
                        for (String orderKey : parentordMap.get(parentKey).keySet()) {
                            // Substring match: a "T" order number adds its amounts to every "O"
                            // order key under the same parent that it contains, e.g. key "A1"
                            // collects from "A1-R".
                            if (ordernum.contains(orderKey)) {
                                parentordMap.get(parentKey).put(orderKey,
                                        parentordMap.get(parentKey).get(orderKey).add(roomamount));
                                parentorSeverMap.get(parentKey).put(orderKey,
                                        parentorSeverMap.get(parentKey).get(orderKey).add(servicefee));
                            }
                        }
                    }
                }
            }
        }
    }
    /***
     * 设置单据体字段
     * @param erHotelbills
     * @param parentordMap
     * @param parentorSeverMap
     * @param tripUserMap
     * @param billId
     * @param collection
     */
    private void setEntries(DynamicObject[] erHotelbills
            ,HashMap<String, HashMap<String, BigDecimal>> parentordMap
            ,HashMap<String, HashMap<String, BigDecimal>> parentorSeverMap
            ,HashMap<Long, DynamicObject> tripUserMap
            ,String billId
            ,DynamicObjectCollection collection){
        // Only "O" records yield rows; "T" records act only through the sums built in
        // buildOrderMap.
        for (DynamicObject hotel : erHotelbills) {
            String ordertype = hotel.getString("ordertype");
            if ("O".equals(ordertype)) {
                String ordernum = hotel.getString("ordernum");
                String parentordernum = hotel.getString("parentordernum");
                BigDecimal roomamount = hotel.getBigDecimal("roomamount");
                BigDecimal servicefee = hotel.getBigDecimal("servicefee");
                // Always present for an "O" record, because the first pass of buildOrderMap
                // created this key for it.
                BigDecimal backRoomAmount = parentordMap.get(parentordernum).get(ordernum);
                BigDecimal backServiceAmount = parentorSeverMap.get(parentordernum).get(ordernum);
                //相等时说明退款金额已对冲
                if (backRoomAmount.add(roomamount).compareTo(BigDecimal.ZERO) != 0
                        || backServiceAmount.add(servicefee).compareTo(BigDecimal.ZERO) != 0){
                    // A row is built when either the room or the service net is non-zero. Example:
                    // room 300 with a matched refund of -300, service 20 with -20, nets to 0 and
                    // 0, so no row; a refund of -100 instead leaves 200 and the row is kept.
                    DynamicObject traveler = hotel.getDynamicObject("sourcetravelerid");
                    // Hotel records are tied to share rows only by traveller id; the cost centre
                    // and department come from that share row.
                    DynamicObject entry = tripUserMap.get(traveler.getLong("id"));
                    //出行人不在分摊信息中，不分摊
                    if (entry == null) {
                        continue;
                    }
                    // The new row takes the entry's own row type, so it has the same fields as the
                    // existing share rows.
                    DynamicObject newRow = new DynamicObject(entry.getDynamicObjectType());
                    newRow.set("yrpg_billid", billId);
                    newRow.set("yrpg_entryid", entry.getString("yrpg_entryid"));
                    newRow.set("yrpg_tripuser", entry.getDynamicObject("yrpg_tripuser"));
                    newRow.set("yrpg_costcenter", entry.getDynamicObject("yrpg_costcenter"));
                    newRow.set("yrpg_dept", entry.getDynamicObject("yrpg_dept"));
                    newRow.set("yrpg_hotelbill", hotel);
                    newRow.set("yrpg_ishotelshare", true);
                    // yrpg_holtelamount and yrpg_hotelamount both receive the net room amount.
                    newRow.set("yrpg_holtelamount", backRoomAmount.add(roomamount));
                    newRow.set("yrpg_hotelamount", backRoomAmount.add(roomamount));
                    newRow.set("yrpg_serviceamount", backServiceAmount.add(servicefee));
                    // The matched sums are stored on their own so the gross amount can be seen
                    // next to the net.
                    newRow.set("yrpg_backroomamount", backRoomAmount);
                    newRow.set("yrpg_backserviceamount", backServiceAmount);
                    collection.add(newRow);
                }
            }
        }
    }
}
