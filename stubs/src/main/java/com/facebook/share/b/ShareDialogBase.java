// Stand-in for the Facebook SDK's share dialogs' common part: sends the content to the given app and reads the post id back.
package com.facebook.share.b;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.a0;
import com.facebook.share.model.ShareContent;

abstract class ShareDialogBase extends a0<ShareContent, com.facebook.share.a> {
    ShareDialogBase(Activity activity, int requestCode, String appPackage) {
        super(activity, requestCode, appPackage);
    }

    @Override
    protected boolean isValid(ShareContent content) {
        return content != null && content.isComplete();
    }

    @Override
    protected Intent createIntent(ShareContent content) {
        return content.toIntent();
    }

    @Override
    protected com.facebook.share.a createResult(Intent data) {
        return new com.facebook.share.a(data == null ? null : data.getStringExtra("postId"));
    }
}
