// Stand-in for the Facebook SDK's GameRequestDialog (minified a): sends an app request through the Facebook app and reads its recipients back.
package com.facebook.share.b;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.a0;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class a extends a0<GameRequestContent, a.d_2> {
    public static class d_2 {
        private final List<String> recipients;

        d_2(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> a() {
            return recipients;
        }
    }

    public a(Activity activity) {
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
    protected d_2 createResult(Intent data) {
        return new d_2(data == null ? null : data.getStringArrayListExtra("to"));
    }
}
