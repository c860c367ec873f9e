// Stand-in of the Kingdee Cosmic platform: EPM parameters, read from the store (epm_param: number, value).
package kd.epm.eb.common.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ParamServiceHelper {

    private ParamServiceHelper() {
    }

    /** The parameter's value, or defaultValue when it is not set. */
    public static String queryParam(String number, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_param", "value", new QFilter("number", "=", number).toArray());
        String value = row == null ? null : row.getString("value");
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
