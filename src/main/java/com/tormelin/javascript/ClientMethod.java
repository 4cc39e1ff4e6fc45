/*
 * Implements the native actions that page JavaScript calls through JavascriptBridge, which finds
 * these public methods by name via reflection. Each method receives either just a JsCallback or a
 * String argument plus a JsCallback, and reports back through that callback with success, error or
 * respond. Work that touches the WebView or the window is posted to the UI thread, and file saves
 * run on new background threads. Actions that need a runtime permission go through
 * PermissionHelper first; MainActivity runs its granted or denied runnable once the user answers.
 */
package com.tormelin.javascript;

import util.ColorUtils;
import util.FileDownloader;
import util.PermissionHelper;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.tormelin.webclient.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The public methods are reached by reflection from JavascriptBridge, so they have no direct
 * callers here. A new action must be public and take (JsCallback) or (String, JsCallback), or the
 * bridge cannot find it.
 */
@SuppressWarnings("unused")
class ClientMethod {

    public final Activity activity;
    public final WebView webView;

    public ClientMethod(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * 清空缓存
     */
    public void clearCache(JsCallback callback) {
        // WebView methods must run on its UI thread, while bridge calls arrive on another thread,
        // so the work is posted. The callback fires only after the clear has run, and
        // clearCache(true) also removes disk cache files.
        webView.post(() -> {
            webView.clearCache(true);
            callback.success();
        });
    }

    /**
     * 清空历史记录
     */
    public void clearHistory(JsCallback callback) {
        // Posted for the same thread reason as clearCache. Once the back/forward list is gone,
        // canGoBack is false, so MainActivity.onBackPressed finishes the activity instead of going
        // back.
        webView.post(() -> {
            webView.clearHistory();
            callback.success();
        });
    }

    /**
     * 复制文本到剪切板
     * @param text 文本
     */
    public void copyText(String text, JsCallback callback) {
        // A null clipboard service is reported as an error before anything is written.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            callback.error("\u83b7\u53d6\u526a\u5207\u677f\u670d\u52a1\u5931\u8d25");
            return;
        }
        // 写入剪切板
        ClipData clip = ClipData.newPlainText("SdkText", text);
        clipboard.setPrimaryClip(clip);
        callback.success();
    }

    /**
     * 退出应用
     */
    public void exitApp(JsCallback callback) {
        // 结束APP
        activity.finish();
        // finish only schedules the activity's end, so this method continues and still reports
        // success.
        callback.success();
    }

    /**
     * 检验是否存在对应包名的应用
     */
    public void existPackageName(String packageName, JsCallback callback) {
        boolean existed = false;
        try {
            // An unknown package throws NameNotFoundException, which leaves existed false. The
            // answer is sent as the string "true" or "false" in the respond payload.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
            if(packageInfo != null){
                existed = true;
            }
        } catch (Exception ignored) {
            // 包名不存在
        }
        callback.respond(true, "OK", String.valueOf(existed));
    }

