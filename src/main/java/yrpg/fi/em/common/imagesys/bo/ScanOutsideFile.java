/*
 * Describes one file inside an image-system upload body: its file id, its image category and a
 * cover flag that marks it as invoice, cover or attachment.
 */
package yrpg.fi.em.common.imagesys.bo;

import io.swagger.annotations.ApiModelProperty;

public class ScanOutsideFile {
    @ApiModelProperty(value = "是否是封面：0-发票 1-封面 2-附件（同一影像编号下只能有一个封面）")
    private Integer coverFlag;

    @ApiModelProperty(value = "文件fileId")
    private String fileId;

    @ApiModelProperty(value = "影像类型")
    private String fcategoryName;

    /**
     * The empty constructor with the setters lets the object be created blank and filled field by
     * field, while the three-argument one sets every field at once.
     */
    public ScanOutsideFile() {
    }

    public ScanOutsideFile(Integer coverFlag, String fileId, String fcategoryName) {
        this.coverFlag = coverFlag;
        this.fileId = fileId;
        this.fcategoryName = fcategoryName;
    }

    public Integer getCoverFlag() {
        return coverFlag;
    }

    public void setCoverFlag(Integer coverFlag) {
        this.coverFlag = coverFlag;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFcategoryName() {
        return fcategoryName;
    }

    public void setFcategoryName(String fcategoryName) {
        this.fcategoryName = fcategoryName;
    }
}
