// Stand-in for the uni-app host (not served by any registry): the host instance that loads a
// plug-in, holding the host's context.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
