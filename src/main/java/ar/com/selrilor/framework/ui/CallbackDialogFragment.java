/*
 * Notifies listeners when the dialog is dismissed. The parent fragment is told first, or the
 * target fragment if the parent is not an OnDimissListener, and the hosting activity is also told
 * whenever it implements OnDimissListener.
 */
package ar.com.selrilor.framework.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Automatically calls parent context with onDismiss
 */
public class CallbackDialogFragment extends DialogFragment {

	public static interface OnDimissListener {

		void onDismiss(CallbackDialogFragment dialog);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The else-if means at most one fragment is notified, and the parent fragment takes
		// precedence over the target.
		if (getParentFragment() instanceof OnDimissListener) {
			((OnDimissListener) getParentFragment()).onDismiss(this);

		} else if (getTargetFragment() instanceof OnDimissListener) {
			((OnDimissListener) getTargetFragment()).onDismiss(this);
		}

		// This check is separate from the fragment checks, so the activity can be notified in
		// addition to a fragment.
		if (getActivity() instanceof OnDimissListener) {
			((OnDimissListener) getActivity()).onDismiss(this);
		}
		if (getDialog() != null) {
			dismiss();
		}
	}

}
