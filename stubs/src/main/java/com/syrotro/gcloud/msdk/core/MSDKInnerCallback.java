// Stand-in for the msdk core's MSDKInnerCallback: a result or a value handed back inside the SDK.
package com.syrotro.gcloud.msdk.core;

import com.syrotro.gcloud.msdk.api.MSDKRet;

public interface MSDKInnerCallback<T> {
    void onResult(MSDKRet ret);

    void onNotify(T value);
}
