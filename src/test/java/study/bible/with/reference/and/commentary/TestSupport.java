package study.bible.with.reference.and.commentary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Shared by the tests: CursorLoaders query on a background thread, so a test idles the main looper until they deliver. */
final class TestSupport {
    private TestSupport() {
    }

    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Material's SnackbarManager is a process-wide singleton that outlives each test's screens: a
    // snackbar left "current" by an earlier test would hold back the next one
    static void forgetSnackbars() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }
}
