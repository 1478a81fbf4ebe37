/*
 * Offers the sizes from the font_sizes array in a single-choice dialog, with the stored size
 * pre-checked. A pick saves that size, then starts the same chapter with the same verse and daily
 * flag and finishes this activity. The chapter is therefore redrawn by a fresh activity that reads
 * the new size.
 */
package study.bible.with.reference.and.commentary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Chooses the text size ("fontSize" in BiblePreferences, 0 = default) and reopens the chapter so
 * it shows with the new size. The constructor only keeps the activity.
 */
public class FontSizeDialog {

    private final Activity activity;
    private final AppUtils appUtils = AppUtils.INSTANCE;

    public FontSizeDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final int verse, final int bookId, final int chapter, final int chapterCount, final String bookName, final int daily) {
        final SharedPreferences prefs = appUtils.getPreferences(activity);
        final int[] sizes = activity.getResources().getIntArray(R.array.font_sizes);
        int current = prefs.getInt("fontSize", 0);
        String[] labels = new String[sizes.length];
        // This stays -1, so nothing is checked, when the stored size is not in the array. If the
        // array repeats a value, the last match wins.
        int checked = -1;
        for (int i = 0; i < sizes.length; i++) {
            // A zero entry gets the default label instead of a number.
            labels[i] = sizes[i] == 0 ? activity.getString(R.string.font_default) : String.valueOf(sizes[i]);
            if (sizes[i] == current) {
                checked = i;
            }
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.font_size_title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the array value, not the index; in ReadingTest, picking position
                        // 3 stores 18.
                        prefs.edit().putInt("fontSize", sizes[which]).apply();
                        dialog.dismiss();
                        appUtils.openChapter(activity, bookName, chapter, bookId, verse, chapterCount, daily);
                        // Finishing after the start keeps the old chapter, drawn at the old size,
                        // from staying behind the reopened one.
                        activity.finish();
                    }
                })
                .show();
    }
}
