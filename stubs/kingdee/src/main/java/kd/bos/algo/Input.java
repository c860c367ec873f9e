// Stand-in of the Kingdee Cosmic platform: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();

    java.util.Collection<Object[]> getRows();
}
