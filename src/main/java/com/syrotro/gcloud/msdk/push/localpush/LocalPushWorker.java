/*
 * Runs as the WorkManager job that LocalPushHelper enqueues and posts one system notification
 * built from the job's input Data. doWork calls triggerNotification. That method records whether
 * the app is in the foreground, in the background or not running, and builds a PendingIntent to
 * FirebasePushActivity that carries the payload. It also picks the icon, sound, vibration and
 * lights, creates the channel on Android O and later, and posts the notification. When an activity
 * is current, handleLocalCallback then reports the notification as JSON through
 * IT.onPluginRetCallback. Any exception while posting becomes a failed work result.
 */
package com.syrotro.gcloud.msdk.push.localpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.push.MSDKPushRet;
import com.syrotro.gcloud.msdk.push.AppInfo;
import com.syrotro.gcloud.msdk.push.FirebasePushActivity;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import org.json.JSONObject;

public class LocalPushWorker extends Worker
{
    /**
     * Keys shared with the Data built by LocalPushHelper.translateNotification and reused as
     * extras on the tap intent; they must match that method's keys.
     */
    private final String LIGHTS = "lights";
    private final String VIBRATE = "vibrate";
    private final String TITLE = "title";
    private final String CONTENT = "content";
    private final String ACTIVITY = "activity";
    private final String CUSTOMCONTENT = "customContent";
    private final String TARGETACTIVITY = "targetActivity";
    private final String PUSHFLAG = "pushFlag";
    private final String ICONID = "iconId";
    private final String RINGRAWID = "ringRawId";


    /**
     * Static and set only by the first worker constructed in the process, so every later worker
     * reuses that first context.
     */
    private static Context context;
    private static final String LOCAL_PUSH_CHANNEL_ID = "LOCAL_PUSH_CHANNEL_ID";
    private static final String LOCAL_PUSH_CHANNEL = "LOCAL_PUSH_CHANNEL";
    private static String CHANNELIDSTR = "MSDK-Firebase";
    private static String CHANNELID = "MSDK-Firebase";

    private NotificationManager notificationManager;



