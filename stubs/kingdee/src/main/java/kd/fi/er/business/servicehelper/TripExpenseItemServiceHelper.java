// Stand-in of the Kingdee Cosmic platform: trip expense item services (the project uses its logger).
package kd.fi.er.business.servicehelper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class TripExpenseItemServiceHelper {

    public static final Log logger = LogFactory.getLog(TripExpenseItemServiceHelper.class);

    private TripExpenseItemServiceHelper() {
    }
}
