// Stand-in for the YouTube Android player API's YouTubePlayerView, which no registry here serves.
// It plays nothing: the player works only where the YouTube app is installed, and then shows the
// id of the video it is asked to load.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider, YouTubePlayer {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public void initialize(String apiKey, OnInitializedListener listener) {
        try {
            getContext().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            listener.onInitializationSuccess(this, this, false);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        }
    }

    @Override
    public void loadVideo(String videoId) {
        setText(videoId);
    }
}
