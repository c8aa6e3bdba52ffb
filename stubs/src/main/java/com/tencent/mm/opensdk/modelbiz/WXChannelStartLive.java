// Stand-in for the WeChat open SDK's channel live start request.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXChannelStartLive {
    public static class Req extends BaseReq {
        public String liveJsonInfo;
        public String openId;
    }
}
