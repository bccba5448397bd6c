/*
 * Drives ProfileFormActivity end to end under Robolectric. Each test opens the form with an intent
 * naming RecordingPost as the post step, then clicks through its pages. It checks toasts, the
 * displayed page, what RecordingPost received and what ProfileStorage kept. The intent passes only
 * the class, so RecordingPost reports through static fields, which reset() clears before each
 * test. The posting tests poll for a toast, because the post runs off the main thread and its
 * outcome reaches the main looper later.
 */
package ar.com.selrilor.framework.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.ViewAnimator;

import ar.com.selrilor.framework.R;

import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** A host's post: records what it was given, and fails when told to. */
    public static class RecordingPost implements ProfilePostRunnable {
        /**
         * Last profile handed to run(), or null when nothing was posted; the validation test
         * relies on that null.
         */
        static Profile sPosted;
        static boolean sOffMainThread;
        /**
         * When set, run() throws it after recording the profile, so a test can drive the form's
         * failure path; the failure toast is formatted from this exception.
         */
        static Exception sFailure;

        @Override
        public void run(Context context, Profile profile) throws Exception {
            // Looper.myLooper() is null on a plain worker thread, which also differs from the main
            // looper, so that case counts as off the main thread too.
            sOffMainThread = Looper.myLooper() != Looper.getMainLooper();
            sPosted = profile;
            if (sFailure != null) {
                throw sFailure;
            }
        }
    }

    private Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        RecordingPost.sPosted = null;
        RecordingPost.sFailure = null;
    }

    private Intent form() {
        return new Intent(app, ProfileFormActivity.class)
                .putExtra(ProfileFormActivity.EXTRA_POST_RUNNABLE_CLASS, RecordingPost.class);
    }

    /**
     * setup() runs create, start, resume and visible, so the returned activity has its views laid
     * out and clickable.
     */
    private static ProfileFormActivity open(Intent intent) {
        return Robolectric.buildActivity(ProfileFormActivity.class, intent).setup().get();
    }

    /**
     * Assumes the first child of the content frame is the ViewAnimator holding the form's pages;
     * clicking enter data moves it from child 0 to child 1.
     */
    private static int page(Activity activity) {
        return ((ViewAnimator) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getDisplayedChild();
    }

    private static TextView field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so a result
     * posted from the worker can run and show its toast. On timeout it returns silently and leaves
     * the next assertion to fail.
     */
    private static void waitForToast() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theFormPrefillsValidatesAndPostsTheProfileOffTheMainThread() throws Exception {
        Profile stored = new Profile();
        stored.setFirstname("Ana");
        // A stored profile lets the test check that the form prefills the first name from storage.
        new ProfileStorage(app).setProfile(stored);
        // Granting these permissions and seeding an account and a line number let the form prefill
        // email and phone from the device.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana@example.com", "com.example"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("3415550000");
        ActivityController<ProfileFormActivity> controller = Robolectric.buildActivity(
                ProfileFormActivity.class, form()
                .putExtra(ProfileFormActivity.EXTRA_TEXT_RES_ID, R.string.please_wait)
                .putExtra(ProfileFormActivity.EXTRA_TEXT_COLOR, Color.RED)
                .putExtra(ProfileFormActivity.EXTRA_ENABLED_FIELDS,
                        new String[] {"firstname", "lastname", "email", "phone", "city"})).setup();
        ProfileFormActivity activity = controller.get();
        TextView text = field(activity, R.id.apf_text);
        assertEquals(app.getString(R.string.please_wait), text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // The ignore button shows because the close buttons were not disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apf_ignore).getVisibility());

        activity.findViewById(R.id.apf_enter_data).performClick();
        assertEquals(1, page(activity));
        assertEquals("Ana", field(activity, R.id.apf_firstname).getText().toString());
        assertEquals("ana@example.com", field(activity, R.id.apf_email).getText().toString());
        assertEquals("3415550000", field(activity, R.id.apf_phone).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.apf_notif_push).getVisibility());

        field(activity, R.id.apf_lastname).setText("Paz");
        field(activity, R.id.apf_city).setText("Rosario");
        activity.findViewById(R.id.apf_continue).performClick();
        // Runs the pending transaction so the progress fragment, tagged progress, can be found at
        // once.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("progress") != null);
        // Pausing, stopping and saving state while the post is in flight checks that the result
        // still arrives, toasts and finishes the activity afterwards.
        controller.pause().stop().saveInstanceState(new Bundle());
        waitForToast();
        assertEquals(app.getString(R.string.apf_success_post), ShadowToast.getTextOfLatestToast());
        assertTrue(RecordingPost.sOffMainThread);
        assertEquals("Paz", RecordingPost.sPosted.getLastname());
        assertTrue(activity.isFinishing());
        ProfileStorage storage = new ProfileStorage(app);
        // A successful post marks the profile sent, so storage stops asking, and keeps the entered
        // city.
        assertFalse(storage.shouldAskProfile());
        assertEquals("Rosario", storage.getProfile().getCity());
    }

    @Test
    public void onlyEnabledFieldsAreValidatedAndAFailedPostKeepsTheFormOpen() throws Exception {
        RecordingPost.sFailure = new Exception("offline");
        ProfileFormActivity activity = open(form().putExtra(ProfileFormActivity.EXTRA_ENABLED_FIELDS,
                new String[] {"firstname", "email", "phone", "city"}));
        activity.findViewById(R.id.apf_enter_data).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.apf_lastname).getVisibility());
        field(activity, R.id.apf_firstname).setText("Ana");
        // An email with nothing after the at sign fails validation and shows the validation toast.
        field(activity, R.id.apf_email).setText("ana@");
        field(activity, R.id.apf_city).setText("Rosario");
        activity.findViewById(R.id.apf_continue).performClick();
        assertEquals(app.getString(R.string.apf_error_form_validation), ShadowToast.getTextOfLatestToast());
        field(activity, R.id.apf_email).setText("ana@example.com");
        // A non-numeric phone fails too, giving the second toast; nothing reaches RecordingPost.
        field(activity, R.id.apf_phone).setText("abc");
        activity.findViewById(R.id.apf_continue).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(RecordingPost.sPosted);

        // An empty phone passes, so an enabled phone field may stay blank.
        field(activity, R.id.apf_phone).setText("");
        ShadowToast.reset();
        // The IME done action on the city field submits the form as continue does.
        field(activity, R.id.apf_city).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForToast();
        // The error toast is apf_error_post formatted with the thrown exception.
        assertEquals(String.format(app.getString(R.string.apf_error_post), RecordingPost.sFailure),
                ShadowToast.getTextOfLatestToast());
        // A failed post leaves the form open and storage still asking, yet the entered profile is
        // saved.
        assertFalse(activity.isFinishing());
        ProfileStorage storage = new ProfileStorage(app);
        assertTrue(storage.shouldAskProfile());
        assertEquals("ana@example.com", storage.getProfile().getEmail());
    }

    @Test
    public void ignoreStoresTheFlagBackReturnsToPage1AndTheCloseButtonsCanBeHidden() {
        ProfileFormActivity activity = open(form());
        activity.findViewById(R.id.apf_enter_data).performClick();
        // Back on page 1 returns to page 0 instead of finishing.
        activity.onBackPressed();
        assertEquals(0, page(activity));
        assertFalse(activity.isFinishing());
        // Ignore finishes the form and stores the flag that stops further asking.
        activity.findViewById(R.id.apf_ignore).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(new ProfileStorage(app).shouldAskProfile());

        activity = open(form().putExtra(ProfileFormActivity.EXTRA_DISABLE_CLOSE_BUTTONS, true));
        assertEquals(View.GONE, activity.findViewById(R.id.apf_close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.apf_ignore).getVisibility());
    }

    @Test
    public void aFacebookLoginOpensTheFormAndItsUserIdIsPosted() throws Exception {
        ProfileFormActivity activity = open(form());
        LoginButton login = activity.findViewById(R.id.apf_facebook_login);
        // Before any activity handles the login action, the click is expected to toast a message
        // starting with apf_error_facebook.
        login.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.apf_error_facebook)));

        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Login");
        IntentFilter filter = new IntentFilter(LoginButton.ACTION_LOGIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
        // Registering an activity for LoginButton.ACTION_LOGIN lets the next click start it for a
        // result.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, filter);
        // Typed text set before login lets the test check that a login result clears the form.
        field(activity, R.id.apf_firstname).setText("Typed");
        login.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token").putExtra("user_id", "42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page(activity));
        assertEquals("", field(activity, R.id.apf_firstname).getText().toString());

        ShadowToast.reset();
        // Fill the fields that are enabled by default with valid values so continue posts.
        for (int id : new int[] {R.id.apf_firstname, R.id.apf_lastname, R.id.apf_city}) {
            field(activity, id).setText("X");
        }
        field(activity, R.id.apf_email).setText("x@example.com");
        activity.findViewById(R.id.apf_continue).performClick();
        waitForToast();
        assertEquals("42", RecordingPost.sPosted.getFacebookUserId());
    }

    /**
     * Covers the storage rules on their own: a fresh storage asks, and either the sent flag or the
     * ignore flag alone stops it.
     */
    @Test
    public void storageAsksUntilSentOrIgnoredAndKeepsTheProfileAsJson() throws Exception {
        ProfileStorage storage = new ProfileStorage(app);
        assertTrue(storage.shouldAskProfile());
        Profile profile = new Profile();
        profile.setEmail("ana@example.com");
        profile.setEnablePushNotifications(true);
        storage.setProfile(profile);
        String json = PreferenceManager.getDefaultSharedPreferences(app)
                .getString("ar.com.selrilor.framework.profile", null);
        assertEquals("ana@example.com", new JSONObject(json).getString("email"));
        assertTrue(storage.getProfile().getEnablePushNotifications());
        storage.setProfileSent(true);
        assertFalse(storage.shouldAskProfile());
        // Clearing sent before setting ignore shows that ignore alone is enough.
        storage.setProfileSent(false);
        storage.setProfileIgnore(true);
        assertFalse(storage.shouldAskProfile());
    }
}
