/*
 * Sends a link to WhatsApp, Facebook or Twitter from the activity it was built with, picking the
 * channel by a service name. WhatsApp gets a plain-text send intent aimed at its package, Facebook
 * a link share dialog and Twitter a tweet composer. Failures in the WhatsApp and Twitter paths are
 * caught, so the caller sees no exception from them.
 */
package ar.com.selrilor.framework.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ar.com.selrilor.framework.R;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class ShareUtils {

    private Activity mActivity;

    public ShareUtils(Activity activity) {
        mActivity = activity;
    }

    public void share(String service, String url, String shortUrl, String imageUrl, String title,
                      String text) {
        // Any other service name, including null, shares nothing.
        if ("whatsapp".equals(service)) {
            shareWhatsapp(url, title);
        }
        else if ("facebook".equals(service)) {
            shareFacebook(url, imageUrl, title, text);
        }
        else if ("twitter".equals(service)) {
            // Twitter uses the short url when one is given; a null shortUrl falls back to url.
            shareTwitter((shortUrl == null) ? url : shortUrl, title);
        }
    }

    public void shareWhatsapp(String uri, String title) {
        try {
            Intent sendIntent = createShareIntent(uri, title);
            // Restricting the intent to this package makes startActivity throw when no matching
            // app is installed, which leads to the toast below.
            sendIntent.setPackage("com.whatsapp");
            mActivity.startActivity(sendIntent);
        }
        catch (ActivityNotFoundException e) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, R.string.whatsapp_unavailable, Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    public void shareFacebook(String uri, String imageUri, String title, String text) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(uri));
        // An empty image string is skipped just like null; the title and text are set only when
        // present.
        if (imageUri != null && imageUri.length() > 0) {
            builder.setImageUrl(Uri.parse(imageUri));
        }
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (text != null) {
            builder.setContentDescription(text);
        }
        ShareDialog.show(mActivity, builder.build());
    }

    public void shareTwitter(String uri, String title) {
        try {
            TweetComposer.Builder builder = new TweetComposer.Builder(mActivity)
                    .url(new URL(uri));
            if (title != null) {
                builder.text(title);
            }
            builder.show();
        }
        catch (MalformedURLException e) {
            // An unparseable url only logs the trace, and no composer is shown.
            e.printStackTrace();
        }
    }

    /**
     * Builds a plain-text send intent with the text as its body and the title, when non-null, as
     * its subject.
     */
    public static Intent createShareIntent(String text, String title) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        return sharingIntent;
    }
}
