/*
 * A stateless static facade for the game-live feature. Each call fetches the WXGameLive singleton
 * and forwards its arguments unchanged, sometimes under a different method name. The one exception
 * is setWxApi, which stores the OpenSDK API object in WxApiHelper instead. The lifecycle, focus,
 * draw, activity-result and permission methods mirror Activity callbacks of the same name. The PCM
 * methods pass caller buffers straight through.
 */
package com.tencent.wx.gamelive;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.nio.ByteBuffer;

public class WXGameLiveWrapper
{
  /**
   * Four distinct codes, 1 through 4, for audio sample formats. The format parameters below are
   * plain ints, so nothing here limits them to these values.
   */
  public static final int AUDIO_FORMAT_S16 = 1;
  public static final int AUDIO_FORMAT_S16P = 2;
  //3 通道合一
  public static final int AUDIO_FORMAT_F32 = 3;
  public static final int AUDIO_FORMAT_F32P = 4;
  // =============================WXGameLive========================================

  public static  void  checkSupport(@NonNull String userInfo,  boolean testEnv, ICheckSupportCallback callback) {
    // This overload passes activityType 0.
    checkSupport(userInfo, 0, testEnv, callback);
  }

  public static  void  checkSupport(@NonNull String userInfo, int activityType, boolean testEnv, ICheckSupportCallback callback) {
    WXGameLive.sharedInstance().checkSupport(userInfo, activityType, testEnv, callback );
  }

  /**
   * This overload takes a Context instead of an activity type and reaches a different WXGameLive
   * overload, so no activityType is passed.
   */
  public static  void  checkSupport(@NonNull String userInfo, Context context, boolean testEnv, @NonNull ICheckSupportCallback callback) {
    WXGameLive.sharedInstance().checkSupport(userInfo, context, testEnv, callback);
  }

  public static void setMediaFormat(int resolution, int bitrateKbps, int fps, int gop, int sampleRate, float gameMixFactor) {
      // Forwards to setMediaFormatDebug with all six values unchanged and no range check at this
      // level.
      WXGameLive.sharedInstance().setMediaFormatDebug(resolution, bitrateKbps, fps, gop, sampleRate, gameMixFactor);
  }


  public static void setAudioProcessFlag(int flag) {
    WXGameLive.sharedInstance().setAudioProcessFlag(flag);
  }

  public static void setAudioProcessFlagHw(int flag) {
    WXGameLive.sharedInstance().setAudioProcessFlagHw(flag);
  }

  public static void setLiveEventDelegate(ILiveEventDelegate delegate) {
    // The delegate is forwarded as given, so null is passed through if the caller supplies it.
    WXGameLive.sharedInstance().setILiveEventDelegate(delegate);
  }

  // enable libilive log
  public static void init(String appid, String token, String SubOpenId,  boolean nativeLog) {
    WXGameLive.sharedInstance().init(appid, token, SubOpenId, nativeLog);
  }

  /**
   * This overload declares SubOpenId before token but forwards them in the callee's
   * token-then-SubOpenId order, with native logging off. Callers switching overloads must mind the
   * swapped parameter order.
   */
  public static void init(String appid, String SubOpenId,  String token) {
    WXGameLive.sharedInstance().init(appid, token, SubOpenId,  false);
  }

  // game live web view
  public static WebView getWebView() {
    return WXGameLive.sharedInstance().getWebView();
  }

  public static void loadLiveWebView() {
    WXGameLive.sharedInstance().loadLiveWebView();
  }

  public static boolean isWidgetExisted() {
    return WXGameLive.sharedInstance().isWidgetExisted();
  }

  public static void onMessageFromWeChat(String msg) {
    WXGameLive.sharedInstance().onMessageFromWeChat(msg);
  }

  public static void postGameMessage(String msg) {
    // The message goes to WXGameLive.invokeJs exactly as given; the wrapper adds no encoding or
    // escaping.
    WXGameLive.sharedInstance().invokeJs(msg);
  }

  public static void setLiveUrl(String url) {
    WXGameLive.sharedInstance().setLiveUrl(url);
  }

  //启动推流
  public static void startPublish(String url) {
    WXGameLive.sharedInstance().startPublish(url);
  }

  //关闭推流
  public static void stopPublish() {
    WXGameLive.sharedInstance().stopPublish();
  }

  public static void enableInnerAudioRecord(boolean enable) {
    WXGameLive.sharedInstance().enableInnerAudioRecord(enable);
  }

  public static void supportStartChannelLive(boolean support) {
    WXGameLive.sharedInstance().supportStartChannelLive(support);
  }


  public static void  setWxApi(IWXAPI api) {
    // Stored in WxApiHelper rather than WXGameLive. Its auth and channel-live requests return
    // false until an API object has been set here.
    WxApiHelper.sharedInstance().setWxApi(api);
  }

  public static void enableInnerAudioPermissionAuth(boolean enable)
  {
    WXGameLive.sharedInstance().enableInnerAudioAuth(enable);
  }

  public static void authorizeFinish(int errCode, byte[] info)
  {
    // The error code and byte array are forwarded unchanged.
    WXGameLive.sharedInstance().authorizeFinish(errCode, info);
  }

  public static String getSdkVersion() {
    return WXGameLive.sharedInstance().getVersion();
  }

  public static String getNativeCaptureLibraryPath() {
    return WXGameLive.sharedInstance().getNativeCaptureLibPath();
  }

  public static String getServerConfigInfo() {
    return WXGameLive.sharedInstance().getServerConfigInfo();
  }

  /**
   * Each of these mirrors the matching Activity or View callback and forwards it with no state or
   * checks kept here.
   */
  public static  void  onDraw() {
    WXGameLive.sharedInstance().onDraw();
  }

  public static  void  onWindowFocusChanged(boolean hasFocus)  {
    WXGameLive.sharedInstance().onWindowFocusChanged(hasFocus);
  }

  public static  void  onResume() {
    WXGameLive.sharedInstance().onResume();
  }

  public static  void  onPause() {
    WXGameLive.sharedInstance().onPause();
  }

  public static  void  onDestroy() {
    WXGameLive.sharedInstance().onDestroy();
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    WXGameLive.sharedInstance().onActivityResult(requestCode, resultCode, data);
  }

  public static void onRequestPermissionsResult(int requestCode,
                                                @NonNull String[] permissions,
                                                @NonNull int[] grantResults)
  {
    // Request code, permission names and grant results are forwarded unchanged.
    WXGameLive.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }


  //===============================录音机======================================

  public static void sendRecordPcm(ByteBuffer buffer, int recordLength, int sampleRate, int format) {
    // Buffer, length, sampleRate and format are forwarded as given. No size or format check
    // happens at this level.
    WXGameLive.sharedInstance().sendRecordPcm(buffer, recordLength, sampleRate, format);
  }

  /**
   * Same unchecked pass-through as sendRecordPcm.
   */
  public static  void sendRemotePcm(ByteBuffer buffer, int recordLength, int sampleRate, int format){
    WXGameLive.sharedInstance().sendRemotePcm(buffer, recordLength, sampleRate, format);
  }

  public static void sendGamePcm(ByteBuffer buffer, int recordLength, int sampleRate, int format, int sequece) {
    // Like the other PCM senders, but also forwards the caller's sequence value unchanged.
    WXGameLive.sharedInstance().sendGamePcm(buffer, recordLength, sampleRate, format, sequece);
  }
}
