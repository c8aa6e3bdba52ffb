// Stand-in for the Facebook SDK's Sharer.Result (minified com.facebook.share.a): the shared post's id.
package com.facebook.share;

public class a {
    public final String postId;

    public a(String postId) {
        this.postId = postId;
    }

    @Override
    public String toString() {
        return "postId=" + postId;
    }
}
