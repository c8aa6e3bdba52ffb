/*
 * Looks up a FirebaseAnalytics instance when constructed and exposes two plugin calls that use it.
 * The instance sits in a static field shared by every FirebaseExtend, and both calls check it for
 * null so that they log instead of failing when no instance exists yet. getInstanceIDAsync reads
 * the instance ID on a new thread and returns it as JSON through IT.onPluginRetCallback.
 * setFirebaseUserId takes "userId" from its JSON argument with getJsonString, passes it to
 * Firebase on the caller's thread, and then reports through the same callback. Both calls return
 * null, so results reach the caller only through the callback.
 */
package com.syrotro.gcloud.msdk.extend;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.extend.MSDKExtendRet;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FirebaseExtend 是Firebase的扩展
 * <p>
 * <ul>
 * 	<li> extend value
 * 		<li> setFirebaseUserId
 * 		<li> getInstanceIDAsync
 * </ul>
 * </p>
 */

public class FirebaseExtend {


    private static final String MSDK_FIREBASE_INSTANCE_ID = "instanceID";
    private static final String MSDK_FIREBASE_USER_ID_KEY = "userId";
    private static final String METHOD_NAME_GET_INSTANCE_ID_ASYNC = "getInstanceIDAsync";
    private static final String METHOD_NAME_SET_FIREBASE_USERID = "setFirebaseUserId";

    /**
     * Static, so each new FirebaseExtend replaces the instance that every other object and call
     * sees.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    public FirebaseExtend(String seqId){
        MSDKLog.d("[ " + seqId + "] Firebase Extend initialize");

        // MSDKPlatform must already hold an activity here, since getApplicationContext is called
        // on it directly.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MSDKPlatform.getActivity().getApplicationContext());

    }

    /**
     * 从JSON字符串中获取key对应的值
     * @param json json字符串
     * @param key 要解析的key
     * @return key对应的值，没有时返回空字符串
     */
    public static String getJsonString(String json, String key){
        String value = "";
        // Null or empty input skips parsing and yields the empty default.
        if (json == null || json.length() == 0) {
            return  value;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing key leaves the empty default, so the result is "" rather than an
            // exception.
            if (jsonObject.has(key)) {
                value = jsonObject.getString(key);
            }

            return value;
        } catch (JSONException e) {
            MSDKLog.e(e.getMessage());
        }
        return value;
    }

    /*
     * 异步获取Firebase实例ID，通过插件回调返回
     * @param json json字符串
     */
    public String getInstanceIDAsync(String json, String seqId) {
        MSDKLog.d("[ " + seqId + " ] " + METHOD_NAME_GET_INSTANCE_ID_ASYNC + " invoked");
        // The instance ID is read off the calling thread, so the caller is not blocked and learns
        // the ID only through the callback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String instanceID = "";
                if (mFirebaseAnalytics != null){
                    instanceID = mFirebaseAnalytics.getFirebaseInstanceId();
                }else{
                    MSDKLog.d("[ " + seqId + "] MSDKFirebase must initialize first, return empty value");
                }

                MSDKLog.d("[ " + seqId + "] MSDKFirebase "+ METHOD_NAME_GET_INSTANCE_ID_ASYNC +" is: " + instanceID);
                MSDKRet fbRet = new MSDKExtendRet(1111, 0, "Firebase", METHOD_NAME_GET_INSTANCE_ID_ASYNC);
                JSONObject extraObj = new JSONObject();
                try{
                    // For example, an ID of "abc" gives extraJson {"instanceID":"abc"}, and with
                    // no Firebase instance it gives {"instanceID":""}.
                    extraObj.put(MSDK_FIREBASE_INSTANCE_ID, instanceID);
                }catch(JSONException e){
                    e.printStackTrace();
                }

                fbRet.extraJson = extraObj.toString();
                IT.onPluginRetCallback(1101, fbRet, seqId);
            }
        });
        thread.start();
        // Returns before the thread has finished, so this value carries no result.
        return null;
    }

    /*
     * 设置Firebase用户ID
     */
    public String setFirebaseUserId(String json, String seqId) {
        MSDKLog.d("[ " + seqId + " ] setFirebaseUserId invoked");
        //解析json
        String userId = getJsonString(json, MSDK_FIREBASE_USER_ID_KEY);
        // For {"userId":"42"} Firebase gets "42", and for a missing key or bad JSON it gets ""
        // instead of null.
        if (userId == null || userId.length() == 0){
            userId = "";
        }

        // Any exception from Firebase is caught and logged, so the callback below still runs.
        try{
            if (mFirebaseAnalytics != null){
                mFirebaseAnalytics.setUserId(userId);
                MSDKLog.d("[ " + seqId + " ] mFirebaseAnalytics setUserId" + userId);
            }else{
                MSDKLog.d("[ " + seqId + "] MSDKFirebase must initialize first, return empty value");
            }
        }catch(Exception e){
            MSDKLog.e("mFirebaseAnalytics setUserId fail : " + e.getMessage());
        }

        MSDKLog.d("[ " + seqId + "] MSDKFirebase "+ METHOD_NAME_SET_FIREBASE_USERID +" json is: " + json);

        // This is reached on every path, including an uninitialized or failing Firebase, and
        // always carries the same values.
        MSDKRet fbRet = new MSDKExtendRet(1111, 0, "Firebase", METHOD_NAME_SET_FIREBASE_USERID);
        IT.onPluginRetCallback(1101, fbRet, seqId);
        return null;
    }

}
