// Stand-in for the Facebook SDK's ShareVideo: a local video file to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareVideo {
    public static class Builder {
        Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(localUrl);
        }
    }

    private final Uri localUrl;

    ShareVideo(Uri localUrl) {
        this.localUrl = localUrl;
    }

    public Uri getLocalUrl() {
        return localUrl;
    }
}
