// Stand-in for the Facebook SDK's FacebookDialogBase: checks its content, starts the app that shows it for a result, and answers the callback registered with the callback manager.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    protected final Activity activity;
    private final int requestCode;
    private final String appPackage;

    protected FacebookDialogBase(Activity activity, int requestCode, String appPackage) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.appPackage = appPackage;
    }

    protected boolean isValid(CONTENT content) {
        return content != null;
    }

    protected abstract Intent createIntent(CONTENT content);

    protected abstract RESULT createResult(Intent data);

    /** Registers the callback: an "error" extra fails, RESULT_OK succeeds, anything else cancels. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        callbackManager.register(requestCode, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error");
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(createResult(data));
            } else {
                callback.onCancel();
            }
        });
    }

    /** The content is complete and the app that shows it is installed. */
    public boolean canShow(CONTENT content) {
        try {
            activity.getPackageManager().getPackageInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return isValid(content);
    }

    public void show(CONTENT content) {
        // Always starts appPackage's activity. The SDK's dialogs pick among mode handlers, and
        // some fall back to a web dialog when the app is missing.
        activity.startActivityForResult(createIntent(content).setPackage(appPackage), requestCode);
    }
}
