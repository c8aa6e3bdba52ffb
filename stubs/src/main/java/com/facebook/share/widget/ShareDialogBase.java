// Stand-in for the Facebook SDK's share dialogs' common part: sends the content to the given app and reads the post id back.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

abstract class ShareDialogBase extends FacebookDialogBase<ShareContent, Sharer.Result> {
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
    protected Sharer.Result createResult(Intent data) {
        return new Sharer.Result(data == null ? null : data.getStringExtra("postId"));
    }
}
