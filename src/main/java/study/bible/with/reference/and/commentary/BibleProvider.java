/*
 * Serves read-only cursors to the screens' loaders from the readable database of
 * BibleDatabase.Helper. The last path segment of the uri picks one of seven fixed raw queries: the
 * verses of one chapter, three book lists, and three filtered verse lists. Every returned cursor
 * watches CONTENT_URI, so a single change notification re-queries whatever list is open. Insert,
 * update and delete throw, and getType reports no MIME type.
 */
package study.bible.with.reference.and.commentary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Read-only access to the books and verses for the screens' loaders.
 */
public class BibleProvider extends ContentProvider {

    /**
     * query switches only on the last path segment, so each public Uri below is BASE plus exactly
     * one of the case labels.
     */
    private static final String BASE = "content://study.bible.with.reference.and.commentary.BibleProvider/";
    // The verses of one chapter: the selection is the chapter, the sort order the book id
    public static final Uri CONTENT_URI = Uri.parse(BASE + "verses");
    public static final Uri BOOKS_URI = Uri.parse(BASE + "books");
    public static final Uri OLD_BOOKS_URI = Uri.parse(BASE + "old_books");
    public static final Uri NEW_BOOKS_URI = Uri.parse(BASE + "new_books");
    public static final Uri FAVORITES_URI = Uri.parse(BASE + "favorites");
    public static final Uri HIGHLIGHTED_URI = Uri.parse(BASE + "highlighted");
    public static final Uri NOTES_URI = Uri.parse(BASE + "notes");

    /**
     * BOOKS ends with a space so the WHERE or ORDER BY text added in query joins it directly; LIST
     * ends with WHERE, so every use must add a condition before LIST_ORDER.
     */
    private static final String BOOKS = "SELECT _id, nombre FROM books ";
    private static final String LIST = "SELECT _id, texto, numero, capitulo, libro, mark, bis, notas, date FROM verses WHERE ";
    private static final String LIST_ORDER = " ORDER BY libro, capitulo, numero";

    private BibleDatabase.Helper helper;

    @Override
    public boolean onCreate() {
        helper = new BibleDatabase.Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Books up to this id are the old testament
        String lastOldBook = getContext().getString(R.string.last_nt_book);
        Cursor cursor;
        // Each branch sets cursor and the default throws, so cursor is always set at the
        // notification call. Because that call registers CONTENT_URI for every branch, a change
        // notified there refreshes the book lists as well as the verse lists.
        switch (uri.getLastPathSegment()) {
            case "verses":
                // The arguments are bound as sortOrder then selection, so the book id fills the
                // first placeholder of VERSE_COLUMNS and the chapter the second. projection and
                // selectionArgs are ignored here and in every other case.
                cursor = db.rawQuery(BibleDatabase.VERSE_COLUMNS + " ORDER BY numero", new String[]{sortOrder, selection});
                break;
            case "books":
                cursor = db.rawQuery(BOOKS + "ORDER BY orden", null);
                break;
            case "old_books":
                cursor = db.rawQuery(BOOKS + "WHERE _id <= ? ORDER BY orden", new String[]{lastOldBook});
                break;
            case "new_books":
                cursor = db.rawQuery(BOOKS + "WHERE _id > ? ORDER BY orden", new String[]{lastOldBook});
                break;
            // The three verse lists differ only in their filter and share LIST_ORDER, so rows come
            // in book, chapter, verse order.
            case "favorites":
                cursor = db.rawQuery(LIST + "fav = 1" + LIST_ORDER, null);
                break;
            case "highlighted":
                cursor = db.rawQuery(LIST + "mark != 0" + LIST_ORDER, null);
                break;
            case "notes":
                cursor = db.rawQuery(LIST + "notas IS NOT NULL" + LIST_ORDER, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // BibleDatabase notifies this Uri when a mark, favorite or note changes
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes go through BibleDatabase instead of this provider.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
