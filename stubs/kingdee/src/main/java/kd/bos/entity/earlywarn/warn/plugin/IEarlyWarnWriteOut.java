// Stand-in of the Kingdee Cosmic platform: writes back to the warned records after a warning.
package kd.bos.entity.earlywarn.warn.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnWriteOut {

    void writeOut(DynamicObjectCollection dataEntities, EarlyWarnContext context);
}
