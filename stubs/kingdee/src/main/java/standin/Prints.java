// Stand-in of the Kingdee Cosmic platform (host side): the calls the platform makes on a print plug-in while it reads the bills to print: beforeInitDataVisitor, then the bills, each entry cut to the event's max entry size.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.DataVisitorEvent;

public final class Prints {

    private Prints() {
    }

    /** The data the print template gets for the bills. */
    public static List<DynamicObject> printData(AbstractPrintSeniorPlugin plugin, String entityName, Object... pkIds) {
        DataVisitorEvent event = new DataVisitorEvent();
        plugin.beforeInitDataVisitor(event);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject bill = Store.load(entityName, pk);
            if (bill == null) {
                continue;
            }
            for (String name : bill.keys()) {
                if (bill.get(name) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) bill.get(name);
                    while (rows.size() > event.getMaxEntrySize()) {
                        rows.remove(rows.size() - 1);
                    }
                }
            }
            bills.add(bill);
        }
        return bills;
    }
}
