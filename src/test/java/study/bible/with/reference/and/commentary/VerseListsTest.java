/*
 * Drives the chapter, favorites, notes and highlighted screens under Robolectric and checks how
 * colour marks, favorites and notes made from a chapter appear in those lists. A last test calls
 * BibleDatabase directly and checks that each change reaches the BibleProvider URIs. Each test
 * opens a ChapterActivity through chapter() and acts on rows through row(), pick() and note().
 * List contents and snackbars arrive after background queries and animations, so the tests wait on
 * the main looper with TestSupport.idleUntil or assertSnack. Before each test the Snackbar manager
 * is reset.
 */
package study.bible.with.reference.and.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** Colour marks, favorites, notes and the highlighted list, with the database rules under them. */
@RunWith(RobolectricTestRunner.class)
// A tall screen keeps the first verses on screen whichever row the list scrolled to
@Config(qualifiers = "h2000dp")
public class VerseListsTest {

    @Before
    public void forgetSnackbars() throws ClassNotFoundException {
        TestSupport.forgetSnackbars();
    }

    @Test
    public void tapOrMenuMarksAVerseInTheChosenColourAndAgainClearsIt() {
        ChapterActivity a = chapter(1, 1, 50, "Genesis");
        ListView list = a.findViewById(android.R.id.list);
        int white = a.getColor(R.color.colorWhite), green = a.getColor(R.color.markGreen);

        // A plain tap on an unmarked row opens the colour sheet. Choosing green closes the sheet
        // and paints the row, and the wait covers the write and list reload that follow.
        list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.green).performClick();
        TestSupport.idleUntil(() -> background(list, 2) == green);
        assertEquals(green, background(list, 2));
        assertFalse(sheet.isShowing());
        assertSnack(a, R.string.mark_ok);

        // Tapping the now marked row clears its colour without a new sheet: the latest dialog is
        // still the earlier sheet.
        list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
        TestSupport.idleUntil(() -> background(list, 2) == white);
        assertEquals(white, background(list, 2));
        assertSame(sheet, ShadowDialog.getLatestDialog());
        assertSnack(a, R.string.mark_ok_del);

