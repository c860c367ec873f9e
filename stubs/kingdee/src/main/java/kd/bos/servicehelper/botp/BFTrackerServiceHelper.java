// Stand-in of the Kingdee Cosmic platform: the bill-flow tracker: links between source and target bills (kept by standin.Converts).
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import standin.Converts;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return Converts.linked(entityNumber, billIds, false);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Converts.linked(entityNumber, billIds, true);
    }

    public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        return Converts.targetRows(entityNumber, billIds);
    }
}
