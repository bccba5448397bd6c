/*
 * Persists a single Profile as Gson JSON in shared preferences, together with two flags: whether
 * it was sent and whether the user chose to skip the form. The form activity stores the profile as
 * unsent before posting and marks it sent only after the post succeeds; shouldAskProfile combines
 * both flags.
 */
package ar.com.selrilor.framework.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.GsonBuilder;

public class ProfileStorage {

    /**
     * Three keys in the default shared preferences: the profile JSON, the sent flag and the ignore
     * flag.
     */
    private static final String KEY_PROFILE = "ar.com.selrilor.framework.profile";
    private static final String KEY_PROFILE_SENT = "ar.com.selrilor.framework.profileSent";
    private static final String KEY_PROFILE_IGNORE = "ar.com.selrilor.framework.profileIgnore";

    private SharedPreferences mSharedPreferences;

    public ProfileStorage(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public ProfileStorage(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    public boolean shouldAskProfile() {
        // Asks only while the profile is neither sent nor ignored; both flags default to false, so
        // a fresh install asks.
        return !isProfileSent() && !isProfileIgnore();
    }

    public boolean isProfilePresent() {
        return mSharedPreferences.getString(KEY_PROFILE, null) != null;
    }

    public boolean isProfileSent() {
        return mSharedPreferences.getBoolean(KEY_PROFILE_SENT, false);
    }

    public void setProfileSent(boolean synced) {
        // commit writes synchronously on the calling thread, which is the main thread in the form
        // activity.
        mSharedPreferences.edit().putBoolean(KEY_PROFILE_SENT, synced).commit();
    }

    public boolean isProfileIgnore() {
        return mSharedPreferences.getBoolean(KEY_PROFILE_IGNORE, false);
    }

    public void setProfileIgnore(boolean ignore) {
        mSharedPreferences.edit().putBoolean(KEY_PROFILE_IGNORE, ignore).commit();
    }

    public Profile getProfile() {
        String json = mSharedPreferences.getString(KEY_PROFILE, null);
        // With nothing stored, a new Profile is returned, so callers see its default values.
        return json == null ? new Profile() : new GsonBuilder().create().fromJson(json, Profile.class);
    }

    public void setProfile(Profile profile) {
        // The whole profile is serialized and replaces the previously stored JSON.
        String json = new GsonBuilder().create().toJson(profile);
        mSharedPreferences.edit().putString(KEY_PROFILE, json).commit();
    }
}
