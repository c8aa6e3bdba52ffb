// Stand-in for androidx.core's NotificationManagerCompat (minified k): posts through NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class k {
    private final NotificationManager manager;

    private k(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static k a(Context context) {
        return new k(context);
    }

    public void c(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
