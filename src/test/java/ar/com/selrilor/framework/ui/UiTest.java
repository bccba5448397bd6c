/*
 * Exercises the ui package's helpers under Robolectric. It covers the splash timeout and cancel
 * paths and the player's choice between the in-app player, the YouTube app and a browser. It also
 * covers touch filtering and page snapping, the dismiss and cancel callbacks of two dialog
 * fragments, and the keyboard delay. Timed behaviour is driven by idling the paused main looper
 * for exact durations, so the assertions at 99 and 100 ms or at 1000 ms pin those delays.
 */
package ar.com.selrilor.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.selrilor.framework.R;

import com.drarilio.iwai.HorizontalScrollPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /**
     * Watch URL whose v parameter abc is the id the player tests expect to be extracted.
     */
    private static final Uri VIDEO = Uri.parse("https://www.youtube.com/watch?v=abc");

    /** An activity that hears the dialogs, as a host's would. */
    public static class ListeningActivity extends Activity
            implements CallbackDialogFragment.OnDimissListener, DialogInterface.OnCancelListener {
        /**
         * Counts rather than flags, so a test can prove each callback arrived exactly once.
         */
        int mDismissed;
        int mCanceled;

        @Override
        public void onDismiss(CallbackDialogFragment dialog) {
            mDismissed++;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mCanceled++;
        }
    }

    public static class ListeningFragment extends Fragment implements CallbackDialogFragment.OnDimissListener {
        int mDismissed;

        @Override
        public void onDismiss(CallbackDialogFragment dialog) {
            mDismissed++;
        }
    }

    private Application app;
    /**
     * Records splash callbacks as strings so a test can compare the whole sequence, including
     * whether a cancel came from the user.
     */
    private final List<String> mSplashEvents = new ArrayList<>();
    private final SplashHelper.Callback mSplashCallback = new SplashHelper.Callback() {
        @Override
        public void onSplashCanceled(SplashHelper sender, boolean canceledByUser) {
            mSplashEvents.add("canceled byUser=" + canceledByUser);
        }

        @Override
        public void onSplashTimeout(SplashHelper sender) {
            mSplashEvents.add("timeout");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Advances the main looper clock by exactly millis and runs whatever falls due by then.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * MAIN plus LAUNCHER is the start the splash accepts; the test with a VIEW intent gets false
     * from show.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private YouTubePlayerActivity play(Intent intent) {
        intent.setClass(app, YouTubePlayerActivity.class);
        return Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
    }

    @Test
    public void aSplashTimeoutHidesItAndTellsTheCallback() {
        Activity activity = start(Activity.class);
        // Set before show; after the splash hides, the activity is expected to still request
        // landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        SplashHelper splash = new SplashHelper(activity, R.layout.splash, 1000);
        splash.setCallback(mSplashCallback);
        assertTrue(splash.show(launcher()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With a 1000 ms timeout, idling exactly 1000 ms fires the timeout, hides the dialog and
        // logs a single event.
        idle(1000);
        assertEquals(List.of("timeout"), mSplashEvents);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void aStartNotFromTheLauncherIsCanceledNotByTheUserAndACancelWithoutCallbackFinishes() {
        Activity activity = start(Activity.class);
        SplashHelper splash = new SplashHelper(activity, R.layout.splash);
        splash.setCallback(mSplashCallback);
        // A VIEW intent is not a launcher start, so show returns false and reports at once a
        // cancel not made by the user.
        assertFalse(splash.show(new Intent(Intent.ACTION_VIEW)));
        assertEquals(List.of("canceled byUser=false"), mSplashEvents);
        splash.hide();
        // After hide(), the activity is back to the unspecified orientation of a fresh activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        activity = start(Activity.class);
        // No callback is set here, so a cancel of the dialog is expected to finish the activity
        // once the looper runs it.
        splash = new SplashHelper(activity, R.layout.splash);
        splash.show(launcher());
        splash.getDialog().cancel();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePlayerShowsTheVideoOfTheUriOrTheIdWhenTheYouTubeAppIsInstalled() {
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // A package with the YouTube app's name selects the in-app player, which here shows the
        // video id as text.
        shadowOf(app.getPackageManager()).installPackage(youTube);
        YouTubePlayerActivity activity = play(new Intent().putExtra(YouTubePlayerActivity.EXTRA_URI, VIDEO));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("abc", ((TextView) content.getChildAt(0)).getText().toString());
        activity = play(new Intent().putExtra(YouTubePlayerActivity.EXTRA_ID, "xyz"));
        content = activity.findViewById(android.R.id.content);
        assertEquals("xyz", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutThePlayerTheVideoGoesToTheYouTubeAppElseTheBrowser() {
        // Without that package the activity finishes and starts a vnd.youtube URI built from the
        // id.
        YouTubePlayerActivity activity = play(new Intent().putExtra(YouTubePlayerActivity.EXTRA_URI, VIDEO));
        assertTrue(activity.isFinishing());
        assertEquals(Uri.parse("vnd.youtube:abc"), shadowOf(activity).getNextStartedActivity().getData());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, VIDEO), browser);
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // vnd.youtube start fails. The player then falls back to the web URL, which the browser
        // resolve info makes startable.
        shadowOf(app).checkActivities(true);
        activity = play(new Intent().putExtra(YouTubePlayerActivity.EXTRA_URI, VIDEO));
        assertEquals(VIDEO, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theScrollViewIgnoresMostlyVerticalMovesAndThePagerSnapsToTheNearestPage() {
        CustomHorizontalScrollView view = new CustomHorizontalScrollView(app);
        view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Moves 10 right and 60 down from the down point at 100,100; being mostly vertical, its x
        // is expected to be reset to 100.
        MotionEvent vertical = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 160, 0);
        view.onInterceptTouchEvent(vertical);
        assertEquals(100, vertical.getX(), 0);
        // Moves 60 right and 10 down, mostly horizontal, so its x of 160 is left alone.
        MotionEvent horizontal = MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 160, 110, 0);
        view.onInterceptTouchEvent(horizontal);
        assertEquals(160, horizontal.getX(), 0);

        Activity activity = start(Activity.class);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        activity.setContentView(scroll);
        // Layout runs on the looper, so idling here and after adding the child is needed before
        // the width is real.
        idle(0);
        int width = scroll.getWidth();
        content.setMinimumWidth(3 * width);
        scroll.addView(content);
        idle(0);
        // Scrolls to 1.6 widths, e.g. 640 px on a 400 px view; the nearest page start is 2 widths,
        // 800 px.
        scroll.scrollTo(width * 8 / 5, 0);
        HorizontalScrollPager pager = new HorizontalScrollPager(scroll, content);
        // An ACTION_UP is expected to be consumed and to start the snapping scroll.
        assertTrue(pager.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
        // Twenty 50 ms frames, one second of clock, each running one queued task, let the animated
        // scroll reach its end.
        for (int frame = 0; frame < 20; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2 * width, scroll.getScrollX());
    }

    @Test
    public void aCallbackDialogTellsItsTargetFragmentAndActivityOnceWhenDismissed() {
        ListeningActivity activity = start(ListeningActivity.class);
        ListeningFragment target = new ListeningFragment();
        activity.getFragmentManager().beginTransaction().add(target, "target").commitNow();
        CallbackDialogFragment dialog = new CallbackDialogFragment();
        dialog.setTargetFragment(target, 0);
        dialog.show(activity.getFragmentManager(), "dialog");
        idle(0);
        // A single dismiss must reach both the target fragment and the host activity, each once.
        dialog.getDialog().dismiss();
        idle(0);
        assertEquals(1, target.mDismissed);
        assertEquals(1, activity.mDismissed);
    }

    @Test
    public void aProgressDialogShowsItsMessageAndPassesACancelToTheActivity() {
        ListeningActivity activity = start(ListeningActivity.class);
        ProgressDialogFragment.newInstance(R.string.please_wait).show(activity.getFragmentManager(), "progress");
        idle(0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.please_wait), shadowOf(dialog).getMessage().toString());
        // Cancelling the progress dialog is expected to reach the activity as its
        // OnCancelListener.
        dialog.cancel();
        idle(0);
        assertEquals(1, activity.mCanceled);
    }

    @Test
    public void showKeyboardFocusesTheTargetAndShowsTheKeyboardAfter100ms() {
        Activity activity = start(Activity.class);
        FrameLayout target = new FrameLayout(activity);
        // Without focusable in touch mode the target could not take focus, and the focus assertion
        // would fail.
        target.setFocusableInTouchMode(true);
        activity.setContentView(target);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        UiUtils.showKeyboard(target, UiUtils.KEYBOARD_TYPE_STANDARD);
        // Nothing is shown at 99 ms; the keyboard appears only once the full 100 ms has passed.
        idle(99);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        idle(1);
        assertTrue(target.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
