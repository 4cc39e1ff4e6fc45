/*
 * A command-line driver and shared fixture: main stores the host call in a system property and
 * runs the run test under JUnit, which starts MainActivity through that call and replays
 * standard-input lines against it, printing what the page received, going back, downloads, started
 * activities and whether the screen is finishing. The static helpers start, invoke, settle,
 * answerPermission, chooseFile and perform are used by the other tests too. Each action ends with
 * settle, which pumps the main looper until the threads it started have ended, so answers posted
 * from worker threads are visible before anything is checked.
 */
package com.tormelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import com.tormelin.javascript.JavascriptBridge;
import com.tormelin.uniapp.UniPlugin;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: a short host app under Robolectric. Its arguments are one call of the host
 * (open SITEID, login TICKET, uni-open SITEID or uni-login TICKET); then each line on standard input
 * is one thing that the page, the user or the device does (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static void main(String[] args) {
        // JUnit builds the test class itself, so the arguments travel in the hostExample.call
        // property that run reads back.
        System.setProperty("hostExample.call", String.join(" ", args));
        // Request.method runs only the run method, under the Robolectric runner named in the class
        // annotation.
        Result result = new JUnitCore().run(Request.method(HostExample.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when run passed; each failure's trace is printed to standard
        // error first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Makes the host's call and builds MainActivity from the intent that it started. */
    public static ActivityController<MainActivity> start(String call, String argument) throws Exception {
        // a host app calls from one of its activities
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (call.equals("open")) {
            XiAiBang.open(host, argument);
        } else if (call.equals("login")) {
            XiAiBang.login(host, argument);
        } else if (call.equals("uni-open") || call.equals("uni-login")) {
            // as uni-app does: the host instance is set on the plug-in, then the marked method is called
            UniPlugin plugin = new UniPlugin();
            plugin.mUniSDKInstance = new UniSDKInstance(host);
            // substring(4) strips the uni- prefix, so uni-open calls UniPlugin.open(String) and
            // uni-login calls login(String).
            Method method = UniPlugin.class.getMethod(call.substring(4), String.class);
            // A method without the UniJSMethod mark is refused, as only marked methods may be
            // called from a script.
            if (!method.isAnnotationPresent(UniJSMethod.class)) {
                throw new IllegalArgumentException(call + " is not a @UniJSMethod");
            }
            method.invoke(plugin, argument);
        } else {
            throw new IllegalArgumentException("usage: open SITEID | login TICKET | uni-open SITEID | uni-login TICKET");
        }
        // The intent the host just started is taken from its shadow; setup runs create, start and
        // resume, so the page is loaded when start returns.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** The page calls NativeBridge.invoke, from the bridge's own thread; waits for what it started. */
    public static void invoke(MainActivity activity, String method, String taskId, String params) throws Exception {
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("NativeBridge");
        // The snapshot is taken before the call so settle can tell which threads the call started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // join waits only for this thread, not for work it hands to other threads, which is why
        // settle follows.
        Thread thread = new Thread(() -> bridge.invoke(method, taskId, params), "JavaBridge");
        thread.start();
        thread.join();
        settle(before);
    }

    /** Runs the main looper until the threads started since {@code before} have ended. */
    public static void settle(Set<Thread> before) throws InterruptedException {
        // Waiting is capped at ten seconds; after that the method idles once more and returns even
        // if a thread still runs.
        long end = System.currentTimeMillis() + 10000;
        // Daemon threads and threads that existed before the snapshot never hold the loop.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> !t.isDaemon() && t.isAlive() && !before.contains(t))
                && System.currentTimeMillis() < end) {
            // Idling runs posted tasks, such as the evaluateJavascript calls that JsCallback
            // posts, while worker threads are still busy.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs what the final thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the permission dialog that is open. */
    public static void answerPermission(MainActivity activity, boolean grant) {
        // Only the most recent request is answered, and each permission in it gets the same
        // result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application too makes later checkSelfPermission calls
            // succeed, so a second request skips the dialog.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The page's file input: the WebView asks its WebChromeClient for a picker. */
    public static void chooseFile(MainActivity activity, android.webkit.ValueCallback<Uri[]> page) {
        // Fixed parameters for opening one file of any type; WebChromeHandler reads only
        // createIntent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, params);
    }

    /** One line of input: what the page, the user or the device does. */
    public static void perform(MainActivity activity, String line) throws Exception {
        // The limit of 4 keeps everything after the third word as one piece, so "invoke copyText t
        // a b" passes "a b" as the params.
        String[] words = line.trim().split(" ", 4);
        ShadowWebView web = shadowOf(activity.webView);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        switch (words[0]) {
            case "invoke":
                // Without a fourth word the params are the empty string.
                invoke(activity, words[1], words[2], words.length > 3 ? words[3] : "");
                break;
            case "back":
                activity.onBackPressed();
                // The back key makes the activity evaluate a script; the line's second word, or
                // the empty string, is fed to that script's callback as the page's reply.
                web.getLastEvaluatedJavascriptCallback().onReceiveValue(words.length > 1 ? words[1] : "");
                break;
            case "grant":
            case "deny":
                answerPermission(activity, words[0].equals("grant"));
                break;
            case "location":
                Location location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                location.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            case "download":
                // With no content disposition or MIME type the file name can only be guessed from
                // the address.
                web.getDownloadListener().onDownloadStart(words[1], activity.webView.getSettings().getUserAgentString(), null, null, 0);
                break;
            case "choose":
                chooseFile(activity, uris -> System.out.println("file input got: " + Arrays.toString(uris)));
                break;
            case "pick":
            case "cancel":
                boolean picked = words[0].equals("pick");
                // The request code comes from the picker that a choose line started; pick sends
                // its second word as the chosen URI, cancel sends no intent.
                activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                        picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        picked ? new Intent().setData(Uri.parse(words[1])) : null);
                break;
            default:
                System.out.println("unknown line: " + line);
        }
        // settle runs after every line, even after invoke has settled, so work set off by
        // permission answers or locations is done before run prints.
        settle(before);
    }

    @Test
    public void run() throws Exception {
        // The limit of 2 splits the call name from its argument, which is empty when none is
        // given.
        String[] call = System.getProperty("hostExample.call", "").split(" ", 2);
        ActivityController<MainActivity> controller = start(call[0], call.length > 1 ? call[1] : "");
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("loaded " + web.getLastLoadedUrl() + " headers " + web.getLastAdditionalHttpHeaders());
        System.out.println("user agent " + activity.webView.getSettings().getUserAgentString());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The last script and the back and download counts are taken before the line, so only
            // changes it caused are printed.
            String script = web.getLastEvaluatedJavascript();
            int wentBack = web.getGoBackInvocations();
            int downloadCount = downloads.getRequestCount();
            perform(activity, line);
            // Objects.equals also covers the case of no script before the line, when the first
            // script counts as a change.
            if (!Objects.equals(script, web.getLastEvaluatedJavascript())) {
                System.out.println("page got: " + web.getLastEvaluatedJavascript());
            }
            if (web.getGoBackInvocations() > wentBack) {
                System.out.println("WebView went back");
            }
            if (downloads.getRequestCount() > downloadCount) {
                // The new request sits at the index equal to the count taken before the line.
                System.out.println("download handed on: " + shadowOf(downloads.getRequest(downloadCount)).getUri());
            }
            // Each started activity is taken from the shadow's queue, so it is printed once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started + " " + started.getExtras());
            }
            System.out.println("finished: " + activity.isFinishing());
        }
        // Driving the lifecycle to destroy shows whether MainActivity destroyed its WebView.
        controller.pause().stop().destroy();
        System.out.println("closed; WebView destroyed: " + web.wasDestroyCalled());
    }
}
