// Stand-in of the Kingdee Cosmic platform: a read-once set of rows; the stand-in runs its operations as SQL on H2.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet select(String... fields);

    DataSet addField(String expression, String alias);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet distinct();

    DataSet copy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    boolean isEmpty();

    void print(boolean all);

    @Override
    void close();
}
