// Stand-in for androidx.work's WorkManager: runs each enqueued worker on the main looper once its delay has passed, while the process lives; cancels all.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class WorkManager {
    private static final Object TOKEN = new Object();
    private static Handler handler;
    private final Context context;

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WorkManager getInstance(Context context) {
        return new WorkManager(context);
    }

    private static synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public WorkManager enqueue(OneTimeWorkRequest request) {
        handler().postAtTime(() -> run(request), TOKEN, SystemClock.uptimeMillis() + request.delayMillis);
        return this;
    }

    public WorkManager cancelAllWork() {
        handler().removeCallbacksAndMessages(TOKEN);
        return this;
    }

    private void run(OneTimeWorkRequest request) {
        try {
            Worker worker = (Worker) request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.inputData));
            worker.doWork();
        } catch (ReflectiveOperationException e) {
            Log.e("WorkManager", "cannot create " + request.workerClass, e);
        }
    }
}
