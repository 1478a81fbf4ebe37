/*
 * Robolectric tests that drive the reading screens through their views and the app's database.
 * They cover the home book grid and its tabs, the chapter grid, the chapter list and its toggles,
 * the text-size and chapter dialogs, moving across book boundaries, and search inside a chapter.
 * Helpers build chapter intents, wait for loaders through TestSupport.idleUntil, synthesize
 * flings, and pick items in the latest dialog. Started activities are only recorded by the shadow,
 * so the tests check the recorded intent extras instead of a launched screen.
 */
package study.bible.with.reference.and.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Books, reading a chapter, searching inside it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * The keys are the ones the assertions below find on intents made by openChapter: book id,
     * chapter, chapter count and book name.
     */
    private static Intent chapter(int book, int chap, int count, String name) {
        return new Intent().putExtra("Book", book).putExtra("Chap", chap).putExtra("ChapQuant", count).putExtra("BookName", name);
    }

    /**
     * setup runs create through resume, and current then waits for the verses to load.
     */
    private static ChapterActivity open(Intent intent) {
        return current(Robolectric.buildActivity(ChapterActivity.class, intent).setup());
    }

    // The controller's activity once posted work (a recreate) has run and its verses are loaded
    private static ChapterActivity current(ActivityController<ChapterActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        // controller.get() is read inside the condition on each check, because a recreate swaps
        // the activity the controller returns. The wait is for more than one row since verse rows
        // start at position 1: row 1 of Genesis 1 holds its first verse.
        TestSupport.idleUntil(() -> ((ListView) controller.get().findViewById(android.R.id.list)).getAdapter().getCount() > 1);
        return controller.get();
    }

    private static View row(ChapterActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so it
        // works for rows that were never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent next(android.app.Activity activity) {
        // Returns and removes the oldest recorded start, or null when nothing was started, which
        // the Genesis prev check relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    // A horizontal fling over the view, through its touch listener
    private static void fling(View view, float fromX, float toX) {
        // Calls the view's touch listener directly instead of dispatching, so only what that
        // listener does is exercised.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Three events 10 ms apart at y = 300, with the midpoint as the move: 600 to 100 is a fast
        // 500 px leftward move with no vertical change.
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 300, 0);
            listener.onTouch(view, e);
            e.recycle();
        }
    }

    private static void expectBooks(GridView grid, int count) {
        // Waits first because the lists reload through loaders, then asserts so a mismatch reports
        // both counts.
        TestSupport.idleUntil(() -> grid.getAdapter().getCount() == count);
        assertEquals(count, grid.getAdapter().getCount());
    }

    private static void pick(int position) {
        // Takes the most recently shown dialog, so this must run right after the dialog opens.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
    }

    @Test
    public void homeTabsAndSwipesThenBookChaptersOpenTheChapter() {
        PresenceSnared home = Robolectric.buildActivity(PresenceSnared.class).setup().get();
        GridView grid = home.findViewById(R.id.librosList);
        // The counts are 66 books in all, 39 under the old tab and 27 under the new.
        TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 66);
        home.findViewById(R.id.oldBooks).performClick();
        expectBooks(grid, 39);
        // Swipes and the swipe handler cycle all -> old -> new -> all, and back
        int[] after = {27, 66, 39, 66, 27, 39};
        // Even steps fling and odd steps call the handler. The first three go forward and the last
        // three backward, so from old (39) the lists are new 27, all 66, old 39, then all 66, new
        // 27, old 39.
        for (int i = 0; i < 6; i++) {
            if (i % 2 == 0) {
                fling(grid, i < 3 ? 600 : 100, i < 3 ? 100 : 600);
            } else {
                home.switchAdjacentTab(i < 3 ? "next" : "prev");
            }
            expectBooks(grid, after[i]);
        }
        // Ending on the old tab leaves it saved as lastTab.
        assertEquals("oldBooks", home.getSharedPreferences("BiblePreferences", 0).getString("lastTab", ""));

        // Position 7 with id 8 is the eighth book in the full list.
        grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 8);
        Intent book = next(home);
        assertEquals(UncleanBenjamite.class.getName(), book.getComponent().getClassName());
        assertEquals(8, book.getIntExtra("Book", 0));
        assertEquals("Ruth", book.getStringExtra("BookName"));

        // Stored before the chapter screen is built, so chapter 3, at position 2, is the one
        // checked.
        home.getSharedPreferences("BiblePreferences", 0).edit().putString("lastRuth", "3").apply();
        UncleanBenjamite chapters = Robolectric.buildActivity(UncleanBenjamite.class, book).setup().get();
        GridView chapterGrid = chapters.findViewById(R.id.chaptersGrid);
        assertEquals(4, chapterGrid.getAdapter().getCount());
        assertEquals(2, chapterGrid.getCheckedItemPosition());
        // Position 3 is chapter 4, Ruth's last.
        chapterGrid.performItemClick(null, 3, 3);
        Intent read = next(chapters);
        assertEquals(ChapterActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(8, read.getIntExtra("Book", 0));
        assertEquals(4, read.getIntExtra("Chap", 0));
        assertEquals(4, read.getIntExtra("ChapQuant", 0));
        assertEquals("Ruth", read.getStringExtra("BookName"));
    }

    @Test
    public void chapterShowsVersesHeadlinesCommentsAndNotesUntilToggledOff() {
        BibleDatabase db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // The note is saved directly before the chapter opens, so the first verse row shows it.
        db.saveNote(1, "My own note");
        db.close();
        ActivityController<ChapterActivity> controller = Robolectric.buildActivity(ChapterActivity.class, chapter(1, 1, 50, "Genesis")).setup();
        ChapterActivity activity = current(controller);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(32, list.getAdapter().getCount());
        View first = row(activity, 1);
        assertTrue(((TextView) first.findViewById(R.id.ver_texto)).getText().toString().startsWith("In the beginning"));
        assertEquals("The creation", ((TextView) first.findViewById(R.id.ver_head)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_com).getVisibility());
        assertEquals("My own note", ((TextView) first.findViewById(R.id.ver_nota)).getText().toString());
        View second = row(activity, 2);
        // The headline, comment and note rows collapse for a verse that has none of them.
        assertEquals(View.GONE, second.findViewById(R.id.ver_head).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.ver_nota).getVisibility());

        // Each toggle recreates the activity, so after every step the test takes the new instance
        // from the controller and checks that it differs from the old one. The three toggles
        // switch comments, notes and numbers off in turn.
        activity.findViewById(R.id.comments).performClick();
        ChapterActivity recreated = current(controller);
        assertNotSame(activity, recreated);
        recreated.onOptionsItemSelected(new RoboMenuItem(R.id.note));
        activity = current(controller);
        assertNotSame(recreated, activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.numbers));
        recreated = current(controller);
        assertNotSame(activity, recreated);
        SharedPreferences prefs = recreated.getSharedPreferences("BiblePreferences", 0);
        // All three keys must now be false; with true as the default, a missing key fails too.
        assertFalse(prefs.getBoolean("showComments", true) || prefs.getBoolean("showNotes", true) || prefs.getBoolean("showNumbers", true));
        first = row(recreated, 1);
        // With everything off, headlines stay visible, hidden numbers keep their space as
        // INVISIBLE, and comments and notes collapse as GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_head).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ver_nota).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.ver_numero).getVisibility());
    }

    @Test
    public void textSizeAndChapterPickerReopenTheChapter() {
        ChapterActivity activity = open(chapter(8, 2, 4, "Ruth"));
        // The text button opens the size dialog, where position 3 holds 18.
        activity.findViewById(R.id.text).performClick();
        pick(3);
        assertEquals(18, activity.getSharedPreferences("BiblePreferences", 0).getInt("fontSize", 0));
        Intent again = next(activity);
        assertEquals(ChapterActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(2, again.getIntExtra("Chap", 0));
        assertEquals(8, again.getIntExtra("Book", 0));
        assertTrue(activity.isFinishing());

        ChapterActivity bigger = open(again);
        // getTextSize is in pixels, so dividing by scaledDensity gives back the 18 sp.
        assertEquals(18f, ((TextView) row(bigger, 1).findViewById(R.id.ver_texto)).getTextSize()
                / bigger.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // The chapters item opens the chapter list, where position 2 is chapter 3; that choice is
        // also stored as lastRuth.
        bigger.onOptionsItemSelected(new RoboMenuItem(R.id.chapters));
        pick(2);
        Intent picked = next(bigger);
        assertEquals(3, picked.getIntExtra("Chap", 0));
        assertEquals("Ruth", picked.getStringExtra("BookName"));
        assertEquals("3", bigger.getSharedPreferences("BiblePreferences", 0).getString("lastRuth", ""));
    }

    @Test
    public void arrowsAndSwipesMoveAcrossBooksAndHomeOpensTheBooks() {
        UncleanBenjamite chapters = Robolectric.buildActivity(UncleanBenjamite.class,
                new Intent().putExtra("Book", 8).putExtra("BookName", "Ruth")).setup().get();
        ((GridView) chapters.findViewById(R.id.chaptersGrid)).performItemClick(null, 3, 3);
        ChapterActivity ruth = open(next(chapters));
        // Next from Ruth 4, the book's last chapter, crosses to book 9 at chapter 1 with its own
        // count of 31.
        ruth.findViewById(R.id.next).performClick();
        Intent samuel = next(ruth);
        assertEquals(9, samuel.getIntExtra("Book", 0));
        assertEquals(1, samuel.getIntExtra("Chap", 0));
        assertEquals(31, samuel.getIntExtra("ChapQuant", 0));
        assertEquals("1 Samuel", samuel.getStringExtra("BookName"));

        ChapterActivity first = open(samuel);
        // A left-to-right fling goes back from 1 Samuel 1 to Ruth 4 of 4, and the opposite fling
        // moves forward within book 9.
        fling(first.findViewById(android.R.id.list), 100, 600);
        Intent back = next(first);
        assertEquals(8, back.getIntExtra("Book", 0));
        assertEquals(4, back.getIntExtra("Chap", 0));
        assertEquals(4, back.getIntExtra("ChapQuant", 0));
        fling(first.findViewById(android.R.id.list), 600, 100);
        assertEquals(9, next(first).getIntExtra("Book", 0));
        first.findViewById(R.id.prev).performClick();
        assertEquals("Ruth", next(first).getStringExtra("BookName"));

        ChapterActivity genesis = open(chapter(1, 1, 50, "Genesis"));
        // Prev on Genesis 1, the very first chapter, starts nothing, so next returns null.
        genesis.findViewById(R.id.prev).performClick();
        assertNull(next(genesis));
        genesis.findViewById(R.id.home).performClick();
        assertEquals(PresenceSnared.class.getName(), next(genesis).getComponent().getClassName());
    }

    @Test
    public void searchFiltersTheVersesAndCollapsingReloadsThem() {
        ChapterActivity activity = open(chapter(1, 1, 50, "Genesis"));
        ListView list = activity.findViewById(android.R.id.list);
        // The id of appcompat's action bar is looked up by name to reach the Toolbar that holds
        // the options menu.
        int barId = activity.getResources().getIdentifier("action_bar", "id", activity.getPackageName());
        Menu menu = ((Toolbar) activity.getWindow().getDecorView().findViewById(barId)).getMenu();
        MenuItem search = menu.findItem(R.id.search);
        SearchView view = (SearchView) search.getActionView();
        search.expandActionView();
        // With submit false, the list filters as the text changes, and "firmament" leaves 8 rows
        // of Genesis 1.
        view.setQuery("firmament", false);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 8);
        assertEquals(8, list.getAdapter().getCount());
        // A single letter brings the count back to 32, the full chapter.
        view.setQuery("f", false);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 32);
        assertEquals(32, list.getAdapter().getCount());
        view.setQuery("firmament", false);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 8);
        // Collapsing the search view reloads the whole chapter.
        search.collapseActionView();
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 32);
        assertEquals(32, list.getAdapter().getCount());
    }
}
