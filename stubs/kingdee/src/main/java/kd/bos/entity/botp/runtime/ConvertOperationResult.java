// Stand-in of the Kingdee Cosmic platform: the result of a push: the target bills made and a report per source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;
    private final String message;

    public ConvertOperationResult(List<DynamicObject> targets, List<SourceBillReport> billReports, String message) {
        this.targets = targets;
        this.billReports = billReports;
        this.message = message;
    }

    public boolean isSuccess() {
        return !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        DynamicObject[] objs = targets.toArray(new DynamicObject[0]);
        provider.fillReferenceData(objs, targetType);
        return new ArrayList<>(targets);
    }
}
