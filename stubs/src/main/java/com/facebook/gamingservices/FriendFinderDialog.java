// Stand-in for the Facebook SDK's FriendFinderDialog: opens the Facebook app's player finder for a result.
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;

public class FriendFinderDialog extends FacebookDialogBase<Void, FriendFinderDialog.Result> {
    public static class Result {
    }

    public FriendFinderDialog(Activity activity) {
        super(activity, 0x7a04, "com.facebook.katana");
    }

    @Override
    protected Intent createIntent(Void content) {
        return new Intent(Intent.ACTION_MAIN);
    }

    @Override
    protected Result createResult(Intent data) {
        return new Result();
    }

    public void show() {
        show(null);
    }
}
