/*
 * Rewrites budget occupation write-off requests before save: each entry row carries source-system
 * bill and entry ids, which are replaced by the id and entry id of the matching yrpg_bgoccupy
 * record from the NEWERP source system. Any row without a match aborts the whole request with a
 * business exception.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class bgOccupySaveApiSavePlugin implements ApiSavePlugin {

    private static final Log logger = LogFactory.getLog(bgOccupySaveApiSavePlugin.class);

    @Override
    public List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> pkList) {
        for (Map<String, Object> objectMap : pkList) {
            // Each record must carry an "entryentity" list castable to ArrayList; otherwise the
            // cast or the loop throws.
            ArrayList<Map<String, Object>> entryentity = (ArrayList<Map<String, Object>>) objectMap.get("entryentity");
            for (Map<String, Object> map : entryentity) {

                // String.valueOf turns a missing key into the text "null", which is then used as
                // the filter value.
                String sourceapplybillid = String.valueOf(map.get("yrpg_sourceapplybillid"));
                String sourceapplyentryid = String.valueOf(map.get("yrpg_sourceapplyentryid"));
                QFilter qFilter = new QFilter("yrpg_sourcesysid", "=", sourceapplybillid)
                        .and(new QFilter("yrpg_sourcesys.number", "=", "NEWERP"))
                        .and(new QFilter("entryentity.yrpg_sourcesysentryid", "=", sourceapplyentryid));
                logger.info(qFilter.toString());
                DynamicObject yrpgBgoccupy =
                        QueryServiceHelper.queryOne("yrpg_bgoccupy", "id,entryentity", qFilter.toArray());

                if (yrpgBgoccupy == null) {
                    throw new KDBizException("未查询到需要冲销的指标占用单!");
                }

                String id = yrpgBgoccupy.getString("id");
                String entryId = yrpgBgoccupy.getString("entryentity");
                // An entry id of "0" or an empty id is treated as no match and rejected.
                if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(entryId) && !"0".equals(entryId)) map.put("yrpg_sourceapplybillid", id);
                else throw new KDBizException("未查询到需要冲销的指标占用单或分录行!");

                map.put("yrpg_sourceapplyentryid", entryId);
            }
        }
        return pkList;
    }
}
