/*
 * Limits the list to the current user's cost centers and drops a company condition from the merged
 * filters. The user's yrpg_costcentermapping record supplies the cost center ids, which become an
 * "in" filter on std_costcenter.id. The combined filter is then logged.
 */
package yrpg.fi.em.plugin.other;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 结算单-关联申请单-显示对应成本中心的业务
 *
 */
public class BaseDataRuleCommonFilterListPlugin extends AbstractListPlugin {
  // 日志
  private static Log log = LogFactory.getLog(BaseDataRuleCommonFilterListPlugin.class);


  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);

    long currUserId = RequestContext.get().getCurrUserId();
    Set<Object> pkIds = new HashSet<>();
    DynamicObject mapObj =
            BusinessDataServiceHelper.loadSingle("yrpg_costcentermapping",
                    "yrpg_user,yrpg_entryentity,yrpg_entryentity.yrpg_costcenterfield",new QFilter[]{new QFilter("yrpg_user","=",currUserId)});
    // If the user has no mapping record, no cost center filter is added and the list is not
    // narrowed by cost center.
    if(mapObj!=null){
      for(DynamicObject entry : mapObj.getDynamicObjectCollection("yrpg_entryentity")){
        if(entry.getDynamicObject("yrpg_costcenterfield")!=null){
          pkIds.add(entry.getDynamicObject("yrpg_costcenterfield").getLong("id"));
        }
      }
      // Skipped when no entry holds a cost center, so an empty "in" set is never added. For
      // example, entries with cost centers 11 and 12 give std_costcenter.id in (11, 12).
      if (pkIds.size() > 0) {
        QFilter curFilter = new QFilter("std_costcenter.id", "in", pkIds);
        e.getQFilters().add(curFilter);
      }
    }

    //排除掉多余的company条件
    List<QFilter> mergeQFilters = e.getMergeQFilters();
    e.getMainOrgQFilter();
    for(QFilter mergeQFilter : mergeQFilters){
      if(mergeQFilter!=null){
        // Looks at the nested conditions of each merged filter. Only the first one on property
        // "company" is removed; the break also ends the loop right after the removal.
        List<QFilter.QFilterNest> nests = mergeQFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests){
          String property = nest.getFilter().getProperty();
          if("company".equals(property)){
            nest.remove();
            break;
          }
        }
      }
    }


    logFinalFilter(e);
  }
  /**
   * ANDs the event's filters together only to build one log line. With no filters it logs "null".
   */
  private void logFinalFilter(SetFilterEvent e){
    QFilter finalFilter = null;
    List<QFilter> finalFilterArr = e.getQFilters();
    if (finalFilterArr != null && !finalFilterArr.isEmpty()){
      for (QFilter q :  finalFilterArr){
        if (finalFilter == null){
          finalFilter = q;
        } else {
          finalFilter = finalFilter.and(q);
        }
      }
    }

    String resultStr = "null";
    if (finalFilter!=null){
      resultStr = finalFilter.toCurrentString();
    }
    log.info("@@结算单列表过滤: " + resultStr);
  }


}
