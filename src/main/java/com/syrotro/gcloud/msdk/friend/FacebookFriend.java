/*
 * Bridges the friend interface to the Facebook SDK. sendMessage and share pick a path by
 * reqInfo.type: links, images and videos go to MessageDialog or ShareDialog, or to the gaming
 * media uploaders, and type 10003 goes to a game request dialog. addFriend opens the friend finder
 * only when the current token is in the gaming graph domain. Each request ends in
 * IT.onPluginRetCallback with the caller's observer id and seqID. Bad or unsupported input is
 * reported at once, and dialog outcomes arrive later through a FacebookCallback. Those outcomes
 * depend on addFBFriendCallBackToMessageQueue being called before each show(), so the activity
 * result can reach mCallbackManager.
 */
package com.syrotro.gcloud.msdk.friend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.syrotro.gcloud.msdk.FacebookLifeCycleObserver;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendRet;
import com.syrotro.gcloud.msdk.common.FacebookUtil;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;
import com.syrotro.gcloud.msdk.core.friend.IFriend;
import com.syrotro.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKDeviceInfo;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSDK核心类 IFriend接口的实现
 *
 */
public class FacebookFriend implements IFriend {
    /**
     * Passed as the first argument of IT.reportLog after a dialog is shown, both in
     * sendOrShareLinkOrIMG and in invite.
     */
    private final String FACEBOOK_FRIEND_REPORT_TYPE = "FacebookFriend";
    // facebook 客户端应用包名
    private final String FacebookAppPackageName = "com.facebook.katana";
    // facebook Messenger 应用包名
    private final String MessengerPackageName = "com.facebook.orca";
    /**
     * Application context taken from the current activity at construction. In this class it is
     * read only by the Messenger install check in sendOrShareLinkOrIMG.
     */
    private Context mCurCtx;
    // facebook callback manager
    // 所有的facebook callback都是通过这个来回调的
    private CallbackManager mCallbackManager = null;
    // facebook 邀请类型
    private final String FACEBOOK_INVITE_TYPE = "inviteType";
    // 选择好友邀请
    private final String FACEBOOK_INVITE_BATCH = "batch";
    // 好友ID标识
    private final String FACEBOOK_INVITE_USER_LIST = "userList";
    // 邀请结果json属性名
    private final String FACEBOOK_INVITE_RESULT_PEOPLE_JSON_NAME = "RequestRecipients";
    //标签好友列表
    private final String FACEBOOK_TAGGABLE_PEOPLE_LIST = "friends";

    /**
     * getApplicationContext() is called straight on MSDKPlatform.getActivityCur(), so that call
     * must return an activity when the object is built. FacebookUtil.initialize runs before the
     * callback manager is created.
     */
    public FacebookFriend(String seqID) {
        super();
        MSDKLog.d("[ " + seqID + " ] FacebookFriend init");
        this.mCurCtx = MSDKPlatform.getActivityCur().getApplicationContext();
        FacebookUtil.initialize(seqID);
        // mCallbackManager is still null at this point because the field initializer has just run,
        // so this always takes CallbackManager.Factory.create(). The one instance is shared by every
        // dialog this object opens and by the activity-result handler.
        this.mCallbackManager = (mCallbackManager != null ? mCallbackManager : CallbackManager.Factory.create());
    }

    /**
     * Returns false for every methodID and fuctionId; seqID is ignored.
     */
    @Override
    public boolean isBackendSupported(int methodID, int fuctionId, String seqID) {
        return false;
    }

