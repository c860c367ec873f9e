/*
 * Blocks the save of a trip-confirmation form when any trip line breaks the allowance rules.
 * beforeClick intercepts btn_save and walks the rows of the tripentry entry in order. The first
 * failing rule throws a KDBizException, which aborts the click and shows its message, so later
 * rows are not checked. Every row needs a departure, a destination and an allowance type. Types D,
 * B, C and A then add their own city checks, and type D also checks the in-city traffic area
 * against the most recently audited travel allowance bill.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 *@Description：行程确认单提交前校验
 */
public class CheckBeforeCityTripConfirmMobBillPlugin extends AbstractMobBillPlugIn {
    private static final String BTN_SAVE_KEY = "btn_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_save");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(BTN_SAVE_KEY, source.getKey())) {
            // An empty tripentry passes without any check.
            DynamicObjectCollection tripentry = this.getModel().getEntryEntity("tripentry");
            for (DynamicObject bill : tripentry) {
                //校验-行程明细录入为空
                DynamicObject from = bill.getDynamicObject("from");
                DynamicObject to = bill.getDynamicObject("to");
                if (from == null || to == null) {
                    throw new KDBizException("请先选择出发地与目的地！");
                }
                //补助与城市不符合
                String allowancetype = bill.getString("yrpg_allowancetype");
                // Only null is rejected here. Any value other than A, B, C or D skips every branch
                // below and the row passes.
                if (allowancetype == null) {
                    throw new KDBizException("请选择补助类型！");
                }
                if ("D".equals(allowancetype)) {
                    //市内交通地域仅限市内出差（D型）补助适用
                    DynamicObject bgtype = bill.getDynamicObject("yrpg_bgtype1");
                    if (bgtype == null) {
                        throw new KDBizException("请先选择预算类型！");
                    }
                    String bgtypeno = bgtype.getString("number");
                    String tocity = bill.getDynamicObject("to").getString("number");
                    // All yrpg_travelallowancebill records are loaded, newest audit date first,
                    // and only the first one's id is used below. The load runs before the LX002
                    // test, so it happens for each type D row.
                    DynamicObject[] travels = BusinessDataServiceHelper.load("yrpg_travelallowancebill", "id,auditdate", null, "auditdate desc");
                    String travellocation = bill.getString("yrpg_travellocation");
                    if (!"LX002".equals(bgtypeno)) { //LX002 以外的预算类型按最新审核的通勤补助单校验市内交通地域
                        // If no travel allowance bill exists, only this non-empty check applies
                        // and any area is accepted.
                        if (StringUtils.isEmpty(travellocation)) {
                            throw new KDBizException("市内交通地域未填写");
                        }
                        if (travels.length > 0) {
                            QFilter idFilter = new QFilter("id", "=", travels[0].get("id"));
                            QFilter cityFilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", "=", tocity); //目的地
                            QFilter locationFilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", "=", travellocation); //市内交通地域
                            QFilter[] cityentryfilters = new QFilter[]{cityFilter, locationFilter, idFilter};
                            // The three filters are combined with AND. They return city-entry rows
                            // of that single bill whose city number equals the destination's and
                            // whose area equals the entered one. An empty result means this city
                            // and area pair is not listed on the latest bill.
                            DynamicObjectCollection cityentrys = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_cityentryentity.id", cityentryfilters);
                            if (cityentrys.size() == 0) {
                                throw new KDBizException("市内交通地域填写错误，请检查后确认");
                            }
                        }
                    }
                    //市内出发地需为目的地所在城市
                    String fromcity = bill.getDynamicObject("from").getString("number");
                    // This runs for every budget type, LX002 included. Cities are compared by
                    // their number field.
                    if (!fromcity.equals(tocity)) {
                        throw new KDBizException("市内出差出发地与目的地须为同一个城市，请检查后确认");
                    }
                }
                if ("B".equals(allowancetype)) {
                    //终点城市仅限泰州市
                    String tocityname = bill.getDynamicObject("to").getString("name");
                    if (!"泰州市".equals(tocityname)) {
                        throw new KDBizException("常驻地出差（泰州内）目的地须为泰州市，请检查后确认");
                    }
                }
                if ("C".equals(allowancetype)) {
                    //不可选终点城市为泰州市
                    String tocityname = bill.getDynamicObject("to").getString("name");
                    if ("泰州市".equals(tocityname)) {
                        throw new KDBizException("常驻地出差（泰州外）目的地不可为泰州市，请检查后确认");
                    }
                }
                if ("A".equals(allowancetype)) {
                    //跨市出差出发地与目的地城市不同
                    if (bill.getDynamicObject("from") != null && bill.getDynamicObject("to") != null) {
                        String fromcity = bill.getDynamicObject("from").getString("number");
                        String tocity = bill.getDynamicObject("to").getString("number");
                        // This is the reverse of the type D rule: the same city number at both
                        // ends is rejected.
                        if (fromcity.equals(tocity)) {
                            throw new KDBizException("跨市出差出发地与目的地须为不同城市，请检查后确认");
                        }
                    }
                }
            }
        }
    }
}
