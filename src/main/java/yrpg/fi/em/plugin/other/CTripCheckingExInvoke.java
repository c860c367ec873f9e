/*
 * After the base class saves Ctrip statement details, each detail gets its cost center and five
 * related fields filled in, and is saved again. If an OA request number is present, the
 * er_tripreqbill with that billno supplies all six values. If that gives no cost center, the
 * booker is looked up in yrpg_usercostcentermap: by name for operation types "6", "2" and "4", and
 * by sourcebookedid for "1" and "5". A detail is written back and saved only when some cost center
 * was found.
 */
package yrpg.fi.em.plugin.other;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCheckingInvoke;

public class CTripCheckingExInvoke extends CTripCheckingInvoke {
    private static final Log logger = LogFactory.getLog(CTripCheckingExInvoke.class);

    /**
     * 各类对账单整单和明细数据保存完毕后的处理
     *
     * 关联OA申请单里面的成本中心、预算类型、费用项目、业务类型、产品类型、费用科目等字段，然后回写到自己对应的字段中
     * 其中成本中心又分2类，【OA申请单号不为空的，通过OA申请单号去查找对应的申请单上的成本中心带出】和【OA申请单号为空或匹配不到申请单的，通过预定人去成本人员表里面反查成本中心】
     *
     * @param checkingbillDetailMapping 明细数据DataMap<原始订单号，明细DataEntity>
     */
    @Override
    protected void handleAfterSave(Map<String, DynamicObject> checkingbillDetailMapping) {
        // The base save handling runs first, so these fields are set on details it has already
        // handled.
        super.handleAfterSave(checkingbillDetailMapping);
        for(String key : checkingbillDetailMapping.keySet()){
            DynamicObject dynamicObject = checkingbillDetailMapping.get(key);

            DynamicObject costCenter = null; //成本中心
            DynamicObject yrpg_bgtype = null;//预算类型
            DynamicObject yrpg_tripexpenseitem = null;//费用项目
            DynamicObject yrpg_business = null;//业务类型
            DynamicObject yrpg_product = null;//产品类型
            DynamicObject yrpg_costelem = null;//费用科目

            String oabillnum = dynamicObject.getString("oabillnum");//OA申请单号
            String ordernum = dynamicObject.getString("ordernum");//原始订单号
            //1、当OA申请单号不为空的时候，反查
            if(!StringUtils.isEmpty(oabillnum)){
                QFilter numFilter = new QFilter("billno", "=", oabillnum);
                logger.info(numFilter+"结算单赋值成本中心、预算类型");
                DynamicObject tripreqbill = BusinessDataServiceHelper.loadSingleFromCache("er_tripreqbill","billno,std_costcenter,yrpg_bgtype,yrpg_costelem,yrpg_product,yrpg_business,yrpg_tripexpenseitem", new QFilter[]{numFilter});
                // If no request bill matches, all six values stay null and the cost center is
                // looked up by person below.
                if(tripreqbill!=null){
                    logger.info(numFilter+"结算单获取申请单"+tripreqbill.getString("billno"));
                    //取出申请单的成本中心值
                    costCenter = tripreqbill.getDynamicObject("std_costcenter");
                    yrpg_bgtype = tripreqbill.getDynamicObject("yrpg_bgtype");
                    yrpg_tripexpenseitem = tripreqbill.getDynamicObject("yrpg_tripexpenseitem");
                    yrpg_business = tripreqbill.getDynamicObject("yrpg_business");
                    yrpg_product = tripreqbill.getDynamicObject("yrpg_product");
                    yrpg_costelem = tripreqbill.getDynamicObject("yrpg_costelem");
                }
            }

            //2、当OA申请单号为空的时候,哪怕是有OA申请单号也可能因匹配不到申请单而走下方通过人员去查找的逻辑
            if(costCenter==null){
                DynamicObject sourcebookedid = null;
                // Any exception while reading sourcebookedid leaves it null. The lookup by id then
                // does not happen.
                try{
                    sourcebookedid = dynamicObject.getDynamicObject("sourcebookedid");
                }catch (Exception e){

                }
                logger.info(ordernum+"结算单预定人："+sourcebookedid);

                //3、按不同业务类型分别获取预定人
                String operationtype = dynamicObject.getString("operationtype");
                QFilter userFilter = null;
                // Operation types are compared as strings. Any type other than 6, 2, 4, 1 or 5
                // leaves userFilter null, so no cost center is found for it.
                if("6".equals(operationtype)){//【火车】按预定人名称查找
                    logger.info(ordernum+"火车结算单预定人："+dynamicObject.getString("bookedname"));
                    userFilter = new QFilter("yrpg_user.name", "=", dynamicObject.getString("bookedname"));
                }else if("2".equals(operationtype)||"4".equals(operationtype)){//【机票】
                    try{
                        String bookedid = dynamicObject.getString("bookedname");
                        logger.info(ordernum+"机票结算单预定人："+bookedid);
                        userFilter = new QFilter("yrpg_user.name", "=", bookedid);
                    }catch (Exception e){

                    }
                }else if("1".equals(operationtype)||"5".equals(operationtype)){//按预定人ID查找
                    // For types "1" and "5" without a booker object, userFilter stays null.
                    if(sourcebookedid!=null){
                        userFilter = new QFilter("yrpg_user.id", "=", sourcebookedid.getPkValue());
                    }
                }

                //4、成本中心赋值
                if(userFilter!=null){
                    DynamicObject usercostcentermap = BusinessDataServiceHelper.loadSingleFromCache("yrpg_usercostcentermap", new QFilter[]{userFilter});
                    if(usercostcentermap!=null){
                        costCenter = usercostcentermap.getDynamicObject("yrpg_costcenter");
                    }
                }
            }

            //5、赋值+保存
            if(costCenter!=null){
                dynamicObject.set("std_costcenter",costCenter);//成本中心
                dynamicObject.set("yrpg_bgtype",yrpg_bgtype);//预算类型
                dynamicObject.set("yrpg_tripexpenseitem",yrpg_tripexpenseitem);//费用项目
                dynamicObject.set("yrpg_business",yrpg_business);//业务类型
                dynamicObject.set("yrpg_product",yrpg_product);//产品类型
                dynamicObject.set("yrpg_costelem",yrpg_costelem);//费用科目
                // Saves each detail on its own, one call per matched detail.
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            }

        }
    }
}
