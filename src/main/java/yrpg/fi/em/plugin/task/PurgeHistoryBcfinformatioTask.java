/*
 * Deletes yrpg_bfinformations records created two or more years ago whose yrpg_isuse flag is
 * false, and does nothing when metadata for that number is absent. The ids are queried first with
 * both filters and then deleted by id.
 */
package yrpg.fi.em.plugin.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

//定时删除创建时间在两年前且未使用的历史数据
public class PurgeHistoryBcfinformatioTask extends AbstractTask {
	/**
	 * This is the form number used by the metadata check, the query and the delete.
	 */
	private String billName="yrpg_bfinformations";
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // checkNumber reports whether metadata with this number exists, so the task returns
        // without querying when it does not.
        boolean isExist = MetadataDao.checkNumber(billName);
        if (!isExist) {
            return;
        }
		// 获取当前日期
		Calendar calendar = Calendar.getInstance();
		// 减去两年
		calendar.add(Calendar.YEAR, -2);

		// 获取结果日期
		Date twoYearsAgo = calendar.getTime();
        // The cutoff includes the exact instant two years before now. Records with yrpg_isuse true
        // are kept.
        DynamicObjectCollection query = QueryServiceHelper.query(billName, "id",
				new QFilter[] { new QFilter("yrpg_createtime","<=",twoYearsAgo),new QFilter("yrpg_isuse","=",Boolean.FALSE) });
        // An empty result skips the delete call.
        if(query.size()>0){
            Set<Long> ids = query.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            DeleteServiceHelper.delete(billName, new QFilter[] { new QFilter("id","in",ids) });
        }

    }
}
