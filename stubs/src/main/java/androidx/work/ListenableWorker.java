// Stand-in for androidx.work's ListenableWorker: a worker's context, input and result (minified a: c() success, a() failure).
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    public static class a {
        private static final a SUCCESS = new a(), FAILURE = new a();

        public static a c() {
            return SUCCESS;
        }

        public static a a() {
            return FAILURE;
        }
    }

    private final Context context;
    private final WorkerParameters params;

    public ListenableWorker(Context context, WorkerParameters params) {
        this.context = context;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public final e_2 getInputData() {
        return params.inputData;
    }
}
