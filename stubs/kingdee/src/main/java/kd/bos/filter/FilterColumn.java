// Stand-in of the Kingdee Cosmic platform: a filter column of a list's filter panel: its field and default value.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;
    private String defaultValue;

    public FilterColumn(String fieldName, String defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
