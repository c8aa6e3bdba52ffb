// Stand-in for the Facebook SDK's MessageDialog: shares through Messenger.
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends ShareDialogBase {
    public MessageDialog(Activity activity) {
        super(activity, 0x7a02, "com.facebook.orca");
    }
}
