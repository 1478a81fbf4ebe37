/*
 * Runs the launcher activity AppearanceScarlet under Robolectric and checks three things: it
 * starts PresenceSnared with Ref "Splash", and it finishes itself. The test then builds the home
 * from that same intent and waits for its book grid to fill. It prints the app name, the three
 * filter labels and every book name. Finally it checks that the grid holds 66 books and that
 * numRun in BiblePreferences reads 1.
 */
package study.bible.with.reference.and.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the home with Ref=Splash; also the README's start command (prints the home). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeWithItsBooks() {
        AppearanceScarlet splash = Robolectric.buildActivity(AppearanceScarlet.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PresenceSnared.class.getName(), next.getComponent().getClassName());
        assertEquals("Splash", next.getStringExtra("Ref"));
        assertTrue(splash.isFinishing());

        // Building the home from the captured intent hands it the same extras the launcher sent,
        // including Ref.
        PresenceSnared home = Robolectric.buildActivity(PresenceSnared.class, next).setup().get();
        GridView grid = home.findViewById(R.id.librosList);
        // The adapter exists before its data arrives, so getCount reads 0 until the loader
        // delivers; printing earlier would list no books.
        TestSupport.idleUntil(() -> grid.getAdapter().getCount() > 0);
        ListAdapter books = grid.getAdapter();
        StringBuilder shown = new StringBuilder(home.getString(R.string.app_name)).append('\n');
        for (int id : new int[]{R.id.allBooks, R.id.oldBooks, R.id.newBooks}) {
            shown.append('[').append(((TextView) home.findViewById(id)).getText()).append("] ");
        }
        shown.append('\n');
        for (int i = 0; i < books.getCount(); i++) {
            // Each row is inflated fresh through getView with no recycled view, so every book name
            // is read whether or not it is on screen.
            TextView name = books.getView(i, null, grid).findViewById(R.id.libro_name);
            shown.append(name.getText()).append(i + 1 < books.getCount() ? ", " : "\n");
        }
        System.out.println(shown);
        assertEquals(66, books.getCount());
        assertEquals(1, home.getSharedPreferences("BiblePreferences", 0).getInt("numRun", 0));
    }
}
