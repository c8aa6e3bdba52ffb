/*
 * Schedules one-off local notifications through WorkManager and keeps an on/off flag for them in
 * shared preferences. AddLocalNotification turns the notification's date, hour and minute into a
 * delay in whole minutes with checkNotificationTime. It then packs the fields into a WorkManager
 * Data bundle with translateNotification and enqueues a LocalPushWorker with that delay. The
 * bundle's keys are the ones LocalPushWorker reads back when the work runs.
 * ClearLocalNotifications cancels all of the app's unfinished WorkManager work, not only the
 * requests queued here.
 */
package com.syrotro.gcloud.msdk.push;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.syrotro.gcloud.msdk.api.push.MSDKLocalNotification;
import com.syrotro.gcloud.msdk.push.localpush.LocalPushWorker;
import com.syrotro.gcloud.msdk.tools.FileUtils;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class LocalPushHelper
{
    /**
     * Shared-preference key written by enableLocalPush and read by checkEnableLocalPush, which
     * returns false until the key is set.
     */
    private static final  String enableLcalPush = "enable_local_push";


    public static boolean AddLocalNotification(Context context, MSDKLocalNotification notification)
    {
        // The pair holds validity first and the delay in minutes second; the delay is read only
        // when valid, so the null delay returned for a bad date is never unboxed.
        Pair<Boolean,Long> ret = checkNotificationTime(notification);
        if(!ret.first) {
            MSDKLog.e("cannot addLocalNotification because time wrong, date" + notification.date + ", hour:" + notification.hour + ", min" + notification.min);
            return false;
        } else {
            long timeInterval = ret.second;
           AddLocalPushRequest(context, translateNotification(context, notification), timeInterval);
        }
        return true;
    }

    /**
     * schedule local notification by work manager
     */
    private static void AddLocalPushRequest(Context context, Data inputData, long delayInMinutes)
    {
        // A delay of 0 lets the worker run as soon as WorkManager allows.
        final OneTimeWorkRequest
                localPushRequest =
                new OneTimeWorkRequest.Builder(LocalPushWorker.class)
                        .setInputData(inputData)
                        .setInitialDelay(delayInMinutes, TimeUnit.MINUTES)
                        .build();

        WorkManager
                .getInstance(context).enqueue(localPushRequest);
    }

    public static void ClearLocalNotifications(Context context)
    {
        WorkManager
                .getInstance(context).cancelAllWork();
    }

    /**
     * get enable local push state from sharedpreference
     */
    public static boolean checkEnableLocalPush(Context context)
    {
        return FileUtils.getSharePreferenceBooleanByKey(enableLcalPush, false);
    }

    /**
     * check if setting notification's time is valid
     */
    private static Pair<Boolean, Long> checkNotificationTime(MSDKLocalNotification notification)
    {
        // A missing hour or minute defaults to "00", so a date alone means midnight of that day; a
        // missing date becomes empty and fails the date check.
        String date = notification.date == null ? "" : notification.date;
        String hour = (notification.hour == null || "".equals(notification.hour)) ? "00" : notification.hour;
        String min = (notification.min == null || "".equals(notification.min)) ? "00" : notification.min;

        long currentTime = System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS;
        try{
            // Only the first 8 characters are parsed, strictly, as yyyyMMdd, so an impossible day
            // is rejected; a date shorter than 8 characters throws here and yields (false, null).
            date = date.substring(0, 8);
            SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
            sdf.setLenient(false);
            sdf.parse(date);//校验日期是否合法
        } catch (Exception e) {
            MSDKLog.e("LocalPushManager parse notification date exception: " + e.getMessage());
            return new Pair<>(false, null);
        }
        if(hour.length() > 2 || min.length() > 2)
            return new Pair<>(false, (long)0);
        String formateDate = date + " " + hour + ":" + min;
        // This format keeps the default lenient parsing in the device time zone, so an hour of
        // "25" rolls into 01:00 of the next day rather than failing.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm");
        try {
            long notificationTime=simpleDateFormat.parse(formateDate).getTime() / DateUtils.MINUTE_IN_MILLIS;
            // Times are whole minutes since the epoch, with seconds dropped. If now is minute
            // 1000, a target at minute 1090 gives a delay of 90; a target at minute 990 is past
            // and gets 0, so it fires at once.
            if(notificationTime < currentTime)
                return new Pair<>(true, (long)0);
            else {
                return new Pair<>(true, notificationTime - currentTime);
            }
        }catch (Exception e) {
            MSDKLog.e("check notify time exception : " + e.getMessage());
            return new Pair<>(false, (long)0);
        }
    }

    /**
     * enable local push, save to sharedpreference
     */
    public static void enableLocalPush(Context context, boolean enable)
    {
        MSDKLog.d("firebase enableLocalPush: " + enable);
        FileUtils.setSharePreference(enableLcalPush, enable, false);
    }


    /**
     * translate java notice info to Data, which will be passed to workers
     */
    private static Data translateNotification(Context context, MSDKLocalNotification notification)
    {
        int rawId = -1;

        // Left empty rather than null when no sound resource is found, because LocalPushWorker
        // calls length() on this value when creating its channel.
        String ringRawUri = "";
        if (notification.ring != 0 && notification.ringRaw != null && notification.ringRaw.length() > 0) {
            try {
                int resId = context.getResources().getIdentifier(notification.ringRaw, "raw", context.getPackageName());
                if (resId > 0) {
                    rawId = resId;
                    // The "ringRawId" key carries this android.resource URI string, not the
                    // numeric id; the worker turns it back into a Uri.
                    ringRawUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId).toString();
                }
            } catch (Exception e) {
                MSDKLog.e("set notification ring resource exception: " + e.getMessage());
            }
        }

        int iconId = -1;
        if (notification.iconType == 1 && !IT.isEmpty(notification.iconRes)) {
            try {
                // A name that matches no drawable gives 0; the worker uses this icon only when the
                // id is above 0 and otherwise falls back to the app icon.
                iconId = context.getResources().getIdentifier(notification.iconRes, "drawable", context.getPackageName());
            } catch (Exception e) {
                MSDKLog.e("set notification iconRes exception: " + e.getMessage());
            }
        }

        final Data.Builder
                localPushData =
                new Data.Builder()
                        .putString("title", notification.title)
                        .putString("content", notification.content)
                        .putInt("ring", notification.ring)
                        .putInt("vibrate", notification.vibrate)
                        .putInt("lights", notification.lights)
                        .putString("ringRawId", ringRawUri)
                        .putInt("iconType", notification.iconType)
                        .putInt("iconId", iconId)
                        .putString("hour", notification.hour)
                        .putString("min", notification.min)
                        .putString("activity", notification.activity)
                        .putString("intent", notification.intent)
                        .putString("customContent", notification.customContent);
        return localPushData.build();
    }


}
