// Stand-in of the Kingdee Cosmic platform (host side): puts the whole stand-in back to its start (a test's or run's start).
package standin;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;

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
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        InvoiceService.getInstanceService().clear();
        H2.execute("DROP ALL OBJECTS");
        H2.functions();
        kd.fi.er.business.trip.service.factory.TripServiceFactory.calls().clear();
    }
}
