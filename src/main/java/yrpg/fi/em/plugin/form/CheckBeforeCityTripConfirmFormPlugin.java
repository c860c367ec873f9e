/*
 * Checks the travel allowance type against the origin and destination cities when the btnok
 * control is clicked. A failed rule throws a business exception, which ends the click handling.
 * Type D requires the same city at both ends. When a travel location is filled in, type D also
 * requires the first allowance bill in descending auditdate order to list the destination city
 * with that location. Type B requires the destination name to equal the fixed city name in the
 * check, type C forbids that name, and type A requires different cities.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class CheckBeforeCityTripConfirmFormPlugin extends AbstractFormPlugin implements Plugin {
    private static final String KEY_TEXTFIELD1 = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{KEY_TEXTFIELD1});

    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control)evt.getSource();
        if(StringUtils.equals(KEY_TEXTFIELD1,source.getKey())){
            DynamicObject bill = getModel().getDataEntity(true);
            String allowancetype = bill.getString("yrpg_allowancetype");
            if("D".equals(allowancetype)){
                String tocity = bill.getDynamicObject("to").getString("number");
                String travellocation  = bill.getString("yrpg_travellocation");
                // Loads every travel allowance bill ordered by auditdate descending. Only the
                // first one is used as the reference list of cities and locations.
                DynamicObject[] travels = BusinessDataServiceHelper.load("yrpg_travelallowancebill", "id,auditdate", null,"auditdate desc");
                // An empty travel location, or no allowance bill at all, skips the location check
                // but not the same-city check below.
                if(!StringUtils.isEmpty(travellocation) && travels.length>0){
                    QFilter idFilter = new QFilter("id", QCP.equals, travels[0].get("id"));
                    QFilter cityFilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", QCP.equals, tocity);
                    QFilter locationFilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", QCP.equals, travellocation);
                    // The query filters on that bill's id, a city entry whose city number equals
                    // the destination number, and a location equal to the entered one. An empty
                    // result is treated as a wrong location.
                    QFilter[] cityentryfilters = {cityFilter,locationFilter,idFilter};
                    DynamicObjectCollection cityentrys = QueryServiceHelper.query("yrpg_travelallowancebill", "auditdate,yrpg_cityentryentity.id", cityentryfilters);
                    if(cityentrys.size()==0){
                        throw new KDBizException("市内交通地域填写错误，请检查后确认");
                    }
                }
                String fromcity = bill.getDynamicObject("from").getString("number");
                // Cities are compared by number, while types B and C below compare the destination
                // by name.
                if(!fromcity.equals(tocity)){
                    throw new KDBizException("市内出差出发地与目的地须为同一个城市，请检查后确认");
                }
            }
            if("B".equals(allowancetype)){
                String tocityname = bill.getDynamicObject("to").getString("name");
                if(!"泰州市".equals(tocityname)){
                    throw new KDBizException("常驻地出差（泰州内）目的地须为泰州市，请检查后确认");
                }
            }
            if("C".equals(allowancetype)){
                String tocityname = bill.getDynamicObject("to").getString("name");
                if("泰州市".equals(tocityname)){
                    throw new KDBizException("常驻地出差（泰州外）目的地不可为泰州市，请检查后确认");
                }
            }
            if("A".equals(allowancetype)){
                String fromcity = bill.getDynamicObject("from").getString("number");
                String tocity = bill.getDynamicObject("to").getString("number");
                if(fromcity.equals(tocity)){
                    throw new KDBizException("跨市出差出发地与目的地须为不同城市，请检查后确认");
                }
            }
        }
    }

}
