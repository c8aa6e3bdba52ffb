// Stand-in for the Facebook SDK's SharePhotoContent: pictures to share.
package com.facebook.share.model;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    public static class a extends ShareContent.a {
        final List<SharePhoto> photos = new ArrayList<>();

        public a n(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent p() {
            return new SharePhotoContent(this);
        }
    }

    private final List<SharePhoto> photos;

    SharePhotoContent(a builder) {
        super(builder);
        photos = new ArrayList<>(builder.photos);
    }

    public List<SharePhoto> h() {
        return photos;
    }

    @Override
    public boolean isComplete() {
        for (SharePhoto photo : photos) {
            if (photo.c() == null) return false;
        }
        return !photos.isEmpty();
    }

    @Override
    public Intent toIntent() {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (SharePhoto photo : photos) bitmaps.add(photo.c());
        return super.toIntent().setType("image/*").putParcelableArrayListExtra("photos", bitmaps);
    }
}
