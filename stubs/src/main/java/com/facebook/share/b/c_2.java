// Stand-in for the Facebook SDK's ShareDialog (minified c_2): shares through the Facebook app.
package com.facebook.share.b;

import android.app.Activity;

public class c_2 extends ShareDialogBase {
    public c_2(Activity activity) {
        super(activity, 0x7a01, "com.facebook.katana");
    }
}
