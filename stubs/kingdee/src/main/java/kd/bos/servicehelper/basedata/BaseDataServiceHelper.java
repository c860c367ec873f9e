// Stand-in of the Kingdee Cosmic platform: base-data control; the stand-in shares all base data with every org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter of the records the org may use: all of them, since use rights are not kept. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", "=", 1);
    }
}
