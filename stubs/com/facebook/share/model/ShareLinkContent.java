// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {

    private Uri contentUrl;

    @Override
    public boolean hasContent() {
        return contentUrl != null;
    }

    @Override
    public String toString() {
        return "link " + contentUrl;
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
