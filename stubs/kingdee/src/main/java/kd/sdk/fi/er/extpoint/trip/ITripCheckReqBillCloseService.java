// Stand-in of the Kingdee Cosmic platform: extension point asked before a trip request is closed (false blocks it).
package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITripCheckReqBillCloseService {

    Boolean checkReqBillClose(DynamicObject requestBill, String operationKey);
}
