// Stand-in for androidx.work's WorkManager (minified v): runs each enqueued worker on the main looper once its delay has passed, while the process lives; cancels all.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class v {
    private static final Object TOKEN = new Object();
    private static Handler handler;
    private final Context context;

    private v(Context context) {
        this.context = context.getApplicationContext();
    }

    public static v d(Context context) {
        return new v(context);
    }

    private static synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** enqueue */
    public v b(n request) {
        handler().postAtTime(() -> run(request), TOKEN, SystemClock.uptimeMillis() + request.delayMillis);
        return this;
    }

    /** cancelAllWork */
    public v a() {
        handler().removeCallbacksAndMessages(TOKEN);
        return this;
    }

    private void run(n request) {
        try {
            Worker worker = (Worker) request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.inputData));
            worker.doWork();
        } catch (ReflectiveOperationException e) {
            Log.e("WorkManager", "cannot create " + request.workerClass, e);
        }
    }
}
