// Stand-in of the Kingdee Cosmic platform: pulls Ctrip orders, converts them to order models (ext converts) and saves them.
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.TripSyncLogParam;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;

public class CTripOrderInvoke {

    static final String SEARCH_URL = "https://ct.ctrip.com/switchapi/Order/SearchOrder";

    protected TripSyncLogParam tripSyncLogParam = new TripSyncLogParam();

    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    /**
     * The platform's call: process, then each order of the answer's ItineraryList converted (ext converts called),
     * saved to its order entity by ordernum, handleAfterSave, and the call logged. Returns entity -> ordernum -> order.
     */
    public Map<String, Map<String, DynamicObject>> execute(Map<String, Object> params) {
        tripSyncLogParam.setStatus("B");
        JSONObject answer = process(params);
        Map<String, Map<String, DynamicObject>> saved = new LinkedHashMap<>();
        JSONArray itineraries = answer == null ? null : answer.getJSONArray("ItineraryList");
        for (int i = 0; itineraries != null && i < itineraries.size(); i++) {
            JSONObject itinerary = itineraries.getJSONObject(i);
            for (JSONObject order : list(itinerary, "FlightOrderInfoList")) {
                PlaneOrderModel model = base(new PlaneOrderModel(), order);
                handlePlaneOrderExtCovert(model, order);
                save("er_planebill", model, saved);
            }
            for (JSONObject order : list(itinerary, "HotelOrderInfoList")) {
                HotelOrderModel model = base(new HotelOrderModel(), order);
                handleHotelOrderExtCovert(model, order);
                List<AbstractOrderModel> models = travellers(model, order);
                handleHotelOrderExtCovert(models, order);
                for (AbstractOrderModel m : models) {
                    save("er_hotelbill", m, saved);
                }
            }
            for (JSONObject order : list(itinerary, "TrainOrderInfoList")) {
                TrainOrderModel model = base(new TrainOrderModel(), order);
                handleTrainOrderExtCovert(model, order);
                save("er_trainbill", model, saved);
            }
            for (JSONObject order : list(itinerary, "CarOrderInfoList")) {
                VehicleOrderModel model = base(new VehicleOrderModel(), order);
                handleCarOrderExtCovert(model, order);
                save("er_vehiclebill", model, saved);
            }
            for (JSONObject order : list(itinerary, "MealOrderInfoList")) {
                MealOrderModel model = base(new MealOrderModel(), order);
                handleMealOrderExtCovert(model, order);
                save("er_mealbill", model, saved);
            }
        }
        handleAfterSave(saved);
        TripSyncLogUtils.sendReqSyncMsgNew(Collections.singletonList(tripSyncLogParam), params);
        return saved;
    }

    /** Searches Ctrip's orders (OrderID from orderId/ordernum, JourneyNo from reqnum); null unless Status.Success. */
    protected JSONObject process(Map params) {
        JSONObject post = new JSONObject();
        Object orderId = params.get("orderId") != null ? params.get("orderId") : params.get("ordernum");
        if (orderId != null) {
            post.put("OrderID", orderId);
        }
        if (params.get("reqnum") != null) {
            post.put("JourneyNo", params.get("reqnum"));
        }
        return search(tripSyncLogParam, SEARCH_URL, post);
    }

    static JSONObject search(TripSyncLogParam log, String url, JSONObject post) {
        post.put("Auth", CorpSync.getAuthentification());
        log.setRequesturl(url);
        log.setRequestdata(post);
        String result = HttpServiceHelper.PostData(url, post.toJSONString());
        log.setResponsedata(result);
        JSONObject json = JSONObject.parseObject(result);
        JSONObject status = json == null ? null : json.getJSONObject("Status");
        if (status == null || !status.getBooleanValue("Success")) {
            return null;
        }
        log.setStatus("A");
        return json;
    }

