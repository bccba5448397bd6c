// Stand-in for the YouTube Android player API's YouTubeInitializationResult, which no registry
// here serves.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
