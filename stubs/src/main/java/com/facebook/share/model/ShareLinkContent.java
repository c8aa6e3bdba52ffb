// Stand-in for the Facebook SDK's ShareLinkContent: a link to share.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    public static class Builder extends ShareContent.Builder {
        Uri link;

        public Builder setContentUrl(Uri link) {
            this.link = link;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }

    /**
     * A public field in this stub; the SDK's class gives the link through getContentUrl instead.
     */
    public final Uri link;

    ShareLinkContent(Builder builder) {
        super(builder);
        link = builder.link;
    }

    @Override
    public boolean isComplete() {
        return link != null;
    }

    @Override
    public Intent toIntent() {
        return super.toIntent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, String.valueOf(link));
    }
}
