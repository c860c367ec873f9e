/*
 * For query requests whose data has sourcesys "purf", the filter is replaced by an id filter on
 * the contract found upstream of the cas_paybill with billno businessno. Other requests pass their
 * incoming filter straight to the default getFilter.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.druid.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 合同单查询接口扩展
 * 来源系统为purf时，按付款单单据号(businessno)反查上游合同
 *
 */
public class ContractBillQueryApiOp  implements ApiQueryPlugin {

    @Override
    public QFilter getFilter(QFilter filter, Map<String, Object> reqData) {
        // 0 means no contract found yet. It stays 0 unless an er_contractbill source is traced.
        Long contractId = 0L;
        HashMap data = (HashMap) reqData.get("data");
        String businessNo = (String)data.get("businessno");
        String sourceSys = (String)data.get("sourcesys");
        if(StringUtils.equals(sourceSys,"purf")){
            //1、根据业务单据号查到付款单ID
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id",new QFilter[]{new QFilter("billno", "=", businessNo)});
            if(payBill==null)
                throw new KDBizException("根据业务单据号，未查询到对应业务单据！");
            long id = payBill.getLong("id");
            //2、再去找付款单的上游单据
            Map<String, HashSet<Long>> srcBills =BFTrackerServiceHelper.findSourceBills("cas_paybill", new Long[]{id});
            for(String name : srcBills.keySet()){
                if(StringUtils.equals(name, "er_contractbill")){
                    // If several contract ids are linked, the last one the set yields is kept.
                    for(Long aLong : srcBills.get(name)){
                        contractId = aLong;
                    }
                }
            }
            if(contractId==null || contractId==0)
                throw new KDBizException("根据业务单据号未查询到合同信息，请联系星瀚方检查单据关联关系！（付款单号查上游报销类单据，报销类单据查上游合同）");
            //3、重新设置filter和条件
            data.put("id",contractId);//将传入参数id赋值为报销单的上游合同id
            filter = new QFilter("id","=",contractId);
        }

        return ApiQueryPlugin.super.getFilter(filter, reqData);
    }



}
