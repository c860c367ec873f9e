// Stand-in of the Kingdee Cosmic platform: a grouping being built: sum/count/max/min/..., finish().
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet groupConcat(String field, String orderBy, String separator);

    DataSet finish();
}
