// Stand-in of the Kingdee Cosmic platform: trip helpers; supplier settings read from the store (er_tripservice by number).
package kd.fi.er.business.trip.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TripCommonUtil {

    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)");

    private TripCommonUtil() {
    }

    public static Boolean isEnbleServer(String server) {
        return QueryServiceHelper.exists("er_tripservice",
            new QFilter[]{new QFilter("number", "=", server), new QFilter("enable", "=", true)});
    }

    /** The supplier's settings (url, appkey, reservedfield1..3, ...); empty when it is not set up. */
    public static Map<String, Object> getTripServiceInfo(String server) {
        DynamicObject service = BusinessDataServiceHelper.loadSingle("er_tripservice", new QFilter("number", "=", server).toArray());
        Map<String, Object> info = new LinkedHashMap<>();
        if (service != null) {
            for (String key : service.keys()) {
                info.put(key, service.get(key));
            }
        }
        return info;
    }

    public static Date strToDate(String text, String pattern, Locale locale) {
        try {
            return new SimpleDateFormat(pattern, locale).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String date2TimeStamp(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** A supplier's date text: "/Date(millis...)/", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when blank. */
    public static Date convertToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Matcher ms = MS_DATE.matcher(text);
        if (ms.find()) {
            return new Date(Long.parseLong(ms.group(1)));
        }
        Date date = strToDate(text.trim(), "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return date != null ? date : strToDate(text.trim(), "yyyy-MM-dd", Locale.getDefault());
    }

    /** Booking parameters from a trip request's journey (tripentry); null when it has no journey. */
    public static Map<String, Object> getBusinessSectionInfo(Long reqBillId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(reqBillId, "er_tripreqbill");
        if (bill == null || bill.getDynamicObjectCollection("tripentry").isEmpty()) {
            return null;
        }
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        DynamicObject first = trips.get(0);
        DynamicObject last = trips.get(trips.size() - 1);
        Map<String, Object> info = new HashMap<>();
        info.put("billno", bill.getString("billno"));
        info.put("employeeNumber", bill.getString("applier.number"));
        info.put("fromCity", first.getString("from.name"));
        info.put("toCity", last.getString("to.name"));
        info.put("beginDate", first.getDate("startdate"));
        info.put("endDate", last.getDate("enddate"));
        return info;
    }

    /** Opens the supplier's booking page (er_tripbookpage) in a new tab with the booking parameters. */
    public static void openTripPage(IFormView view, Map<String, Object> paraMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_tripbookpage");
        parameter.setCustomParams(paraMap);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
