// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
// Without Facebook, the link, its title and description go to the device's share targets.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static void show(Activity activity, ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String text = content.getContentUrl().toString();
        if (content.getContentDescription() != null) {
            text = content.getContentDescription() + " " + text;
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (content.getContentTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        }
        activity.startActivity(intent);
    }
}