    /**
     * 获取当前位置信息
     */
    public void getPosition(JsCallback callback) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            callback.error("\u5730\u7406\u4f4d\u7f6e\u670d\u52a1\u4e0d\u53ef\u7528");
            return;
        }

        // The network provider is used when it is enabled. Otherwise the passive provider is used,
        // which only receives fixes that other apps request, so the reply waits until such a fix
        // arrives.
        String locationProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;

        // The listener answers once and then unregisters itself on the first fix.
        LocationListener locationListener = new PositionListener(locationManager, callback);

        // Updates are requested only after fine-location permission is granted. A minimum time of
        // 0 ms and distance of 0 m deliver the first available fix. MainActivity runs the granted
        // runnable on the main looper, which gives requestLocationUpdates the looper thread it
        // needs.
        PermissionHelper.request(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                () -> locationManager.requestLocationUpdates(locationProvider, 0L, 0.0F, locationListener),
                () -> callback.error("\u7528\u6237\u62d2\u7edd\u6388\u4e88\u5b9a\u4f4d\u6743\u9650"));
    }

    /**
     * 获取当前原生API版本
     */
    public void getVersion(JsCallback callback) {
        // The native API version is fixed at 1 and sent as the string "1".
        callback.respond(true, "OK", String.valueOf(1));
    }

    /**
     * 拉起第三方应用(Android原生)
     * @param packageName 包名
     */
    public void openPackageName(String packageName, JsCallback callback) {
        // Repeats the existPackageName lookup before asking for the package's launch intent.
        boolean existed = false;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
            if(packageInfo != null){
                existed = true;
            }
        } catch (Exception ignored) {
            // 包名不存在
        }
        if (existed) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            activity.startActivity(intent);
            callback.success();
        } else {
            callback.error("\u5305\u540d\u4e0d\u5b58\u5728");
        }
    }

    public void openUrlScheme(String url, JsCallback callback) {
        if (TextUtils.isEmpty(url) || !url.contains("://")) {
            callback.error("\u8bf7\u6c42\u7684URL\u9519\u8bef");
            return;
        }
        Intent queryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checking for matching activities first means a URL that no installed app handles is
        // reported as an error instead of being launched. The chooser is shown even when only one
        // app matches.
        List<ResolveInfo> infoList = activity.getPackageManager().queryIntentActivities(queryIntent, 0);
        if (infoList.isEmpty()) {
            callback.error("\u7cfb\u7edf\u6ca1\u6709\u5b89\u88c5\u5bf9\u5e94\u7684APP");
            return;
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(Intent.createChooser(viewIntent,"\u8bf7\u9009\u62e9\u6253\u5f00\u65b9\u5f0f"));
        callback.success();
    }

    /**
     * 打开微信扫一扫页面
     */
    public void openWechatScan(JsCallback callback) {

        // 构造微信扫一扫页面的Intent
        Intent intent = new Intent();
        // Targets a fixed component of another app. NEW_TASK together with CLEAR_TASK starts that
        // app in a fresh task, separate from this activity's.
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        // 启动微信扫一扫页面
        activity.startActivity(intent);
        callback.success();
    }

    /**
     * 读取剪切板文本
     */
    public void readClipboard(JsCallback callback) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            callback.error("\u83b7\u53d6\u526a\u5207\u677f\u670d\u52a1\u5931\u8d25");
            return;
        }
        String pasteString = "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // Concatenating with "" turns the first item's text, which is a CharSequence, into a
            // String.
            pasteString = "" + clip.getItemAt(0).getText();
        }
        StringBuilder sb = new StringBuilder("\"");
        // The callback's escape pairs are applied from the last pair to the first. The text is
        // then wrapped in double quotes, so respond receives a quoted string literal.
        // escapeTargets and escapeReplacements must have the same length.
        for (int i=callback.escapeTargets.length-1; i>=0; i--) {
            pasteString = pasteString.replace(callback.escapeTargets[i], callback.escapeReplacements[i]);
        }
        sb.append(pasteString).append("\"");
        callback.respond(true, "OK", sb.toString());
    }

    /**
     * 保存图片
     * @param imageUrlOrDataUri 可以是网址也可以是Data URI
     */
    public void savePicture(String imageUrlOrDataUri, JsCallback callback) {
        // Image extensions kept as they are; any other guessed extension falls back to jpg.
        List<String> extensionList = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "ico");
        Runnable saver;
        // A "data:" prefix selects Base64 decoding; any other string is treated as a download URL.
        if (imageUrlOrDataUri.startsWith("data:")) { // 图片Base64码
            saver = () -> saveImageFromData(imageUrlOrDataUri, callback, extensionList);
        } else { // 图片网址
            saver = () -> saveImageFromUrl(imageUrlOrDataUri, extensionList, callback);
        }
        // On Android 10 and later without legacy external storage, the save starts straight away
        // with no prompt. Otherwise WRITE_EXTERNAL_STORAGE is requested first, and a denial is
        // reported through the callback. Both paths save on a new thread, keeping the download or
        // decode off the calling thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            new Thread(saver).start();
        } else {
            PermissionHelper.request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, () -> {
                // 授权通过
                new Thread(saver).start();
            }, () -> {
                // 授权被拒
                callback.error("\u7528\u6237\u62d2\u7edd\u6388\u4e88\u5b58\u50a8\u6743\u9650");
            });
        }
    }

    /**
     * 保存视频
     * @param videoUrl 视频网址
     */
    public void saveVideo(String videoUrl, JsCallback callback) {
        Runnable saver = () -> saveVideoFromUrl(videoUrl, callback);
        // Unlike savePicture, only the SDK level is checked here, so on Android 10 and later the
        // prompt is skipped regardless of legacy storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new Thread(saver).start();
        } else {
            PermissionHelper.request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, () -> {
                // 授权通过
                new Thread(saver).start();
            }, () -> {
                // 授权被拒
                callback.error("\u7528\u6237\u62d2\u7edd\u6388\u4e88\u5b58\u50a8\u6743\u9650");
            });
        }
    }

    /**
     * 改变状态栏背景色
     * @param color 背景色
     */
    public void statusBarColor(String color, JsCallback callback) {
        // Only "#RRGGBB" strings such as "#1A2B3C" are applied. "#FFF", an alpha form or anything
        // else is silently ignored, and success is reported either way.
        if (!TextUtils.isEmpty(color) && color.matches("^#[0-9a-fA-F]{6}$")) {
            activity.runOnUiThread(() -> applyStatusBarColor(color));
        }
        callback.success();
    }

    /**
     * Derives the relative luminance of the color to decide between dark and light status-bar
     * icons.
     */
    private void applyStatusBarColor(String color) {
        int colorInt = Color.parseColor(color);
        // 计算状态栏颜色的XYZ值
        double[] xyz = ColorUtils.TEMP_ARRAY.get();
        if (xyz == null) {
            xyz = new double[3];
            ColorUtils.TEMP_ARRAY.set(xyz);
        }
        int red = Color.red(colorInt);
        int green = Color.green(colorInt);
        int blue = Color.blue(colorInt);
        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }
        double sr = red / 255.0;
        // Converts each sRGB channel to linear light; values below 0.04045 use the linear segment
        // instead of the power curve.
        sr = sr < 0.04045 ? sr / 12.92 : Math.pow((sr + 0.055) / 1.055, 2.4);
        double sg = green / 255.0;
        sg = sg < 0.04045 ? sg / 12.92 : Math.pow((sg + 0.055) / 1.055, 2.4);
        double sb = blue / 255.0;
        sb = sb < 0.04045 ? sb / 12.92 : Math.pow((sb + 0.055) / 1.055, 2.4);
        xyz[0] = (0.1805 * sb + (0.3576 * sg + 0.4124 * sr)) * 100.0;
        // Y is the luminance row of the sRGB-to-XYZ matrix, scaled by 100. Example: for #808080
        // each channel is 0.502, which linearises to about 0.216, so Y is about 21.6 and l is
        // about 0.216.
        xyz[1] = (0.0722 * sb + (0.7152 * sg + 0.2126 * sr)) * 100.0;
        xyz[2] = (sb * 0.9505 + (sg * 0.1192 + sr * 0.0193)) * 100.0;
        // 亮度(XYZ中的Y分量)
        double l = xyz[1] / 100.0;
        Window window = activity.getWindow();
        //修改状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(colorInt);//设置状态栏底色颜色
            //根据明亮调整状态栏前景色
            if (l < 0.5d){
                window.getDecorView().setSystemUiVisibility(0);
            }else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            // Before Android 6 the icon color cannot be switched. A color with l of 0.75 or more
            // is therefore replaced by a fixed grey, so the white icons stay readable.
            int statusColor = colorInt;
            if (l < 0.75){
                window.setStatusBarColor(statusColor);
            }else {
                //调整状态栏颜色
                statusColor = Color.rgb(0xAA, 0xAA, 0xAA);
                window.setStatusBarColor(statusColor);
            }
        }
    }

    /**
     * 保存视频
     */
    private void saveVideoFromUrl(String videoUrl, JsCallback callback) {
        try {
            Log.d("FusionSDK", "Save video download url: " + videoUrl);
            // Known video extensions; duplicate entries such as "flv" do not affect the contains
            // check.
            List<String> extensionList = Arrays.asList(
                    // 常用视频文件格式
                    "webm", "mkv", "flv", "flv", "vob", "ogv",
                    "ogg", "drc", "gif", "gifv", "mng", "avi",
                    "mts", "m2ts", "ts", "mov", "qt", "wmv",
                    "yuv", "rm", "rmvb", "viv", "asf", "amv",
                    "mp4", "m4p", "m4v", "mpg", "mp2", "mpeg",
                    "mpe", "mpv", "mpg", "mpeg", "m2v", "m4v",
                    "svi", "3gp", "3g2", "mxf", "roq", "nsv",
                    "flv", "f4v", "f4p", "f4a", "f4b");
            // 猜测文件名称
            String fileName = URLUtil.guessFileName(videoUrl, null, null);
            // 真实扩展名称
            String fileExtension = "NO";
            // lastIndexOf > 0 skips names that have no dot or only a leading dot. Those keep "NO",
            // which is not in the list, so they fall back to mp4. Example: a URL ending in
            // "clip.MOV" gives "mov" and the file video_<millis>.mov.
            if (fileName.lastIndexOf('.') > 0) {
                fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            }
            // 扩展名称无法识别，兜底使用mp4格式
            if (!extensionList.contains(fileExtension)) {
                fileExtension = "mp4";
            }
            // 输出名称
            fileName = "video_" + System.currentTimeMillis() + "." + fileExtension;
            // 输出视频
            File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName);
            // 下载视频
            FileDownloader.download(videoUrl, outputFile);
            // 通知系统扫描视频
            MediaScannerConnection.scanFile(activity, new String[]{outputFile.getAbsolutePath()}, null, null);
            // 回调成功
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is reported through respond with the exception message and the string
            // "null" as data, not through error.
            callback.respond(false, e.getMessage(), "null");
        }
    }

    /**
     * 保存图片
     */
    private void saveImageFromUrl(String imageUrl, List<String> extensionList, JsCallback callback) {
        try {
            Log.d("FusionSDK", "Save picture download url: " + imageUrl);
            // 猜测文件名称
            String fileName = URLUtil.guessFileName(imageUrl, null, null);
            // 真实扩展名称
            String fileExtension = "NO";
            // Uses the same extension rule as saveVideoFromUrl, with jpg as the fallback; for
            // example, "photo.PNG" becomes image_<millis>.png.
            if (fileName.lastIndexOf('.') > 0) {
                fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            }
            // 扩展名称无法识别，兜底使用jpg格式
            if (!extensionList.contains(fileExtension)) {
                fileExtension = "jpg";
            }
            // 输出名称
            fileName = "image_" + System.currentTimeMillis() + "." + fileExtension;
            // 输出图片
            File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
            // 下载图片
            FileDownloader.download(imageUrl, outputFile);
            // 通知系统扫描图片
            MediaScannerConnection.scanFile(activity, new String[]{outputFile.getAbsolutePath()}, null, null);
            // 回调成功
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.respond(false, e.getMessage(), "null");
        }
    }

    /**
     * 保存图片
     * @param imageDataUri image Data URI
     */
    private void saveImageFromData(String imageDataUri, JsCallback callback, List<String> extensionList) {
        // A data URI longer than 60 characters is logged only by its first 50 characters, which
        // keeps most of the Base64 payload out of the log.
        Log.d("FusionSDK", "Save picture download " + (imageDataUri.length() > 60 ? imageDataUri.substring(0, 50) : imageDataUri));
        String base64Data;
        String mimeType;
        String fileExtension;
        String fileName;

        // The MIME group allows only word characters, dots and hyphens.
        // "data:image/svg+xml;base64,..." therefore does not match, and neither does a non-Base64
        // data URI; both are reported as malformed.
        Matcher matcher = Pattern.compile("^data:(image/[\\w.-]+);base64,(.+)$").matcher(imageDataUri);
        if (!matcher.find()) {
            callback.error("\u56fe\u7247data\u7f51\u5740\u683c\u5f0f\u5f02\u5e38");
            return;
        }
        mimeType = matcher.group(1);
        base64Data = matcher.group(2);
        // Get file extension based on image MIME type
        fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // 返回值为空，未解析出真实类型，兜底使用jpg格式
        if (TextUtils.isEmpty(fileExtension) || !extensionList.contains(fileExtension)) {
            fileExtension = "jpg";
        }
        // 输出名称
        fileName = "image_" + System.currentTimeMillis() + "." + fileExtension;

        byte[] decodedBytes;
        FileOutputStream outputStream;
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below
            // and reported through respond. The inner finally closes the stream even when the
            // write fails.
            decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
            outputStream = new FileOutputStream(outputFile);
            try {
                outputStream.write(decodedBytes);
            } finally {
                outputStream.close();
            }
            //通知系统刷新相册(相册里图片懒加载的，如果存入本地相册不立刻刷新相册,只有等相册中图片全部缓加载完毕后才能看到新存的)
            MediaScannerConnection.scanFile(activity, new String[]{outputFile.getAbsolutePath()}, new String[]{mimeType}, null);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.respond(false, e.getMessage(), "null");
        }
    }
}
