// Stand-in for the Facebook SDK's ShareDialog: shares through the Facebook app.
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog extends ShareDialogBase {
    public ShareDialog(Activity activity) {
        super(activity, 0x7a01, "com.facebook.katana");
    }
}
