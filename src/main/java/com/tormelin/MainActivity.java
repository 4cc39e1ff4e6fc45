/*
 * Hosts a WebView that loads a site chosen by the launching Intent and connects native behaviour
 * to it. onCreate builds the three web handlers and the "NativeBridge" JavaScript object, then
 * loads either a ticket login URL or a site URL built from the Intent extras. Back presses are
 * offered to the page first, and activity results go to the chrome handler. Permission results are
 * dispatched to the one-shot runnables held in PermissionHelper's static fields, which are then
 * cleared so the next request starts fresh.
 */
package com.tormelin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import client.DownloadHandler;
import client.WebChromeHandler;
import client.WebViewClientHandler;
import util.PermissionHelper;

import com.tormelin.javascript.JavascriptBridge;
import com.tormelin.webclient.WebView;

public class MainActivity extends Activity {

    /**
     * Public, and null until onCreate assigns it.
     */
    public WebView webView;

    public WebViewClientHandler webClient;
    public DownloadHandler downloadHandler;
    public WebChromeHandler chromeHandler;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 2333002 are handled; any other result is ignored here.
        if (requestCode == 2333002) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                Log.d("FusionSDK", "Permission result: " + permission + " is " + (granted ? "granted" : "denied"));
            }
            // Callbacks run only when the first permission matches the one PermissionHelper
            // recorded, or when the result is empty, as for a cancelled request. Only
            // grantResults[0] chooses between onGranted and onDenied, so an empty result takes the
            // denied path, and onComplete runs in both cases.
            if (permissions.length == 0 || permissions[0].equals(PermissionHelper.permissionRequesting)) {
                // The runnables are posted to the main looper rather than run inline, so they run
                // on the main thread after this method returns.
                Handler handler = new Handler(Looper.getMainLooper());
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (null != PermissionHelper.onGranted) {
                        handler.post(PermissionHelper.onGranted);
                    }
                } else {
                    if (null != PermissionHelper.onDenied) {
                        handler.post(PermissionHelper.onDenied);
                    }
                }
                if (null != PermissionHelper.onComplete) {
                    handler.post(PermissionHelper.onComplete);
                }
                // Clearing the shared static state drops the stored runnables, so a later result
                // cannot fire them a second time.
                PermissionHelper.permissionRequesting = null;
                PermissionHelper.onGranted = null;
                PermissionHelper.onDenied = null;
                PermissionHelper.onComplete = null;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        chromeHandler.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // evaluateJavascript hands back a JSON-encoded value, so a true result arrives as the
        // quoted string "OVERRIDE" and is tested with contains. When the page handles back itself
        // nothing more happens; otherwise history is popped, or the activity finishes when there
        // is none.
        webView.evaluateJavascript("(typeof NativeBackPressed === 'function') && (NativeBackPressed() === true) ? 'OVERRIDE' : ''", value -> {
            if (TextUtils.isEmpty(value) || !value.contains("OVERRIDE")) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tormelin);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);        // 启用透明度
        getWindow().setStatusBarColor(Color.WHITE);    // 设置默认状态栏颜色(修改状态栏颜色)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);    // 开启状态栏字体颜色反转
        }

        webView = findViewById(R.id.web_view);

        webClient = new WebViewClientHandler(this);
        downloadHandler = new DownloadHandler(this);
        chromeHandler = new WebChromeHandler(this);

        webView.setWebViewClient(webClient);
        webView.setDownloadListener(downloadHandler);
        webView.setWebChromeClient(chromeHandler);
        // The bridge is added before loadUrl because injected JavaScript objects only become
        // visible to pages loaded after they are added.
        webView.addJavascriptInterface(new JavascriptBridge(this, webView), "NativeBridge");

        Intent intent = getIntent();

        String url;
        String host = intent.getStringExtra("host");
        String type = intent.getStringExtra("type");
        if ("login".equals(type)) {
            String ticket = intent.getStringExtra("ticket");
            url =  "https://" + host + "/login_access?ticket=" + ticket;
        } else {
            String siteId = intent.getStringExtra("siteId");
            url =  "https://" + host + "/s" + siteId;
        }
        webView.loadUrl(url);
    }

    @Override
    public final void onDestroy() {
        // 销毁webview
        webView.destroy();

        super.onDestroy();
    }
}
