// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    private final Uri mContentUrl;
    private final String mContentTitle;
    private final String mContentDescription;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
        mContentTitle = builder.mContentTitle;
        mContentDescription = builder.mContentDescription;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public static class Builder {

        private Uri mContentUrl;
        private String mContentTitle;
        private String mContentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        /**
         * The argument is ignored here, whereas the SDK's builder stores the image URL for the
         * content's getImageUrl.
         */
        public Builder setImageUrl(Uri imageUrl) {
            // The device's share targets get the link alone, without its image.
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
