// Stand-in for the Facebook SDK's SharePhoto: one picture to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    public static class Builder {
        Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** The picture is the player's own; nothing here depends on it. */
        public Builder setUserGenerated(boolean userGenerated) {
            // The flag is dropped; the Facebook SDK keeps it for getUserGenerated.
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }

    private final Bitmap bitmap;

    SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
