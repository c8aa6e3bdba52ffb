// Stand-in for androidx.work's WorkerParameters: what a worker is created with.
package androidx.work;

public class WorkerParameters {
    final e_2 inputData;

    WorkerParameters(e_2 inputData) {
        this.inputData = inputData;
    }
}
