/*
 * Robolectric tests for LocalPushHelper, which schedules an MSDKLocalNotification as WorkManager
 * work that later posts a notification and reports it to TestHost. setUp installs a test
 * WorkManager whose clock and delays follow the main looper, so idling the looper for some minutes
 * runs whatever has come due. The tests read posted notifications from the shadow
 * NotificationManager and follow the tap intent through FirebasePushActivity. They also cover
 * channel meta-data, clearing, date and time parsing, and the stored enable flag.
 */
package com.syrotro.gcloud.msdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.syrotro.gcloud.msdk.TestHost;
import com.syrotro.gcloud.msdk.api.push.MSDKLocalNotification;
import com.syrotro.gcloud.msdk.api.push.MSDKPushRet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocalPushHelperTest {
    private TestHost host;
    /**
     * Reads what the host's NotificationManager has posted; a fresh one comes from setUp for every
     * test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        host = TestHost.start();
        // WorkManager runs each worker on the main looper once its delay has passed on the looper's clock.
        WorkManagerTestInitHelper.initializeTestWorkManager(host, new Configuration.Builder()
                        .setClock(ShadowSystem::currentTimeMillis)
                        .setExecutor(new SynchronousExecutor())
                        .setTaskExecutor(new SynchronousExecutor())
                        .build(),
                WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING);
        notifications = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Splits now plus minutesAhead into yyyyMMdd, HH and mm strings, which drops the seconds. For
     * example, at(3) is due somewhere between two and three minutes from now. That is why the
     * first test sees nothing after idling one minute and sees the notification after three more.
     * Negative values give times in the past. Vibrate and lights are on, and the icon is named as
     * a drawable.
     */
    private static MSDKLocalNotification at(long minutesAhead) {
        Date when = new Date(System.currentTimeMillis() + minutesAhead * 60000);
        MSDKLocalNotification n = new MSDKLocalNotification();
        n.date = new SimpleDateFormat("yyyyMMdd").format(when);
        n.hour = new SimpleDateFormat("HH").format(when);
        n.min = new SimpleDateFormat("mm").format(when);
        n.title = "Daily";
        n.content = "Reward ready";
        n.iconType = 1;
        n.iconRes = "msdk_push_icon";
        n.vibrate = 1;
        n.lights = 1;
        return n;
    }

    /**
     * Advances the main looper's clock, which the test WorkManager also uses, by whole minutes and
     * runs everything that falls due.
     */
    private static void wait(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void postsWhenDueAndTapOpensTarget() throws Exception {
        MSDKLocalNotification n = at(3);
        n.activity = TestHost.class.getName();
        n.customContent = "{\"gift\":7}";
        // True here only means the date and time were accepted; posting happens later when the
        // looper reaches the due time.
        assertTrue(LocalPushHelper.AddLocalNotification(host, n));
        wait(1);
        assertEquals(0, notifications.size());
        wait(3);
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Daily", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reward ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no channel meta-data in the package, the notification goes on the MSDK-Firebase
        // channel.
        assertEquals("MSDK-Firebase", posted.getChannelId());
        // From API 26 on NotificationCompat leaves sound, vibration and lights to the channel.
        assertEquals(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0
                : Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, posted.defaults);
        // The small icon is resolved from the iconRes drawable name within the host's own package.
        assertEquals(host.getResources().getIdentifier("msdk_push_icon", "drawable", host.getPackageName()),
                posted.getSmallIcon().getResId());

        // Posting also answers on observer 502 with method 518. The answer carries the content as
        // notification and customContent inside extraJson.
        MSDKPushRet ret = (MSDKPushRet) TestHost.last;
        assertEquals(502, TestHost.lastObserver);
        assertEquals(518, ret.methodNameID);
        assertEquals("Reward ready", ret.notification);
        assertEquals("{\"gift\":7}", new JSONObject(ret.extraJson).getString("customContent"));

        // Tapping goes to FirebasePushActivity with pushFlag set and appStatus equal to the
        // reported type. That activity finishes at once and starts the class named in n.activity,
        // passing customContent on.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(FirebasePushActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("pushFlag", false));
        assertEquals(ret.type, tap.getIntExtra("appStatus", 0));
        Activity tapped = Robolectric.buildActivity(FirebasePushActivity.class, tap).create().get();
        assertTrue(tapped.isFinishing());
        Intent opened = shadowOf(tapped).getNextStartedActivity();
        assertEquals(TestHost.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"gift\":7}", opened.getStringExtra("customContent"));
    }

    @Test
    public void postsOnTheChannelItCreatesFromMetaData() {
        Bundle meta = new Bundle();
        meta.putString("LOCAL_PUSH_CHANNEL_ID", "rewards");
        meta.putString("LOCAL_PUSH_CHANNEL", "Rewards");
        // The meta-data must be on the package info before the notification is added, because the
        // channel id and name are taken from it.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = meta;
        // at(0) truncates to the current minute, which has already begun, so one idle runs the
        // work.
        assertTrue(LocalPushHelper.AddLocalNotification(host, at(0)));
        shadowOf(Looper.getMainLooper()).idle();
        // Looking the channel up by the posted notification's own id checks two things: that the
        // channel was created from the meta-data, and that the notification uses it.
        NotificationChannel channel = ((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notifications.getAllNotifications().get(0).getChannelId());
        assertEquals("rewards", channel.getId());
        assertEquals("Rewards", channel.getName());
    }

    @Test
    public void theManifestsProviderStartsWorkManagerThatPostsWhatIsDue() throws Exception {
        // WorkManager keeps its instance in statics: clear setUp's test instance so that the provider makes the real one.
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evrivel.ue4.androidx-startup");
        assertTrue(LocalPushHelper.AddLocalNotification(host, at(-1)));
        // The real WorkManager runs work off the main thread. The loop therefore idles and sleeps
        // up to 100 times, about ten seconds, until the past-due notification shows up.
        for (int i = 0; i < 100 && notifications.size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, notifications.size());
    }

    @Test
    public void clearStopsPendingNotifications() {
        assertTrue(LocalPushHelper.AddLocalNotification(host, at(5)));
        // Clearing cancels the pending work before its time, so idling ten minutes past it posts
        // nothing.
        LocalPushHelper.ClearLocalNotifications(host);
        wait(10);
        assertEquals(0, notifications.size());
    }

    @Test
    public void pastTimeFiresAtOnceWithoutTargetAndWithFlagsOff() {
        // Ninety minutes in the past fires on the first idle. With vibrate off, only lights remain
        // in defaults below API 26.
        MSDKLocalNotification n = at(-90);
        n.vibrate = 0;
        assertTrue(LocalPushHelper.AddLocalNotification(host, n));
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0 : Notification.DEFAULT_LIGHTS, posted.defaults);
        // With no activity set, the tap intent carries no targetActivity extra.
        assertNull(shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("targetActivity"));
    }

    @Test
    public void rejectsBadDatesAndTimes() {
        // Rejected inputs are a null date, a seven-digit date, a calendar date that does not
        // exist, a three-digit hour and a non-numeric minute. Each must make AddLocalNotification
        // return false.
        String[][] bad = {{null, "10", "00"}, {"2026123", "10", "00"},
                {"20260230", "10", "00"}, {"20261231", "123", "00"}, {"20261231", "10", "x"}};
        for (String[] t : bad) {
            MSDKLocalNotification n = at(0);
            n.date = t[0];
            n.hour = t[1];
            n.min = t[2];
            assertFalse(t[0] + " " + t[1] + ":" + t[2], LocalPushHelper.AddLocalNotification(host, n));
        }
        MSDKLocalNotification n = at(0);
        // Characters after the eight date digits are ignored, a one-digit hour passes and a null
        // minute is allowed. This schedules work years ahead, which the clear call then removes.
        n.date = "20991231trailing";
        n.hour = "7";
        n.min = null;
        assertTrue(LocalPushHelper.AddLocalNotification(host, n));
        LocalPushHelper.ClearLocalNotifications(host);
    }

    @Test
    public void enableFlagIsKept() {
        // The flag starts false, and each enableLocalPush call replaces it, as
        // checkEnableLocalPush reads back.
        assertFalse(LocalPushHelper.checkEnableLocalPush(host));
        LocalPushHelper.enableLocalPush(host, true);
        assertTrue(LocalPushHelper.checkEnableLocalPush(host));
        LocalPushHelper.enableLocalPush(host, false);
        assertFalse(LocalPushHelper.checkEnableLocalPush(host));
    }
}
