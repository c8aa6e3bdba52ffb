// Stand-in for androidx.work's OneTimeWorkRequest: a worker class, its input and its delay.
package androidx.work;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class OneTimeWorkRequest {
    public static class Builder {
        final Class<? extends ListenableWorker> workerClass;
        Data inputData = new Data(new HashMap<>());
        long delayMillis;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setInitialDelay(long delay, TimeUnit unit) {
            delayMillis = unit.toMillis(delay);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }

    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final long delayMillis;

    OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        delayMillis = builder.delayMillis;
    }
}
