// Stand-in for the msdk core's MSDKExtendRet: an extension's answer.
package com.syrotro.gcloud.msdk.api.extend;

import com.syrotro.gcloud.msdk.api.MSDKRet;

public class MSDKExtendRet extends MSDKRet {
    public String extenderName;
    public String methodName;

    public MSDKExtendRet(int methodNameID, int retCode, String extenderName, String methodName) {
        super(methodNameID, retCode);
        this.extenderName = extenderName;
        this.methodName = methodName;
    }
}
