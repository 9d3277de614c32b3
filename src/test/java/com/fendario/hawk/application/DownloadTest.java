/*
 * Tests the update check that runs when the web app opens, and course downloads made through the
 * JavaScript interface, against the test server suite. Update offers appear as alert dialogs whose
 * buttons start a download into the app's files and then an install screen. Course downloads write
 * courses, structures and resources into DBManager and queue files with the system
 * DownloadManager, whose shadow the test reads back by reference id.
 */
package com.fendario.hawk.application;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Environment;
import android.webkit.WebView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.*;
import com.fendario.hawk.*;
import com.fendario.hawk.course.sdk.data.ResourceBean;
import com.fendario.hawk.download.DownloadService;
import com.fendario.testing.Servers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Version check and update, and course download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queued files are expected under this downloads directory, named by resource key.
     */
    private final File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    private final DBManager db = new DBManager(app);
    /**
     * The shadow keeps every request the app enqueues, so counts and requests can be read back.
     */
    private final ShadowDownloadManager queue = shadowOf(app.getSystemService(DownloadManager.class));
    private String base;

    @Before
    public void setUp() throws Exception {
        AccessSSOKeeper.init(app);
        // bindService for DownloadService connects to this real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Package installs are allowed so the update path can reach the install screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        base = Servers.startSuite();
        ServerWebsite.setCustomServerWebsite(app, base);
    }

    /** Opens the web app, waits for the check on opening, then checks by hand if asked. */
    private void open(boolean byHand) throws Exception {
        Intent intent = new Intent(app, AppWebView.class).putExtra("webUrl", base);
        AppWebView a = Robolectric.buildActivity(AppWebView.class, intent).setup().get();
        // Waits for the private serverVersion field to be filled, which the check on opening is
        // expected to do.
        Servers.waitFor(() -> ReflectionHelpers.getField(a, "serverVersion") != null);
        if (byHand) {
            WebView web = a.findViewById(R.id.bridgeWebView);
            // The bridge URL app_checkVersion triggers the check made by hand.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yy://app_checkVersion?callbackId=1");
        }
    }

    /** Clicks a button of the latest dialog; returns title|message|other buttons. */
    private static String click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        // The two buttons are joined with no separator, as in 稍后提醒 followed by 忽略此版本.
        return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage() + "|"
                + d.getButton(BUTTON_NEGATIVE).getText() + d.getButton(BUTTON_NEUTRAL).getText();
    }

    private static void toast(int count, String text) throws InterruptedException {
        // Toast counts are totals for the whole test, so count must include earlier toasts.
        Servers.waitFor(() -> ShadowToast.shownToastCount() == count);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        open(false);
        // Accepting downloads the APK into the app's files directory and then starts an install.
        assertEquals("版本更新|修复若干问题|稍后提醒忽略此版本", click(BUTTON_POSITIVE));
        Servers.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        String apk = "androidSuitePlusV2.9.0.apk";
        // The install intent points at the file through the file provider URI with the APK MIME
        // type.
        assertEquals("content://com.fendario.hawk.fileProvider/files/" + apk + " application/vnd.android.package-archive",
                install.getData() + " " + install.getType());
        // The stub path is relative to the working directory of the test run.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files", apk).toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), apk).toPath()));
    }

    @Test
    public void ignoredVersionIsOfferedOnlyByHandAndTheSameIsUpToDate() throws Exception {
        open(false);
        click(BUTTON_NEUTRAL);
        toast(1, "当前升级版本已忽略！");
        open(false);
        // Once the version is ignored, opening again shows no new dialog, so only the first one
        // has been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        open(true);
        // A check by hand still offers the ignored version.
        Servers.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        // With the installed version now equal to the server's, the check by hand reports the app
        // up to date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.9.0";
        open(true);
        toast(2, "当前已是最新版本");
    }

    @Test
    public void forcedUpdateHasNoIgnoreAndAFailedDownloadSaysSo() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from it.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only /appLogin is served, and its reply points updateAddress at /a, which has no
        // handler, so the download fails.
        server.createContext("/appLogin", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(("{systemError:1,serverVersion:3,isForceUpdate:true,updateAddress:'"
                    + base + "/a'}").getBytes());
            ex.close();
        });
        server.start();
        ServerWebsite.setCustomServerWebsite(app, base);
        open(false);
        // not 退出程序, which calls System.exit
        assertEquals("强制升级|发现新的版本，是否升级？|退出程序", click(BUTTON_POSITIVE));
        toast(1, "下载失败");
        // A failed download starts no install screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void download(String resKey, String courseKey, int queued) throws InterruptedException {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity is enough for downloadResource here, with null for the other arguments.
        new JavaScriptinterface(a, null, null, null, null).downloadResource(resKey, courseKey);
        // queued is the total number of requests so far in the test, not the number added by this
        // call.
        Servers.waitFor(() -> queue.getRequestCount() == queued);
    }

    private String resKeys(String contentKey) {
        String keys = "";
        for (ResourceBean r : db.getResourceBeans(contentKey)) {
            keys += r.getResKey();
        }
        return keys;
    }

    private ResourceBean row(String resKey) {
        return db.getResourceBeansByKey(resKey).get(0);
    }

    private String queued(String resKey) {
        // The row's reference id is the download id in text form.
        DownloadManager.Request request = queue.getRequest(Long.parseLong(row(resKey).getReferenceId()));
        return shadowOf(request).getUri() + " " + shadowOf(request).getDestination().getPath();
    }

    @Test
    public void aCourseIsStoredAndItsFilesQueued() throws Exception {
        // An empty resKey with course c1 stores the whole course and queues its three files.
        download("", "c1", 3);
        assertEquals("Android 入门", db.getCourseByKey("c1").get(0).getCourseTitle());
        assertEquals("s2", db.getCourseStructureByKey("k2").get(0).getParentKey());
        assertEquals("r1r2,r3", resKeys("k1") + "," + resKeys("k2"));
        // The destination file is named by resource key plus the source's extension, so r2 becomes
        // r2.mp4.
        assertEquals(base + "/files/lesson2.mp4 " + new File(dir, "r2.mp4"), queued("r2"));
    }

    @Test
    public void oneOrAManagedResourceAFileOnDiskAndUpdatedRows() throws Exception {
        // Naming r2 stores and queues only that resource.
        download("r2", "c1", 1);
        assertEquals("r2", resKeys("k1") + resKeys("k2"));
        // An empty course key stores r9 as a managed resource.
        download("r9", "", 2);
        assertEquals(base + "/files/handbook.pdf " + new File(dir, "r9.pdf"), queued("r9"));
        String r2 = row("r2").getReferenceId();
        // r1.pdf now exists on disk, so the next download skips it with a toast and leaves its
        // reference id null.
        assertTrue(new File(dir, "r1.pdf").createNewFile());
        // The count goes from 2 to 4 because r2 is queued again and r3 is new.
        download(null, "c1", 4);
        assertEquals("lesson1.pdf 已经下载!", ShadowToast.getTextOfLatestToast());
        assertNull(row("r1").getReferenceId());
        // r2 is queued again under a new reference id.
        assertNotEquals(r2, row("r2").getReferenceId());
        assertEquals(1, db.getCourse().size());
        assertEquals(4, db.getCourseStructuresByCourseKey("c1").size());

        ResourceBean r9 = row("r9");
        String id = r9.getReferenceId();
        assertFalse(r9.isDownload());
        r9.setResManagement(false);
        r9.setDownload(true);
        r9.setReferenceId("");
        // Updating an existing row keeps its managed flag and reference id when the new values are
        // false and empty, while the download flag takes the new value true.
        db.addOrUpdateResource(Arrays.asList(r9));
        r9 = row("r9");
        assertTrue(r9.isResManagement() && r9.isDownload());
        assertEquals(id, r9.getReferenceId());
    }
}
