// Stand-in of the Kingdee Cosmic platform: the arguments of one operation event.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public DynamicObject[] getDataEntitys() {
        return getDataEntities();
    }
}
