/*
 * Serves the page's file inputs: onShowFileChooser keeps the page's callback and starts the picker
 * for a result, and the activity must pass its results to handleActivityResult, which answers that
 * callback once and then clears it.
 */
package client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens a picker for the page's file inputs and hands the chosen file back to the page.
 */
public class WebChromeHandler extends WebChromeClient {

    public static final int FILE_CHOOSER_REQUEST_CODE = 2333001;

    public final Activity activity;
    public ValueCallback<Uri[]> filePathCallback;

    public WebChromeHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A callback still pending gets null first, so the page is not left waiting on a picker it
        // opened earlier.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE);
        // Returning true tells the WebView the chooser is handled and the callback will be
        // answered.
        return true;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results under another request code, or with no pending callback, are ignored.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        // Only an OK result with a data URI gives a file; cancelling or an empty intent answers
        // null.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            result = new Uri[]{intent.getData()};
        }
        filePathCallback.onReceiveValue(result);
        // Clearing the callback makes a second result for the same request do nothing.
        filePathCallback = null;
    }
}
