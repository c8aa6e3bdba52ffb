// Stand-in for the Facebook SDK's GamingImageUploader: encodes the image, reports progress and completes; the graph server is not rebuilt, nothing leaves the device.
package com.facebook.gamingservices;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.ByteArrayOutputStream;

public class GamingImageUploader {
    public GamingImageUploader(Context context) {
    }

    public void uploadToMediaLibrary(String caption, Bitmap image, boolean launchMediaDialog, GraphRequest.Callback callback) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (image == null || !image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            callback.onCompleted(new GraphResponse(new GraphResponse.RequestError(-1, "image can not be encoded")));
            return;
        }
        if (callback instanceof GraphRequest.OnProgressCallback) {
            ((GraphRequest.OnProgressCallback) callback).onProgress(out.size(), out.size());
        }
        // Succeeds at once. The SDK uploads the image through the Graph API and answers with the
        // server's response.
        callback.onCompleted(new GraphResponse(null));
    }
}
