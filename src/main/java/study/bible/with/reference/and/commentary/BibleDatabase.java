/*
 * Wraps the SQLite Bible database that Helper builds from asset scripts on first open. A caller
 * runs open() before any query and close() when done; open() also stores the book count in the
 * shared preferences. Lookups run parameterised SQL through getString and getInt, which give null
 * or 0 when no row matches. Every change to a verse row goes through update, which also notifies
 * the provider's content URI so that observing cursors reload.
 */
package study.bible.with.reference.and.commentary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

/**
 * The Bible database: books, verses (with the user's marks, favorites and notes), headlines and
 * commentaries. It is made on first use from assets/schema.sql and assets/bible.sql.
 */
public class BibleDatabase {

    /**
     * Two placeholders, book id then chapter. getVerses and searchVerses append their own clauses,
     * so their argument arrays must start with those two values in this order.
     */
    static final String VERSE_COLUMNS = "SELECT _id, numero, texto, mark, bis FROM verses WHERE libro = ? AND capitulo = ?";

    private final Context context;
    private Helper helper;
    /**
     * Null until open() runs; every query method relies on it.
     */
    private SQLiteDatabase db;

    public BibleDatabase(Context context) {
        this.context = context;
    }

    public void open() {
        helper = new Helper(context);
        // On the first call this runs Helper.onCreate, which builds the whole database from the
        // assets.
        db = helper.getWritableDatabase();
        // ChapterActivity needs the number of books to go on from a book's last chapter
        context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).edit()
                .putInt("bookTotal", (int) DatabaseUtils.queryNumEntries(db, "books"))
                .apply();
    }

    public void close() {
        helper.close();
    }

    public String getBookName(int bookId) {
        return getString("SELECT nombre FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    public int getBookOrder(int bookId) {
        return getInt("SELECT orden FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    public int getChapterCount(int bookId) {
        return getInt("SELECT capitulos FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    public Cursor getVerses(int bookId, int chapter) {
        // The caller owns the cursor and must close it; rows come in verse-number order.
        return db.rawQuery(VERSE_COLUMNS + " ORDER BY numero",
                new String[]{String.valueOf(bookId), String.valueOf(chapter)});
    }

    public Cursor searchVerses(int bookId, int chapter, String text) {
        // The text is wrapped in % so it matches anywhere in the verse; any % or _ inside it also
        // acts as a LIKE wildcard.
        return db.rawQuery(VERSE_COLUMNS + " AND texto LIKE ? ORDER BY numero",
                new String[]{String.valueOf(bookId), String.valueOf(chapter), "%" + text + "%"});
    }

    /**
     * Headlines and comments are keyed by book order, not id, so callers convert an id with
     * getBookOrder first.
     */
    public String getHeadline(int bookOrder, int chapter, int verse) {
        return getString("SELECT texto FROM headlines WHERE orden = ? AND capitulo = ? AND numero = ?",
                String.valueOf(bookOrder), String.valueOf(chapter), String.valueOf(verse));
    }

    public String getComment(int bookOrder, int chapter, int verse) {
        return getString("SELECT texto FROM comments WHERE orden = ? AND capitulo = ? AND numero = ?",
                String.valueOf(bookOrder), String.valueOf(chapter), String.valueOf(verse));
    }

    public String getNote(int bookOrder, int chapter, int verse) {
        // The join turns the book order into the verses table's book id.
        return getString("SELECT v.notas FROM verses v JOIN books b ON b._id = v.libro"
                        + " WHERE b.orden = ? AND v.capitulo = ? AND v.numero = ?",
                String.valueOf(bookOrder), String.valueOf(chapter), String.valueOf(verse));
    }

    // color 0 removes the mark
    public boolean setMark(String verseId, int color) {
        ContentValues values = new ContentValues();
        values.put("mark", color);
        return update(values, verseId);
    }

    public boolean toggleFavorite(String verseId) {
        // Reads the current flag and writes its opposite. The value returned is the new state, not
        // the result of update.
        boolean favorite = !isFavorite(verseId);
        ContentValues values = new ContentValues();
        values.put("fav", favorite ? 1 : 0);
        update(values, verseId);
        return favorite;
    }

    public boolean isFavorite(String verseId) {
        // A missing verse gives 0 from getInt and so counts as not a favourite.
        return getInt("SELECT fav FROM verses WHERE _id = ?", verseId) == 1;
    }

    public ArrayList<String> getVerse() {
        return getVerse(new Random());
    }

    // A random verse: [number, book id, chapter, book name, text]; empty when there are no verses
    public ArrayList<String> getVerse(Random random) {
        ArrayList<String> verse = new ArrayList<>();
        long count = DatabaseUtils.queryNumEntries(db, "verses");
        // nextInt(0) would throw IllegalArgumentException, so an empty table returns the empty
        // list here.
        if (count == 0) {
            return verse;
        }
        // Example: with count 10, nextInt picks an offset from 0 to 9, which selects that row in
        // _id order. The same seeded Random therefore gives the same verse, which getDailyVerse
        // relies on.
        Cursor cursor = db.rawQuery("SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto FROM verses v"
                        + " JOIN books b ON b._id = v.libro ORDER BY v._id LIMIT 1 OFFSET ?",
                new String[]{String.valueOf(random.nextInt((int) count))});
        if (cursor.moveToFirst()) {
            // The five columns, in the order of the SELECT.
            for (int i = 0; i < 5; i++) {
                verse.add(cursor.getString(i));
            }
        }
        cursor.close();
        return verse;
    }

    public String getVerseNote(int verseId) {
        return getString("SELECT notas FROM verses WHERE _id = ?", String.valueOf(verseId));
    }

    public boolean saveNote(int verseId, String text) {
        ContentValues values = new ContentValues();
        values.put("notas", text);
        // The US locale keeps the digits ASCII whatever the device language.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        return update(values, String.valueOf(verseId));
    }

    public boolean deleteNote(int verseId) {
        ContentValues values = new ContentValues();
        // Clearing both columns puts the row back into the state of a verse without a note.
        values.putNull("notas");
        values.putNull("date");
        return update(values, String.valueOf(verseId));
    }

    // Writes one verse row and tells the provider's cursors that the verses changed
    private boolean update(ContentValues values, String verseId) {
        // True only when a row with that _id exists.
        boolean updated = db.update("verses", values, "_id = ?", new String[]{verseId}) > 0;
        // Sent even when no row changed.
        context.getContentResolver().notifyChange(BibleProvider.CONTENT_URI, null);
        return updated;
    }

    private String getString(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        // A NULL column value also comes back as null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    private int getInt(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return value;
    }

    /**
     * Makes the database from the assets. The provider and the screens each open the file; the
     * scripts use IF NOT EXISTS / OR IGNORE, so a second run adds nothing.
     */
    static class Helper extends SQLiteOpenHelper {

        private final Context context;

        Helper(Context context) {
            // onCreate runs only when bible.db does not exist yet, and onUpgrade is empty, so
            // edited asset scripts reach only a new database file.
            super(context, "bible.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The schema script runs first, so the tables exist before the data script fills them.
            runScript(db, "schema.sql");
            runScript(db, "bible.sql");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        // Each statement ends with ";" at the end of a line
        private void runScript(SQLiteDatabase db, String asset) {
            try (InputStream in = context.getAssets().open(asset)) {
                // A statement ends only at ';' followed directly by '\n'. A ';' elsewhere in a
                // line, for example inside verse text, does not split it.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\n");
                while (scanner.hasNext()) {
                    String sql = scanner.next().trim();
                    // Blank pieces, such as whitespace after the last delimiter, are skipped.
                    if (!sql.isEmpty()) {
                        db.execSQL(sql);
                    }
                }
            } catch (IOException e) {
                // The unchecked exception makes onCreate fail, so SQLiteOpenHelper rolls back the
                // creation and the next open tries again.
                throw new RuntimeException(e);
            }
        }
    }
}
