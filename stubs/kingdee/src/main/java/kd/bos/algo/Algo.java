// Stand-in of the Kingdee Cosmic platform: makes DataSets from inputs (kept in the stand-in's H2).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.H2;
import standin.H2DataSet;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSet createDataSet(Input[] inputs) {
        RowMeta meta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(input.getRows());
        }
        List<DataType> types = new ArrayList<>();
        for (Field f : meta.getFields()) {
            types.add(f.getDataType());
        }
        return new H2DataSet(H2.tableOf(Arrays.asList(meta.getFieldNames()), types, rows));
    }

    public DataSet createDataSet(Input input) {
        return createDataSet(new Input[]{input});
    }
}
