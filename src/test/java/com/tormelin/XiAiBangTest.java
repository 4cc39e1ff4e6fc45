/*
 * Robolectric tests of the host entry points and MainActivity's screen: open and login, called
 * directly or through UniPlugin, must load the expected address with blank headers and a user
 * agent ending in the SDK suffix, links must stay in the WebView, the back key follows the page's
 * reply, and destroying the activity destroys the WebView.
 */
package com.tormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import client.WebViewClientHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class XiAiBangTest {

    /**
     * The map is compared by entries, so the load must send exactly these two headers, each with
     * an empty value.
     */
    private static final Map<String, String> BLANK_HEADERS = Map.of("X-Requested-With", "", "X-Wap-Profile", "");

    private static ShadowWebView web(ActivityController<MainActivity> controller) {
        return shadowOf(controller.get().webView);
    }

    @Test
    public void openLoadsTheSiteInsideTheWebView() throws Exception {
        MainActivity activity = HostExample.start("open", "42").get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://portal.example/s42", web.getLastLoadedUrl());
        assertEquals(BLANK_HEADERS, web.getLastAdditionalHttpHeaders());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" FusionSDK/1.0"));
        assertTrue(web.getWebViewClient() instanceof WebViewClientHandler);
        // false from shouldOverrideUrlLoading means the WebView loads the link itself.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://portal.example/link"));
    }

    @Test
    public void loginLoadsTheTicketAddress() throws Exception {
        ShadowWebView web = web(HostExample.start("login", "t-1"));
        assertEquals("https://portal.example/login_access?ticket=t-1", web.getLastLoadedUrl());
        assertEquals(BLANK_HEADERS, web.getLastAdditionalHttpHeaders());
    }

    @Test
    public void uniPluginPassesTheHostContextOn() throws Exception {
        assertEquals("https://portal.example/s7", web(HostExample.start("uni-open", "7")).getLastLoadedUrl());
        assertEquals("https://portal.example/login_access?ticket=t-2",
                web(HostExample.start("uni-login", "t-2")).getLastLoadedUrl());
    }

    @Test
    public void backKeyIsKeptByThePageElseGoesBackElseCloses() throws Exception {
        MainActivity activity = HostExample.start("open", "1").get();
        ShadowWebView web = shadowOf(activity.webView);
        // Replies arrive JSON-encoded as evaluateJavascript returns them, hence the quotes; with
        // history, the reply OVERRIDE keeps the key and nothing goes back.
        web.setCanGoBack(true);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"OVERRIDE\"");
        assertEquals(0, web.getGoBackInvocations());

        // An empty reply with history goes back once and leaves the activity running.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history the same empty reply finishes the activity.
        web.setCanGoBack(false);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenDestroysTheWebView() throws Exception {
        ActivityController<MainActivity> controller = HostExample.start("open", "1");
        // The full lifecycle down to destroy must reach the WebView.
        controller.pause().stop().destroy();
        assertTrue(web(controller).wasDestroyCalled());
    }
}
