// Stand-in of the Kingdee Cosmic platform: a plug-in of a save open API.
package kd.bos.openapi.api.plugin;

import java.util.List;
import java.util.Map;

public interface ApiSavePlugin {

    /** The request's rows, changed before they are saved. */
    default List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> reqData) {
        return reqData;
    }
}
