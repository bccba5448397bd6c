// Stand-in for the YouTube Android player API's YouTubeBaseActivity, which no registry here serves.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
