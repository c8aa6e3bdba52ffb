/*
 * A lazily created singleton that holds the OpenSDK API object and builds two requests from it: a
 * livestream auth request and a channel start-live request. Both return false while no API object
 * is set, and otherwise return the result of sendReq.
 */
package com.tencent.wx.gamelive;

import com.tencent.mm.opensdk.modelbiz.WXChannelStartLive;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class  WxApiHelper {

  /**
   * volatile makes the double-checked lazy creation publish a fully built instance. The lock
   * object is WXGameLive.class.
   */
  private static volatile WxApiHelper mInstance = null;
  private IWXAPI mWXApi;

  public static WxApiHelper sharedInstance() {
    if (mInstance == null) {
      synchronized (WXGameLive.class) {
        if (mInstance == null) {
          mInstance = new WxApiHelper();
        }
        return mInstance;
      }
    }
    return mInstance;
  }

  public void setWxApi(IWXAPI wxApi) {
    mWXApi = wxApi;
  }

  public  boolean  channelPermissionAuth() {
    if (mWXApi == null) {
      return false;
    }
    SendAuth.Req req = new SendAuth.Req();
    // Fixed scope and state strings sent with every auth request.
    req.scope = "snsapi_channels_livestream";
    req.state = "livestream";
    return  mWXApi.sendReq(req);
  }

  public boolean startChannelLive(String liveJsonInfo, String openId) {
    if (mWXApi == null) {
      return false;
    }

    WXChannelStartLive.Req req = new WXChannelStartLive.Req();
    req.liveJsonInfo = liveJsonInfo;
    req.openId = openId;
    return mWXApi.sendReq(req);
  }

}
