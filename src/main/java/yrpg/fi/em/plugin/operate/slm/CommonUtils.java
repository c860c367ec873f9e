/*
 * Resolves an accounting period for a date when the caller knows the period type by its number
 * rather than its ID. It looks the number up in bd_periodtype and hands the ID to the trip
 * module's CommonUtils, and it forwards the field-set lookup there unchanged.
 */
package yrpg.fi.em.plugin.operate.slm;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用营销公共方法，期间类型按编码（如预算期间 YXQJ）取，其余沿用差旅的公共方法
 */
public class CommonUtils {

    // 获取entityName下所有字段
    public static Set<String> getAllFieldSet(String entityName) {
        return yrpg.fi.em.plugin.operate.trip.CommonUtils.getAllFieldSet(entityName);
    }

    /**
     * 通过日期获取期间
     *
     * @param date             日期
     * @param selectField      查询字段，为空取默认字段
     * @param periodTypeNumber 期间类型编码
     * @return 期间，期间类型不存在时为空
     */
    public static DynamicObject getPeriodByDate(Date date, String selectField, String periodTypeNumber) {
        // Only the id column is read. An unknown number returns null here, before the trip helper
        // is called.
        DynamicObject periodType = QueryServiceHelper.queryOne("bd_periodtype", "id",
                new QFilter[]{new QFilter("number", "=", periodTypeNumber)});
        if (periodType == null) {
            return null;
        }
        return yrpg.fi.em.plugin.operate.trip.CommonUtils.getPeriodByDate(date, selectField, periodType.getLong("id"));
    }
}
