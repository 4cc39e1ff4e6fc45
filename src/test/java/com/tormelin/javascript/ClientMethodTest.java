/*
 * Robolectric tests of the methods the page calls through NativeBridge: each test starts
 * MainActivity with open 1, calls a method with task id t through HostExample.invoke, and checks
 * the NativeCallback script the page received along with its effect on the clipboard, the WebView,
 * started activities, location, saved files or the status bar colour. Answers that wait are driven
 * by grant, deny and location lines, and downloads are served by a local HttpServer on a free
 * port.
 */
package com.tormelin.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormelin.HostExample;
import com.tormelin.MainActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page → native calls, through the NativeBridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class ClientMethodTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = HostExample.start("open", "1").get();
    }

    /**
     * Returns the last evaluated script, which is this call's answer only if the call produced
     * one.
     */
    private String call(String method, String params) throws Exception {
        HostExample.invoke(activity, method, "t", params);
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * The exact answer of a successful call that carries no data.
     */
    private static final String OK = "NativeCallback(\"t\",true,\"OK\",null)";

    /**
     * Only the failure and the task id are checked; the message is not compared.
     */
    private static String failed(String answer) {
        assertTrue(answer, answer.startsWith("NativeCallback(\"t\",false,\""));
        return answer;
    }

    @Test
    public void getVersionAnswersOne() throws Exception {
        // data is passed as raw JavaScript, so the number 1 appears unquoted.
        assertEquals("NativeCallback(\"t\",true,\"OK\",1)", call("getVersion", null));
    }

    @Test
    public void copiedTextIsReadBackAsTheSameString() throws Exception {
        // The text holds a quote, a backslash and a newline; the answer shows each escaped once,
        // so the page's string literal gives back the original text.
        assertEquals(OK, call("copyText", "a\"b\\c\nd"));
        assertEquals("NativeCallback(\"t\",true,\"OK\",\"a\\\"b\\\\c\\nd\")", call("readClipboard", null));
    }

    @Test
    public void unknownMethodAnswersAnError() throws Exception {
        failed(call("nope", "x"));
    }

    @Test
    public void clearCacheAndHistory() throws Exception {
        assertEquals(OK, call("clearCache", null));
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertEquals(OK, call("clearHistory", null));
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
    }

    @Test
    public void exitAppFinishesTheScreen() throws Exception {
        assertEquals(OK, call("exitApp", null));
        assertTrue(activity.isFinishing());
    }

    /**
     * Registers an activity whose filter matches the action, the default and launcher categories
     * and an optional scheme, so package manager queries find the package.
     */
    private void installApp(String packageName, String action, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void existPackageNameTellsInstalledFromMissing() throws Exception {
        installApp("com.example.app", Intent.ACTION_MAIN, null);
        // The answer's data is an unquoted JavaScript boolean.
        assertEquals("NativeCallback(\"t\",true,\"OK\",true)", call("existPackageName", "com.example.app"));
        assertEquals("NativeCallback(\"t\",true,\"OK\",false)", call("existPackageName", "com.example.missing"));
    }

    @Test
    public void openPackageNameLaunchesAnInstalledApp() throws Exception {
        installApp("com.example.app", Intent.ACTION_MAIN, null);
        assertEquals(OK, call("openPackageName", "com.example.app"));
        assertEquals("com.example.app", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        failed(call("openPackageName", "com.example.missing"));
    }

    @Test
    public void openUrlSchemeOpensTheChooserForAHandledAddress() throws Exception {
        // With no app for the scheme the call fails; once one is installed the answer is OK and a
        // chooser starts.
        failed(call("openUrlScheme", "myapp:x"));
        installApp("com.example.app", Intent.ACTION_VIEW, "myapp");
        assertEquals(OK, call("openUrlScheme", "myapp://x"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The view intent for the address travels inside the chooser as EXTRA_INTENT.
        assertEquals("myapp://x", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void openWechatScanStartsTheScanner() throws Exception {
        assertEquals(OK, call("openWechatScan", null));
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void getPositionAnswersOnceGrantedAndLocated() throws Exception {
        // The permission is still missing, so nothing answers until the grant and a location
        // arrive.
        call("getPosition", null);
        HostExample.perform(activity, "grant");
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.2);
        location.setTime(1797448123456L);
        // simulateLocation hands the fix to listeners; the idle then runs what they posted to the
        // main thread.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.matches("NativeCallback\\(\"t\",true,\"OK\",\\{.*\"latitude\":\"31.2\".*}\\)"));
        // The time is given in whole seconds: 1797448123456 ms appears as 1797448123.
        assertTrue(answer, answer.contains("\"time\":\"1797448123\""));

        // granted already: no dialog, the next position answers
        HostExample.perform(activity, "invoke getPosition u");
        // The location line both simulates the fix and settles, so the answer for task u is ready.
        HostExample.perform(activity, "location 31.2 121.5");
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().startsWith("NativeCallback(\"u\",true,\"OK\",{"));
    }

    @Test
    public void getPositionRefusedAnswersAnError() throws Exception {
        call("getPosition", null);
        HostExample.perform(activity, "deny");
        failed(shadowOf(activity.webView).getLastEvaluatedJavascript());

        // the system breaks the request off: empty arrays, taken as refused
        HostExample.invoke(activity, "getPosition", "u", null);
        // 2333002 is the same request code that PermissionHelper.request passes to
        // requestPermissions.
        activity.onRequestPermissionsResult(2333002, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().startsWith("NativeCallback(\"u\",false,"));
    }

    /**
     * Asserts that the public directory holds exactly one file and returns that file's bytes.
     */
    private static byte[] saved(String directory) throws Exception {
        File[] files = Environment.getExternalStoragePublicDirectory(directory).listFiles();
        assertEquals(1, files.length);
        return Files.readAllBytes(files[0].toPath());
    }

    private HttpServer serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port; only /f.png answers, with status 200 and the
        // given body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void savePictureFromAWebAddress() throws Exception {
        byte[] body = {1, 2, 3, 4};
        HttpServer server = serve(body);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(OK, call("savePicture", address + "/f.png"));
            assertArrayEquals(body, saved(Environment.DIRECTORY_PICTURES));
            // /none.png has no handler, so the server answers 404 and the call must fail.
            failed(call("savePicture", address + "/none.png"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void savePictureFromADataUri() throws Exception {
        byte[] body = {5, 6, 7};
        // A base64 data URI is decoded and saved; the same URI without ;base64 must fail.
        assertEquals(OK, call("savePicture", "data:image/png;base64," + Base64.getEncoder().encodeToString(body)));
        assertArrayEquals(body, saved(Environment.DIRECTORY_PICTURES));
        failed(call("savePicture", "data:image/png,AAEC"));
    }

    @Test
    public void saveVideoWritesUnderMovies() throws Exception {
        byte[] body = {8, 9};
        HttpServer server = serve(body);
        try {
            // The same server path serves the video; only the target directory differs.
            assertEquals(OK, call("saveVideo", "http://127.0.0.1:" + server.getAddress().getPort() + "/f.png"));
            assertArrayEquals(body, saved(Environment.DIRECTORY_MOVIES));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusBarColorTakesOnlyAWellFormedColour() throws Exception {
        // A five-digit colour is refused and leaves the bar white; the six-digit form is applied
        // as Color.parseColor reads it.
        call("statusBarColor", "#33669");
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(OK, call("statusBarColor", "#336699"));
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
    }
}
