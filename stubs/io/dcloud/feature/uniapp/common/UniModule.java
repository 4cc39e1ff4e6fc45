// Stand-in for the uni-app host (not served by any registry): the base class of a plug-in module,
// on which the host sets the instance that loaded it.
package io.dcloud.feature.uniapp.common;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
