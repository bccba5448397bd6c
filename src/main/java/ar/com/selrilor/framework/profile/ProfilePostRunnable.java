/*
 * Contract for sending a Profile; the form runs it off the main thread.
 */
package ar.com.selrilor.framework.profile;

import android.content.Context;

public interface ProfilePostRunnable {
    public void run(Context context, Profile profile) throws Exception;
}
