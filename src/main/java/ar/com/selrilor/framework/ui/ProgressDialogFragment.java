/*
 * Spinner progress dialog whose message comes from a string resource id given to newInstance. The
 * id is kept in the fragment arguments, so a recreated fragment rebuilds the same dialog.
 * Cancellation is forwarded to the activity when it implements DialogInterface.OnCancelListener.
 */
package ar.com.selrilor.framework.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Simple progress dialog which support automatic rotation continuation, and
 * cancelable dialog.
 *
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String MESSAGE_RES_ID = "messageResId";

	/**
	 * The id is stored in the arguments rather than a field, so it survives recreation after
	 * rotation.
	 */
	public static ProgressDialogFragment newInstance(int messageResId) {
		ProgressDialogFragment frag = new ProgressDialogFragment();

		Bundle extras = new Bundle();
		extras.putInt(MESSAGE_RES_ID, messageResId);

		frag.setArguments(extras);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());

		// This requires creation through newInstance, because the arguments are only set there.
		dialog.setMessage(getString(getArguments().getInt(MESSAGE_RES_ID)));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Activity activity = getActivity();
		// An activity that doesn't implement the listener gets no cancel notification.
		if (activity instanceof DialogInterface.OnCancelListener) {
			((DialogInterface.OnCancelListener) activity).onCancel(getDialog());
		}
	}

}
