/*
 * Provides the public entry points that start MainActivity, passing the Intent extras "host" and
 * "type" plus either "ticket" or "siteId". MainActivity.onCreate turns these extras into the URL
 * it loads. login sets type "login", so a ticket login page is opened. open sets type "open",
 * which MainActivity routes to its site-path branch.
 */
package com.tormelin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class XiAiBang {

    /**
     * 安卓端跳转登陆并进入指定站点
     * @param context 上下文
     * @param ticket 登录票据
     */
    public static void login(Context context, String ticket) {
        String host = "portal.example";
        // 票据属于登录凭证，不写入日志
        Log.d("FusionSDK", String.format("Launch SDK by login, host=%s", host));
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("host", host);
        intent.putExtra("type", "login");
        intent.putExtra("ticket", ticket);
        context.startActivity(intent);
    }

    /**
     * 安卓端无需登陆直接进入指定站点
     * @param context 上下文
     * @param siteId 站点ID
     */
    public static void open(Context context, String siteId) {
        String host = "portal.example";
        Log.d("FusionSDK", String.format("Launch SDK by open, host=%s, siteId=%s", host, siteId));
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("host", host);
        intent.putExtra("type", "open");
        intent.putExtra("siteId", siteId);
        context.startActivity(intent);
    }

}
