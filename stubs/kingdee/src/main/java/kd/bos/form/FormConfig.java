// Stand-in of the Kingdee Cosmic platform: the configuration of a form: the entity it shows.
package kd.bos.form;

public class FormConfig {

    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
