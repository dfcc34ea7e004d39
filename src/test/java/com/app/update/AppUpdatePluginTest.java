/*
 * Drives each plug-in action through the example's page, which hosts the plug-in in
 * CordovaActivity under Robolectric, and checks the messages the page receives, the files written,
 * the notifications shown and the screens started. Before each test, the page is opened on one
 * shared storage folder with the install permission refused. A local HTTP server is also started
 * that serves APK at /app.apk and answers 404 for any other path. Because storage outlives a test,
 * tests make their own folders and delete any file they must prove is written anew.
 */
package com.app.update;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Each action through CordovaActivity and its bridge, as the example's page calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    /** The phone's storage, one folder for all tests, as FileProvider keeps its roots. */
    private static final File STORAGE = new File("target/storage").getAbsoluteFile();
    private static final File APK_FILE = new File(STORAGE, "Download/app.apk");
    private static final byte[] APK = "the new app".getBytes();
    /**
     * One started() entry: the installer opened on a content URI for APK_FILE, as expected from
     * Android level 24 on.
     */
    private static final String INSTALL = "android.intent.action.VIEW content://com.b2b.hjzx.provider/external/Download/app.apk "
            + "application/vnd.android.package-archive";
    /**
     * The permissions request screen, which carries neither data nor type, so both print as null.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS null null";

    private final AppUpdateExample page = new AppUpdateExample();
    private HttpServer server;

    @Before
    public void open() throws Exception {
        page.open(STORAGE.getPath());
        // Refused by default so that appUpdate has to pass through the unknown-sources settings
        // screen; installWithThePermissionStartsTheInstaller turns it on.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Port 0 lets the system pick a free port, which update() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/app.apk")) {
                // A length of -1 sends headers only, with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The exact length gives the download a known total for its progress reports.
                exchange.sendResponseHeaders(200, APK.length);
                exchange.getResponseBody().write(APK);
            }
            // Closing the exchange ends the response; without it the client would keep waiting for
            // more.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Delay 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The single message the page expects for one call: the bridge's prefix and the callback id
     * that exec passes, then a JSON object whose state and data are both strings, so success is
     * the text "true".
     */
    private static List<String> result(String state, String data) throws Exception {
        return singletonList("S01 AppUpdatePlugin1 " + new JSONObject().put("state", state).put("data", data));
    }

    /**
     * The arguments as the page sends them, one JSON array: args("x") gives ["x"].
     */
    private static String args(Object... args) {
        return new JSONArray(asList(args)).toString();
    }

    private String update(String path) {
        return args("http://127.0.0.1:" + server.getAddress().getPort() + path, APK_FILE.getParent() + "/", "app.apk");
    }

    /**
     * Creates name under STORAGE with the given empty files; mkdirs and createNewFile leave
     * anything already there, since all tests share storage.
     */
    private static File folder(String name, String... files) throws Exception {
        File folder = new File(STORAGE, name);
        folder.mkdirs();
        for (String file : files) {
            new File(folder, file).createNewFile();
        }
        return folder;
    }

    @Test
    public void getPathAnswersTheExternalStorage() throws Exception {
        assertEquals(result("true", STORAGE.getPath()), page.call("getPath", "[]"));
    }

    @Test
    public void getNewAppAnswersTheLastApkByName() throws Exception {
        // Of b.apk, a.apk and notes.txt the answer is b: the text file is ignored, b sorts after
        // a, and the extension is dropped.
        assertEquals(result("true", "b"), page.call("getNewApp", args(folder("apps", "b.apk", "a.apk", "notes.txt").getPath())));
    }

    @Test
    public void getNewAppWithoutApksAnswersFalse() throws Exception {
        List<String> none = result("false", "目录下没有apk");
        assertEquals(none, page.call("getNewApp", args(folder("texts", "notes.txt").getPath())));
        // A missing folder gets the same answer as one without any apk.
        assertEquals(none, page.call("getNewApp", args(new File(STORAGE, "missing").getPath())));
    }

    @Test
    public void getPackageNameAnswersTheAppsPackage() {
        assertEquals("com.b2b.hjzx", AppUpdatePlugin.getPackageName(page.activity.getApplicationContext()));
    }

    @Test
    public void deletedirEmptiesTheFolderAndItsSubFolders() throws Exception {
        File folder = folder("old", "a.apk");
        // inner lies inside old, so the answer must cover files one level down as well.
        File inner = folder("old/inner", "b.apk");
        assertEquals(result("true", "文件夹已清空"), page.call("deletedir", args(folder.getPath())));
        assertFalse(new File(folder, "a.apk").exists());
        assertFalse(new File(inner, "b.apk").exists());
    }

    @Test
    public void appUpdateDownloadsNotifiesAndInstallsAfterTheSettingsScreen() throws Exception {
        // call waits for the download thread and answers RESULT_OK to each screen opened for a
        // result, so both the permissions and the settings screens let the update go on to the
        // installer.
        assertEquals(result("true", "下载完成"), page.call("appUpdate", update("/app.apk")));
        assertArrayEquals(APK, Files.readAllBytes(APK_FILE.toPath()));
        // Only one notification remains, ending at 100%.
        assertEquals(singletonList("开始下载 | 已下载:100% | 100"), page.notifications());
        // Order matters: permissions first, then the unknown-sources settings for this package
        // (refused in open), then the installer.
        assertEquals(asList(PERMISSIONS, "android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.b2b.hjzx null", INSTALL),
                page.started());
    }

    @Test
    public void appUpdateDownloadsOnlyAfterThePermissionsAnswerAndIsBusyTillThen() throws Exception {
        // Deleted first because STORAGE keeps the file from earlier tests; the final read then
        // proves this test's download wrote it.
        APK_FILE.delete();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        page.exec("appUpdate", update("/app.apk"));
        // No new thread yet: plain exec leaves the permissions screen unanswered, and the download
        // waits for that answer.
        assertTrue(before.containsAll(Thread.getAllStackTraces().keySet()));
        // The second call is refused as busy; its finish then answers the first call's pending
        // permissions screen and waits for that download.
        assertEquals(result("false", "正在下载"), page.call("appUpdate", update("/app.apk")));
        assertArrayEquals(APK, Files.readAllBytes(APK_FILE.toPath()));
    }

    @Test
    public void appUpdateOfAFailingUrlAnswersFalseNotifiesAndFreesTheNextUpdate() throws Exception {
        // After the fixed text comes the download's failure message, status then reason.
        assertEquals(result("false", "下载失败，原因：404 Not Found"), page.call("appUpdate", update("/gone.apk")));
        assertEquals(singletonList("下载失败 | 已停止下载 | 0"), page.notifications());
        // Only the permissions screen: a failed download goes neither to settings nor to the
        // installer.
        assertEquals(singletonList(PERMISSIONS), page.started());
        // A success right after shows that the failure cleared the busy state.
        assertEquals(result("true", "下载完成"), page.call("appUpdate", update("/app.apk")));
    }

    @Test
    public void installWithThePermissionStartsTheInstaller() throws Exception {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission granted, install sends the page nothing and opens only the
        // installer.
        assertEquals(emptyList(), page.call("install", args(APK_FILE.getPath())));
        assertEquals(singletonList(INSTALL), page.started());
    }

    @Test
    public void installOnAndroid7AndOlderNeedsNoSettingsScreen() throws Exception {
        try {
            // Level 24 still gets the content URI while 23 gets a file URI; neither passes through
            // the settings screen, though open refused the permission.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
            page.call("install", args(APK_FILE.getPath()));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            page.call("install", args(APK_FILE.getPath()));
        } finally {
            // Set back even if a call throws, so later code runs at level 35 again.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(asList(INSTALL, "android.intent.action.VIEW file://" + APK_FILE + " application/vnd.android.package-archive"),
                page.started());
    }
}
