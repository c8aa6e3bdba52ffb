/*
 * Provides the Activity host that the SDK tests start. The SDK answers through the observer
 * installed in onCreate, which overwrites the two static fields on every callback. start clears
 * last before building the activity, so a test can tell a new answer from an old one or from none.
 */
package com.syrotro.gcloud.msdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;

import org.robolectric.Robolectric;

/** The host as the README shows it: initializes the core, registers its observer, forwards results. */
public class TestHost extends Activity {
    /**
     * The fields are volatile because an answer can arrive on another thread; the Firebase test
     * polls last in a sleep loop.
     */
    public static volatile MSDKRet last;
    public static volatile int lastObserver;

    public static TestHost start() {
        last = null;
        return Robolectric.buildActivity(TestHost.class).setup().get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MSDKPlatform.initialize(this);
        MSDKPlatform.setObserver((observerId, ret, seqId) -> {
            lastObserver = observerId;
            last = ret;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MSDKPlatform.onActivityResult(requestCode, resultCode, data);
    }
}
