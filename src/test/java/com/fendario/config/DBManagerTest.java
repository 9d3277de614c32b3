package com.fendario.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendario.hawk.course.sdk.data.CourseBean;
import com.fendario.hawk.course.sdk.data.CourseStructureBean;
import com.fendario.hawk.course.sdk.data.ResourceBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private DBManager db;

    @Before
    public void setUp() {
        db = new DBManager(RuntimeEnvironment.getApplication());
    }

    private static CourseStructureBean node(String key, String title, String parentKey) {
        CourseStructureBean node = new CourseStructureBean();
        node.setCourseKey("c1");
        node.setCourseStructureKey(key);
        node.setCourseStructureTitle(title);
        node.setParentKey(parentKey);
        return node;
    }

    private ResourceBean store(String fileName, boolean download, boolean managed, String referenceId) {
        ResourceBean resource = new ResourceBean();
        resource.setResKey("r1");
        resource.setFileName(fileName);
        resource.setDownload(download);
        resource.setResManagement(managed);
        resource.setReferenceId(referenceId);
        db.addOrUpdateResource(Collections.singletonList(resource));
        return db.getResourceBeansByKey("r1").get(0);
    }

    @Test
    public void aKnownCourseOrSectionKeyIsUpdatedAndANewOneInserted() {
        CourseBean course = new CourseBean();
        course.setCourseKey("c1");
        course.setCourseTitle("old");
        db.addOrUpdateCourse(course);
        course.setCourseTitle("new");
        db.addOrUpdateCourse(course);
        course.setCourseKey("c2");
        db.addOrUpdateCourse(course);
        assertEquals(2, db.getCourse().size());
        assertEquals("new", db.getCourseByKey("c1").get(0).getCourseTitle());

        db.addOrUpdateCourseStructure(Arrays.asList(node("s1", "one", "root"), node("k1", "old", "s1")));
        db.addOrUpdateCourseStructure(Arrays.asList(node("k1", "new", "s2")));
        assertEquals(2, db.getCourseStructuresByCourseKey("c1").size());
        CourseStructureBean k1 = db.getCourseStructureByKey("k1").get(0);
        assertEquals("new", k1.getCourseStructureTitle());
        assertEquals("s2", k1.getParentKey());
    }

    @Test
    public void aResourceUpdateKeepsTheManagedFlagAndAStoredReferenceId() {
        ResourceBean stored = store("a.pdf", true, false, "7");
        assertTrue(stored.isDownload());
        assertFalse(stored.isResManagement());

        stored = store("b.pdf", false, true, "");
        assertEquals(1, db.getResourceBeansByKey("r1").size());
        assertEquals("b.pdf", stored.getFileName());
        assertFalse(stored.isDownload());
        assertTrue(stored.isResManagement());
        assertEquals("7", stored.getReferenceId());

        stored = store("b.pdf", false, false, "8");
        assertTrue(stored.isResManagement());
        assertEquals("8", stored.getReferenceId());
    }
}
