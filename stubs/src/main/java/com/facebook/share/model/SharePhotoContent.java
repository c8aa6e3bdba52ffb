// Stand-in for the Facebook SDK's SharePhotoContent: pictures to share.
package com.facebook.share.model;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    public static class Builder extends ShareContent.Builder {
        final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }

    private final List<SharePhoto> photos;

    SharePhotoContent(Builder builder) {
        super(builder);
        photos = new ArrayList<>(builder.photos);
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    @Override
    public boolean isComplete() {
        for (SharePhoto photo : photos) {
            // Only a bitmap counts here; the Facebook SDK's SharePhoto can also carry an image
            // URL.
            if (photo.getBitmap() == null) return false;
        }
        return !photos.isEmpty();
    }

    @Override
    public Intent toIntent() {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (SharePhoto photo : photos) bitmaps.add(photo.getBitmap());
        return super.toIntent().setType("image/*").putParcelableArrayListExtra("photos", bitmaps);
    }
}
