// Stand-in for the Facebook SDK's SharePhoto: one picture to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    public static class b_2 {
        Bitmap bitmap;

        public b_2 o(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** userGenerated: the picture is the player's own; nothing here depends on it. */
        public b_2 r(boolean userGenerated) {
            return this;
        }

        public SharePhoto i() {
            return new SharePhoto(this);
        }
    }

    private final Bitmap bitmap;

    SharePhoto(b_2 builder) {
        bitmap = builder.bitmap;
    }

    public Bitmap c() {
        return bitmap;
    }
}
