// Stand-in for the Facebook SDK's ShareVideoContent: a video to share.
package com.facebook.share.model;

import android.content.Intent;

public class ShareVideoContent extends ShareContent {
    public static class a extends ShareContent.a {
        ShareVideo video;

        public a t(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent n() {
            return new ShareVideoContent(this);
        }
    }

    private final ShareVideo video;

    ShareVideoContent(a builder) {
        super(builder);
        video = builder.video;
    }

    public ShareVideo k() {
        return video;
    }

    @Override
    public boolean isComplete() {
        return video != null && video.c() != null;
    }

    @Override
    public Intent toIntent() {
        return super.toIntent().setType("video/*").putExtra(Intent.EXTRA_STREAM, video.c());
    }
}
