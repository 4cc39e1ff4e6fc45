/*
 * Robolectric tests that drive MainActivity's WebView through its download listener and its
 * WebChromeClient, checking that a download reaches the shadow DownloadManager with its address
 * and that a file input gets the picked file, or null when the picker is cancelled.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tormelin.HostExample;
import com.tormelin.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ClientHandlersTest {

    @Test
    public void downloadLinkIsHandedToTheDownloadManager() throws Exception {
        MainActivity activity = HostExample.start("open", "1").get();
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("http://127.0.0.1:8080/f.zip", "agent", null, "application/zip", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse("http://127.0.0.1:8080/f.zip"), shadowOf(request).getUri());
    }

    @Test
    public void fileInputGetsThePickedFileOrNone() throws Exception {
        MainActivity activity = HostExample.start("open", "1").get();
        List<Uri[]> answers = new ArrayList<>();
        HostExample.chooseFile(activity, answers::add);
        // The request code is read from the picker the activity started, so the test does not
        // depend on its value.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A result under another request code must be ignored, leaving the page without an answer.
        activity.onActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent());
        assertEquals(0, answers.size());
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://x/1")}, answers.get(0));

        HostExample.chooseFile(activity, answers::add);
        // After the first answer the callback is dropped, so the second cancel adds nothing: two
        // answers in all, the second null.
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
