// Stand-in for the Facebook Android SDK's ShareLinkContent: a link to share, built with its Builder.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    private final Uri mContentUrl;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
    }

    public static final class Builder {

        private Uri mContentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
