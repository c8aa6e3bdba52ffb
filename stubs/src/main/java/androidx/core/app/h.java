// Stand-in for androidx.core's NotificationCompat (minified h): its Builder (minified e_2) over Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class h {
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context) {
            builder = new Notification.Builder(context);
        }

        public e_2 m(CharSequence title) { builder.setContentTitle(title); return this; }

        public e_2 B(CharSequence ticker) { builder.setTicker(ticker); return this; }

        public e_2 l(CharSequence text) { builder.setContentText(text); return this; }

        public e_2 v(int priority) { builder.setPriority(priority); return this; }

        public e_2 f(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public e_2 h(String channelId) { builder.setChannelId(channelId); return this; }

        public e_2 k(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public e_2 n(int defaults) { builder.setDefaults(defaults); return this; }

        public e_2 y(int icon) { builder.setSmallIcon(icon); return this; }

        public e_2 q(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        public e_2 z(Uri sound) { builder.setSound(sound); return this; }

        public Notification b() { return builder.build(); }
    }
}
