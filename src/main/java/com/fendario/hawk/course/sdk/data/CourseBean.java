/*
 * Plain holder for one course's key, title and image value. Its setters store strings as given, so
 * any field may be null until it is set.
 */
package com.fendario.hawk.course.sdk.data;

public class CourseBean {

    private String courseKey;
    private String courseTitle;
    private String courseImage;

    public String getCourseKey() {
        return courseKey;
    }

    public void setCourseKey(String courseKey) {
        this.courseKey = courseKey;
    }

    public String getCourseTitle() {
        return courseTitle;
    }

    public void setCourseTitle(String courseTitle) {
        this.courseTitle = courseTitle;
    }

    public String getCourseImage() {
        return courseImage;
    }

    public void setCourseImage(String courseImage) {
        this.courseImage = courseImage;
    }
}
