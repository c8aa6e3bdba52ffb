// Stand-in for androidx.work's ListenableWorker: a worker's context, input and result.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    public static class Result {
        private static final Result SUCCESS = new Result(), FAILURE = new Result();

        public static Result success() {
            return SUCCESS;
        }

        public static Result failure() {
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

    public final Data getInputData() {
        return params.inputData;
    }
}
