// Stand-in of the Kingdee Cosmic platform (host side): puts the whole stand-in back to its start (a test's or run's start).
package standin;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class Host {

    private Host() {
    }

    public static void reset() {
        Store.clear();
        Operations.clear();
        Converts.clear();
        Workflows.clear();
        Tasks.clear();
        DispatchServiceHelper.clear();
        SystemParamServiceHelper.clear();
        RequestContext.set(new RequestContext());
        H2.execute("DROP ALL OBJECTS");
    }
}
