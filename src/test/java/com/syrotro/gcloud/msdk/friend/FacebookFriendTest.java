/*
 * Tests FacebookFriend's share, message, friend query, add-friend and upload paths. Each path
 * answers through TestHost's observer with a method ID and a return code. install registers a
 * package with the shadow package manager, so paths that need an installed app go on to start
 * their dialog. answer takes the activity started for result and feeds it a result, and only then
 * does a dialog path answer. The current AccessToken is global, so tearDown clears it after each
 * test.
 */
package com.syrotro.gcloud.msdk.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.syrotro.gcloud.msdk.TestHost;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendTest {
    private TestHost host;
    private FacebookFriend facebook;

    @Before
    public void setUp() {
        host = TestHost.start();
        facebook = new FacebookFriend("f");
    }

    @After
    public void tearDown() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Makes the package visible to the host's package manager, which the share and message paths
     * check before they start a dialog.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(host.getPackageManager()).installPackage(info);
    }

    /**
     * Fills title, description and link so that a test can blank one field to reach that field's
     * check; share and sendMessage route on type.
     */
    private static MSDKFriendReqInfo req(int type) {
        MSDKFriendReqInfo info = new MSDKFriendReqInfo();
        info.type = type;
        info.title = "title";
        info.desc = "desc";
        info.link = "https://example.com/game";
        return info;
    }

    /** The started dialog, answered with resultCode and data. */
    private Intent answer(int resultCode, Intent data) {
        // If the call started nothing, started is null and this throws, so every answer() also
        // proves that a dialog was launched.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private static void assertAnswer(int method, int code) {
        assertEquals(method, TestHost.last.methodNameID);
        assertEquals(code, TestHost.last.retCode);
    }

    @Test
    public void shareLinkAnswersAfterActivityResult() {
        install("com.facebook.katana");
        MSDKFriendReqInfo info = req(10001);
        info.extraJson = "{\"friends\":[\"111\",\"222\"]}";
        facebook.share(info, "f", 3);
        // Nothing answers while the started dialog is still open.
        assertNull(TestHost.last);
        Intent sent = answer(Activity.RESULT_OK, new Intent().putExtra("postId", "p1"));
        // The dialog targets the installed package and carries the link as EXTRA_TEXT and the
        // friend IDs from extraJson as tags.
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("https://example.com/game", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("111", "222"), sent.getStringArrayListExtra("tags"));
        assertAnswer(211, 0);
        // The observer ID given to share comes back as the observer of the answer.
        assertEquals(3, TestHost.lastObserver);
    }

    @Test
    public void shareResultsCancelAndErrorAndCannotShow() {
        facebook.share(req(10001), "f", 3);
        // Without the package installed, share cannot show its dialog and answers 9999 at once.
        assertAnswer(211, 9999);
        install("com.facebook.katana");
        facebook.share(req(10001), "f", 3);
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled dialog answers 2.
        assertAnswer(211, 2);
        facebook.share(req(10001), "f", 3);
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        // An OK result that carries an error extra still answers 9999, and the error text is
        // passed on as thirdMsg.
        assertAnswer(211, 9999);
        assertEquals("denied", TestHost.last.thirdMsg);
    }

    @Test
    public void messengerSendNeedsMessenger() {
        facebook.sendMessage(req(10001), "f", 4);
        // Without the package installed later in this test, sendMessage answers 15 at once and
        // starts no dialog.
        assertAnswer(212, 15);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        install("com.facebook.orca");
        facebook.sendMessage(req(10001), "f", 4);
        assertEquals("com.facebook.orca", answer(Activity.RESULT_OK, new Intent()).getPackage());
        assertAnswer(212, 0);
    }

    @Test
    public void routesTypesAndChecksLink() {
        facebook.sendMessage(req(10002), "f", 4);
        // Type 10002 through sendMessage and type 10003 through share are both refused with 7.
        assertAnswer(212, 7);
        facebook.share(req(10003), "f", 4);
        assertAnswer(211, 7);
        MSDKFriendReqInfo noLink = req(10001);
        noLink.link = "";
        facebook.share(noLink, "f", 4);
        // An empty link is rejected with 11.
        assertAnswer(211, 11);
        facebook.queryFriends("", 0, 0, false, "f", "");
        assertEquals(202, TestHost.lastObserver);
        assertAnswer(213, 7);
    }

    @Test
    public void inviteChecksTextAndSendsBatchList() {
        install("com.facebook.katana");
        MSDKFriendReqInfo info = req(10003);
        info.desc = "";
        facebook.sendMessage(info, "f", 6);
        // An invite with an empty description is rejected with 11, and so is a batch invite that
        // has no userList.
        assertAnswer(212, 11);
        info.desc = "join me";
        info.extraJson = "{\"inviteType\":\"batch\"}";
        facebook.sendMessage(info, "f", 6);
        assertAnswer(212, 11);
        info.extraJson = "{\"inviteType\":\"batch\",\"userList\":[\"123\",\"456\"]}";
        facebook.sendMessage(info, "f", 6);
        ArrayList<String> to = new ArrayList<>(Arrays.asList("123", "456"));
        Intent sent = answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", to));
        assertEquals(to, sent.getStringArrayListExtra("to"));
        assertEquals("join me", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertAnswer(212, 0);
        // The batch recipients go out as the to list, and the answer reports them back as
        // RequestRecipients in extraJson.
        assertEquals("{\"RequestRecipients\":[\"123\",\"456\"]}", TestHost.last.extraJson);
        info.extraJson = "";
        facebook.sendMessage(info, "f", 6);
        // With no extraJson the invite dialog is filtered to APP_NON_USERS, and the answer carries
        // no extraJson.
        assertEquals("APP_NON_USERS", answer(Activity.RESULT_OK, null).getStringExtra("filters"));
        assertNull(TestHost.last.extraJson);
    }

    @Test
    public void addFriendNeedsGamingToken() {
        facebook.addFriend(req(0), "f", 7);
        // Without a current token, addFriend refuses with 7; with the gaming token it starts an
        // ACTION_MAIN activity and answers 0 once that activity returns.
        assertAnswer(214, 7);
        AccessToken.setCurrentAccessToken(new AccessToken("gaming"));
        facebook.addFriend(req(0), "f", 7);
        assertEquals(Intent.ACTION_MAIN, answer(Activity.RESULT_OK, null).getAction());
        assertAnswer(214, 0);
    }

    @Test
    public void gamingUploadsImageAndVideo() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("gaming"));
        File image = new File(host.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG in the cache directory is a real image file, and with the gaming token
            // set the image share answers 0 at once.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MSDKFriendReqInfo info = req(10002);
        info.imagePath = image.getPath();
        facebook.share(info, "f", 9);
        assertAnswer(211, 0);

        File video = new File(host.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 200 * 1024 bytes give the video file a size; appending .missing to its path points
            // at no file, and that share answers 3.
            out.write(new byte[200 * 1024]);
        }
        ViewGroup content = host.findViewById(android.R.id.content);
        info = req(10005);
        info.mediaPath = video.getPath() + ".missing";
        facebook.share(info, "f", 9);
        assertAnswer(211, 3);
        assertEquals(0, content.getChildCount());
        info.mediaPath = video.getPath();
        facebook.share(info, "f", 9);
        assertAnswer(211, 0);
        // The content view has no children after either upload, so nothing the upload shows stays
        // on screen.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void progressIsRoundedPercent() {
        ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        new MediaUploadCallback(bar).onProgress(2, 3);
        // 2 of 3 is 66.67 percent, which rounds up to 67 rather than truncating to 66.
        assertEquals(67, bar.getProgress());
    }
}
