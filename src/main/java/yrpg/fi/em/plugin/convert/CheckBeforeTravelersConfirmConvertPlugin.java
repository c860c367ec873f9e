/*
 * Conversion plugin that checks a trip request's confirmation entries against its travelers before
 * conversion. For each source row it reloads the er_tripreqbill and collects traveler ids from the
 * first tripentry row. It then requires yrpg_tripconfirmentry to be non-empty, to have exactly as
 * many rows as there are collected ids, and to name only users in that list. It throws a
 * KDBizException at the first check that fails.
 */
package yrpg.fi.em.plugin.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckBeforeTravelersConfirmConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> sourceRows = e.getSourceRows();
        for (int i = 0; i < sourceRows.size(); i++) {
            DynamicObject sourceData = sourceRows.get(i);
            long id = sourceData.getLong("id");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "er_tripreqbill");
            //行程分录
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            //分录出差人员
            List<Long> lstUsers = new ArrayList<>();
            // Only the first trip entry is read, so travelers on later trip rows are not counted
            // toward the total.
            DynamicObject tripentry = tripentrys.get(0);
            DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                for(DynamicObject traveler:travelers){
                    DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                    // The user id comes from each traveler row's fbasedataid object, whose primary
                    // key is cast to Long for the list.
                    long baseId = (Long)basedataObj.getPkValue();
                    lstUsers.add(baseId);
                }

            //行程确认信息
            DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
            if(tripconfirmentrys.size()<=0){
                throw new KDBizException("行程确认信息分录为空");
            }

            //出差总人数
            if(tripconfirmentrys.size()>lstUsers.size()){
                throw new KDBizException("行程确认信息分录条数不能大于出差总人数"+lstUsers.size());
            }

            //出差总人数
            if(tripconfirmentrys.size()<lstUsers.size()){
                throw new KDBizException("行程确认信息分录条数小于出差总人数");
            }

            // The count checks run before any user is compared: 3 travelers with 2 confirmation
            // rows already failed above as too few. With the counts equal, travelers 1 and 2 with
            // confirmation users 1 and 3 fail here on user 3.
            for (int j = 0; j < tripconfirmentrys.size(); j++) {
                DynamicObject tripconfirmentry = tripconfirmentrys.get(j);
                DynamicObject user = tripconfirmentry.getDynamicObject("yrpg_user");
                long userNumber = user.getLong("id");
                // Passing a long to contains on a List<Long> autoboxes it to Long, so the ids are
                // compared by value.
                if(!lstUsers.contains(userNumber)){
                    throw new KDBizException("行程确认信息人员中存在非出差人员");
                }
            }
        }
    }
}
