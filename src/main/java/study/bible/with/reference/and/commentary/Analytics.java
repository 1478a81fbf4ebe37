package study.bible.with.reference.and.commentary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: the service is not part of this build, so each event and
 * screen view is only written to the log.
 */
public enum Analytics {
    INSTANCE;

    private static final String TAG = "Analytics";

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public void logScreen(Activity activity, String name) {
        Log.i(TAG, "screen " + name);
    }
}
