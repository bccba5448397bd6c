package ar.com.selrilor.framework.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience calls for running commands that does not need to run constantly, but space between
 * runs.
 */
public class TimeIntervalScheduler {

    private String mTag;
    private long mMinWait;
    /**
     * This map is static, so all schedulers with the same tag share one last-run time.
     */
    private static Map<String, Long> sTagToLastRunTimestamp = new HashMap<String, Long>();

    public TimeIntervalScheduler(String tag, long minWaitMillis) {
        mTag = tag;
        mMinWait = minWaitMillis;
    }

    public void run(Runnable runnable) throws InterruptedException {
        long now = System.currentTimeMillis();
        // An unmapped tag leaves dt at Long.MAX_VALUE, so the first run always passes.
        long dt = Long.MAX_VALUE;
        try {
            dt = now - sTagToLastRunTimestamp.get(mTag);
        }
        catch (NullPointerException e) {
            // Thrown on unmapped tag, nothing to handle.
        }

        if (dt < mMinWait) {
            throw new InterruptedException("Too early for Runnable, tag=" + mTag);
        }
        // The time is stored before running, so a runnable that throws still starts the wait.
        sTagToLastRunTimestamp.put(mTag, now);

        runnable.run();
    }
}
