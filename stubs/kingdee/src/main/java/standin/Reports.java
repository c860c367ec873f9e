// Stand-in of the Kingdee Cosmic platform (host side): the platform's report query call on a report's data plug-in (report forms: ReportView).
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

public final class Reports {

    private Reports() {
    }

    /** A filter from pairs of item key and value (multi-select items: a collection of DynamicObjects). */
    public static FilterInfo filter(Object... keyValues) {
        FilterInfo filter = new FilterInfo();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            filter.addFilterItem((String) keyValues[i], keyValues[i + 1]);
        }
        return filter;
    }

    /** The platform's report query: a new data plug-in's query(param, null). */
    public static DataSet query(Class<? extends AbstractReportListDataPlugin> dataPluginClass, FilterInfo filter) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return query(dataPluginClass, param);
    }

    public static DataSet query(Class<? extends AbstractReportListDataPlugin> dataPluginClass, ReportQueryParam param) {
        try {
            return dataPluginClass.getDeclaredConstructor().newInstance().query(param, null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** A DataSet's rows as objects keyed by its field names. */
    public static List<DynamicObject> rows(DataSet data) {
        String[] names = data.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("reportrow");
        List<DynamicObject> rows = new ArrayList<>();
        for (Row row : data) {
            DynamicObject obj = new DynamicObject(type);
            for (String name : names) {
                obj.set(name, row.get(name));
            }
            rows.add(obj);
        }
        return rows;
    }
}
