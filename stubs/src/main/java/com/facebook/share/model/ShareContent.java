// Stand-in for the Facebook SDK's ShareContent: what a share dialog sends, with the people tagged.
package com.facebook.share.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareContent {
    public static abstract class Builder {
        List<String> peopleIds;

        public Builder setPeopleIds(List<String> peopleIds) {
            this.peopleIds = peopleIds;
            return this;
        }
    }

    public final List<String> peopleIds;

    ShareContent(Builder builder) {
        peopleIds = builder.peopleIds;
    }

    public abstract boolean isComplete();

    /** An ACTION_SEND intent carrying the content and the tagged people. */
    public Intent toIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (peopleIds != null) {
            intent.putStringArrayListExtra("tags", new ArrayList<>(peopleIds));
        }
        return intent;
    }
}
