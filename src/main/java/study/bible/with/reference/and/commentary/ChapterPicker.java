/*
 * Shows the chapters of a book as a numbered list dialog. Picking one records it as the book's
 * last chapter and opens it through AppUtils.openChapter at verse 0, without the daily flag.
 */
package study.bible.with.reference.and.commentary;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Lists the chapters of a book and opens the one picked. The constructor only keeps the activity.
 */
public class ChapterPicker {

    private final Activity activity;
    private final AppUtils appUtils = AppUtils.INSTANCE;

    public ChapterPicker(Activity activity) {
        this.activity = activity;
    }

    public void show(final int bookId, final int chapterCount, final String bookName) {
        // Labels are 1-based and which + 1 maps a click back, so chapterCount 4 gives "1" to "4"
        // and index 2 opens chapter 3. A count of zero gives an empty list.
        String[] chapters = new String[chapterCount];
        for (int i = 0; i < chapterCount; i++) {
            chapters[i] = String.valueOf(i + 1);
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.chapters)
                .setItems(chapters, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int chapter = which + 1;
                        // This is the same text key that UncleanBenjamite parses to check the grid
                        // cell, so a chapter picked here is the one checked there.
                        appUtils.getPreferences(activity).edit().putString("last" + bookName, String.valueOf(chapter)).apply();
                        appUtils.openChapter(activity, bookName, chapter, bookId, 0, chapterCount, 0);
                    }
                })
                .show();
    }
}
