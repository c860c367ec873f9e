// Stand-in of the Kingdee Cosmic platform: a linked row: its table and row id.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long tableId;
    private final Long entryId;

    public BFRowId(Long tableId, Long entryId) {
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
