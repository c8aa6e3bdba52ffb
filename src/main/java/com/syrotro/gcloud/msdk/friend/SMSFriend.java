/*
 * Implements IFriend for SMS, where only sendMessage with type 10000 does real work: it hands off
 * to SMSSendText, which opens the system SMS composer with reqInfo.desc as the message body.
 * share, addFriend, sendToGameCenter and queryFriends return code 7, which their logs mark as
 * unsupported, and both backend checks return false. Results go through IT.onPluginRetCallback to
 * the caller's observerId, except queryFriends, which uses 202. Each new instance reports itself
 * through IT.reportPlugin.
 */
package com.syrotro.gcloud.msdk.friend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendRet;
import com.syrotro.gcloud.msdk.core.friend.IFriend;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS Friend
 * <p>
 *   <ul>
 *       <li>share,sendMessage,queryFriends,sendToGameCenter,</li>
 *       <li>addFriend,SMSSendText,isBackendSupported,needOpenid2Uid</li>
 *   </ul>
 * </p>
 */
public class SMSFriend implements IFriend {
	/**
	 * Used as the report type by both reportPlugin and reportLog.
	 */
	private final String SMS_FRIEND_REPORT_TYPE = "SMSFriend";
	private static final String SMS_URI = "smsto:";
	private static final String BODY_KEY = "sms_body";
	
	public SMSFriend(String seqId) {
		MSDKLog.d("[ " + seqId + " ] SMSFriend initialize");
		IT.reportPlugin(
				"5.27.001",
				SMS_FRIEND_REPORT_TYPE,
				"5.27.001",
				seqId, null);
	}

	public void SMSSendText(
			final MSDKFriendReqInfo reqInfo, int observerId,
			String seqId
	) {
		MSDKLog.d("[ " + seqId + " ] SMSSendText with args reqInfo : "
				+ reqInfo.toString() + ", observerId : " + observerId);

		// A bare "smsto:" URI names no recipient, so the user picks one in the composer, and
		// "sms_body" prefills the text.
		Uri smsToUri = Uri.parse(SMS_URI);
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
				smsToUri);
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		smsIntent.putExtra(BODY_KEY, reqInfo.desc);

		Activity activity = MSDKPlatform.getActivity();
		if (activity != null) {
			// Success is reported once the activity is started, not when a message is actually
			// sent; no app to send it gives code 15, a missing activity code 17.
			try {
				activity.startActivity(smsIntent);
			} catch (ActivityNotFoundException e) {
				IT.onPluginRetCallback(observerId, new MSDKRet(212, 15, 1), seqId);
				return;
			}
			MSDKLog.d("[ " + seqId + " ] SMSSendText success ");
			IT.onPluginRetCallback(observerId, new MSDKRet(
					212, 0,
					1), seqId);
		} else {
			MSDKLog.e("[ " + seqId + " ] SMSSendText failed, execute"
					+ " MSDKPlatform.initialize() first!");
			IT.onPluginRetCallback(observerId, new MSDKRet(
					212,
					17, 1),
					seqId);
		}
	}

	@Override
	public void addFriend(
			MSDKFriendReqInfo reqInfo,
			String seqId, int observerId
	) {
		MSDKLog.d("[ " + seqId + " ] SMS addFriend is not support");
		IT.onPluginRetCallback(observerId, new MSDKRet(
				214, 7), seqId);
	}

	@Override
	public boolean isBackendSupported(
			int platform, int type, String seqId
	) {
		MSDKLog.d("[ " + seqId + " ] SMSFriend isBackendSupported"
				+ " returns false");
		return false;
	}

	@Override
	public boolean needOpenid2Uid(
			int platform, MSDKFriendReqInfo reqInfo, String seqId
	) {
		MSDKLog.d("[ " + seqId + " ] SMSFriend needOpenid2Uid"
				+ " returns false");
		return false;
	}

	@Override
	public void queryFriends(
			String jsonStr, int methodNameID, int platform,
			boolean replaceSN, String seqId, String cookie
	) {
		MSDKLog.d("[ " + seqId + " ] SMS queryFriends support by sever not SDK");
		//queryFriends not support
		MSDKFriendRet ret = null;
		try {
			ret = new MSDKFriendRet(new JSONObject());
			ret.retCode = 7;
			ret.retMsg = IT.getRetMsg(ret.retCode);
			ret.methodNameID = 213;
		} catch (JSONException e) {
			MSDKLog.e("[ " + seqId + " ] SMS queryFriends json exception, e = "
					+ e.getMessage());
		}
		// Sent to 202 because this method has no observerId parameter.
		IT.onPluginRetCallback(202, ret, seqId);
	}

	@Override
	public void sendMessage(
			MSDKFriendReqInfo reqInfo, String seqId, int observerId
	) {
		// This must come first because the log below calls reqInfo.toString().
		if (reqInfo == null) {
			IT.onPluginRetCallback(observerId, new MSDKRet(
					212, 11,
					1, "execute MSDKPlatform"
					+ ".initialize() first"), seqId);
			MSDKLog.e("[ " + seqId + " ] SMS sendMessage failed, reqInfo is null");
			return;
		}

		MSDKLog.d("[ " + seqId + " ] SMS sendMessage with args reqInfo : "
				+ reqInfo.toString() + ", observerId : " + observerId);

		// This is checked before the type, so a missing activity gives code 17 even when the type
		// is unsupported.
		if (MSDKPlatform.getActivity() == null) {
			IT.onPluginRetCallback(observerId, new MSDKRet(
					212, 17,
					1, "execute MSDKPlatform"
					+ ".initialize() first"), seqId);
			MSDKLog.e("[ " + seqId + " ] SMS sendMessage failed, execute"
					+ " MSDKPlatform.initialize() first");
			return;
		}

		// 10000: SMS text message type
		if (reqInfo.type != 10000) {
			IT.onPluginRetCallback(observerId, new MSDKRet(
					212, 7,
					-1, "sendMessage type is not support"),
					seqId);
			MSDKLog.e("[ " + seqId + " ] SMS send type = " + reqInfo.type
					+ " is not support ");
		} else {
			SMSSendText(reqInfo, observerId, seqId);
		}
		// Logged whether or not the type is supported, but skipped when either early return above
		// has already fired.
		IT.reportLog(SMS_FRIEND_REPORT_TYPE, seqId, "{\"method\":\"sendMessage\"}");
	}

	@Override
	public void sendToGameCenter(
			MSDKFriendReqInfo reqInfo, String seqId,
			int observerId
	) {
		MSDKLog.d("[ " + seqId + " ] SMS sendToGameCenter is not support");
		// Like share and addFriend, this answers at once with code 7 and does nothing else.
		IT.onPluginRetCallback(observerId, new MSDKRet(
				215, 7),
				seqId);
	}

	@Override
	public void share(MSDKFriendReqInfo reqInfo, String seqId, int observerId) {
		MSDKLog.d("[ " + seqId + " ] SMS share is not support");
		// Sharing does no work over SMS and reports code 7 straight away.
		IT.onPluginRetCallback(observerId, new MSDKRet(
				211, 7),
				seqId);
	}
}