        // The context menu item reads mark while verse 1 is unmarked and opens the colour sheet.
        // Once the verse is pink, the same item reads mark_del and clears it back to white.
        assertEquals(a.getString(R.string.mark), pick(list, 1, R.id.mark));
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.pink).performClick();
        int pink = a.getColor(R.color.markPink);
        TestSupport.idleUntil(() -> background(list, 1) == pink);
        assertEquals(pink, background(list, 1));
        assertEquals(a.getString(R.string.mark_del), pick(list, 1, R.id.mark));
        TestSupport.idleUntil(() -> background(list, 1) == white);
        assertEquals(white, background(list, 1));
    }

    @Test
    public void favoriteFromAVerseIsListedOpensItsChapterAndIsRemovedAgain() {
        ChapterActivity a = chapter(8, 2, 4, "Ruth");
        ListView verses = a.findViewById(android.R.id.list);
        // Verse 1's text is kept so the favorites row can be compared with it.
        String text = text(row(verses, 1), R.id.ver_texto);
        assertEquals(a.getString(R.string.fav), pick(verses, 1, R.id.fav));
        assertSnack(a, R.string.fav_ok);

        ActivityController<RecordWomen> favorites = Robolectric.buildActivity(RecordWomen.class).setup();
        RecordWomen fav = favorites.get();
        ListView list = fav.findViewById(R.id.versiculosList);
        TestSupport.idleUntil(() -> list.getCount() > 1);
        // Two rows are the header plus the single favorite.
        assertEquals(2, list.getCount());
        View row = row(list, 1);
        assertEquals("Ruth", text(row, R.id.ver_book));
        assertEquals("2:", text(row, R.id.ver_chap));
        assertEquals("1", text(row, R.id.ver_num));
        assertEquals(text, text(row, R.id.ver_texto));
        row.performClick();
        // The favorite reopens its chapter with book 8, chapter 2, verse 1 and ChapQuant 4, all
        // taken from the saved verse.
        assertOpens(shadowOf(fav).getNextStartedActivity(), 8, 2, 1, 4);
        // The favorites screen is stopped while the favorite is removed in the chapter, so
        // restarting it checks that the list reloads on return.
        favorites.pause().stop();

        assertEquals(a.getString(R.string.fav_del), pick(verses, 1, R.id.fav));
        assertSnack(a, R.string.fav_ok_del);
        favorites.restart().resume();
        TestSupport.idleUntil(() -> list.getCount() == 1);
        assertEquals(1, list.getCount());
        // With only the header left, the screen announces favorites_empty.
        assertSnack(fav, R.string.favorites_empty);
    }

    @Test
    public void notesAreWrittenFromAVerseListedWithTheirDateAndDeleted() {
        ChapterActivity a = chapter(1, 1, 50, "Genesis");
        ListView verses = a.findViewById(android.R.id.list);
        // The first note starts from the tap sheet's btn_note and the second from the context
        // menu's note item; both lead to the dialog note() drives.
        verses.performItemClick(row(verses, 1), 1, verses.getItemIdAtPosition(1));
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_note).performClick();
        note("Light first", DialogInterface.BUTTON_POSITIVE);
        assertSnack(a, R.string.note_saved);
        pick(verses, 2, R.id.note);
        note("Waters", DialogInterface.BUTTON_POSITIVE);
        // Verse 2's note line becomes visible only after the save and reload complete.
        TestSupport.idleUntil(() -> row(verses, 2).findViewById(R.id.ver_nota).getVisibility() == View.VISIBLE);
        assertEquals("Light first", text(row(verses, 1), R.id.ver_nota));
        assertEquals("Waters", text(row(verses, 2), R.id.ver_nota));

        NotesActivity n = Robolectric.buildActivity(NotesActivity.class).setup().get();
        ListView list = n.findViewById(R.id.versiculosList);
        TestSupport.idleUntil(() -> list.getCount() > 2);
        // Three rows are the header plus the two notes. Each row shows today's date, compared here
        // in US-locale yyyy-MM-dd.
        assertEquals(3, list.getCount());
        assertEquals("Light first", text(row(list, 1), R.id.ver_nota));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), text(row(list, 1), R.id.note_date));
        row(list, 2).performClick();
        // The second note, on Genesis 1:2, opens chapter 1 at verse 2 with ChapQuant 50.
        assertOpens(shadowOf(n).getNextStartedActivity(), 1, 1, 2, 50);

        // The chapter's last snackbar runs out first, so the deletion's is shown at once and not queued
        // behind it: a queued snackbar is held only weakly, and a garbage collection could drop it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pick(list, 1, R.id.note);
        // A dialog opened on an existing note starts with that note's text, and its neutral button
        // deletes the note.
        assertEquals("Light first", note(null, DialogInterface.BUTTON_NEUTRAL));
        assertSnack(n, R.string.note_deleted);
        TestSupport.idleUntil(() -> list.getCount() == 2);
        assertEquals("Waters", text(row(list, 1), R.id.ver_nota));
        pick(list, 1, R.id.note);
        // Saving blank text also removes the note, leaving only the header.
        note(" ", DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> list.getCount() == 1);
        assertEquals(1, list.getCount());
        // The chapter screen reloads after notes change elsewhere, so both verses lose their note
        // line.
        TestSupport.idleUntil(() -> row(verses, 2).findViewById(R.id.ver_nota).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(verses, 1).findViewById(R.id.ver_nota).getVisibility());
        assertEquals(View.GONE, row(verses, 2).findViewById(R.id.ver_nota).getVisibility());
    }

    @Test
    public void highlightedListShowsMarksRemovesOneAndOpensItsChapter() {
        Context c = RuntimeEnvironment.getApplication();
        int yellow = c.getColor(R.color.markYellow);
        BibleDatabase db = new BibleDatabase(c);
        db.open();
        // Marks are written straight to the database before the screen opens: one in yellow, one
        // with the value 1.
        db.setMark("2", yellow);
        db.setMark("240", 1);
        db.close();

        HighlightedActivity h = Robolectric.buildActivity(HighlightedActivity.class).setup().get();
        ListView list = h.findViewById(R.id.versiculosList);
        TestSupport.idleUntil(() -> list.getCount() > 2);
        assertEquals(3, list.getCount());
        // The book column starts with a block character coloured like the mark, and markColour
        // reads that colour back.
        assertEquals("\u2588 Genesis", text(row(list, 1), R.id.ver_book));
        assertEquals("1:", text(row(list, 1), R.id.ver_chap));
        assertEquals(yellow, markColour(row(list, 1)));
        // The mark stored as 1 is expected to display in colorMark, not as that raw value.
        assertEquals(c.getColor(R.color.colorMark), markColour(row(list, 2)));

        assertEquals(h.getString(R.string.mark_del), pick(list, 1, R.id.mark));
        assertSnack(h, R.string.mark_ok_del);
        TestSupport.idleUntil(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
        // After the Genesis mark is removed, the one remaining row is expected to be verse 3 of 1
        // Corinthians 13, with ChapQuant 16.
        assertEquals("3", text(row(list, 1), R.id.ver_num));
        row(list, 1).performClick();
        Intent opened = shadowOf(h).getNextStartedActivity();
        assertOpens(opened, 46, 13, 3, 16);
        assertEquals("1 Corinthians", opened.getStringExtra("BookName"));
    }

    @Test
    public void databaseChangesReachTheProviderLists() {
        Context c = RuntimeEnvironment.getApplication();
        BibleDatabase db = new BibleDatabase(c);
        db.open();
        // toggleFavorite returns the verse's new state, so the first call is true and the second
        // is false; each provider count follows.
        assertTrue(db.toggleFavorite("151"));
        assertTrue(db.isFavorite("151"));
        assertEquals(1, count(c, BibleProvider.FAVORITES_URI));
        assertFalse(db.toggleFavorite("151"));
        assertFalse(db.isFavorite("151"));
        assertEquals(0, count(c, BibleProvider.FAVORITES_URI));

        assertTrue(db.setMark("152", 7));
        assertEquals(1, count(c, BibleProvider.HIGHLIGHTED_URI));
        // Setting the mark to 0 still reports success, and it removes the verse from the
        // highlighted list.
        assertTrue(db.setMark("152", 0));
        assertEquals(0, count(c, BibleProvider.HIGHLIGHTED_URI));
        assertFalse(db.setMark("9999", 7));

        assertTrue(db.saveNote(153, "Word"));
        assertEquals("Word", db.getVerseNote(153));
        assertEquals(1, count(c, BibleProvider.NOTES_URI));
        // After deleteNote, getVerseNote returns null rather than an empty string.
        assertTrue(db.deleteNote(153));
        assertNull(db.getVerseNote(153));
        assertEquals(0, count(c, BibleProvider.NOTES_URI));
        db.close();
    }

    /**
     * Opens ChapterActivity with the extras the other screens pass. It waits until more than two
     * children are laid out, the header plus at least two verses, so row(list, 1) and row(list, 2)
     * exist.
     */
    private static ChapterActivity chapter(int book, int chap, int count, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChapterActivity.class)
                .putExtra("Book", book).putExtra("Chap", chap).putExtra("ChapQuant", count).putExtra("BookName", name);
        ChapterActivity a = Robolectric.buildActivity(ChapterActivity.class, i).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        TestSupport.idleUntil(() -> list.getChildCount() > 2);
        return a;
    }

    // The on-screen row at a list position (position 0 is the header)
    private static View row(ListView list, int position) {
        // getChildAt counts from the first visible row, so subtracting getFirstVisiblePosition
        // turns a list position into a child index. The result is null for an off-screen row,
        // which the tall screen in @Config avoids.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(ListView list, int position) {
        // Rows are expected to carry a ColorDrawable background; any other kind of background
        // makes the cast throw.
        return ((ColorDrawable) row(list, position).getBackground()).getColor();
    }

    private static int markColour(View row) {
        Spanned book = (Spanned) ((TextView) row.findViewById(R.id.ver_book)).getText();
        // Reads the first ForegroundColorSpan over the first character, the block that leads the
        // book name.
        return book.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    // Long-presses a row and taps the context menu item; returns the item's title
    private static String pick(ListView list, int position, int itemId) {
        list.showContextMenuForChild(row(list, position));
        // Robolectric shows the row's context menu as an AlertDialog whose list items are the
        // MenuItems, so items can be matched by id.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItemAtPosition(i);
            if (item.getItemId() == itemId) {
                items.performItemClick(null, i, i);
                // Idling here lets the chosen action and any dialog it opens finish before the
                // caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return item.getTitle().toString();
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no menu item " + itemId);
        return null;
    }

    // Types text (unless null) in the open NoteDialog and presses a button; returns the text it showed first
    private static String note(String text, int button) {
        // The note dialog is an androidx AlertDialog, unlike the framework one that pick() reads.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = d.findViewById(R.id.note_text);
        // Captured before typing, so the caller sees the note the dialog opened with.
        String shown = field.getText().toString();
        if (text != null) {
            field.setText(text);
        }
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    // Waits for the Snackbar with that message (a new one replaces the old after its exit animation)
    private static void assertSnack(Activity a, int message) {
        String expected = a.getString(message);
        String shown = null;
        // Polls at most 30 times, 50 ms of simulated time each, up to 1.5 s in all, re-reading the
        // snackbar until its text matches.
        for (int i = 0; i < 30 && !expected.equals(shown); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shown = snackText(a.findViewById(android.R.id.content));
        }
        assertEquals(expected, shown);
    }

    private static String snackText(View v) {
        String found = null;
        if (v.getId() == R.id.snackbar_text) {
            found = ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // The walk is depth-first and a later match overwrites an earlier one, so the
                // snackbar last in child order wins.
                String inner = snackText(g.getChildAt(i));
                if (inner != null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    private static void assertOpens(Intent next, int book, int chap, int verse, int count) {
        assertEquals(ChapterActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra passes only where 0 is expected.
        assertEquals(book, next.getIntExtra("Book", 0));
        assertEquals(chap, next.getIntExtra("Chap", 0));
        assertEquals(verse, next.getIntExtra("Ver", 0));
        assertEquals(count, next.getIntExtra("ChapQuant", 0));
    }

    private static int count(Context c, Uri uri) {
        // Queries the URI with no projection or filter and counts every row returned.
        Cursor cursor = c.getContentResolver().query(uri, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
