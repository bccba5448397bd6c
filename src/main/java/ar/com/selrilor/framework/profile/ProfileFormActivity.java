/*
 * Runs a two-page profile form in one ViewAnimator: page one offers a Facebook login, a
 * manual-entry button and close or skip buttons, and page two holds the editable profile fields.
 * Intent extras choose the colors and images, which fields are shown, and which
 * ProfilePostRunnable class sends the result. The Facebook path (onSuccess and its Graph request)
 * and the manual path both lead to showProfilePage, which prefills email and phone from the device
 * before sliding to page two. apply validates the shown fields and saves the profile through
 * ProfileStorage as unsent. post then runs the sender on a background thread, and marks the
 * profile sent and finishes only when the sender succeeds.
 */
package ar.com.selrilor.framework.profile;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import ar.com.selrilor.framework.R;
import ar.com.selrilor.framework.ui.ProgressDialogFragment;
import ar.com.selrilor.framework.ui.TextWatcherImpl;
import ar.com.selrilor.framework.ui.ValidatingEditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFormActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, FacebookCallback<LoginResult> {

    public static final String EXTRA_BACKGROUND_DRAWABLE_RES_ID = "backgroundDrawableResId";
    public static final String EXTRA_LOGO_DRAWABLE_RES_ID = "logDrawableResId";
    public static final String EXTRA_TEXT_RES_ID = "textResId";
    public static final String EXTRA_TEXT_COLOR = "textColor";
    public static final String EXTRA_INPUT_TEXT_COLOR = "inputTextColor";
    public static final String EXTRA_DISABLE_CLOSE_BUTTONS = "disableIgnoreButton";
    public static final String EXTRA_POST_RUNNABLE_CLASS = "postRunnableClass";
    public static final String EXTRA_ENABLED_FIELDS = "enabledFields";

    /**
     * Field keys read by initProfilePage, apply and showProfilePage; all of them are shown when
     * the intent carries no EXTRA_ENABLED_FIELDS array.
     */
    public static final String[] DEFAULT_ENABLED_FIELDS = {"firstname", "lastname", "email", "phone", "city", "push", "geo"};

    private ProfileStorage mProfileStorage;
    private ViewAnimator mLayout;
    private ViewGroup mPage1;
    private ScrollView mPage2;
    private LoginButton mLogin;
    private Button mContinue;
    private Button mEnterData;
    private Button mClose;
    private Button mIgnore;
    private ValidatingEditText mFirstname;
    private ValidatingEditText mLastname;
    private ValidatingEditText mEmail;
    private ValidatingEditText mPhone;
    private ValidatingEditText mCity;
    private CheckBox mNotifPush;
    private CheckBox mNotifGeofence;
    private ProgressBar mProgress;
    /**
     * Set once GET_ACCOUNTS has been requested, so later onStart calls of this instance do not ask
     * again.
     */
    private boolean mRequestedPermissions;
    /**
     * A text field or checkbox whose key is absent from this set is hidden and skipped by
     * validation.
     */
    private HashSet<String> mEnabledFields;

    private CallbackManager mFacebookCallbackManager;
    /**
     * Starts as the stored profile's value and is replaced by the Graph id after a Facebook login;
     * apply copies it into the saved profile.
     */
    private String mFacebookUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileStorage = new ProfileStorage(this);
        String[] enabledFieldsExtra = getIntent().getStringArrayExtra(EXTRA_ENABLED_FIELDS);
        if (enabledFieldsExtra == null) enabledFieldsExtra = DEFAULT_ENABLED_FIELDS;
        // The enabled set must exist before initView, because initProfilePage reads it to decide
        // which fields to show.
        mEnabledFields = new HashSet<>(Arrays.asList(enabledFieldsExtra));
        initView();

        mFacebookCallbackManager = CallbackManager.Factory.create();
        // mLogin is assigned in initView, so registration must come after it; results reach this
        // callback only because onActivityResult forwards them to the same manager.
        mLogin.registerCallback(mFacebookCallbackManager, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mRequestedPermissions && ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            mRequestedPermissions = true;
            // Request code 0 is never checked: onRequestPermissionsResult just retries the email
            // prefill, and that method checks the grant itself.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 0);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mEnterData) {
            showProfilePage();

        } else if (view == mContinue) {
            apply();

        } else if (view == mClose) {
            finish();

        } else if (view == mIgnore) {
            ignore();
        }

    }

    @Override
    public void onBackPressed() {
        // On page two, Back slides to page one instead of closing; buttons are re-enabled here
        // because a Facebook login disables them before switching pages.
        if (mLayout.getCurrentView() == mPage2) {
            setButtonsEnabled(true);
            mLayout.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            mLayout.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            mLayout.showPrevious();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Validates only the enabled text fields; on failure it shows a toast and keeps the form open,
     * otherwise it stores the profile and hands it to post.
     */
    private void apply() {
        Profile profile = mProfileStorage.getProfile();

        // call setText to feed validation logic
        for (TextView tv : new TextView[]{mFirstname, mLastname, mEmail, mPhone, mCity}) {
            // Setting the same text fires each field's afterTextChanged watcher, the only place
            // validity is set; without this, a prefilled field the user never touched would not be
            // validated.
            tv.setText(tv.getText());
        }

        // && binds tighter than ||, so each line pairs a field's enabled check with its validity;
        // a hidden field never blocks submission.
        if (   mEnabledFields.contains("firstname") && !mFirstname.isValid()
                || mEnabledFields.contains("lastname") && !mLastname.isValid()
                || mEnabledFields.contains("email") && !mEmail.isValid()
                || mEnabledFields.contains("phone") && !mPhone.isValid()
                || mEnabledFields.contains("city") && !mCity.isValid()
                ) {
            Toast.makeText(this, R.string.apf_error_form_validation, Toast.LENGTH_SHORT).show();

        } else {
            // Values are read from all five inputs and both checkboxes without consulting the
            // enabled set.
            profile.setFirstname(mFirstname.getText().toString());
            profile.setLastname(mLastname.getText().toString());
            profile.setEmail(mEmail.getText().toString());
            profile.setPhone(mPhone.getText().toString());
            profile.setCity(mCity.getText().toString());

            profile.setEnablePushNotifications(mNotifPush.isChecked());
            profile.setEnableGeofenceNotifications(mNotifGeofence.isChecked());
            profile.setFacebookUserId(mFacebookUserId);

            // The profile is saved with the sent flag cleared before posting, so the entered data
            // survives a failed post and shouldAskProfile still reports it as pending.
            mProfileStorage.setProfileSent(false);
            mProfileStorage.setProfile(profile);
            // Reflection errors from post are printed and swallowed, leaving the form open and the
            // profile saved as unsent.
            try {
                post(profile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void post(final Profile profile) throws IllegalAccessException, InstantiationException {
        Class c = (Class) getIntent().getSerializableExtra(EXTRA_POST_RUNNABLE_CLASS);
        // The extra must name a class that implements ProfilePostRunnable and has an accessible
        // no-argument constructor; each submission gets a new instance.
        final ProfilePostRunnable runnable = (ProfilePostRunnable) c.newInstance();
        final ProgressDialogFragment frag = ProgressDialogFragment.newInstance(R.string.please_wait);
        // The progress fragment is added before the task starts and is removed in onPostExecute on
        // the main thread.
        getFragmentManager().beginTransaction().add(frag, "progress").commit();

        (new AsyncTask<Profile, Void, Exception>() {
            @Override
            protected Exception doInBackground(Profile... params) {
                Exception error = null;
                try {
                    // The sender runs on the AsyncTask background thread with this activity as its
                    // context; any exception it throws becomes the task's result instead of
                    // propagating.
                    runnable.run(ProfileFormActivity.this, params[0]);
                } catch (Exception e) {
                    error = e;
                }
                return error;
            }

            @Override
            protected void onPostExecute(Exception error) {
                // commitAllowingStateLoss lets the removal go through even if the activity state
                // was saved while the post was running.
                getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
                String message;
                if (error == null) {
                    message = getString(R.string.apf_success_post);
                } else {
                    // apf_error_post is treated as a format string, with the exception's toString
                    // as its argument.
                    message = String.format(getString(R.string.apf_error_post), error.toString());
                }
                Toast.makeText(ProfileFormActivity.this, message, Toast.LENGTH_LONG).show();
                // Only on success is the profile stored again with the sent flag set and the
                // activity closed; on failure the user stays on the form and can retry.
                if (error == null) {
                    mProfileStorage.setProfileSent(true);
                    mProfileStorage.setProfile(profile);
                    finish();
                }
            }
        }).execute(profile);
    }

    /**
     * Records the skip so that shouldAskProfile becomes false, then closes without saving any
     * entered data.
     */
    private void ignore() {
        mProfileStorage.setProfileIgnore(true);
        finish();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean ret;
        // Only mCity registers this listener, so pressing Done on the city field submits the form;
        // every other action returns false and gets default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            apply();
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    private void initView() {
        Intent intent = getIntent();

        // Both pages are inflated without a parent. Page one is added first and is shown at start;
        // initProfilePage appends page two, so showNext and showPrevious move between the two.
        mPage1 = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_profile_form_1, null);
        mPage2 = (ScrollView) getLayoutInflater().inflate(R.layout.activity_profile_form_2, null);
        mLayout = new ViewAnimator(this);
        mLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mLayout.addView(mPage1);
        setContentView(mLayout);

        ImageView logo;
        TextView text;
        int resId;

        // One drawable resource, white by default, is applied to the window and to both pages.
        resId = intent.getIntExtra(EXTRA_BACKGROUND_DRAWABLE_RES_ID, android.R.color.white);
        getWindow().setBackgroundDrawableResource(resId);
        mPage1.setBackgroundResource(resId);
        mPage2.setBackgroundResource(resId);

        resId = intent.getIntExtra(EXTRA_LOGO_DRAWABLE_RES_ID, 0);
        if (resId != 0) {
            // The activity-level findViewById finds page-one views only because setContentView has
            // already attached page one; page-two views are looked up through mPage2.
            logo = (ImageView) findViewById(R.id.apf_logo);
            logo.setImageResource(resId);
        }

        text = (TextView) findViewById(R.id.apf_text);
        resId = intent.getIntExtra(EXTRA_TEXT_RES_ID, 0);
        if (resId != 0) {
            text.setText(resId);
        }

        // This extra goes to setTextColor as a color value, not a resource id; 0 keeps the
        // layout's color.
        resId = intent.getIntExtra(EXTRA_TEXT_COLOR, 0);
        if (resId != 0) {
            text.setTextColor(resId);
        }

        mLogin = (LoginButton) findViewById(R.id.apf_facebook_login);
        mLogin.setReadPermissions(Arrays.asList("public_profile", "email"));
        mLogin.setOnClickListener(this);

        mEnterData = (Button) findViewById(R.id.apf_enter_data);
        mEnterData.setOnClickListener(this);

        mClose = (Button) findViewById(R.id.apf_close);
        mClose.setOnClickListener(this);

        mIgnore = (Button) findViewById(R.id.apf_ignore);
        mIgnore.setOnClickListener(this);
        if (intent.getBooleanExtra(EXTRA_DISABLE_CLOSE_BUTTONS, false)) {
            mClose.setVisibility(View.GONE);
            mIgnore.setVisibility(View.GONE);
        }

        mProgress = (ProgressBar) findViewById(R.id.apf_progress);

        initProfilePage();
    }

    /**
     * Each enabled text field gets its stored value, an optional color and a validity watcher, and
     * each disabled one is hidden; the checkboxes follow the same enabled rule.
     */
    private void initProfilePage() {
        mLayout.addView(mPage2);

        mContinue = (Button) mPage2.findViewById(R.id.apf_continue);
        mContinue.setOnClickListener(this);

        int inputTextColor = getIntent().getIntExtra(EXTRA_INPUT_TEXT_COLOR, 0);
        // Keeps the input color's RGB and forces alpha to 0x80, so 0xFF336699 gives the
        // half-transparent hint 0x80336699; it is used only when the input color extra is
        // non-zero.
        int hintTextColor = inputTextColor & 0x00ffffff | 0x80000000;
        Profile profile = mProfileStorage.getProfile();

        mFirstname = (ValidatingEditText) mPage2.findViewById(R.id.apf_firstname);
        if (mEnabledFields.contains("firstname")) {
            // The text is set before the watcher is attached, so this prefill runs no validation;
            // apply re-sets the text to trigger it.
            mFirstname.setText(profile.getFirstname());
            if (inputTextColor != 0) {
                mFirstname.setTextColor(inputTextColor);
                mFirstname.setHintTextColor(hintTextColor);
            }
            mFirstname.addTextChangedListener(new TextWatcherImpl(){
                @Override
                public void afterTextChanged(Editable s) {
                    // First name, last name and city count as valid when they are non-empty.
                    mFirstname.setValid(s.length() > 0);
                }
            });
        } else {
            mFirstname.setVisibility(View.GONE);
        }

        mLastname = (ValidatingEditText) mPage2.findViewById(R.id.apf_lastname);
        if (mEnabledFields.contains("lastname")) {
            mLastname.setText(profile.getLastname());
            if (inputTextColor != 0) {
                mLastname.setTextColor(inputTextColor);
                mLastname.setHintTextColor(hintTextColor);
            }
            mLastname.addTextChangedListener(new TextWatcherImpl(){
                @Override
                public void afterTextChanged(Editable s) {
                    mLastname.setValid(s.length() > 0);
                }
            });
        } else {
            mLastname.setVisibility(View.GONE);
        }

        mEmail = (ValidatingEditText) mPage2.findViewById(R.id.apf_email);
        if (mEnabledFields.contains("email")) {
            mEmail.setText(profile.getEmail());
            if (inputTextColor != 0) {
                mEmail.setTextColor(inputTextColor);
                mEmail.setHintTextColor(hintTextColor);
            }
            mEmail.addTextChangedListener(new TextWatcherImpl(){
                @Override
                public void afterTextChanged(Editable s) {
                    // Email must fully match the platform email pattern, so an empty email is
                    // invalid.
                    boolean valid = Patterns.EMAIL_ADDRESS.matcher(s).matches();
                    mEmail.setValid(valid);
                }
            });
        } else {
            mEmail.setVisibility(View.GONE);
        }

        mPhone = (ValidatingEditText) mPage2.findViewById(R.id.apf_phone);
        if (mEnabledFields.contains("phone")) {
            mPhone.setText(profile.getPhone());
            if (inputTextColor != 0) {
                mPhone.setTextColor(inputTextColor);
                mPhone.setHintTextColor(hintTextColor);
            }
            mPhone.addTextChangedListener(new TextWatcherImpl(){
                @Override
                public void afterTextChanged(Editable s) {
                    // Phone is optional: empty is valid, and any other text must match the
                    // platform phone pattern.
                    boolean valid = mPhone.isEmpty() || Patterns.PHONE.matcher(s).matches();
                    mPhone.setValid(valid);
                }
            });
        } else {
            mPhone.setVisibility(View.GONE);
        }

        mCity = (ValidatingEditText) mPage2.findViewById(R.id.apf_city);
        if (mEnabledFields.contains("city")) {
            mCity.setText(profile.getCity());
            if (inputTextColor != 0) {
                mCity.setTextColor(inputTextColor);
                mCity.setHintTextColor(hintTextColor);
            }
            mCity.setOnEditorActionListener(this);
            mCity.addTextChangedListener(new TextWatcherImpl(){
                @Override
                public void afterTextChanged(Editable s) {
                    mCity.setValid(s.length() > 0);
                }
            });
        } else {
            mCity.setVisibility(View.GONE);
        }

        mNotifPush = (CheckBox) mPage2.findViewById(R.id.apf_notif_push);
        if (mEnabledFields.contains("push")) {
            mNotifPush.setChecked(profile.getEnablePushNotifications());
        } else {
            mNotifPush.setVisibility(View.GONE);
        }

        mNotifGeofence = (CheckBox) mPage2.findViewById(R.id.apf_notif_geofence);
        if (mEnabledFields.contains("geo")) {
            mNotifGeofence.setChecked(profile.getEnableGeofenceNotifications());
        } else {
            mNotifGeofence.setVisibility(View.GONE);
        }

        // Keeps a previously linked Facebook id, so a manual resubmission still carries it.
        mFacebookUserId = profile.getFacebookUserId();
    }

    private void showProfilePage() {
        // Device data fills only fields that are still empty, so stored or Facebook values take
        // precedence.
        prefillEmailField();
        if (mPhone.isEmpty()) {
            // The device number is filled in whether or not phone is an enabled field.
            mPhone.setText(getDevicePhone());
        }
        mLayout.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        mLayout.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        mLayout.showNext();
        // Focus is deferred by 300 ms after the page switch starts. It goes to the first empty
        // enabled field in the order first name, email, phone, city, so last name is skipped, and
        // nothing is focused when all of them are filled.
        mLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                View focusView = null;
                if (mEnabledFields.contains("firstname") && mFirstname.isEmpty()) {
                    focusView = mFirstname;
                } else if (mEnabledFields.contains("email") && mEmail.isEmpty()) {
                    focusView = mEmail;
                } else if (mEnabledFields.contains("phone") && mPhone.isEmpty()) {
                    focusView = mPhone;
                } else if (mEnabledFields.contains("city") && mCity.isEmpty()) {
                    focusView = mCity;
                }
                if (focusView != null) showSoftKeyboard(focusView);
            }
        }, 300);
    }

    private void setButtonsEnabled(boolean enabled) {
        // Covers the page-one actions that lead onward; the close button is left enabled.
        mLogin.setEnabled(enabled);
        mEnterData.setEnabled(enabled);
        mIgnore.setEnabled(enabled);
    }

    private void showSoftKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the login button's flow finish and call onSuccess, onError or
        // onCancel.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Page-one buttons are disabled and the spinner is shown while the Graph request runs;
        // onBackPressed re-enables the buttons.
        setButtonsEnabled(false);
        mProgress.setVisibility(View.VISIBLE);

        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                mProgress.setVisibility(View.INVISIBLE);
                try {
                    // optString gives an empty string for a missing key, but getString for id
                    // throws JSONException; the names and email already set then stay, and the
                    // previous id is kept.
                    mFirstname.setText(object.optString("first_name"));
                    mLastname.setText(object.optString("last_name"));
                    mEmail.setText(object.optString("email"));
                    mFacebookUserId = object.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached whether parsing finished or stopped at a JSONException, so the user can
                // complete the fields by hand.
                showProfilePage();
            }
        });

        Bundle parameters = new Bundle();
        // Asks the current user's Graph node for only these fields.
        parameters.putString("fields", "id,name,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
        // Joins the localized prefix and the exception text with " - ".
        String msg = getString(R.string.apf_error_facebook) + " - " + error.toString();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are not inspected; prefillEmailField rechecks the permission itself.
        prefillEmailField();
    }

    private void prefillEmailField() {
        // Fills only an empty email, and only when GET_ACCOUNTS is granted; getDeviceEmail may
        // still return an empty string.
        if ( mEmail.isEmpty() && ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            mEmail.setText(getDeviceEmail());
        }
    }

    public static String getDeviceOs() {
        // For release "9" this returns "Android 9".
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        // The brand is upper-cased and the model kept as is: brand "acme" and model "X1" give
        // "ACME X1".
        return Build.BRAND.toUpperCase() + " " + Build.MODEL;
    }

    /**
     * Returns the first account name that is a full email match, or an empty string when none
     * matches or account access throws SecurityException.
     */
    public String getDeviceEmail() {
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            for (Account account : AccountManager.get(this).getAccounts()) {
                if (emailPattern.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns whatever the telephony service reports as the line number; any exception, such as a
     * SecurityException, gives an empty string.
     */
    public String getDevicePhone() {
        try {
            TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            return tMgr.getLine1Number();
        } catch (Exception e) {
        }
        return "";
    }
}
