/*
 * Static helper that focuses a view group and asks the input method service to show the soft
 * keyboard for it.
 */
package ar.com.selrilor.framework.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {

	public static final String KEYBOARD_TYPE_NUMERIC = "numeric";

	public static final String KEYBOARD_TYPE_STANDARD = "standard";

	/**
	 * The work runs 100 ms later on the view's message queue, so the view is attached and can take
	 * focus first.
	 */
	public static void showKeyboard(final ViewGroup target, String mode) {

		// The keyboard type is not used yet; the standard keyboard is shown.
		target.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Focus comes first because showSoftInput targets the view currently receiving
				// input.
				target.requestFocus();

				InputMethodManager imm = (InputMethodManager) target.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				imm.showSoftInput(target, 0);

			}
		}, 100);

	}

}
