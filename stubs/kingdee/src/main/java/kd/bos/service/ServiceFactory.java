// Stand-in of the Kingdee Cosmic platform: services by interface; the org service walks the bos_adminorg records' "parent" tree in the store (one view for all view numbers).
package kd.bos.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import standin.Store;
import standin.Values;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        // Only IOrgService is served here; any other interface throws IllegalArgumentException,
        // whereas the platform's ServiceFactory hands out many service interfaces.
        if (type == IOrgService.class) {
            return (T) (IOrgService) ServiceFactory::subordinates;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    private static List<Long> subordinates(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> seen = new LinkedHashSet<>(orgIds);
        List<Long> todo = new ArrayList<>(orgIds);
        while (!todo.isEmpty()) {
            Long id = todo.remove(0);
            for (DynamicObject org : Store.stored("bos_adminorg")) {
                DynamicObject parent = org.getDynamicObject("parent");
                if (parent != null && Values.toLong(parent.getPkValue()) == id && seen.add(Values.toLong(org.getPkValue()))) {
                    todo.add(Values.toLong(org.getPkValue()));
                }
            }
        }
        List<Long> found = new ArrayList<>(seen);
        if (!includeSelf) {
            found.removeAll(orgIds);
        }
        return found;
    }
}
