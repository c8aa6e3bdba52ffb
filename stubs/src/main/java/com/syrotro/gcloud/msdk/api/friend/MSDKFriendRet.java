// Stand-in for the msdk core's MSDKFriendRet: a friend call's answer, read from its JSON form.
package com.syrotro.gcloud.msdk.api.friend;

import com.syrotro.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKFriendRet extends MSDKRet {
    public MSDKFriendRet(JSONObject json) throws JSONException {
        super(json.optInt("methodNameID"), json.optInt("retCode"), json.optInt("thirdCode"), json.optString("thirdMsg", null));
    }
}
