/*
 * Stops the operation when a trip confirmation row ends before an order found through XieChengUtil
 * for the same user. Only bills whose yrpg_bgtype number is "002" are checked. For each row of
 * yrpg_tripconfirmentry, it sends the bill number as JourneyNo, reads orderEndTimeList from the
 * result, and compares each matching user's endTime with the row's yrpg_enddate. A later endTime
 * sets flag, and the row then throws with its 1-based position.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.common.XieChengUtil;

public class CheckXieChengOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] billobjs = e.getDataEntities();
        // Order end times are parsed at day precision with this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        boolean flag = false;
        for(DynamicObject billobj : billobjs) {
            DynamicObject billobjType = billobj.getDynamicObject("yrpg_bgtype");
            if("002".equals(billobjType.getString("number"))) {
                String billno = billobj.getString("billno");
                DynamicObjectCollection tripconfirmentrys = billobj.getDynamicObjectCollection("yrpg_tripconfirmentry");
                if(tripconfirmentrys.size()>0) {
                    for(int i = 0 ;i < tripconfirmentrys.size();i++) {
                        DynamicObject tripconfirmentry = tripconfirmentrys.get(i);
                        DynamicObject user = tripconfirmentry.getDynamicObject("yrpg_user");
                        // The request carries only the bill number, so every row sends the same
                        // query. The rows differ only in which user's orders they match.
                        JSONObject jsonBody = new JSONObject();
                        jsonBody.put("JourneyNo",billno);
                        try {
                            JSONObject result = XieChengUtil.getXieChengOrderInfo(jsonBody);
                            JSONArray orderEndTimeList = result.getJSONArray("orderEndTimeList");
                            for(int n=0 ;n<orderEndTimeList.size();n++) {
                                // Orders are matched by comparing userId with the row user's
                                // number.
                                if(orderEndTimeList.getJSONObject(n).getString("userId").equals(user.getString("number"))){
                                    if(tripconfirmentry.getDate("yrpg_enddate").before((sdf.parse(orderEndTimeList.getJSONObject(n).getString("endTime"))))) {
                                        flag = true;
                                    }
                                }
                            }
                        } catch(Exception e1) {
                        }
                        if(flag) {
                            // The row number in the message is 1-based (i + 1).
                            throw new KDBizException("行程确认信息分录" + (i +1) + "中结束日期之后还存在携程商旅订单" );
                        }
                    }
                }
            }

        }
    }
}
