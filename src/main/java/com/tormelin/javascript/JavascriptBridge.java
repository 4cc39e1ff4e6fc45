/*
 * Exposes a single invoke entry point to page JavaScript and dispatches each call by name to
 * ClientMethod. Every call gets a fresh JsCallback bound to its task id, so replies can be matched
 * to the request that caused them. ClientMethod reports its result through that callback, and
 * failures to find or run the method go through the same callback.
 */
package com.tormelin.javascript;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tormelin.webclient.WebView;

import java.lang.reflect.Method;

public class JavascriptBridge {

    public final WebView webView;
    public final ClientMethod clientMethod;

    public JavascriptBridge(Activity activity, WebView webView) {
        this.webView = webView;
        this.clientMethod = new ClientMethod(activity, webView);
    }

    /**
     * WebView runs JavascriptInterface methods on its own background thread, not on the UI thread.
     */
    @JavascriptInterface
    public void invoke(String method, String taskId, String params) {
        Log.d("FusionSDK", String.format("native bridge before; method=%s; taskId=%s; params=%s", method, taskId, params));
        JsCallback callback = new JsCallback(taskId, webView);
        Method realMethod;
        Object[] args;
        try {
            // 无参数方法
            realMethod = ClientMethod.class.getMethod(method, JsCallback.class);
            args = new Object[]{callback};
        } catch (NoSuchMethodException ignored) {
            try {
                // 有参数方法
                realMethod = ClientMethod.class.getMethod(method, String.class, JsCallback.class);
                args = new Object[]{params, callback};
            } catch (NoSuchMethodException e) {
                callback.error("\u8bf7\u6c42\u7684\u65b9\u6cd5\u4e0d\u5b58\u5728");
                return;
            }
        }
        // Exceptions thrown inside the target method arrive wrapped in InvocationTargetException
        // and are reported as an error carrying that wrapper's message.
        try {
            realMethod.invoke(clientMethod, args);
            Log.d("FusionSDK", "native bridge called");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            callback.error("\u8c03\u7528\u5931\u8d25:" + throwable.getMessage());
        }
    }
}
