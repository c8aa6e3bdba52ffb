// Stand-in for the Facebook SDK's GraphRequest: only its callback interfaces (minified b_2, f_2).
package com.facebook;

public class GraphRequest {
    public interface b_2 {
        void onCompleted(l0 response);
    }

    public interface f_2 extends b_2 {
        void onProgress(long current, long max);
    }
}
