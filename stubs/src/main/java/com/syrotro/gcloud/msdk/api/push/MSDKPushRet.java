// Stand-in for the msdk core's MSDKPushRet: a push answer with the notification it is about.
package com.syrotro.gcloud.msdk.api.push;

import com.syrotro.gcloud.msdk.api.MSDKRet;

public class MSDKPushRet extends MSDKRet {
    public int type;
    public String notification;

    public MSDKPushRet(int retCode) {
        super(0, retCode);
    }
}
