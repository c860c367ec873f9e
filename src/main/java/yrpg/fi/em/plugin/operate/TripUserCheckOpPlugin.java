/*
 * Before the operation's transaction runs, each bill whose expense item is named 差旅费 has its
 * invoice passengers checked against the travellers on its trip rows. Traveller names and the last
 * three characters of their ID numbers are gathered from every trip row. Each invoice row with a
 * passenger name must then match one of those names and, when its ID number has at least three
 * characters, one of those suffixes. The first mismatch throws KDBizException and stops the check.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

/**
 * 费用项目为差旅费时,校验发票中的旅客及其身份证号是否在行程信息出差人中
 */
public class TripUserCheckOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_tripexpenseitem");//费用项目
        e.getFieldKeys().add("tripentry.travelers");//行程信息
        e.getFieldKeys().add("tripentry.startdate");//行程信息
        e.getFieldKeys().add("tripentry.enddate");//行程信息
        e.getFieldKeys().add("invoiceentry.passengername");//发票信息
        e.getFieldKeys().add("invoiceentry.customeridnumber");//发票信息
        e.getFieldKeys().add("invoiceentry.invoicedate");//发票信息
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        //判断发票中的旅客是否属于行程的出差人
        for (DynamicObject dataEntity : e.getDataEntities()) {

            //判断费用项目是否为差旅费,事前申请不一定录入费用项目,做为非空处理
            DynamicObject item =  dataEntity.getDynamicObject("yrpg_tripexpenseitem");
            // A null item, or any other item name, skips every check for the bill.
            if(item != null && "差旅费".equals(item.getString("name"))){

                //定义行程信息数据集
                List<String> travelersList = new ArrayList<>();
                List<String> travelsIdList = new ArrayList<>();

                DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
                Date beginDate = null;
                Date endDate = null;
                // Takes the first trip row's dates as the seed for the range loop below.
                for (DynamicObject row : tripEntry) {
                    beginDate = row.getDate("startdate");
                    endDate = row.getDate("enddate");
                    break;
                }

                for (DynamicObject row : tripEntry) {

                    DynamicObjectCollection travelers = row.getDynamicObjectCollection("travelers");
                    for (DynamicObject traveler : travelers) {
                        DynamicObject fbasedataid = traveler.getDynamicObject("fbasedataid");
                        String name = fbasedataid.getString("name");
                        String idcard = fbasedataid.getString("idcard");
                        // Only the last three characters of each ID number are kept; shorter ID
                        // numbers add no suffix, but the name is still added.
                        if(idcard.length() >= 3) {
                            String number = idcard.substring(idcard.length() - 3);
                            travelsIdList.add(number);
                        }
                        travelersList.add(name);
                    }

                    //获取出差日期范围
                    if (row.getDate("startdate").before(beginDate)) {
                        beginDate = row.getDate("startdate");
                    }
                    if (row.getDate("enddate").after(endDate)) {
                        endDate = row.getDate("enddate");
                    }
                }

                //判断发票中的旅客是否在出差人里面
                DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject row : invoiceentry) {
                    //判断旅客是否为空,如果为空,则不进行旅客判断
                    String passengername = row.getString("passengername");
                    // Invoice rows with an empty passenger name are skipped entirely, including
                    // their ID check.
                    if(passengername.isEmpty()){
                        continue;
                    }

                    //判断旅客是否在出差人里面
                    if(!travelersList.contains(passengername)){
                        // Name and ID suffix are checked separately, so they may match different
                        // travellers. For example, a suffix 12X passes if any traveller's ID ends
                        // in 12X.
                        throw new KDBizException("旅客不在行程信息出差人中！");
                    }

                    //判断发票身份证号码的后三位是否在出差人中
                    String idcard = row.getString("customeridnumber");
                    // ID numbers shorter than three characters are not checked.
                    if(idcard.length() >= 3){
                        String number = idcard.substring(idcard.length() - 3);
                        if(!travelsIdList.contains(number)){
                            throw new KDBizException("旅客身份证号不在行程信息出差人中！");
                        }
                    }
                }
            }
        }
    }
}
