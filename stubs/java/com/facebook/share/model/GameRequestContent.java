// Stand-in for the Facebook SDK's GameRequestContent: a game request for the game request dialog.
package com.facebook.share.model;

import java.util.List;

/**
 * The SDK's class also has a title, action type, object id, filters and suggestions; this stub
 * keeps only these three.
 */
public final class GameRequestContent {

    private final List<String> recipients;
    private final String message;
    private final String data;

    private GameRequestContent(Builder builder) {
        recipients = builder.recipients;
        message = builder.message;
        data = builder.data;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public static final class Builder {
        private List<String> recipients;
        private String message;
        private String data;

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
