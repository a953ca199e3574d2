/*
 * Holds one file to fetch: its source URL, output name, optional sub-directory and a FileType
 * code. FileDownloadService reads these through the getters and picks the target folder from
 * fileType. It is Serializable so a list of these can travel in an Intent extra.
 */
package com.ralretor.backup.model.service.download;

import java.io.Serializable;

/**
 * 描述: 下载的文件任务信息
 */
public class DownloadTaskBean implements Serializable {

    /**
     * 文件下载地址
     */
    public String url;

    /**
     * 下载的文件名称
     */
    public String outputFileName;

    /**
     * 文档的子类型
     */
    public String subDir;

    /**
     * 文件的类型
     */
    public int fileType;

    /**
     * 文件的类型
     */
    public class FileType {
        /**
         * These codes are the ones matched in FileDownloadService.addDownloadTask; any other value
         * enqueues nothing there.
         */
        public static final int PHOTO = 1;
        public static final int VIDEO = 2;
        public static final int DOCUMENT = 3;
        public static final int APK = 4;
        public static final int AUDIO = 5;
    }

    public String getUrl() {
        return url;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public String getSubDir() {
        return subDir;
    }

    public int getFileType() {
        return fileType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public void setSubDir(String subDir) {
        this.subDir = subDir;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
