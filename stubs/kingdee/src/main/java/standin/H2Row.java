// Stand-in of the Kingdee Cosmic platform (host side): one row read from the stand-in's H2.
package standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Reads values by name from the case-insensitive map that H2DataSet.next builds, and by index
 * through the column list; getRowMeta types every field as text, whatever the value.
 */
public class H2Row implements Row {

    private final Map<String, Object> values;
    private final List<String> columns;

    public H2Row(Map<String, Object> values, List<String> columns) {
        this.values = values;
        this.columns = columns;
    }

    @Override
    public Object get(String name) {
        return values.get(name);
    }

    @Override
    public Object get(int index) {
        return values.get(columns.get(index));
    }

    @Override
    public String getString(String name) {
        return Values.toStr(get(name));
    }

    @Override
    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Values.toLong(v);
    }

    @Override
    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : (int) Values.toLong(v);
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : Values.toDecimal(v);
    }

    @Override
    public Boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    @Override
    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    @Override
    public RowMeta getRowMeta() {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i), DataType.StringType);
        }
        return new RowMeta(fields);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
