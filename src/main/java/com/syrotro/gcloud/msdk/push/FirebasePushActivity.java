/*
 * A trampoline with no UI: the target class name is resolved within this app's package, and every
 * incoming extra, targetActivity included, is copied onto the launched intent.
 */
package com.syrotro.gcloud.msdk.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The notification's tap target: opens the targetActivity named in the intent, or the app's
 * launcher, with the notification's payload, and finishes.
 */
public class FirebasePushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String target = getIntent().getStringExtra("targetActivity");
        Intent open = target != null ? new Intent().setClassName(this, target)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no target and no launch intent nothing starts, and the activity still finishes.
        if (open != null) {
            open.putExtras(getIntent());
            startActivity(open);
        }
        finish();
    }
}
