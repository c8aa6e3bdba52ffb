// Stand-in for the msdk core's MSDKFriendReqInfo: what the host asks a friend plug-in to send or share; text fields left unset are empty.
package com.syrotro.gcloud.msdk.api.friend;

public class MSDKFriendReqInfo {
    public int type;
    public String title = "";
    public String desc = "";
    public String link = "";
    public String imagePath = "";
    public String mediaPath = "";
    public String extraJson = "";

    @Override
    public String toString() {
        return "MSDKFriendReqInfo{type=" + type + ", title=" + title + ", desc=" + desc + ", link=" + link
                + ", imagePath=" + imagePath + ", mediaPath=" + mediaPath + ", extraJson=" + extraJson + "}";
    }
}
