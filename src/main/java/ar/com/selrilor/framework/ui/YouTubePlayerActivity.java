package ar.com.selrilor.framework.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Will display the video played; if the player fails to initialize, it will
 * open the YouTube app or the browser.
 *
 */
public class YouTubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * API key extra, used only when the manifest metadata doesn't supply one.
     */
    public static final String EXTRA_API_KEY = "apiKey";
    // Video id, used instead of the full URI when present.
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_URI = "uri";
    private static final String MANIFEST_METADATA_API_KEY = "com.google.android.youtube.API_KEY";
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String id = getIntent().getStringExtra(EXTRA_ID);

        // If we have the id, then use it, if not we will use the full URI.
        if (id != null) {
            // A watch URL is built so that playback and the fallback both read v the same way;
            // e.g. id abc gives watch?v=abc.
            uri = Uri.parse("https://www.youtube.com/watch?v=" + id);
        } else {
            // Without an id the intent must carry EXTRA_URI.
            uri = (Uri) (getIntent().getExtras().get(EXTRA_URI));
        }

        // Removes the title from the view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The player
        YouTubePlayerView youTubeView = new YouTubePlayerView(this);

        // Full screen
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        youTubeView.setLayoutParams(lp);

        // Init the player.
        String apiKey = null;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The extra is used when the manifest metadata has no key.
            if (ai.metaData != null) {
                apiKey = ai.metaData.getString(MANIFEST_METADATA_API_KEY);
            }
            if (apiKey == null) {
                apiKey = getIntent().getStringExtra(EXTRA_API_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            apiKey = getIntent().getExtras().getString(EXTRA_API_KEY);
        }
        // The result arrives in onInitializationSuccess or onInitializationFailure.
        youTubeView.initialize(apiKey, this);

        // Comes after requestWindowFeature, which must precede setContentView.
        setContentView(youTubeView);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

        // Fall back to the YouTube app or the browser.
        YouTubeHelper ythelper = new YouTubeHelper(this);
        // Compatibility mode forces the app or browser path, so the fallback never reopens this
        // activity.
        ythelper.open(uri, true);

        finish();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        // Only the v parameter is loaded; any other query parameters are ignored.
        String videoId = uri.getQueryParameter("v");
        player.loadVideo(videoId);

    }

}
