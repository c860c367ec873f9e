// Stand-in of the Kingdee Cosmic platform: a plug-in of a query open API.
package kd.bos.openapi.api.plugin;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface ApiQueryPlugin {

    /** The filter of the query, given the one built from the request. */
    default QFilter getFilter(QFilter filter, Map<String, Object> reqData) {
        return filter;
    }
}
