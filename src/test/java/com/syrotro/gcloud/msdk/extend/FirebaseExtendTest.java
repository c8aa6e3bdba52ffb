/*
 * Tests FirebaseExtend through TestHost's observer, which receives answers for observer ID 1101.
 * The instance ID call answers asynchronously, so its test polls TestHost.last. setFirebaseUserId
 * answers before it returns and writes the user ID into the firebase_analytics shared preferences.
 */
package com.syrotro.gcloud.msdk.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.syrotro.gcloud.msdk.TestHost;
import com.syrotro.gcloud.msdk.api.extend.MSDKExtendRet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseExtendTest {
    private static String storedUserId(TestHost host) {
        // Returns null if no user ID has ever been stored.
        return host.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE).getString("user_id", null);
    }

    @Test
    public void instanceIdAnswersObserver1101() throws Exception {
        TestHost.start();
        FirebaseExtend firebase = new FirebaseExtend("x1");
        firebase.getInstanceIDAsync("", "x1");
        // Waits at most 500 x 10 ms = 5 seconds, and stops as soon as the observer has set last.
        for (int i = 0; i < 500 && TestHost.last == null; i++) {
            Thread.sleep(10);
        }
        MSDKExtendRet ret = (MSDKExtendRet) TestHost.last;
        assertEquals(1101, TestHost.lastObserver);
        assertEquals(1111, ret.methodNameID);
        assertEquals("getInstanceIDAsync", ret.methodName);
        String id = new JSONObject(ret.extraJson).getString("instanceID");
        assertFalse(id.isEmpty());
        // The reported ID must be the one held by the shared analytics instance.
        assertEquals(FirebaseExtend.mFirebaseAnalytics.getFirebaseInstanceId(), id);
    }

    @Test
    public void userIdIsSetAndEmptyOrMissingClearsIt() {
        TestHost host = TestHost.start();
        FirebaseExtend firebase = new FirebaseExtend("x2");
        firebase.setFirebaseUserId("{\"userId\":\"u42\"}", "x2");
        assertEquals("u42", storedUserId(host));
        assertEquals(1101, TestHost.lastObserver);
        assertEquals("setFirebaseUserId", ((MSDKExtendRet) TestHost.last).methodName);
        firebase.setFirebaseUserId("{}", "x2");
        // An empty object clears the stored ID to an empty string instead of removing the key.
        assertEquals("", storedUserId(host));
        firebase.setFirebaseUserId("{\"userId\":\"u42\"}", "x2");
        firebase.setFirebaseUserId("not json", "x2");
        // Unparseable JSON clears it as well, and the call still reports return code 0.
        assertEquals("", storedUserId(host));
        assertEquals(0, TestHost.last.retCode);
    }
}
