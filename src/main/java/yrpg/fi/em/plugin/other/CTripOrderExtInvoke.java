/*
 * Extends the Ctrip train order update. When the settlement ticket's first seat type name is not a
 * key of the standard train seat map, that raw name becomes the model's seat. Mapped names, and
 * orders without settlement ticket info, keep the base class result.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderUpdateInvoke;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;

/**
 *携程订单更新的扩展：补充火车坐席
 */
public class CTripOrderExtInvoke extends CTripOrderUpdateInvoke {
    @Override
    public void handleTrainOrderExtCovert(TrainOrderModel trainOrderModel, JSONObject trainOrderJsonInfo) {
        // The base conversion runs first, so the raw seat name overrides whatever seat it set.
        super.handleTrainOrderExtCovert(trainOrderModel,trainOrderJsonInfo);
        JSONObject traintSettlementTicketInfo = trainOrderJsonInfo.getJSONObject("TrainSettlementTicket");
        if (traintSettlementTicketInfo != null) {
            String firstSeatTypeName = traintSettlementTicketInfo.getString("FirstSeatTypeName");
            //坐席不在标准映射中时，直接使用原始坐席名称
            if(!TTripPropMapping.trainSeatMap().containsKey(firstSeatTypeName)){
                trainOrderModel.setTrainseat(firstSeatTypeName);
            }
        }
    }
}
