// Stand-in of the Kingdee Cosmic platform: which kind of expense bill an entity is (by its name).
package kd.fi.er.business.utils;

public final class ErEntityTypeUtils {

    private ErEntityTypeUtils() {
    }

    public static boolean isPublicReimburseBill(String entityName) {
        return entityName != null && entityName.startsWith("er_publicreimburse");
    }

    public static boolean isReimCtlApplyBill(String entityName) {
        return entityName != null && entityName.startsWith("er_reimctlapply");
    }
}
