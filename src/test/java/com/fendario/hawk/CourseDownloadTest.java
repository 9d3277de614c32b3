package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.DBManager;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.application.AppWebView;
import com.fendario.hawk.course.sdk.data.ResourceBean;
import com.fendario.hawk.download.DownloadService;
import com.fendario.testing.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CourseDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String base;
    private JavaScriptinterface page;
    private ShadowDownloadManager queue;

    @Before
    public void setUp() throws Exception {
        AccessSSOKeeper.init(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        base = Servers.startSuite();
        ServerWebsite.setCustomServerWebsite(app, base);
        Intent intent = new Intent(app, AppWebView.class).putExtra("webUrl", base + "/app/index.do");
        WebView webView = Robolectric.buildActivity(AppWebView.class, intent).setup().get().findViewById(R.id.bridgeWebView);
        page = (JavaScriptinterface) shadowOf(webView).getJavascriptInterface("android");
        queue = shadowOf(app.getSystemService(DownloadManager.class));
    }

    private void download(String resKey, String courseKey, int queued) throws InterruptedException {
        page.downloadResource(resKey, courseKey);
        Servers.waitFor(() -> queue.getRequestCount() == queued);
    }

    private static String resKeys(DBManager db, String contentKey) {
        StringBuilder keys = new StringBuilder();
        for (ResourceBean resource : db.getResourceBeans(contentKey)) {
            keys.append(resource.getResKey());
        }
        return keys.toString();
    }

    private String queuedUrl(ResourceBean resource) {
        return shadowOf(queue.getRequest(Long.parseLong(resource.getReferenceId()))).getUri().toString();
    }

    @Test
    public void wholeCourseIsStoredAndItsFilesQueued() throws Exception {
        download("", "c1", 3);
        DBManager db = new DBManager(app);
        assertEquals("Android 入门", db.getCourseByKey("c1").get(0).getCourseTitle());
        assertEquals(base + "/files/course1.png", db.getCourseByKey("c1").get(0).getCourseImage());
        assertEquals(2, db.queryTheCursorCourseStructures("c1", "root").size());
        assertEquals("s1", db.getCourseStructureByKey("k1").get(0).getParentKey());
        assertEquals("s2", db.getCourseStructureByKey("k2").get(0).getParentKey());
        assertEquals("r1r2", resKeys(db, "k1"));
        assertEquals("r3", resKeys(db, "k2"));
        ResourceBean r2 = db.getResourceBeansByKey("r2").get(0);
        assertEquals("lesson2.mp4", r2.getFileName());
        assertEquals(base + "/files/lesson2.mp4", queuedUrl(r2));
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "r2.mp4").getPath(),
                shadowOf(queue.getRequest(Long.parseLong(r2.getReferenceId()))).getDestination().getPath());
    }

    @Test
    public void aResKeyStoresOnlyThatResource() throws Exception {
        download("r2", "c1", 1);
        DBManager db = new DBManager(app);
        assertEquals("r2", resKeys(db, "k1") + resKeys(db, "k2"));
        // a resource-management reply: no course, one resource flagged as such
        download("r9", "", 2);
        ResourceBean r9 = db.getResourceBeansByKey("r9").get(0);
        assertTrue(r9.isResManagement());
        assertEquals(base + "/files/handbook.pdf", queuedUrl(r9));
    }

    @Test
    public void aFileOnDiskIsNotQueuedAndASecondDownloadUpdatesTheRows() throws Exception {
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "r1.pdf").createNewFile());
        download(null, "c1", 2);
        assertEquals("lesson1.pdf 已经下载!", ShadowToast.getTextOfLatestToast());
        DBManager db = new DBManager(app);
        assertNull(db.getResourceBeansByKey("r1").get(0).getReferenceId());
        String firstId = db.getResourceBeansByKey("r3").get(0).getReferenceId();

        download(null, "c1", 4);
        assertEquals(1, db.getCourse().size());
        assertEquals(4, db.getCourseStructuresByCourseKey("c1").size());
        assertEquals("r1r2r3", resKeys(db, "k1") + resKeys(db, "k2"));
        ResourceBean r3 = db.getResourceBeansByKey("r3").get(0);
        assertNotEquals(firstId, r3.getReferenceId());
        assertEquals(base + "/files/lesson3.txt", queuedUrl(r3));
    }
}
