// Stand-in for androidx.work's ListenableWorker: a worker's context, input and result (minified a: c() success, a() failure).
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    public static class a {
        public final boolean success;

        private a(boolean success) {
            this.success = success;
        }

        public static a c() {
            return new a(true);
        }

        public static a a() {
            return new a(false);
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
