/*
 * EditText with a validity flag set by the caller, shown as a right-hand icon without the error
 * popup.
 */
package ar.com.selrilor.framework.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

public class ValidatingEditText extends EditText {

	private boolean mValid;

	public ValidatingEditText(Context context) {
		super(context);
	}

	public ValidatingEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isValid() {
		return mValid;
	}

	public void setValid(boolean valid) {
		this.mValid = valid;
		// Passing null clears the icon. An empty message makes TextView's setError pass its
		// default error icon to the override below.
		setError(valid ? null : "");
	}

	public boolean isEmpty() {
		return getText().length() == 0;
	}

	@Override
	public void setError(CharSequence error, Drawable icon) {
		// Only show the icon.
		setCompoundDrawables(null, null, icon, null);
	}
}
