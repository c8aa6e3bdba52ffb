/*
 * Shows upload progress from a Facebook GraphRequest as a percentage on an optional ProgressBar
 * and ignores completion.
 */
package com.syrotro.gcloud.msdk.friend;

import android.widget.ProgressBar;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

class MediaUploadCallback implements GraphRequest.Callback, GraphRequest.OnProgressCallback {

    @Override
    public void onProgress(long current, long max) {
        // With the no-argument constructor there is no bar, so progress updates do nothing.
        if (progressBar == null) {
            return;
        }
        // For example, current 512 of max 2048 gives 0.25 × 100, which is 25.
        int progressPercentage = (int) Math.round(
                (double) current / max * 100);
        progressBar.setProgress(progressPercentage);
    }
    @Override
    public void onCompleted(GraphResponse response) {

    }

    private ProgressBar progressBar;

    public MediaUploadCallback() {
        this.progressBar = null;
    }

    public MediaUploadCallback(
            ProgressBar progressBar
    ) {
        this.progressBar = progressBar;
    }
}
