// Stand-in for the Facebook SDK's ShareFeedContent: a feed post for the share dialog.
package com.facebook.share.internal;

/**
 * Unlike the SDK's class, which extends ShareContent, this stub has no base class and none of
 * ShareContent's fields, such as the content URL or hashtag.
 */
public final class ShareFeedContent {

    private final String toId;
    private final String link;
    private final String linkName;
    private final String linkCaption;
    private final String linkDescription;
    private final String mediaSource;

    private ShareFeedContent(Builder builder) {
        toId = builder.toId;
        link = builder.link;
        linkName = builder.linkName;
        linkCaption = builder.linkCaption;
        linkDescription = builder.linkDescription;
        mediaSource = builder.mediaSource;
    }

    public String getToId() {
        return toId;
    }

    public String getLink() {
        return link;
    }

    public String getLinkName() {
        return linkName;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public static final class Builder {
        private String toId;
        private String link;
        private String linkName;
        private String linkCaption;
        private String linkDescription;
        private String mediaSource;

        public Builder setToId(String toId) {
            this.toId = toId;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setLinkName(String linkName) {
            this.linkName = linkName;
            return this;
        }

        public Builder setLinkCaption(String linkCaption) {
            this.linkCaption = linkCaption;
            return this;
        }

        public Builder setLinkDescription(String linkDescription) {
            this.linkDescription = linkDescription;
            return this;
        }

        public Builder setMediaSource(String mediaSource) {
            this.mediaSource = mediaSource;
            return this;
        }

        public ShareFeedContent build() {
            return new ShareFeedContent(this);
        }
    }
}
