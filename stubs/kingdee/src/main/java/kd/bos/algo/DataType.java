// Stand-in of the Kingdee Cosmic platform: the type of a DataSet field (and its SQL type in the stand-in's H2).
package kd.bos.algo;

import java.util.Date;
import java.util.List;

public final class DataType {

    public static final DataType StringType = new DataType("StringType", "VARCHAR");
    public static final DataType LongType = new DataType("LongType", "BIGINT");
    public static final DataType IntegerType = new DataType("IntegerType", "INT");
    public static final DataType BigDecimalType = new DataType("BigDecimalType", "DECIMAL(38,10)");
    public static final DataType DoubleType = new DataType("DoubleType", "DOUBLE PRECISION");
    public static final DataType BooleanType = new DataType("BooleanType", "BOOLEAN");
    public static final DataType DateType = new DataType("DateType", "TIMESTAMP");
    public static final DataType TimestampType = new DataType("TimestampType", "TIMESTAMP");

    private final String name;
    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** The type that holds every value of a column. */
    public static DataType of(List<Object[]> rows, int column) {
        DataType found = null;
        for (Object[] row : rows) {
            Object v = standin.Values.plain(row[column]);
            DataType t = v == null ? null
                    : v instanceof Long || v instanceof Integer || v instanceof Short ? LongType
                    : v instanceof Number ? BigDecimalType
                    : v instanceof Boolean ? BooleanType
                    : v instanceof Date ? DateType : StringType;
            if (t == null || t == found) {
                continue;
            }
            if (found == null) {
                found = t;
            } else if ((found == LongType && t == BigDecimalType) || (found == BigDecimalType && t == LongType)) {
                found = BigDecimalType;
            } else {
                found = StringType;
            }
        }
        return found == null ? StringType : found;
    }

    @Override
    public String toString() {
        return name;
    }
}
