// Stand-in for the Facebook SDK's GamingVideoUploader: reads the video, reports progress and completes; the graph server is not rebuilt, nothing leaves the device.
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GamingVideoUploader {
    private final Context context;

    public GamingVideoUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri video, GraphRequest.Callback callback) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(video);
        GraphResponse.RequestError error = null;
        try {
            long max = in.available();
            long current = 0;
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                current += n;
                if (callback instanceof GraphRequest.OnProgressCallback) {
                    ((GraphRequest.OnProgressCallback) callback).onProgress(current, Math.max(max, current));
                }
            }
            in.close();
        } catch (IOException e) {
            error = new GraphResponse.RequestError(-1, e.getMessage());
        }
        // Only reads the stream on the device before completing. The SDK uploads the video through
        // the Graph API and completes with the server's answer.
        callback.onCompleted(new GraphResponse(error));
    }
}
