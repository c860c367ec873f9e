// Stand-in of the Kingdee Cosmic platform: builds a RowMeta from names and types.
package kd.bos.algo;

public final class RowMetaFactory {

    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return new RowMeta(fields);
    }
}
