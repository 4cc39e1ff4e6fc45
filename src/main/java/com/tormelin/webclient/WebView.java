/*
 * Platform WebView subclass that applies one fixed configuration when it is constructed and blanks
 * two request headers on every load. Each of the four constructors calls configureSettings right
 * after the superclass constructor, which turns on cookies (third-party ones included),
 * JavaScript, DOM storage and file access, and extends the user-agent string. Both loadUrl
 * overloads end in the two-argument one.
 */
package com.tormelin.webclient;

import android.content.Context;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.util.Map;

public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
        configureSettings();
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSettings();
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureSettings();
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configureSettings();
    }

    /**
     * Being final, this cannot be overridden, which matters because the constructors call it
     * before any subclass fields are initialized.
     */
    public final void configureSettings() {
        requestFocus();
        setClickable(true);
        setFocusable(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this, true);

        WebSettings setting = getSettings();
        setting.setAllowFileAccess(true);
        setting.setSupportMultipleWindows(false);
        setting.setLoadWithOverviewMode(true);
        setting.setDatabaseEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setGeolocationEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setSaveFormData(false);
        setting.setSavePassword(false);
        setting.setJavaScriptEnabled(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        setting.setSupportZoom(false);
        setting.setBuiltInZoomControls(false);
        setting.setUseWideViewPort(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        setting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        setting.setMediaPlaybackRequiresUserGesture(false);
        setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Appends to the existing agent string instead of replacing it, so the default
        // identification is kept with the suffix after it.
        String userAgent = setting.getUserAgentString();
        userAgent += " FusionSDK/1.0";
        setting.setUserAgentString(userAgent);
    }

    @Override
    public final void loadUrl(String url) {
        // A new mutable ArrayMap is needed because the two-argument overload writes into the map
        // it receives.
        loadUrl(url, new ArrayMap<>());
    }

    @Override
    public final void loadUrl(String url, Map<String, String> map) {
        // Writes into the caller's map, so a map passed in must be mutable and is changed; any
        // existing value for either header is replaced by the empty string.
        map.put("X-Requested-With", "");
        map.put("X-Wap-Profile", "");
        super.loadUrl(url, map);
    }
}
