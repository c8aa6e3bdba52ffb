// Stand-in for the msdk core's MSDKRet: the answer handed to the host's observer.
package com.syrotro.gcloud.msdk.api;

import com.syrotro.gcloud.msdk.tools.IT;

public class MSDKRet {
    public int methodNameID;
    public int retCode;
    public String retMsg;
    public int thirdCode;
    public String thirdMsg;
    public String extraJson;

    public MSDKRet(int methodNameID, int retCode) {
        this(methodNameID, retCode, 0, null);
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode) {
        this(methodNameID, retCode, thirdCode, null);
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
        this.retMsg = IT.getRetMsg(retCode);
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    @Override
    public String toString() {
        return "MSDKRet{methodNameID=" + methodNameID + ", retCode=" + retCode + ", retMsg=" + retMsg
                + ", thirdCode=" + thirdCode + ", thirdMsg=" + thirdMsg + ", extraJson=" + extraJson + "}";
    }
}
