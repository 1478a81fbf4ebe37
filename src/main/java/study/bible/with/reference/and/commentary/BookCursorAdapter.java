package study.bible.with.reference.and.commentary;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/** The cursor adapter of the book, chapter and verse lists; the screens override getView. */
public class BookCursorAdapter extends SimpleCursorAdapter {

    public BookCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
