package com.tormelin.javascript;

import com.tormelin.webclient.WebView;

/**
 * Answers one call of the page through its function
 * NativeCallback(taskId, success, message, data).
 */
public class JsCallback {

    /** Applied from the last index down to the first, so the backslash goes first. */
    public final String[] escapeTargets = {"\n", "\r", "\u2028", "\u2029", "\"", "\\"};
    public final String[] escapeReplacements = {"\\n", "\\r", "\\u2028", "\\u2029", "\\\"", "\\\\"};

    public final String taskId;
    public final WebView webView;

    public JsCallback(String taskId, WebView webView) {
        this.taskId = taskId;
        this.webView = webView;
    }

    public void success() {
        respond(true, "OK", null);
    }

    public void error(String message) {
        respond(false, message, null);
    }

    /**
     * @param data a JavaScript value, passed on as it is
     */
    public void respond(boolean success, String message, String data) {
        String script = "NativeCallback(" + quote(taskId) + "," + success + "," + quote(message) + "," + data + ")";
        // ClientMethod answers from the bridge's thread and from worker threads
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private String quote(String text) {
        if (text == null) {
            return "null";
        }
        for (int i = escapeTargets.length - 1; i >= 0; i--) {
            text = text.replace(escapeTargets[i], escapeReplacements[i]);
        }
        return "\"" + text + "\"";
    }
}
