/*
 * Fans activity results and destroy events out to every handler in one shared static SparseArray.
 * Each pass walks a clone, so changes a handler makes to the array take effect only on the next
 * pass. Handlers run in ascending key order, and each receives every result whatever its request
 * code.
 */
package com.syrotro.gcloud.msdk;

import android.content.Intent;
import android.util.SparseArray;

import com.syrotro.gcloud.msdk.core.interfaces.IActivityEventHandler;

/**
 * Hands the host activity's results and destruction to the Facebook handlers waiting in
 * mActivityMessageQueue. Handlers may remove themselves while they run.
 */
public class FacebookLifeCycleObserver implements IActivityEventHandler {
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SparseArray<IActivityEventHandler> handlers = mActivityMessageQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        SparseArray<IActivityEventHandler> handlers = mActivityMessageQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).onDestroy();
        }
    }
}
