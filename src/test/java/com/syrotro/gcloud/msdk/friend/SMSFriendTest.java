/*
 * Robolectric tests for SMSFriend. Each test builds a request with req, sends it through
 * sendMessage or one of the unsupported calls, and then checks the answer stored on TestHost with
 * assertAnswer. Together they fix which activity a text request starts and which return code each
 * failure path reports. They also fix the order in which the request, the activity and the type
 * are checked.
 */
package com.syrotro.gcloud.msdk.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syrotro.gcloud.msdk.TestHost;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SMSFriendTest {
    /**
     * Sets only type and desc; every other field keeps its default.
     */
    private static MSDKFriendReqInfo req(int type, String desc) {
        MSDKFriendReqInfo info = new MSDKFriendReqInfo();
        info.type = type;
        info.desc = desc;
        return info;
    }

    /**
     * Reads TestHost.lastObserver and TestHost.last, so it must come right after the call whose
     * answer it checks.
     */
    private static void assertAnswer(int observer, int method, int code) {
        assertEquals(observer, TestHost.lastObserver);
        assertEquals(method, TestHost.last.methodNameID);
        assertEquals(code, TestHost.last.retCode);
    }

    @Test
    public void sendTextOpensComposerWithBody() {
        TestHost host = TestHost.start();
        new SMSFriend("s1").sendMessage(req(10000, "come play"), "s1", 5);
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("come play", sms.getStringExtra("sms_body"));
        assertAnswer(5, 212, 0);

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // same send now answers 15 instead of 0.
        shadowOf(host.getApplication()).checkActivities(true);
        new SMSFriend("s1").sendMessage(req(10000, "come play"), "s1", 5);
        assertAnswer(5, 212, 15);
    }

    @Test
    public void checksRequestThenActivityThenType() {
        // Builds its own controller instead of using TestHost.start, so the activity can be
        // destroyed partway through.
        ActivityController<TestHost> controller = org.robolectric.Robolectric.buildActivity(TestHost.class).setup();
        SMSFriend sms = new SMSFriend("s2");
        sms.sendMessage(req(10001, "x"), "s2", 6);
        // While the activity is alive, type 10001 answers 7 and starts nothing.
        assertAnswer(6, 212, 7);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().stop().destroy();
        // Once the activity is destroyed, a valid type answers 17. A null request then answers 11
        // even with no activity, so the request is checked before the activity.
        sms.sendMessage(req(10000, "x"), "s2", 6);
        assertAnswer(6, 212, 17);
        sms.sendMessage(null, "s2", 6);
        assertAnswer(6, 212, 11);
    }

    @Test
    public void unsupportedCallsAnswerSeven() {
        TestHost.start();
        SMSFriend sms = new SMSFriend("s3");
        sms.share(req(10000, "x"), "s3", 8);
        assertAnswer(8, 211, 7);
        sms.addFriend(req(10000, "x"), "s3", 8);
        assertAnswer(8, 214, 7);
        sms.sendToGameCenter(req(10000, "x"), "s3", 8);
        assertAnswer(8, 215, 7);
        // queryFriends takes no observer argument and answers on observer 202.
        sms.queryFriends("{}", 0, 0, false, "s3", null);
        assertAnswer(202, 213, 7);
    }
}
