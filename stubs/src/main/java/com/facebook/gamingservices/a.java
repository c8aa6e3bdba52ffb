// Stand-in for the Facebook SDK's FriendFinderDialog (minified a): opens the Facebook app's player finder for a result.
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.a0;

public class a extends a0<Void, a.c_2> {
    public static class c_2 {
    }

    public a(Activity activity) {
        super(activity, 0x7a04, "com.facebook.katana");
    }

    @Override
    protected Intent createIntent(Void content) {
        return new Intent(Intent.ACTION_MAIN);
    }

    @Override
    protected c_2 createResult(Intent data) {
        return new c_2();
    }

    /** show */
    public void p() {
        l(null);
    }
}
