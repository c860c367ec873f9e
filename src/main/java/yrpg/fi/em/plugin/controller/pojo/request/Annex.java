/*
 * Request-body element for one attachment: a name, a suffix type, how the content is transferred,
 * and the content itself, each exposed through a plain getter and setter.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 附件
 */
public class Annex {
    @NotBlank
    @ApiParam(value = "文件名称", required = true)
    private String fileName;
    @NotBlank
    @ApiParam(value = "文件类型（后缀，如.pdf）", required = true)
    private String fileType;
    @NotBlank
    @ApiParam(value = "传输格式：base64或url", required = true)
    private String fileTransferFormat;
    @NotBlank
    @ApiParam(value = "文件内容：base64字符串或文件url", required = true)
    private String fileData;

    public Annex() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileTransferFormat() {
        return fileTransferFormat;
    }

    public void setFileTransferFormat(String fileTransferFormat) {
        this.fileTransferFormat = fileTransferFormat;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }
}
