/*
 * Reads a book id and name from the intent, asks BibleDatabase for the book's chapter count, and
 * fills a single-choice grid with the numbers 1 to that count. A tap records the chapter and the
 * book as last read, then opens the chapter at verse 0 without the daily flag.
 */
package study.bible.with.reference.and.commentary;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

/**
 * The chapters of one book as a grid. The chapter read last in this book is checked, and a tap
 * opens the chapter.
 */
public class UncleanBenjamite extends BaseActivity {

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private int bookId;
    private int chapterCount;
    private String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapters);

        Bundle extras = getIntent().getExtras();
        // Without extras the id stays 0 and the name null, so the count is looked up for book 0
        // and the preference key becomes "lastnull".
        if (extras != null) {
            bookId = extras.getInt("Book");
            bookName = extras.getString("BookName");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(bookName);
        }

        BibleDatabase bibleDb = new BibleDatabase(this);
        bibleDb.open();
        // The database is opened only for this count and closed before the grid is built.
        chapterCount = bibleDb.getChapterCount(bookId);
        bibleDb.close();

        ArrayList<String> chapters = new ArrayList<>();
        // A count of 4 gives "1" to "4" at positions 0 to 3, and a count of 0 leaves the grid
        // empty.
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }
        GridView chaptersGrid = findViewById(R.id.chaptersGrid);
        chaptersGrid.setAdapter(new ArrayAdapter<>(this, R.layout.item_chapter, R.id.chapter_number, chapters));
        chaptersGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // "last" + book name holds the last chapter read as text; position is chapter - 1.
        int last = Integer.parseInt(appUtils.getPreferences(this).getString("last" + bookName, "0"));
        // The range check skips a stored chapter the book does not have, such as "7" for a
        // 4-chapter book, and the default "0" checks nothing. parseInt still throws if the stored
        // text is not a number.
        if (last > 0 && last <= chapterCount) {
            chaptersGrid.setItemChecked(last - 1, true);
            chaptersGrid.setSelection(last - 1);
        }

        chaptersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int chapter = position + 1;
                // lastBook is written here but not by ChapterPicker, which stores only the chapter
                // key.
                appUtils.getPreferences(UncleanBenjamite.this).edit()
                        .putString("last" + bookName, String.valueOf(chapter))
                        .putInt("lastBook", bookId)
                        .apply();
                appUtils.openChapter(UncleanBenjamite.this, bookName, chapter, bookId, 0, chapterCount, 0);
            }
        });
    }
}
