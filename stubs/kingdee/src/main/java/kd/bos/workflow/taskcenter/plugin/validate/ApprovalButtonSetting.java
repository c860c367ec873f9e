// Stand-in of the Kingdee Cosmic platform: a button of the approval page: key, title, drop-down placement, colours.
package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.dataentity.entity.LocaleString;

public class ApprovalButtonSetting {

    private final String key;
    private final String parentKey;
    private LocaleString title;
    private boolean dropdownItem;
    private String foreColor;
    private String backColor;

    public ApprovalButtonSetting(String key, LocaleString title, String parentKey, boolean dropdownItem) {
        this.key = key;
        this.title = title;
        this.parentKey = parentKey;
        this.dropdownItem = dropdownItem;
    }

    public String getKey() {
        return key;
    }

    public String getParentKey() {
        return parentKey;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public boolean isDropdownItem() {
        return dropdownItem;
    }

    public void setDropdownItem(boolean dropdownItem) {
        this.dropdownItem = dropdownItem;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
