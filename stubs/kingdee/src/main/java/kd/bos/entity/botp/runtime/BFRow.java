// Stand-in of the Kingdee Cosmic platform: a row of the bill-flow tracker (a row linked to another bill's row).
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