    /**
     * Returns false for any request and seqId.
     */
    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqId) {
        return false;
    }

    /**
     * Performs no query. It logs an error and reports a result with retCode 7, retMsg from
     * IT.getRetMsg(7) and methodNameID 213. The result goes to observer id 202, not to an id from
     * the caller. Every parameter except seqID is ignored.
     */
    @Override
    public void queryFriends(final String openid, int queryType, int msgNum, boolean usedUpFlag, final String seqID, String fopenid) {
        MSDKLog.e("[ " + seqID + " ] queryFriends is backend interface, it should not execute here");
        MSDKRet rst;
        try {
            MSDKFriendRet ret = new MSDKFriendRet(new JSONObject());
            ret.retCode = 7;
            ret.retMsg = IT.getRetMsg(ret.retCode);
            ret.methodNameID = 213;
            rst = ret;
        } catch (JSONException ex) {
            MSDKLog.e("[ " + seqID + " ] queryFriends json exception, message : " + ex.getMessage());
            rst = null;
        }
        IT.onPluginRetCallback(202, rst, seqID);
    }

    /**
     * With a gaming-domain token, the FriendFinderDialog outcome is reported later under 214: 0 on
     * success, 2 on cancel, 9999 with third code -1 on error. Without one, the report is
     * immediate: 10 when the FACEBOOK_LOGIN_MODE config equals "Game", otherwise 7. Because the
     * config default is "App", an unset value gives 7.
     */
    @Override
    public void addFriend(final MSDKFriendReqInfo reqInfo, final String seqID, final int observerId) {
        // 当在游戏场景中时，支持添加好友特性。
        if (isGameMode()) {
            FriendFinderDialog playerFinderDialog = new FriendFinderDialog(MSDKPlatform.getActivity());
            playerFinderDialog.registerCallback(mCallbackManager, new FacebookCallback<FriendFinderDialog.Result>() {
                @Override
                public void onSuccess(FriendFinderDialog.Result result) {
                    MSDKLog.d("[ " + seqID + " ] facebook game player finder success called.");
                    new MSDKRet(212, 0, 0, "facebook game player finder success");
                    IT.onPluginRetCallback(observerId, new MSDKRet(214, 0), seqID);
                }

                @Override
                public void onCancel() {
                    MSDKLog.d("[ " + seqID + " ] facebook game player finder cancelled.");
                    IT.onPluginRetCallback(observerId, new MSDKRet(214, 2), seqID);
                }

                @Override
                public void onError(FacebookException error) {
                    MSDKLog.e("[ " + seqID + " ] facebook game player finder error : " + error.getMessage());
                    IT.onPluginRetCallback(observerId, new MSDKRet(214, 9999, -1, error.getMessage()), seqID);
                }
            });
            // Follows the order used by every dialog here: registerCallback first, then the queue
            // handler, then show().
            addFBFriendCallBackToMessageQueue(seqID);
            playerFinderDialog.show();
        } else {
            // equals is case-sensitive, so a config value of "game" falls into the 7 branch.
            String loginMode = IT.getConfig("FACEBOOK_LOGIN_MODE", "App");
            // 当登录模式为游戏登录时支持，返回10，否则将此项作为不支持处理
            if (loginMode.equals("Game")) {
                MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);
                IT.onPluginRetCallback(observerId, new MSDKRet(214, 10), seqID);
            } else {
                MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);
                IT.onPluginRetCallback(observerId, new MSDKRet(214, 7), seqID);
            }
        }
    }

    /**
     * Never sends anything; it reports 215 with code 7 right away for any request.
     */
    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerId) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);
        IT.onPluginRetCallback(observerId, new MSDKRet(215, 7), seqID);
    }

    /**
     * Type 10001 sends a link with methodID 212, which selects MessageDialog later. Type 10003
     * opens the game request dialog. Every other type reports 7 under 212. That includes 10002 and
     * 10005, which share() accepts.
     */
    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerId) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + " observerId : " + observerId);
        switch (reqInfo.type) {
            case 10001: {
                sendOrShareLinkOrIMG(212, reqInfo, seqID, observerId);
                break;
            }
            case 10003: {
                invite(reqInfo, seqID, observerId);
                break;
            }
            default: {
                MSDKLog.e("[ " + seqID + " ] no support for facebook share type : " + reqInfo.type);
                IT.onPluginRetCallback(observerId, new MSDKRet(212, 7), seqID);
                break;
            }
        }
    }

    /**
     * All three accepted types use methodID 211. That value selects ShareDialog and turns on
     * tagging from extraJson's "friends" array. Any other type reports 7 under 211.
     */
    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerId) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        switch (reqInfo.type) {
            case 10001:
            case 10002:
            case 10005: {
                sendOrShareLinkOrIMG(211, reqInfo, seqID, observerId);
                break;
            }
            default: {
                MSDKLog.e("[ " + seqID + " ] ,no support for facebook share type : " + reqInfo.type);
                IT.onPluginRetCallback(observerId, new MSDKRet(211, 7), seqID);
                break;
            }
        }

    }

    /**
     * True only when a current AccessToken exists and its getGraphDomain() equals "gaming". A null
     * token or a null getGraphDomain() gives false.
     */
    private boolean isGameMode() {
        boolean ret = false;
        // 判断登录模式是否是游戏模式
        AccessToken curToken = AccessToken.getCurrentAccessToken();
        if (null != curToken && null != curToken.getGraphDomain()) {
            if (curToken.getGraphDomain().equals("gaming")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Works in two stages. createFacebookLinkOrImageContent builds the content, and the callback
     * below acts on it. Build failures arrive in onResult and are passed to the caller unchanged.
     * With a gaming-domain token, type 10002 goes to GamingImageUploader and type 10005 to
     * GamingVideoUploader, and neither opens a dialog. Everything else, including a gaming-mode
     * link, falls through to MessageDialog or ShareDialog. For example, share() with type 10002
     * under a gaming token uploads the bitmap and never reaches ShareDialog.
     */
    private void sendOrShareLinkOrIMG(final int methodID, final MSDKFriendReqInfo reqInfo, final String seqID, final int observerID) {
        MSDKLog.d("[ " + seqID + " ] with args methodID : " + methodID + ", reqInfo : " + reqInfo);
        createFacebookLinkOrImageContent(methodID, reqInfo, seqID, new MSDKInnerCallback<ShareContent>() {
            @Override
            public void onResult(MSDKRet ret) {
                MSDKLog.e("[ " + seqID + " ] MSDKInnerCallback onResult : " + ret);
                IT.onPluginRetCallback(observerID, ret, seqID);
            }

            @Override
            public void onNotify(final ShareContent shareContent) {
                // A null content is reported as 3 with third code 3, and nothing is shown.
                if (null == shareContent) {
                    MSDKLog.e("[ " + seqID + " ] the shareContent is null, please check !");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 3, 3, "the shareContent is null, please check !"), seqID);
                    return;
                } else {
                    if (isGameMode()) {
                        if (reqInfo.type == 10002) {
                            GamingImageUploader shareGmDialog = new GamingImageUploader(MSDKPlatform.getActivity());
                            // The cast holds because type 10002 is built as SharePhotoContent with
                            // exactly one photo, so get(0) is the queried bitmap. The title comes
                            // from reqInfo.title.
                            shareGmDialog.uploadToMediaLibrary(reqInfo.title, ((SharePhotoContent) shareContent).getPhotos().get(0).getBitmap(), true,
                                    new MediaUploadCallback() {
                                        @Override
                                        public void onCompleted(GraphResponse uploadResult) {
                                            // A null upload result reports 9999 with third code
                                            // -1. An error result reports 9999 with the error's
                                            // own getErrorCode().
                                            if (null == uploadResult) {
                                                MSDKLog.e("Media Upload Failed: facebook callback is null");
                                                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, -1, "facebook callback is null"), seqID);
                                                return;
                                            } else if (null != uploadResult.getError()) {
                                                MSDKLog.e("Media Upload Failed: " + uploadResult.getError().toString());
                                                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, uploadResult.getError().getErrorCode(), uploadResult.getError().toString()), seqID);
                                                return;
                                            } else {
                                                MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onSuccess called, result :  " + shareContent.toString());
                                                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 0, 0, "Facebook game share image success"), seqID);
                                                return;
                                            }
                                        }
                                    });
                            // Returning here keeps the image upload from also opening a
                            // ShareDialog below.
                            return;
                        }
                        if (reqInfo.type == 10005) {
                            // The video upload tries to show an indeterminate progress bar over
                            // the activity. If the layout resources are absent, it uploads without
                            // one.
                            final GamingVideoUploader shareGmDialog = new GamingVideoUploader(MSDKPlatform.getActivity());
                            // 使用progressbar提示正在分享
                            ProgressBar progressBar = null;
                            try {
                                // Resources are looked up by name at runtime. getIdentifier
                                // returns 0 when a name is absent, and then this block is skipped
                                // and progressBar stays null.
                                int layoutId = MSDKPlatform.getActivity().getResources().getIdentifier("msdk_facerbook_progressbar_layout",
                                        "layout", MSDKPlatform.getActivity().getPackageName());
                                if (layoutId != 0) {
                                    // 将progressbar添加到activity上
                                    View rootView = LayoutInflater.from(MSDKPlatform.getActivity()).inflate(layoutId, null);
                                    int fbProgressBarId = MSDKPlatform.getActivity().getResources().getIdentifier("msdk_facebook_progressbar", "id", MSDKPlatform.getActivity().getPackageName());
                                    if (fbProgressBarId != 0) {
                                        progressBar = rootView.findViewById(fbProgressBarId);
                                        FrameLayout contentView = MSDKPlatform.getActivity().findViewById(android.R.id.content);
                                        ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                                        contentView.addView(progressBar);
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception ex) {
                                MSDKLog.e("can not find the resource of the facebook progress bar");
                            }
                            try {
                                // An effectively final copy is needed so the anonymous callback
                                // can capture it, because progressBar is reassigned above.
                                final ProgressBar fbProgressBar = progressBar;
                                // getLocalUrl() is the file Uri built from reqInfo.mediaPath. The
                                // catch below handles the FileNotFoundException this call can
                                // throw when that file cannot be read.
                                shareGmDialog.uploadToMediaLibrary(reqInfo.title, ((ShareVideoContent) shareContent).getVideo().getLocalUrl(),
                                        new MediaUploadCallback(progressBar) {
                                            @Override
                                            public void onCompleted(GraphResponse uploadResult) {
                                                // A response error is reported as 9999 with the
                                                // Graph error's own code. Otherwise success is
                                                // reported as 0 with third code 0.
                                                if (null != uploadResult.getError()) {
                                                    MSDKLog.e("Media Upload Failed: " + uploadResult.getError().toString());
                                                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, uploadResult.getError().getErrorCode(), uploadResult.getError().toString()), seqID);
                                                } else {
                                                    MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onSuccess called, result :  " + shareContent.toString());
                                                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 0, 0, "Facebook game share video success"), seqID);
                                                }
                                                // The bar is hidden and detached after either
                                                // outcome, which returns the content view to how it
                                                // was before the upload.
                                                if (fbProgressBar != null) {
                                                    fbProgressBar.setVisibility(View.GONE);
                                                    ((ViewGroup) fbProgressBar.getParent()).removeView(fbProgressBar);
                                                }
                                            }
                                        });
                            } catch (FileNotFoundException e) {
                                // The upload never started, so no callback will run. The bar is
                                // detached here directly, and the failure is reported as 3 with
                                // third code 3.
                                MSDKLog.d("Not found the sharing video");
                                if (progressBar != null) ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 3, 3, "the video uri 's real file is not found, please check!"), seqID);
                            }
                            // Stops the video path from falling through to the dialog code below.
                            return;
                        }
                    }
                    // Reached when the token is not gaming-domain, or for a gaming-mode link of
                    // type 10001.
                    FacebookDialogBase dialog;
                    // 根据methodID执行不同的动作
                    if (methodID == 212) {
                        // 使用MessageDialog分享
                        dialog = new MessageDialog(MSDKPlatform.getActivityCur());
                    } else if (methodID == 211) {
                        // 使用ShareDialog分享
                        dialog = new ShareDialog(MSDKPlatform.getActivityCur());
                    } else {
                        // sendOrShareLinkOrIMG is called only with 212 from sendMessage and 211
                        // from share, so this branch handles any other id by reporting 7 with
                        // third code 7.
                        MSDKLog.e("[ " + seqID + " ] sendOrShareLinkOrIMG not support methodID : " + methodID);
                        IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 7, 7, "sendOrShareLinkOrIMG not support methodID: " + methodID), seqID);
                        return;
                    }
                    // Only the Messenger path checks for an installed app, using the
                    // com.facebook.orca package name. If it is missing, the result is 15 with
                    // third code -1 and the dialog is never shown or registered.
                    if (methodID == 212) {
                        // 检测是否安装了Messenger应用，未安装则返回错误
                        if (!MSDKDeviceInfo.isAppInstalled(mCurCtx, MessengerPackageName)) {
                            MSDKLog.e("[ " + seqID + " ] need Messenger installed or login!");
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 15, -1, "need Messenger installed or login!"), seqID);
                            return;
                        }
                    }
                    // These callbacks fire once mCallbackManager receives the forwarded activity
                    // result. Success reports 0 with a message chosen by methodID, cancel reports
                    // 2, and an error reports 9999 with third code -1 and the exception message.
                    dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onSuccess called, result :  " + result.toString());
                            MSDKRet ret;
                            if (methodID == 212) {
                                ret = new MSDKRet(methodID, 0, 0, "show Messenger dialog success");
                            } else {
                                ret = new MSDKRet(methodID, 0, 0, "show facebook share success");
                            }
                            IT.onPluginRetCallback(observerID, ret, seqID);
                        }

                        @Override
                        public void onCancel() {
                            MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onCancel called");
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 2), seqID);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onError called, error : " + error.toString());
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, -1, error.getMessage()), seqID);
                        }
                    });

                    if (dialog.canShow(shareContent)) {
                        // The handler is registered only when canShow() accepts the content. The
                        // rejected branch reports 9999 without touching the queue.
                        addFBFriendCallBackToMessageQueue(seqID);
                        dialog.show(shareContent);
                        // For a share the report payload is
                        // {"method":"messageDeliverDialog.show","methodID":211}. If building it
                        // throws, extraJson stays null and reportLog is still called with null.
                        String extraJson = null;
                        JSONObject reportObj = new JSONObject();
                        try {
                            reportObj.put("method", "messageDeliverDialog.show");
                            reportObj.put("methodID", methodID);
                            extraJson = reportObj.toString();
                        } catch (JSONException e) {
                            MSDKLog.d("reportLog json parse error, message : " + e.getMessage());
                        }
                        IT.reportLog(FACEBOOK_FRIEND_REPORT_TYPE, seqID, extraJson);
                    } else {
                        MSDKLog.e("[ " + seqID + " ] facebook share or send dialog can not show now");
                        IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, 9999, "share or send dialog can not show now"), seqID);
                    }

                }
            }
        });
    }

    /**
     * Requires a non-empty title and desc, otherwise it reports 11 with third code 11 under 212.
     * The extraJson field selects the recipients. With inviteType "batch", the userList ids are
     * used directly. Otherwise the dialog is filtered to app non-users so the player picks people
     * who do not use the app.
     */
    private void invite(final MSDKFriendReqInfo reqInfo, final String seqID, final int observerID) {
        if (IT.isEmpty(reqInfo.title) || IT.isEmpty(reqInfo.desc)) {
            MSDKLog.e("[ " + seqID + " ] title or desc in reqInfo is empty");
            IT.onPluginRetCallback(observerID, new MSDKRet(212, 11, 11, " title or desc in reqInfo is empty"), seqID);
            return;
        }
        GameRequestDialog inviteDialog = new GameRequestDialog(MSDKPlatform.getActivity());
        GameRequestContent.Builder actionBuilder = new GameRequestContent.Builder();
        actionBuilder.setTitle(reqInfo.title);
        actionBuilder.setMessage(reqInfo.desc);
        // IT.getJsonString reads inviteType from extraJson. For example,
        // {"inviteType":"batch","userList":["111","222"]} sets recipients to [111, 222], while an
        // empty extraJson or any other inviteType takes the APP_NON_USERS filter.
        if (IT.isNonEmpty(reqInfo.extraJson) && FACEBOOK_INVITE_BATCH.equals(IT.getJsonString(reqInfo.extraJson, FACEBOOK_INVITE_TYPE))) {
            try {
                JSONObject inviteJson = new JSONObject(reqInfo.extraJson);
                // getJSONArray throws when userList is missing or not an array. The catch then
                // reports 11 and returns before any dialog is built.
                JSONArray inviteArr = inviteJson.getJSONArray(FACEBOOK_INVITE_USER_LIST);
                List<String> idList = new ArrayList<>();
                for (int i = 0; i < inviteArr.length(); i++) {
                    idList.add(inviteArr.getString(i));
                }
                actionBuilder.setRecipients(idList);
            } catch (JSONException ex) {
                MSDKLog.e("[ " + seqID + " ] invite userList json parse error, message : " + ex.getMessage());
                IT.onPluginRetCallback(observerID, new MSDKRet(212, 11, 11, " invite userList json parse error, message : " + ex.getMessage()), seqID);
                return;
            }
        } else {
            actionBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        }
        GameRequestContent content = actionBuilder.build();
        // Unlike the share path, the callback is registered only when canShow() accepts the
        // content. A rejected request reports 9999 with third code 9999.
        if (inviteDialog.canShow(content)) {
            inviteDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    MSDKLog.d("[ " + seqID + " ] invite dialog success called.");
                    MSDKRet ret = new MSDKRet(212, 0, 0, "show invite dialog success");
                    // When recipients were chosen, ret.extraJson becomes
                    // {"RequestRecipients":[...]}. For example, two picked ids give
                    // {"RequestRecipients":["111","222"]}. A null or empty list leaves extraJson
                    // as the MSDKRet constructor set it.
                    if (null != result && null != result.getRequestRecipients() && result.getRequestRecipients().size() > 0) {
                        JSONObject resultJson = new JSONObject();
                        try {
                            JSONArray inviteResult = new JSONArray();
                            for (String id : result.getRequestRecipients()) {
                                inviteResult.put(id);
                            }
                            resultJson.put(FACEBOOK_INVITE_RESULT_PEOPLE_JSON_NAME, inviteResult);
                        } catch (JSONException ex) {
                            MSDKLog.e("[ " + seqID + " ] invite request recipients json parse error, message : " + ex.getMessage());
                        }
                        // Runs even after a JSONException, so extraJson then holds whatever
                        // resultJson had collected up to that point.
                        ret.extraJson = resultJson.toString();
                    } else {
                        MSDKLog.d("[ " + seqID + " ] GameRequestDialog.Result is null");
                    }
                    IT.onPluginRetCallback(observerID, ret, seqID);
                }

                @Override
                public void onCancel() {
                    MSDKLog.d("[ " + seqID + " ] invite dialog cancelled.");
                    IT.onPluginRetCallback(observerID, new MSDKRet(212, 2), seqID);
                }

                @Override
                public void onError(FacebookException error) {
                    MSDKLog.e("[ " + seqID + " ] invite dialog error : " + error.getMessage());
                    // Invite errors report -1 as both codes, unlike the 9999 used by the share and
                    // friend finder paths.
                    IT.onPluginRetCallback(observerID, new MSDKRet(212, -1, -1, "invite dialog error : " + error.getMessage()), seqID);
                }
            });
            addFBFriendCallBackToMessageQueue(seqID);
            inviteDialog.show(content);
            // A fixed report payload; unlike the share report, it carries no methodID.
            IT.reportLog(FACEBOOK_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"GameRequestDialog.show\"}");
        } else {
            MSDKLog.e("[ " + seqID + " ] facebook invite dialog can not show now");
            IT.onPluginRetCallback(observerID, new MSDKRet(212, 9999, 9999, "invite dialog can not show now"), seqID);
        }
    }

    /**
     * Builds ShareContent from reqInfo.type and delivers it through callback.onNotify, or a
     * failure through callback.onResult. Link and video content are built synchronously. Image
     * content is built inside IT.queryBitmap's callback. An empty link or path reports 11 with
     * third code 11, an unknown type reports 7 with 7, and tagging is applied only when methodID
     * is 211.
     */
    private void createFacebookLinkOrImageContent(final int methodID, final MSDKFriendReqInfo reqInfo, final String seqID, final MSDKInnerCallback<ShareContent> callback) {
        MSDKLog.d("[ " + seqID + " ] with args methodID : " + methodID + ", reqInfo : " + reqInfo);
        if (reqInfo.type == 10001) {
            if (IT.isNonEmpty(reqInfo.link)) {
                // 分享、发送链接
                ShareLinkContent.Builder shareLinkContentBuilder = new ShareLinkContent.Builder();
                // Uri.parse does not validate, so any non-empty string is accepted here as the
                // content URL.
                shareLinkContentBuilder.setContentUrl(Uri.parse(reqInfo.link));
                if (methodID == 211) {
                    setShareTaggablePeople(shareLinkContentBuilder, reqInfo, seqID);
                }
                callback.onNotify(shareLinkContentBuilder.build());
            } else {
                MSDKLog.e("[ " + seqID + " ] the link is null when share/send link, please check!");
                callback.onResult(new MSDKRet(methodID, 11, 11, "the link is null when share/send link, please check!"));
                return;
            }
        } else if (reqInfo.type == 10002) {
            if (IT.isNonEmpty(reqInfo.imagePath)) {
                IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
                    @Override
                    public void onResult(MSDKRet ret) {
                        MSDKLog.e("[ " + seqID + " ] query bitmap onResult, imagePath : " + reqInfo.imagePath + ", message : " + ret.thirdMsg);
                        // Overwrites the method id on the failure from queryBitmap, so the caller
                        // sees it under 211 or 212 and not the query's own id.
                        ret.methodNameID = methodID;
                        callback.onResult(ret);
                    }

                    @Override
                    public void onNotify(HashMap<String, Bitmap> bitmaps) {
                        // The returned map is keyed by the requested path. An empty map, no entry
                        // for imagePath, or a recycled bitmap all report 3 with third code -1.
                        if (IT.isEmpty(bitmaps) || null == bitmaps.get(reqInfo.imagePath) || bitmaps.get(reqInfo.imagePath).isRecycled()) {
                            MSDKLog.e("[ " + seqID + " ] query bitmap onNotify: can't find imagePath: " + reqInfo.imagePath);
                            callback.onResult(new MSDKRet(methodID, 3, -1, "query bitmap onNotify, can't find imagePath : " + reqInfo.imagePath));
                            return;
                        }
                        // share image
                        SharePhotoContent.Builder sharePhotoContentBuilder = new SharePhotoContent.Builder();
                        SharePhoto.Builder sharePhotoBuilder = new SharePhoto.Builder();
                        sharePhotoBuilder.setBitmap(bitmaps.get(reqInfo.imagePath));
                        sharePhotoBuilder.setUserGenerated(true);
                        sharePhotoContentBuilder.addPhoto(sharePhotoBuilder.build());
                        // The link, image and video branches each do the same tagging step, only
                        // for the share method.
                        if (methodID == 211) {
                            setShareTaggablePeople(sharePhotoContentBuilder, reqInfo, seqID);
                        }
                        callback.onNotify(sharePhotoContentBuilder.build());
                    }
                }, reqInfo.imagePath);
            } else {
                MSDKLog.e("[ " + seqID + " ] the imagePath is null when share/send image, please check!");
                callback.onResult(new MSDKRet(methodID, 11, 11, "the imagePath is null when share/send image, please check!"));
                return;
            }
        } else if (reqInfo.type == 10005) {
            if (IT.isNonEmpty(reqInfo.mediaPath)) {
                // The file's existence is not checked here. In gaming mode a missing file shows up
                // as the FileNotFoundException branch in sendOrShareLinkOrIMG.
                File localVideo = new File(reqInfo.mediaPath);
                ShareVideo.Builder shareVideoBuilder = new ShareVideo.Builder();
                // Uri.fromFile yields a file: scheme Uri for the local path, which becomes the
                // video's local URL.
                shareVideoBuilder.setLocalUrl(Uri.fromFile(localVideo));
                ShareVideo shareVideo = shareVideoBuilder.build();
                ShareVideoContent.Builder shareVideoContentBuilder = new ShareVideoContent.Builder();
                shareVideoContentBuilder.setVideo(shareVideo);
                if (methodID == 211) {
                    setShareTaggablePeople(shareVideoContentBuilder, reqInfo, seqID);
                }
                callback.onNotify(shareVideoContentBuilder.build());
            } else {
                MSDKLog.e("[ " + seqID + " ] the mediaPath is null when share/send video, please check!");
                callback.onResult(new MSDKRet(methodID, 11, 11, "the mediaPath is null when share/send video, please check!"));
                return;
            }
        } else {
            MSDKLog.e("[ " + seqID + " ] not support type : " + reqInfo.type);
            callback.onResult(new MSDKRet(methodID, 7, 7, "not support type : " + reqInfo.type));
        }

    }

    /**
     * Reads a "friends" array from extraJson and passes its entries to setPeopleIds. For example,
     * {"friends":["111","222"]} tags ids 111 and 222. If the key is absent, nothing is tagged. A
     * JSONException, such as from empty or malformed extraJson, is only logged, and the content is
     * shared untagged.
     */
    private void setShareTaggablePeople(ShareContent.Builder builder, MSDKFriendReqInfo info, String seqID) {
        try {
            JSONObject extraJson = new JSONObject(info.extraJson);
            if (extraJson.has(FACEBOOK_TAGGABLE_PEOPLE_LIST)) {
                JSONArray inviteArr = extraJson.getJSONArray(FACEBOOK_TAGGABLE_PEOPLE_LIST);
                List<String> taggablePeopleList = new ArrayList<>();
                for (int i = 0; i < inviteArr.length(); i++) {
                    taggablePeopleList.add(inviteArr.getString(i));
                }
                builder.setPeopleIds(taggablePeopleList);
            } else {
                MSDKLog.d("[ " + seqID + " ] friends is null, not set taggable people");
            }
        } catch (JSONException ex) {
            MSDKLog.e("[ " + seqID + " ] set share taggable people error for json exception, message : " + ex.getMessage());
        }
    }

    /**
     * Registers a one-shot handler under key 2 in FacebookLifeCycleObserver.mActivityMessageQueue.
     * It must be in place before a dialog's show() is called so the activity result reaches
     * mCallbackManager. That in turn drives the FacebookCallback given to the dialog's
     * registerCallback(). The handler deletes key 2 after the first onActivityResult or onDestroy,
     * so each show needs a fresh registration.
     */
    private void addFBFriendCallBackToMessageQueue(final String seqID) {
        // Every dialog in this class registers under the same key 2.
        FacebookLifeCycleObserver.mActivityMessageQueue.put(2, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + seqID + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // Forward the result first, then delete the handler. Deleting first would drop
                // this result and leave the FacebookCallback registered through registerCallback()
                // never called.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(2);
            }

            @Override
            public void onDestroy() {
                // On destroy the handler is removed without forwarding anything, so a pending
                // dialog's FacebookCallback receives no result.
                MSDKLog.d("[ " + seqID + " ] onDestroy");
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(2);
            }
        });
    }
}
