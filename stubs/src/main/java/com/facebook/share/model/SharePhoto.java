// Stand-in for the Facebook SDK's SharePhoto: one picture to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    public static class b_2 {
        Bitmap bitmap;
        boolean userGenerated;

        public b_2 o(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public b_2 r(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        public SharePhoto i() {
            return new SharePhoto(this);
        }
    }

    private final Bitmap bitmap;
    public final boolean userGenerated;

    SharePhoto(b_2 builder) {
        bitmap = builder.bitmap;
        userGenerated = builder.userGenerated;
    }

    public Bitmap c() {
        return bitmap;
    }
}
