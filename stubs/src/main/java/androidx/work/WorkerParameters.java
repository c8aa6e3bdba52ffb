// Stand-in for androidx.work's WorkerParameters: what a worker is created with.
package androidx.work;

public class WorkerParameters {
    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
