/*
 * Exposes login and open to the uni-app JavaScript side through the UniJSMethod annotation; each
 * logs its argument, then passes it to XiAiBang together with the context of the current UniSDK
 * instance.
 */
package com.tormelin.uniapp;

import android.util.Log;

import com.tormelin.XiAiBang;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class UniPlugin extends UniModule {

    public UniPlugin() {
        Log.d("FusionSDK", "UniPlugin is initialized.");
    }

    @UniJSMethod
    public void login(String ticket) {
        Log.d("FusionSDK", "UniPlugin call 'login' method, ticket: " + ticket);
        XiAiBang.login(mUniSDKInstance.getContext(), ticket);
    }

    @UniJSMethod
    public void open(String siteId) {
        Log.d("FusionSDK", "UniPlugin call 'open' method, siteId: " + siteId);
        XiAiBang.open(mUniSDKInstance.getContext(), siteId);
    }
}
