package util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks for one runtime permission at a time; MainActivity.onRequestPermissionsResult answers the
 * request and runs the waiting callback.
 */
public final class PermissionHelper {

    public static String permissionRequesting;
    public static Runnable onGranted;
    public static Runnable onDenied;
    public static Runnable onComplete;

    /**
     * The callbacks run on the main thread.
     */
    public static void request(Activity activity, String permission, Runnable onGranted, Runnable onDenied) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            new Handler(Looper.getMainLooper()).post(onGranted);
            return;
        }
        permissionRequesting = permission;
        PermissionHelper.onGranted = onGranted;
        PermissionHelper.onDenied = onDenied;
        activity.requestPermissions(new String[]{permission}, 2333002);
    }
}
