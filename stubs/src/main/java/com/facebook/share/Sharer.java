// Stand-in for the Facebook SDK's Sharer.Result: the shared post's id.
package com.facebook.share;

public interface Sharer {
    class Result {
        public final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "postId=" + postId;
        }
    }
}