    public LocalPushWorker(final Context context, final WorkerParameters params) {
        super(context, params);
        if(this.context == null)
            this.context = context;
        // Each constructor rereads the channel name and id from manifest meta-data; both fall back
        // to the same default when a key is absent.
        CHANNELIDSTR = getMetaData(this.context, LOCAL_PUSH_CHANNEL, "MSDK-Firebase");
        CHANNELID = getMetaData(this.context, LOCAL_PUSH_CHANNEL_ID, "MSDK-Firebase");
        notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * On Android O and later the channel, not the builder, carries the sound. Android applies a
     * channel's settings only when its id is first created, so the sound of the first notification
     * on a channel id stays for later ones.
     */
    private void createChannel() {
        NotificationChannel mChannel = null;

        // 用户可以看到的通知渠道的名字.
        CharSequence name = CHANNELIDSTR;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        mChannel = new NotificationChannel(CHANNELID, name, importance);
        mChannel.setShowBadge(false);

        // length() is called without a null check; LocalPushHelper always stores a string here,
        // empty when no ring resource was found.
        if(getInputData().getString(RINGRAWID).length() > 0){
            try {
                mChannel.setSound(Uri.parse(getInputData().getString(RINGRAWID)), mChannel.getAudioAttributes());
            }catch (Exception e){
                MSDKLog.e("createChannel exception: " + e.getMessage());
            }
        }

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Returns defaultValue when the context is null, when the key is missing, or when the app has
     * no meta-data bundle (the resulting exception is caught); non-string values come back through
     * toString().
     */
    private static String getMetaData(Context context, String key, String defaultValue) {
        String value = defaultValue;
        try {
            if (context != null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    Object oValue = appInfo.metaData.get(key);
                    if (oValue != null) {
                        value = oValue.toString();
                    }
                }
            }
        }catch (Exception e){
            MSDKLog.e("getMetaData exception: " + e.getMessage());
        }
        return value;
    }

    /**
     * callback from local push
     */
    private void handleLocalCallback(int type){
        String extra = "";
        try {
            // JSONObject.put with a null value removes the key, so fields absent from the input
            // are left out; if all four are absent the text is "{}" and extraJson stays unset
            // below.
            JSONObject localNotificationJson = new JSONObject();
            localNotificationJson.put(TITLE,getInputData().getString(TITLE));
            localNotificationJson.put(CONTENT,getInputData().getString(CONTENT));
            localNotificationJson.put(ACTIVITY,getInputData().getString(ACTIVITY));
            localNotificationJson.put(CUSTOMCONTENT,getInputData().getString(CUSTOMCONTENT));
            extra = localNotificationJson.toString();
        } catch (Exception e) {
            MSDKLog.e("handleLocalCallback exception: " + e.getMessage());
        }
        MSDKPushRet ret = new MSDKPushRet(0);
        ret.notification = getInputData().getString(CONTENT);
        ret.type = type;
        ret.methodNameID = 518;
        if(!extra.equals("{}"))
            ret.extraJson = extra;
        IT.onPluginRetCallback(502, ret, IT.createSequenceId());
    }


    private void triggerNotification(Context context)
    {
        // create and send a notification
        Intent notifyIntent = new Intent(context, FirebasePushActivity.class);
        if(getInputData().getString(ACTIVITY) != null && getInputData().getString(ACTIVITY).length() > 0)
            notifyIntent.putExtra(TARGETACTIVITY, getInputData().getString(ACTIVITY));
        // -1 means the app process is not running; 2 and 3 mark foreground and background as
        // AppInfo reports them, and the value also becomes the callback's type.
        int appStatus = -1;
        if (AppInfo.isAppRunning(context, context.getPackageName()))
        {
            if (AppInfo.isAppForeground(context, context.getPackageName())) {

                appStatus = 2;

            } else {

                appStatus = 3;

            }
        }
        notifyIntent.putExtra("appStatus", appStatus);
        notifyIntent.putExtra(PUSHFLAG, true);

        // Payload extras copied onto the tap intent, so FirebasePushActivity receives the same
        // title, content, activity and custom content.
        notifyIntent.putExtra(TITLE,getInputData().getString(TITLE));
        notifyIntent.putExtra(CONTENT,getInputData().getString(CONTENT));
        notifyIntent.putExtra(ACTIVITY,getInputData().getString(ACTIVITY));
        notifyIntent.putExtra(CUSTOMCONTENT,getInputData().getString(CUSTOMCONTENT));
        notifyIntent.setPackage(context.getPackageName());

        notifyIntent.setPackage(context.getPackageName());
        // The notification id is also the request code, so each notification keeps a PendingIntent
        // with its own payload.
        int notifyId = (int) System.currentTimeMillis();
        // The millisecond clock cast to int wraps and may be negative; FLAG_UPDATE_CURRENT
        // replaces the extras of a PendingIntent with the same request code.
        PendingIntent _pi = PendingIntent.getActivity(context, notifyId, notifyIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(getInputData().getString(TITLE));
        builder.setTicker(getInputData().getString(TITLE));
        builder.setContentText(getInputData().getString(CONTENT));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setChannelId(CHANNELID);
        builder.setContentIntent(_pi);

        int flags = 0x0;
        // Vibration and lights default to on: a missing key reads as 1, and only the value 1 turns
        // each on.
        if(getInputData().getInt(VIBRATE, 1) == 1)
            flags = flags | Notification.DEFAULT_VIBRATE;
        if(getInputData().getInt(LIGHTS, 1) == 1)
            flags = flags | Notification.DEFAULT_LIGHTS;
        builder.setDefaults(flags);

        // An id of 0 (drawable name not found) or -1 (no custom icon asked for) falls back to the
        // application icon.
        if(getInputData().getInt(ICONID, -1) > 0) {
            builder.setSmallIcon(getInputData().getInt(ICONID, -1));
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getInputData().getInt(ICONID, -1)));
        } else {
            builder.setSmallIcon(context.getApplicationInfo().icon);
            Bitmap bitmap;
            // From API 22 on, the app icon is drawn onto an ARGB_8888 bitmap at its intrinsic
            // size, which also covers drawables that BitmapFactory cannot decode because they are
            // not bitmap files.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Drawable d = context.getDrawable(context.getApplicationInfo().icon);
                bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
            }
            builder.setLargeIcon(bitmap);
        }


        // Before Android O the builder's sound is used; from O on, the channel made in
        // createChannel supplies it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // 自定义声音
            if(getInputData().getString(RINGRAWID) != null && getInputData().getString(RINGRAWID).length() > 0)
                builder.setSound(Uri.parse(getInputData().getString(RINGRAWID)));
        }

        // Construct the notification and send it.
        Notification myNotification = builder.build();
        // On O and later the channel must exist before notify, or the system does not show the
        // notification; creating an existing channel again leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//创建
            createChannel();
        }

        NotificationManagerCompat.from(getApplicationContext()).notify(notifyId, myNotification);
        if(MSDKPlatform.getActivityCur() != null) {
            handleLocalCallback(appStatus);
        }

    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // Uses the static context saved by the first worker, not this worker's own constructor
            // argument.
            triggerNotification(context);
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            // WorkManager does not retry a work that returns failure.
            MSDKLog.d("triggerNotification exception" + e.getMessage());
            return ListenableWorker.Result.failure();
        }
    }
}
