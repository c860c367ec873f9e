// Stand-in of the Kingdee Cosmic platform: how one source bill of a push fared.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final String billNo;
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(String billNo, boolean success, String failMessage) {
        this.billNo = billNo;
        this.success = success;
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return billNo + (success ? "" : ": " + failMessage);
    }
}
