package client;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * Pages and links load inside the WebView, as WebViewClient does by default.
 */
public class WebViewClientHandler extends WebViewClient {

    public WebViewClientHandler(Activity activity) {
    }
}
