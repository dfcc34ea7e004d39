package com.app.update;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each action through CordovaActivity and its bridge, as the example's page calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    /** The phone's storage: one folder for every test, as FileProvider keeps its roots. */
    private static final File STORAGE = new File("target/storage").getAbsoluteFile();

    private final AppUpdateExample page = new AppUpdateExample();

    @Before
    public void open() {
        STORAGE.mkdirs();
        page.open(STORAGE.getPath());
    }

    private static List<String> result(String state, String data) throws Exception {
        return singletonList("S01 AppUpdatePlugin1 " + new JSONObject().put("state", state).put("data", data));
    }

    private List<String> call(String action, Object... args) throws Exception {
        return page.call(action, new JSONArray(asList(args)).toString());
    }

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
        assertEquals(result("true", STORAGE.getPath()), call("getPath"));
    }

    @Test
    public void getNewAppAnswersTheLastApkByName() throws Exception {
        File folder = folder("apps", "b.apk", "a.apk", "notes.txt");
        assertEquals(result("true", "b"), call("getNewApp", folder.getPath()));
    }

    @Test
    public void getNewAppWithoutApksAnswersFalse() throws Exception {
        List<String> none = result("false", "目录下没有apk");
        assertEquals(none, call("getNewApp", folder("texts", "notes.txt").getPath()));
        assertEquals(none, call("getNewApp", new File(STORAGE, "missing").getPath()));
    }

    @Test
    public void getPackageNameAnswersTheAppsPackage() {
        assertEquals("com.b2b.hjzx", AppUpdatePlugin.getPackageName(page.activity.getApplicationContext()));
    }

    @Test
    public void deletedirEmptiesTheFolderAndItsSubFolders() throws Exception {
        File folder = folder("old", "a.apk");
        File inner = folder("old/inner", "b.apk");
        assertEquals(result("true", "文件夹已清空"), call("deletedir", folder.getPath()));
        assertFalse(new File(folder, "a.apk").exists());
        assertFalse(new File(inner, "b.apk").exists());
        assertTrue(inner.isDirectory());
    }
}
