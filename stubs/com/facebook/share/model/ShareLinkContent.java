// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    private final Uri mContentUrl;
    private final Uri mImageUrl;
    private final String mContentTitle;
    private final String mContentDescription;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
        mImageUrl = builder.mImageUrl;
        mContentTitle = builder.mContentTitle;
        mContentDescription = builder.mContentDescription;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public static class Builder {

        private Uri mContentUrl;
        private Uri mImageUrl;
        private String mContentTitle;
        private String mContentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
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
