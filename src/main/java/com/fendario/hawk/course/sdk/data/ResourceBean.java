/*
 * Plain holder for one downloadable resource: where to fetch it, what to name it, two flags, and
 * the id of its download task. Each value is stored as given.
 */
package com.fendario.hawk.course.sdk.data;

/**
 * 可下载的资源；referenceId 为 DownloadManager 的下载任务 id。
 */
public class ResourceBean {

    private String resKey;
    /**
     * Links the resource to a node only by key text; no check is made that the node exists.
     */
    private String courseStructureKey;
    private String downLoadUrl;
    private String fileName;
    /**
     * Both flags are primitives, so they read false until they are set.
     */
    private boolean download;
    private boolean resManagement;
    /**
     * Held as a String although DownloadManager ids are long values, so it has to be converted
     * when a task is enqueued and again when it is queried.
     */
    private String referenceId;

    public String getResKey() {
        return resKey;
    }

    public void setResKey(String resKey) {
        this.resKey = resKey;
    }

    public String getCourseStructureKey() {
        return courseStructureKey;
    }

    public void setCourseStructureKey(String courseStructureKey) {
        this.courseStructureKey = courseStructureKey;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isResManagement() {
        return resManagement;
    }

    public void setResManagement(boolean resManagement) {
        this.resManagement = resManagement;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }
}
