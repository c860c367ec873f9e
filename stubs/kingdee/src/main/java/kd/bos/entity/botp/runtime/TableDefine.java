// Stand-in of the Kingdee Cosmic platform: the table behind an entity's header or entry.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
