// Stand-in for the Twitter kit's TweetComposer, which no registry here serves: the tweet, its
// text then its URL, is handed on with an ACTION_SEND intent.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;

public class TweetComposer {

    public static class Builder {

        private final Context mContext;
        private URL mUrl;
        private String mText;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder url(URL url) {
            mUrl = url;
            return this;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public void show() {
            String tweet = mText != null ? mText : "";
            if (mUrl != null) {
                tweet = (tweet + " " + mUrl).trim();
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, tweet);
            mContext.startActivity(intent);
        }
    }
}
