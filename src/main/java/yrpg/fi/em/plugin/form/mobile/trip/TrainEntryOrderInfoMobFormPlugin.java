/*
 * Fills a mobile form's order entry with train orders when it is opened from the unconfirmed bill
 * info form. The opener passes billNo, currencyId and isReimburse as custom parameters.
 * afterCreateNewData fetches the matching orders through CommonServiceHelper and appends one
 * orderentry row per order. initOrder then copies each order's fields into its row. When the
 * parent form is any other, the entry stays empty.
 */
package yrpg.fi.em.plugin.form.mobile.trip;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class TrainEntryOrderInfoMobFormPlugin
  extends AbstractMobFormPlugin
{
  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    Map<String, Object> mapCustomParam = showParameter.getCustomParams();

    String billNo = (String)mapCustomParam.get("billNo");
    String parentFormId = this.getView().getFormShowParameter().getParentFormId();
    String orderformid = null;
    DynamicObjectCollection orderInfos = null;
    DynamicObject orderInfo = null;
    IDataModel model = this.getModel();
    if ("er_unconfirmbillinfo".equalsIgnoreCase(parentFormId))
    {
      // The list holds only the train bill form id; each id gets its own fetch and its own block
      // of appended rows.
      List<String> orderformidList = new ArrayList<>(4);
      orderformidList.add("er_trainbill");
      // currencyId must be passed as an Integer; a missing key throws on unboxing, and the same
      // holds for isReimburse below.
      int currencyId = ((Integer)mapCustomParam.get("currencyId"));
      int index;
      for (int i = 0; i < orderformidList.size(); i++) {
        orderformid = (String)orderformidList.get(i);
        boolean isReimburse = ((Boolean)mapCustomParam.get("isReimburse")).booleanValue();
        orderInfos = CommonServiceHelper.getTripOrderByNumber(orderformid, billNo, isReimburse);
        
        // New rows start at the current row count, so rows from an earlier pass are kept: with 2
        // rows present and 3 orders, rows 2, 3 and 4 are filled while orderIndex runs 0 to 2.
        int initIndex = 0;
        initIndex += model.getEntryRowCount("orderentry");
        int initOrderCount = orderInfos.size();
        initOrderCount += initIndex;
        
        if (initOrderCount > 0)
        {
          int orderIndex = 0;
          for (index = initIndex; index < initOrderCount; index++) {
            orderInfo = orderInfos.get(orderIndex);
            orderIndex++;
            model.createNewEntryRow("orderentry");
            // The int currency id is turned into a Long through its string form before it is
            // stored in the row's currency field.
            model.setValue("currency", Long.valueOf(Long.parseLong(String.valueOf(currencyId))), index);
            model.setValue("isReimburse", Boolean.valueOf(isReimburse), index);
            this.initOrder(model, orderInfo, orderformid, index);
          }
        }
      }
    }
  }
  
  private void initOrder(IDataModel model, DynamicObject orderInfo, String orderformid, int index)
  {
    // The form id is written even when orderInfo is null, so the row still records which kind of
    // order it holds.
    model.setValue("orderformid", orderformid, index);
    if (orderInfo != null)
    {
      Object totalamount = orderInfo.get("totalamount");
      String orderNum = orderInfo.getString("orderNum");
      String orderstatus = orderInfo.getString("orderstatus");
      String time = null;
      String tocityname = null;
      Date landingtime = null;
      
      // Dates and cities are filled only for train orders; amount, order number, status, server
      // and parent order number are set for any form id.
      if ("er_trainbill".equalsIgnoreCase(orderformid))
      {
        model.setValue("title", ResManager.loadKDString("火车订单编号", "TripReimburseEntryOrderInfo_0", "fi-er-formplugin", new Object[0]), index);
        // time holds the departure city, not a time; it is written to fromcityname below.
        landingtime = orderInfo.getDate("departtime");
        time = orderInfo.getString("departcity");
        tocityname = orderInfo.getString("arrivecity");
        
        model.setValue("startdate", landingtime, index);
        model.setValue("enddate", orderInfo.getDate("arrivetime"), index);
        model.setValue("fromcityname", time, index);
        model.setValue("tocityname", tocityname, index);
      }
      
      model.setValue("totalamount", totalamount, index);
      model.setValue("orderNum", orderNum, index);
      model.setValue("orderstatus", orderstatus, index);
      
      model.setValue("server", orderInfo.getString("server"), index);
      model.setValue("oriordernum", orderInfo.getString("parentordernum"), index);
    }
  }
}
