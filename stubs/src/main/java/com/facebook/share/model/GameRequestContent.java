// Stand-in for the Facebook SDK's GameRequestContent: an app request's title, message and recipients or filter.
package com.facebook.share.model;

import java.util.List;

public class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    public static class Builder {
        String title;
        String message;
        List<String> recipients;
        Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }

    /**
     * Public fields here; the SDK's GameRequestContent gives these through getTitle, getMessage,
     * getRecipients and getFilters instead.
     */
    public final String title;
    public final String message;
    public final List<String> recipients;
    public final Filters filters;

    GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        recipients = builder.recipients;
        filters = builder.filters;
    }
}
