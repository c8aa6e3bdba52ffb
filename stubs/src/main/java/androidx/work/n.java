// Stand-in for androidx.work's OneTimeWorkRequest (minified n): a worker class, its input and its delay.
package androidx.work;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class n {
    public static class a {
        final Class<? extends ListenableWorker> workerClass;
        e_2 inputData = new e_2(new HashMap<>());
        long delayMillis;

        public a(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public a f(e_2 inputData) {
            this.inputData = inputData;
            return this;
        }

        public a e(long delay, TimeUnit unit) {
            delayMillis = unit.toMillis(delay);
            return this;
        }

        public n b() {
            return new n(this);
        }
    }

    final Class<? extends ListenableWorker> workerClass;
    final e_2 inputData;
    final long delayMillis;

    n(a builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        delayMillis = builder.delayMillis;
    }
}
