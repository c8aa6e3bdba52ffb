// Stand-in for the msdk core's IActivityEventHandler: the host activity's events a plug-in hears.
package com.syrotro.gcloud.msdk.core.interfaces;

import android.content.Intent;

public interface IActivityEventHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
