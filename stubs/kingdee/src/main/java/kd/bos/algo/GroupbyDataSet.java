// Stand-in of the Kingdee Cosmic platform: a grouping being built: sum/count/max/min/..., finish().
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet groupConcat(String field, String orderBy, String separator);

    DataSet finish();
}
