package ar.com.selrilor.framework.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import ar.com.selrilor.framework.R;

/**
 * Class to handle splash screen display.
 * <p/>
 * Usage overview:
 * <ul>
 * <li>Create a new SplashHelper on the root Activity</li>
 * <li>Call show* and pass as parameter intent</li>
 * <li>Implement {@link ar.com.selrilor.framework.ui.SplashHelper.Callback} if
 * needed</li>
 * </ul>
 * Optionally:
 * <ul>
 * <li>Set progress bar color</li>
 * </ul>
 * <p/>
 * Features:
 * <ul>
 * <li>Simple to use</li>
 * <li>Canceling the splash finishes the activity when there is no callback</li>
 * <li>Hidden automatically after the timeout, if any</li>
 * <li>Call onSplashCanceled on Callback when not shown</li>
 * </ul>
 */
public class SplashHelper {

    /**
     * Milliseconds. NO_TIMEOUT, or any value not above zero, keeps the splash until it is hidden
     * or canceled.
     */
    public static final long DEFAULT_TIMEOUT = 2 * 1000;
    public static final long NO_TIMEOUT = -1;

    /**
     * Whether the splash was already shown by {@link #showOnce(Intent)}.
     */
    private static boolean sSplashShown;

    private Activity mActivity;

    private Callback mCallback;

    private Dialog mDialog;

    private ProgressBar mProgress;

    private long mTimeout;

    /**
     * Orientation requested by the activity before the splash was shown, restored by hide.
     */
    private int mOrientation;

    private int mLayoutId;


    public SplashHelper(Activity activity, int layoutId) {
        this(activity, layoutId, NO_TIMEOUT);
    }

    public SplashHelper(Activity activity, int layoutId, long timeout) {

        mActivity = activity;
        mOrientation = activity.getRequestedOrientation();
        mLayoutId = layoutId;

        mTimeout = timeout;
        // The dialog is built eagerly so the progress bar can be looked up below; without a
        // splashProgress view in the layout the progress methods do nothing.
        mDialog = new Dialog(mActivity, R.style.SplashTheme);

        mDialog.setContentView(mLayoutId);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // A user cancel finishes the activity only when no callback is set; hide then
                // clears the callback and activity either way.
                if (mCallback != null) {
                    mCallback.onSplashCanceled(SplashHelper.this, true);
                } else {
                    mActivity.finish();
                }
                hide();
            }
        });
        mProgress = (ProgressBar) mDialog.findViewById(R.id.splashProgress);
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }

    public void setProgressBarVisible(boolean visible) {
        if (mProgress != null) {
            mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setProgressBarColor(int color) {
        // Show the progress bar if needed.
        if (mProgress != null) {
            setProgressBarVisible(true);
            mProgress.getIndeterminateDrawable().setColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * The flag is static, so it lasts for the process; later instances, e.g. after a rotation, get
     * onSplashCanceled with false instead of a second splash.
     */
    public boolean showOnce(Intent intent) {
        boolean shown = false;
        if (sSplashShown) {
            if (mCallback != null) {
                mCallback.onSplashCanceled(this, false);
            }
        } else {
            sSplashShown = true;
            show(intent);
            shown = true;

        }

        return shown;
    }

    /**
     * Shows only for a launcher start (ACTION_MAIN with CATEGORY_LAUNCHER); a null intent or any
     * other start is reported as canceled, not by the user.
     */
    public boolean show(Intent intent) {

        boolean shown = false;
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.getCategories() != null
                && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            show();
            shown = true;
        } else {
            if (mCallback != null) {
                mCallback.onSplashCanceled(this, false);
            }
        }

        return shown;
    }

    private void show() {

        // Lock to portrait while the splash is shown
        mOrientation = mActivity.getRequestedOrientation();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mDialog.show();

        if (mTimeout > 0) {
            // The Handler binds to the calling thread's looper, so show must run on a looper
            // thread. If hide already ran, the cleared fields make this run do nothing.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mCallback != null) {
                        mCallback.onSplashTimeout(SplashHelper.this);
                    }

                    hide();
                }
            }, mTimeout);
        }
    }

    /**
     * Repeat calls do nothing once the fields are cleared. The dialog is dropped, so the helper
     * can't be shown again afterwards.
     */
    public void hide() {

        if (mDialog != null) {
            // dismiss can throw if the activity window is already gone; the error is only printed.
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDialog = null;
        }

        if (mActivity != null) {
            mActivity.setRequestedOrientation(mOrientation);
        }

        mActivity = null;
        mCallback = null;
    }

    public static interface Callback {

        /**
         * canceledByUser is true only for a dialog cancel, false when the splash was skipped.
         */
        void onSplashCanceled(SplashHelper sender, boolean canceledByUser);

        void onSplashTimeout(SplashHelper sender);

    }

}
