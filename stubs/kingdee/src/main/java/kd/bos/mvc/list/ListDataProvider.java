// Stand-in of the Kingdee Cosmic platform: reads a list's rows: the saved bills of its entity that match its filters.
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class ListDataProvider {

    private String entityName;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** The host's side: the list's entity, filters and order. */
    public void setQuery(String entityName, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] rows = Query.load(entityName, filters, orderBy);
        DynamicObjectCollection data = new DynamicObjectCollection(Store.type(entityName), null);
        data.addAll(Arrays.asList(rows).subList(Math.min(start, rows.length), Math.min(start + limit, rows.length)));
        return data;
    }
}
