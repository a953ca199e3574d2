package com.ralretor.backup.model.service.upload;

import java.io.Serializable;

/**
 * 描述: 上传的文件任务信息
 */
public class UploadTaskBean implements Serializable {

    /**
     * 文件路径
     */
    public String filePath;

    /**
     * 文件名称
     */
    public String fileName;

    /**
     * 文件类型: 0 图片, 1 视频, 2 文档, 3 音频/其他
     */
    public int fileType;

    /**
     * 上传状态: 1 已上传, 2 上传中, 3 等待, 4 失败
     */
    public int uploadState;

    /**
     * 云端目录名
     */
    public String cloudDirName;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getCloudDirName() {
        return cloudDirName;
    }

    public void setCloudDirName(String cloudDirName) {
        this.cloudDirName = cloudDirName;
    }
}
