// Stand-in for the Facebook SDK's CallbackManager: hands an activity result to the callback registered under its request code.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * The SDK declares CallbackManager as an interface, implemented by its internal
 * CallbackManagerImpl.
 */
public class CallbackManager {
    public interface Callback {
        void onResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    public void register(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) return false;
        callback.onResult(resultCode, data);
        return true;
    }
}
