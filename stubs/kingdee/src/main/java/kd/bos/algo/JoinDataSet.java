// Stand-in of the Kingdee Cosmic platform: a join being built: on(...), select(...), finish().
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String[] leftFields);

    DataSet finish();
}
