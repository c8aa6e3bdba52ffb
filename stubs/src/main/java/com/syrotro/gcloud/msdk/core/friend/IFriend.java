// Stand-in for the msdk core's IFriend: the interface friend plug-ins implement.
package com.syrotro.gcloud.msdk.core.friend;

import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;

public interface IFriend {
    void share(MSDKFriendReqInfo reqInfo, String seqId, int observerId);

    void sendMessage(MSDKFriendReqInfo reqInfo, String seqId, int observerId);

    void addFriend(MSDKFriendReqInfo reqInfo, String seqId, int observerId);

    void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqId, int observerId);

    void queryFriends(String json, int methodNameID, int platform, boolean replaceSN, String seqId, String cookie);

    boolean isBackendSupported(int methodID, int functionId, String seqId);

    boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqId);
}
