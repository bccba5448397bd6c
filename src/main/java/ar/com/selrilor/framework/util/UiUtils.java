/*
 * Reads the current theme's actionBarSize attribute in whole pixels, returning 0 when the context,
 * theme or attribute array is missing.
 */
package ar.com.selrilor.framework.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import ar.com.selrilor.framework.R;

public class UiUtils {

    private static final int[] RES_IDS_ACTION_BAR_SIZE = { R.attr.actionBarSize };

    public static int calculateActionBarSize(Context context) {
        int size = 0;
        if (context == null) return 0;

        Resources.Theme curTheme = context.getTheme();
        if (curTheme == null) return 0;

        TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
        if (att == null) return 0;

        // The cast truncates the pixel value, so 56.7 becomes 56; an unset attribute gives 0.
        size = (int) att.getDimension(0, 0);
        att.recycle();

        return size;
    }
}
