package ar.com.selrilor.framework.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public class YouTubeHelper {

    private Context mContext;

    /**
     * This class decides between installed or embedded YouTube player.
     */
    public YouTubeHelper(Context context) {
        // Kept to start activities and query the package manager.
        mContext = context;
    }

    /**
     * Opens the url in a YouTube player or use the YouTube app. Compatibility
     * mode forces to use the native app.
     */
    public void open(Uri uri) {
        open(uri, false);
    }

    /**
     * Opens the url in a YouTube player or use the YouTube app. Compatibility
     * mode forces to use the native app.
     */
    public void open(Uri uri, boolean compatibilityMode) {

        // True below API 9, where the in-app player isn't used.
        final boolean preGingerbread = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;

        // Use the YouTube app or the browser when the device is below API 9
        // or compatibility mode is requested.
        if (!compatibilityMode && !preGingerbread) {
            // Open the in-app youTube player.
            Intent intent = new Intent(mContext, YouTubePlayerActivity.class);
            intent.putExtra(YouTubePlayerActivity.EXTRA_URI, uri);
            // The Uri goes in as an extra under the key the player activity reads back.
            mContext.startActivity(intent);
        } else {
            try {
                // Only the v query parameter is passed on; e.g. watch?v=abc becomes
                // vnd.youtube:abc. A URI without v yields vnd.youtube:null.
                Uri ytUri = Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
                Intent youtube = new Intent(Intent.ACTION_VIEW, ytUri);
                mContext.startActivity(youtube);
            } catch (ActivityNotFoundException ex) {
                // Open on the browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The browser receives the original URI; if nothing handles it,
                // ActivityNotFoundException reaches the caller.
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * True only when the YouTube package has a launch intent that resolves to at least one default
     * activity.
     */
    private boolean isYouTubeAppInstalled() {
        boolean installed = false;
        PackageManager packageManager = mContext.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.google.android.youtube");
        if (intent != null) {
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                installed = true;
            }
        }
        return installed;
    }
}
