// Stand-in of the Kingdee Cosmic platform: after a target row's amounts are written back to its source row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public class AfterCommitAmountEventArgs {

    private final EntityType targetEntity;
    private final DynamicObject targetActiveRow;
    private final EntityType srcEntity;
    private final DynamicObject srcActiveRow;

    public AfterCommitAmountEventArgs(EntityType targetEntity, DynamicObject targetActiveRow,
                                      EntityType srcEntity, DynamicObject srcActiveRow) {
        this.targetEntity = targetEntity;
        this.targetActiveRow = targetActiveRow;
        this.srcEntity = srcEntity;
        this.srcActiveRow = srcActiveRow;
    }

    public EntityType getTargetEntity() {
        return targetEntity;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public EntityType getSrcEntity() {
        return srcEntity;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }
}
