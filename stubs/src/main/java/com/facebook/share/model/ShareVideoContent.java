// Stand-in for the Facebook SDK's ShareVideoContent: a video to share.
package com.facebook.share.model;

import android.content.Intent;

public class ShareVideoContent extends ShareContent {
    public static class Builder extends ShareContent.Builder {
        ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }

    private final ShareVideo video;

    ShareVideoContent(Builder builder) {
        super(builder);
        video = builder.video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    @Override
    public boolean isComplete() {
        return video != null && video.getLocalUrl() != null;
    }

    @Override
    public Intent toIntent() {
        // The SDK's ShareVideoContent has no toIntent; this stub turns the video into an
        // ACTION_SEND intent.
        return super.toIntent().setType("video/*").putExtra(Intent.EXTRA_STREAM, video.getLocalUrl());
    }
}
