/*
 * Carries the request body for a batch upload of scan details to the image system: the scan bill
 * number, per-file cover and category entries, attachment ids, scan status and rejection reason,
 * plus the uploaded file itself. It is a plain bean with getters and setters and no logic, and
 * fastjson serializes it without the file field.
 */
package yrpg.fi.em.common.imagesys.bo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 批次上传到影像系统明细接口请求参数体
 **/
public class ImageSystemBody implements Serializable{
    /**
     * 系统扫描单据编号
     */
    private String fscanBillNo;

    /**
     * One entry per attached file, each giving its fileId, cover flag and image category, whereas
     * fileIds holds bare ids only.
     */
    private List<ScanOutsideFile> scanOutsideFileVoList;

    /**
     * 影像系统附件IDs
     */
    private List<String> fileIds;

    /**
     * 扫描单据状态
     */
    private Integer fscanStatus;

    /**
     * 扫描驳回原因
     */
    private String rejectReason;

    //工单附件 系统扫描，不参与JSON序列化
    @JSONField(serialize = false)
    private MultipartFile file;

    private Integer hashType;

    public String getFscanBillNo() {
        return fscanBillNo;
    }

    public void setFscanBillNo(String fscanBillNo) {
        this.fscanBillNo = fscanBillNo;
    }

    public List<ScanOutsideFile> getScanOutsideFileVoList() {
        return scanOutsideFileVoList;
    }

    public void setScanOutsideFileVoList(List<ScanOutsideFile> scanOutsideFileVoList) {
        this.scanOutsideFileVoList = scanOutsideFileVoList;
    }

    public List<String> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    public Integer getFscanStatus() {
        return fscanStatus;
    }

    public void setFscanStatus(Integer fscanStatus) {
        this.fscanStatus = fscanStatus;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    /**
     * Because the field carries serialize = false, fastjson leaves the multipart file out of the
     * JSON, so the file content never appears in the serialized body.
     */
    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public Integer getHashType() {
        return hashType;
    }

    public void setHashType(Integer hashType) {
        this.hashType = hashType;
    }
}
