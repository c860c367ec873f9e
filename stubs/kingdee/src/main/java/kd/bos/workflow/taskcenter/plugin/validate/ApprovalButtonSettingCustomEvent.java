// Stand-in of the Kingdee Cosmic platform: the approval page's custom event carrying the buttons it is about to show.
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

public class ApprovalButtonSettingCustomEvent extends CustomEventArgs {

    private Map<String, List<ApprovalButtonSetting>> buttonSettingMap;
    private boolean modified;

    public ApprovalButtonSettingCustomEvent(Object source, Map<String, List<ApprovalButtonSetting>> buttonSettingMap) {
        super(source, "approvalbuttonsettingcustomevent", "approvalbuttonsettingcustomevent", null);
        this.buttonSettingMap = buttonSettingMap;
    }

    public Map<String, List<ApprovalButtonSetting>> getButtonSettingMap() {
        return buttonSettingMap;
    }

    public void setButtonSettingMap(Map<String, List<ApprovalButtonSetting>> buttonSettingMap) {
        this.buttonSettingMap = buttonSettingMap;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
