// Stand-in of the Kingdee Cosmic platform: the context of an early-warning run: the warned entity.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {

    private final String entityNumber;

    public EarlyWarnContext(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
