// Stand-in for the Facebook SDK's GameRequestContent: an app request's title, message and recipients or filter.
package com.facebook.share.model;

import java.util.List;

public class GameRequestContent {
    public enum d_2 { APP_USERS, APP_NON_USERS }

    public static class c_2 {
        String title;
        String message;
        List<String> recipients;
        d_2 filters;

        public c_2 n(String title) {
            this.title = title;
            return this;
        }

        public c_2 l(String message) {
            this.message = message;
            return this;
        }

        public c_2 m(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public c_2 k(d_2 filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent j() {
            return new GameRequestContent(this);
        }
    }

    public final String title;
    public final String message;
    public final List<String> recipients;
    public final d_2 filters;

    GameRequestContent(c_2 builder) {
        title = builder.title;
        message = builder.message;
        recipients = builder.recipients;
        filters = builder.filters;
    }
}
