// Stand-in for the Facebook SDK's MessageDialog (minified b_2): shares through Messenger.
package com.facebook.share.b;

import android.app.Activity;

public class b_2 extends ShareDialogBase {
    public b_2(Activity activity) {
        super(activity, 0x7a02, "com.facebook.orca");
    }
}
