// Stand-in of the Kingdee Cosmic platform: runs an operation through standin.Operations.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        return Operations.execute(operationKey, entityName, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        return Operations.execute(operationKey, entityName, Operations.loadAll(entityName, pks), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks) {
        return executeOperate(operationKey, entityName, pks, OperateOption.create());
    }
}
