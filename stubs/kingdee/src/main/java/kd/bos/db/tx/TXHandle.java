// Stand-in of the Kingdee Cosmic platform: a transaction scope; the stand-in's store has no rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
