// Stand-in for the Facebook SDK's GameRequestDialog: sends an app request through the Facebook app and reads its recipients back.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    /**
     * Unlike the SDK's Result, which also gives getRequestId, this one holds only the recipients
     * read back from the "to" extra.
     */
    public static class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, 0x7a03, "com.facebook.katana");
    }

    @Override
    protected boolean isValid(GameRequestContent content) {
        return content != null && content.message != null && !content.message.isEmpty();
    }

    @Override
    protected Intent createIntent(GameRequestContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, content.title)
                .putExtra(Intent.EXTRA_TEXT, content.message);
        if (content.recipients != null) {
            intent.putStringArrayListExtra("to", new ArrayList<>(content.recipients));
        }
        if (content.filters != null) {
            intent.putExtra("filters", content.filters.name());
        }
        return intent;
    }

    @Override
    protected Result createResult(Intent data) {
        return new Result(data == null ? null : data.getStringArrayListExtra("to"));
    }
}