    public void handlePlaneOrderExtCovert(PlaneOrderModel planeOrderModel, JSONObject planeOrderJsonInfo) {
    }

    public void handleHotelOrderExtCovert(HotelOrderModel hotelOrderModel, JSONObject hotelOrderJsonInfo) {
    }

    public void handleHotelOrderExtCovert(List<AbstractOrderModel> hotelOrderModels, JSONObject hotelOrderJsonInfo) {
    }

    public void handleCarOrderExtCovert(VehicleOrderModel carOrderModel, JSONObject carOrderJsonInfo) {
    }

    public void handleTrainOrderExtCovert(TrainOrderModel trainOrderModel, JSONObject trainOrderJsonInfo) {
    }

    public void handleMealOrderExtCovert(MealOrderModel mealOrderModel, JSONObject mealOrderJsonInfo) {
    }

    /** After the orders are saved: entity name -> ordernum -> saved order. */
    protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
    }

    private <T extends AbstractOrderModel> T base(T model, JSONObject order) {
        String orderNum = pick(order, "OrderID", "BasicInfo.OrderID", "BasicInfo.OrderId");
        model.setServer(supplier());
        model.setOrderNum(orderNum);
        model.setParentOrderNum(orderNum);
        model.setOrderType(AbstractOrderModel.OrderType.O);
        model.setOaBillNum(pick(order, "JourneyNo", "BasicInfo.JourneyID", "CorpOrderInfo.JourneyID", "BasicInfo.JourneyNo"));
        model.setSourceBookedId(pick(order, "PreEmployeeID", "BasicInfo.PreEmployeeID", "BasicInfo.EmployeeID"));
        return model;
    }

    /** One hotel model a traveller (ClientInfo), numbered orderNum-1, -2, ... when there are several. */
    private static List<AbstractOrderModel> travellers(HotelOrderModel model, JSONObject order) {
        int count = list(order, "ClientInfo").size();
        List<AbstractOrderModel> models = new ArrayList<>(Collections.singletonList(model));
        for (int j = 1; j < count; j++) {
            try {
                models.add((AbstractOrderModel) model.clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int j = 0; count > 1 && j < count; j++) {
            models.get(j).setOrderNum(model.getProps().get("parentordernum") + "-" + (j + 1));
        }
        return models;
    }

    static List<JSONObject> list(JSONObject parent, String name) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = parent.getJSONArray(name);
        for (int i = 0; array != null && i < array.size(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    /** The first of the dotted paths that has a value. */
    static String pick(JSONObject json, String... paths) {
        for (String path : paths) {
            JSONObject node = json;
            String[] parts = path.split("\\.");
            for (int i = 0; node != null && i < parts.length - 1; i++) {
                node = node.getJSONObject(parts[i]);
            }
            String value = node == null ? null : node.getString(parts[parts.length - 1]);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The saved record of entity with this ordernum, or a new one. */
    static DynamicObject record(String entity, String orderNum) {
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, new QFilter("ordernum", "=", orderNum).toArray());
        return found != null ? found : BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** The bos_user whose number is the supplier's employee id, else the id as given. */
    static Object user(Object employeeId) {
        DynamicObject user = employeeId == null ? null
            : BusinessDataServiceHelper.loadSingle("bos_user", new QFilter("number", "=", employeeId).toArray());
        return user != null ? user : employeeId;
    }

    private void save(String entity, AbstractOrderModel model, Map<String, Map<String, DynamicObject>> saved) {
        DynamicObject order = record(entity, model.getOrderNum());
        for (Map.Entry<String, Object> prop : model.getProps().entrySet()) {
            order.set(prop.getKey(), "sourcebookedid".equals(prop.getKey()) ? user(prop.getValue()) : prop.getValue());
        }
        for (Map.Entry<String, Object> prop : model.getExtPropMap().entrySet()) {
            order.set(prop.getKey(), prop.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        saved.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(model.getOrderNum(), order);
    }
}
