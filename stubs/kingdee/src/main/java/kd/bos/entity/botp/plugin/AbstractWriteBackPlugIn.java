// Stand-in of the Kingdee Cosmic platform: base of write-back plug-ins; standin.Converts.writeBack calls its events.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {

    private String currLinkSetItem;

    /** The host's side: the link (source entity) the write-back runs on. */
    public void setCurrLinkSetItem(String currLinkSetItem) {
        this.currLinkSetItem = currLinkSetItem;
    }

    public String getCurrLinkSetItem() {
        return currLinkSetItem;
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
