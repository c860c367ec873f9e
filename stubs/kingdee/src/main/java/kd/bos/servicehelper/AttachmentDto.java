// Stand-in of the Kingdee Cosmic platform: the file behind an attachment field's record.
package kd.bos.servicehelper;

public class AttachmentDto {

    private final String resourcePath;

    public AttachmentDto(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
