/*
 * Plain holder for one node of a course outline, linked to its parent only by the parentKey
 * string.
 */
package com.fendario.hawk.course.sdk.data;

/**
 * 课程结构节点；一级节点的 parentKey 为 "root"。
 */
public class CourseStructureBean {

    private String courseStructureKey;
    private String courseKey;
    private String courseStructureTitle;
    /**
     * Nothing here checks that a parentKey names an existing node, so nesting is only as
     * consistent as the data that fills it. A node whose parentKey is never set reads null, not
     * "root".
     */
    private String parentKey;

    public String getCourseStructureKey() {
        return courseStructureKey;
    }

    public void setCourseStructureKey(String courseStructureKey) {
        this.courseStructureKey = courseStructureKey;
    }

    public String getCourseKey() {
        return courseKey;
    }

    public void setCourseKey(String courseKey) {
        this.courseKey = courseKey;
    }

    public String getCourseStructureTitle() {
        return courseStructureTitle;
    }

    public void setCourseStructureTitle(String courseStructureTitle) {
        this.courseStructureTitle = courseStructureTitle;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }
}
