/*
 * Shows the rows of BibleProvider.NOTES_URI as a scrolling list of verse cards and lets the user
 * act on each one. A CursorLoader with id 112 feeds BookCursorAdapter, whose getView turns the raw
 * values bound into each row into display form: a localized book name, a chapter label, HTML verse
 * text, a mark background color and an italic style. A row's context menu toggles favorites, opens
 * the note dialog, marks or unmarks the verse, and shares or copies a text built from the row's
 * views. The favorite, mark and color paths restart loader 112 so the list redraws from the
 * database. Marking is split across two calls: showColorPicker saves the verse id and list
 * position in SharedPreferences, and onColorSelected reads them back when a color in the bottom
 * sheet is tapped, while the BibleDatabase opened in onCreate serves lookups and writes until
 * onDestroy closes it.
 */
package study.bible.with.reference.and.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Notes Cursor Activity
 */
public class NotesActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Kept in the same order as viewIds and passed with it to the adapter; getView reads the views
     * listed there expecting raw values of these columns, for example parsing ver_book as the
     * "libro" number and ver_mark as the "mark" value, so a new column needs an entry at the same
     * index in both arrays.
     */
    String[] projection = new String[]{
            "_id",
            "texto",
            "numero",
            "capitulo",
            "libro",
            "mark",
            "bis",
            "notas",
            "date"
    };

    // The names of the views that you want the data bound to.
    int[] viewIds = new int[]{
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark,
            R.id.ver_bis,
            R.id.ver_nota,
            R.id.note_date
    };

    // card list adapter
    private BookCursorAdapter adapter;

    /**
     * Preferences from appUtils; read for fontSize in onCreate and used as the hand-off between
     * showColorPicker and onColorSelected.
     */
    private SharedPreferences prefs;

    /**
     * Color painted on rows whose mark value is exactly 1.
     */
    int colorMark;
    /**
     * White painted on unmarked rows and compared against a row's background in
     * onCreateContextMenu to choose between mark and unmark, so both places must use this same
     * resolved value.
     */
    int colorWhite;

    // Verse holder views
    private TextView verseIdView;
    /**
     * These row view fields are reassigned on every getView call and so point at whichever row was
     * bound last; only code inside getView may rely on them, which is why the click and menu
     * handlers look views up from their own row.
     */
    private TextView verseTextView;
    private TextView verseNumView;
    private TextView bisView;
    private TextView chapterView;
    private TextView bookView;
    private TextView markView;

    // Toolbar
    private TextView toolbarTitle;

    // Book ID
    private TextView bookIdView;

    /**
     * Language key passed to localizeText for the book name and verse text of every row.
     */
    private String languageKey;

    // View color choice
    private BottomSheetDialog bottomSheet;

    // List with all verses
    private ListView notesList;

    // Loading
    private RelativeLayout loadingLayout;

    // App utils
    private final AppUtils appUtils = AppUtils.INSTANCE;

    // Screen tracking
    private final Analytics tracker = Analytics.INSTANCE;

    // Bible db
    private BibleDatabase notesDatabase;

    // Context
    public Context context;

    // Text size
    int fontSize;
    float verseTextSp;
    float headerTextSp;

    // lifecycle
    private AppCompatActivity lifecycleOwner;

    // notes
    private NoteDialog notePresenter = new NoteDialog(this);

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        // Both fields hold this activity; lifecycleOwner is what click and menu handlers hand to
        // LoaderManager when restarting loader 112.
        context = this;
        lifecycleOwner = this;

        appUtils.setupWindow(this, this.getWindow());

        // The title is replaced by the actionbar_title layout so toolbarTitle can be set; the Up
        // button enabled here is handled in onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.actionbar_title, null);
            toolbarTitle = v.findViewById(R.id.toolbar_title);
            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
        }

        // Log screen
        if (tracker != null) {
            tracker.logScreen(this, "Notes");
        }
        toolbarTitle.setText(this.getResources().getString(R.string.notes));
        prefs = appUtils.getPreferences(context);
        languageKey = appUtils.getLanguageKey(context);
        // A stored fontSize of 0, also the default when unset, keeps the layout's text sizes;
        // getView resizes text only when it is above 0.
        fontSize = prefs.getInt("fontSize", 0);

        // start cursor load
        LoaderManager.getInstance(this).initLoader(112, null, this);
        colorWhite = getResources().getColor(R.color.colorWhite);
        colorMark = getResources().getColor(R.color.colorMark);
        // Opened for the activity's whole life and closed in onDestroy; getView calls it on each
        // bind for the book name, and row clicks for the chapter count.
        notesDatabase = new BibleDatabase(this);
        notesDatabase.open();

        notesList = findViewById(R.id.versiculosList);

        // Add loading
        loadingLayout = new RelativeLayout(this);
        // A white overlay holding a centered large spinner is stacked onto the content root to
        // cover the list until the first load; onLoadFinished makes it invisible.
        loadingLayout.setBackgroundColor(this.getResources().getColor(R.color.colorWhite));
        ProgressBar spinner;
        spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setIndeterminate(true);
        // The spinner is also the list's empty view, so the ListView toggles its visibility with
        // the adapter's row count.
        notesList.setEmptyView(spinner);
        // A 100 by 100 pixel box centered in the overlay; addView with these params replaces the
        // MATCH_PARENT params set on the spinner above.
        RelativeLayout.LayoutParams loaderLayoutParams = new RelativeLayout.LayoutParams(100, 100);
        loaderLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(spinner, loaderLayoutParams);
        ((ViewGroup) this.findViewById(android.R.id.content)).addView(loadingLayout);

        // Note list header
        TextView headerNotes = new TextView(this);
        // Title row shown above the notes; setTextSize(34) is in sp.
        headerNotes.setText(this.getResources().getString(R.string.notes));
        headerNotes.setTextSize(34);
        headerNotes.setTextColor(this.getResources().getColor(R.color.colorPrimary));
        headerNotes.setPadding(appUtils.dpToPx(context, 15.0f), appUtils.dpToPx(context, 15.0f), 0, appUtils.dpToPx(context, 15.0f));
        headerNotes.setGravity(Gravity.START);
        // A new TextView has no layout params until they are set, so the else branch builds the
        // AbsListView params a list child needs.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerNotes.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        headerNotes.setLayoutParams(params);

        // Added with isSelectable false so it ignores taps, and before setAdapter, which older
        // Android releases require; it takes list position 0, so note rows start at position 1 in
        // positions the ListView reports.
        notesList.addHeaderView(headerNotes, null, false);

        // Set the cursor adapter for the list view.
        adapter = new BookCursorAdapter(this, R.layout.item_note, null, projection, viewIds, 0) {

            // Bind each row's views.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The superclass inflates or reuses the row and binds the raw column values; the
                // code below reads them back from the views and rewrites them for display. A
                // recycled row keeps earlier changes, so background and typeface are set in both
                // branches on every call.
                View v = super.getView(position, convertView, parent);

                // Verse id
                verseIdView = v.findViewById(R.id.ver_id);

                // Verse text
                verseTextView = v.findViewById(R.id.ver_texto);

                // Verse number
                verseNumView = v.findViewById(R.id.ver_num);

                // Verse mark
                markView = v.findViewById(R.id.ver_mark);

                // Verse chapter number
                chapterView = v.findViewById(R.id.ver_chap);

                // Verse Book Name
                bookView = v.findViewById(R.id.ver_book);

                // Book Number
                bookIdView = v.findViewById(R.id.book_id);

                // Options Menu Button
                ImageView menuButton = v.findViewById(R.id.ver_menu);

                // Bis
                bisView = v.findViewById(R.id.ver_bis);

                // book number
                int bookNumber = Integer.parseInt(bookView.getText().toString());
                // book name
                String bookName = notesDatabase.getBookName(bookNumber);
                // Read as the bare chapter number, before the ':' suffix is appended further down.
                String verseChapter = chapterView.getText().toString();
                String localizedBookName = appUtils.localizeText(bookName, languageKey);
                String verseContent = appUtils.localizeText(verseTextView.getText().toString(), languageKey);
                String bisActive = String.valueOf(bisView.getText());
                String markActive = String.valueOf(markView.getText());

                // Set value into textview
                bookIdView.setText(bookView.getText().toString());
                // Verse text may carry HTML markup, rendered by Html.fromHtml after localization.
                verseTextView.setText(Html.fromHtml(verseContent));
                // ver_book switches here from the book number to its localized name; the number
                // was copied into book_id first because the row click listener parses it from
                // there, so swapping those steps would break navigation.
                bookView.setText(localizedBookName);
                // Chapter 3 becomes "3:", so the verse number reads after it; the click listener
                // strips it with extractNumber and the share text relies on it to form "3:16".
                chapterView.setText(verseChapter + ":");

                // Mark cases: "0" parses to 0, not 1, and the check below paints colorWhite; 1
                // paints colorMark; any other value is used directly as an ARGB color int, as
                // written by onColorSelected. The mark text must parse as an int.
                int markColor;
                // Marker color
                if (Integer.parseInt(markActive) == 1) {
                    markColor = colorMark;
                } else {
                    markColor = Integer.parseInt(markActive);
                }

                // marker color
                v.setBackgroundColor(markActive.equals("0") ? colorWhite : markColor);

                // BIS
                if (bisActive.equals("1")) {
                    // A bis value of "1" renders the verse in italic; any other value sets normal,
                    // which a reused row needs.
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseTextView.setTypeface(null, Typeface.NORMAL);
                }

                verseTextSp = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                headerTextSp = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // If has font_size preference > 0, update fonts to new size
                if (fontSize > 0) {
                    // Book, chapter and verse number get fontSize + 2 sp and the verse text
                    // fontSize sp; a stored 16 gives 18 sp labels and 16 sp text.
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);

                }

                // Tapping a row opens that verse's chapter; the listener reads views from the
                // clicked row itself, since the shared fields will by then point at another row.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get data
                        TextView verNum = v.findViewById(R.id.ver_num);
                        TextView verBook = v.findViewById(R.id.ver_book);
                        TextView verChap = v.findViewById(R.id.ver_chap);
                        TextView verBookId = v.findViewById(R.id.book_id);

                        String book = verBook.getText().toString();
                        // ver_chap holds text like "3:", so extractNumber recovers 3 before
                        // parsing.
                        int chapter = Integer.parseInt(appUtils.extractNumber(verChap.getText().toString()));
                        int book_id = Integer.parseInt(verBookId.getText().toString());
                        int ver_num = Integer.parseInt(verNum.getText().toString());
                        // The book's chapter count comes from the database and goes to openChapter
                        // along with the localized book name, chapter, book number and verse
                        // number.
                        int chapterCount = notesDatabase.getChapterCount(book_id);
                        appUtils.openChapter(context, book, chapter, book_id, ver_num, chapterCount, 0);
                    }
                });

                // The row's menu button opens the same menu as a long press: the request climbs
                // from the button to the ListView registered for context menus, which supplies
                // this row's AdapterContextMenuInfo.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotesActivity.this.openContextMenu(v);
                    }
                });

                return v;
            }
        };

        // Needs reference for creating Activity context menu
        registerForContextMenu(notesList);

        // set CursorAdapter to refresh the change of ListView contents automatically
        notesList.setAdapter(adapter);
        // An item click marks the view selected and reloads loader 112, which redraws every row
        // from fresh data.
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout holder = view.findViewById(R.id.ver_holder);
                TextView num = holder.findViewById(R.id.ver_id);
                view.setSelected(true);
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, NotesActivity.this);
            }
        });
    }

    /**
     * onCreateContextMenu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the row's menu from verse_context, then adjusts items to the verse's current
        // state: Listen is hidden, WhatsApp depends on the install check, and favorite and mark
        // titles flip when already set.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verse_context, menu);

        MenuItem itemFav = menu.findItem(R.id.fav);
        MenuItem itemMark = menu.findItem(R.id.mark);
        MenuItem itemWhats = menu.findItem(R.id.whats);
        MenuItem itemListen = menu.findItem(R.id.listen);

        // The item_note row root must be a RelativeLayout for this cast; its ver_id text is the
        // verse's _id column.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout targetView = (RelativeLayout) info.targetView;
        // Verse id
        TextView verseId = targetView.findViewById(R.id.ver_id);
        // Selected verse id
        String verId = String.valueOf(verseId.getText());

        // Hide Listen menu
        itemListen.setVisible(false);

        // WhatsApp share option
        boolean isPackageInstalled = appUtils.isWhatsAppInstalled(context);
        // WhatsApp sharing is offered only when appUtils reports the app installed.
        if (isPackageInstalled) {
            itemWhats.setVisible(true);
        } else {
            itemWhats.setVisible(false);
        }

        // Check fav status
        boolean is_fav;
        // Favorite state is looked up by verse id; a favorite verse gets the removal title
        // instead.
        is_fav = notesDatabase.isFavorite(verId);
        if (is_fav) {
            itemFav.setTitle(getResources().getText(R.string.fav_del));
        }

        // Check mark status
        ColorDrawable color = (ColorDrawable) targetView.getBackground();
        // getView sets row backgrounds with setBackgroundColor, so the background is a
        // ColorDrawable; a white row offers marking and any other color offers unmarking.
        int bgcolor = color.getColor();
        if (bgcolor == colorWhite) {
            itemMark.setTitle(getResources().getText(R.string.mark));
        } else {
            itemMark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    /**
     * onContextItemSelected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position counts the list header, so it is a ListView position; it is saved for the
        // color picker so onColorSelected can find the row again.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        RelativeLayout targetView = (RelativeLayout) info.targetView;
        // Verse id
        TextView verseId = targetView.findViewById(R.id.ver_id);
        // Verse number
        TextView verseNum = targetView.findViewById(R.id.ver_num);
        // Verse text
        TextView verseTextView = targetView.findViewById(R.id.ver_texto);
        // Verse chapter number
        TextView verseChap = targetView.findViewById(R.id.ver_chap);
        // Verse Book Name
        TextView verseBook = targetView.findViewById(R.id.ver_book);
        // Verse Mark
        TextView verseMark = targetView.findViewById(R.id.ver_mark);

        // Selected verse id
        String verId = String.valueOf(verseId.getText());
        // Values are read from the row as displayed, so verBook is the localized name and verChap
        // ends with ':'; book "Genesis", chapter "3:" and verse "16" give a share text starting
        // with the cross sign and "Genesis 3:16", then the quoted verse, the app name and a store
        // URL for this package.
        String verNum = String.valueOf(verseNum.getText());
        String verChap = String.valueOf(verseChap.getText());
        String verText = String.valueOf(verseTextView.getText());
        String verBook = String.valueOf(verseBook.getText());
        // getView never rewrites ver_mark, so this still holds the raw mark column value.
        String verseMarked = String.valueOf(verseMark.getText());

        // text to share
        final String whatsappText = "\u271d " + verBook + " " + verChap + verNum + "\n\n\"" + verText + "\"\n\n" + getResources().getString(R.string.app_name) + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();

        // Switch context menu item
        switch (item.getItemId()) {
            // Fav click
            case R.id.fav: {
                // Toggle favorite
                if (notesDatabase.toggleFavorite(verId)) {
                    // toggleFavorite's boolean picks the message: true shows fav_ok, false shows
                    // fav_ok_del.
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }

                // Reload so the row and the next menu reflect the new favorite state.
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
                return true;
            }
            // Note click
            case R.id.note: {
                // The _id value identifies the verse for the note dialog and must parse as an int.
                notePresenter.show(Integer.parseInt(verId));
                return true;
            }
            // Mark click
            case R.id.mark: {
                // get background color
                ColorDrawable viewColor = (ColorDrawable) targetView.getBackground();
                // The current background is the animation's start, so unmarking fades from
                // whatever color the row shows.
                int colorId = viewColor.getColor();
                // Marker color
                if (verseMarked.equals("0")) {
                    // An unmarked verse gets the picker; the mark itself is written later in
                    // onColorSelected.
                    this.showColorPicker(verId, position);
                } else {
                    // An already marked verse is reset to 0, the value getView paints white.
                    notesDatabase.setMark(verId, 0);
                    appUtils.animateBackgroundColor(context, targetView, colorId, colorWhite, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // Runs in both branches, including right after the picker opens; onColorSelected
                // restarts the loader again once a color is chosen.
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
                return true;
            }
            // Whatsapp click
            case R.id.whats: {
                Intent whatsAppIntent = new Intent();
                whatsAppIntent.setAction(Intent.ACTION_SEND);
                // Sent straight to the WhatsApp package, which the menu only shows when installed.
                whatsAppIntent.setPackage("com.whatsapp");
                whatsAppIntent.putExtra(Intent.EXTRA_TEXT, whatsappText);
                whatsAppIntent.setType("text/plain");
                startActivity(whatsAppIntent);
                return true;
            }
            // Share
            case R.id.share: {
                // share intent
                Intent sendIntent = new Intent();
                // Plain-text share through a chooser, carrying the same text as the WhatsApp and
                // copy items.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, whatsappText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
                return true;
            }
            // Copy text
            case R.id.copy: {
                // Uses the older android.text ClipboardManager, whose setText stores plain text;
                // when the service is null, both the copy and its message are skipped.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Set copy text
                    clipboard.setText(whatsappText);
                    // Show message
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            }
            // Only to not catch ordinary option click
            default:
                // Menu ids not handled above go to the superclass.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        // Closes the database opened in onCreate; getView and the menu handlers must not reach it
        // after this.
        notesDatabase.close();
        super.onDestroy();
    }

    /**
     * onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button finishes the activity, and the item is still passed to the superclass
            // afterwards.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed() {
        // Requests the slide animation before the superclass handles back.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground overwrites the shared "ExtraData" preference.
        prefs.edit().putString("ExtraData", "").apply();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Loader 112 is started in onCreate before the adapter and overlay exist; LoaderManager
     * delivers results only once the activity is started, so both are set by then. The overlay is
     * hidden on every finish, and an empty result shows a long notes_empty message.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        // swapCursor leaves the old cursor open, because the loader owns its cursors and closes
        // them itself.
        adapter.swapCursor(data);
        if (data.getCount() == 0) {
            appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.notes_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the list stops reading it before the loader closes it.
        adapter.swapCursor(null);
    }

    /**
     * Opens the color sheet for one verse. The verse id and list position go into preferences
     * because a tapped color view passes only itself to onColorSelected; apply updates the
     * in-memory values at once, so they can be read back before the disk write ends. The dialog is
     * kept in bottomSheet so onColorSelected can dismiss it.
     */
    public void showColorPicker(String verId, int position) {
        // Create shared preference
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verId);
        editor.putInt("ver_position_color", position);
        editor.apply();

        View sheetView = getLayoutInflater().inflate(R.layout.color_picker_sheet, null);

        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(sheetView);
        bottomSheet.show();
    }

    /**
     * Null projection, selection and sort order ask the provider for all its note columns and rows
     * in its own order; getView needs at least the columns named in projection.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                // Parent activity context
                BibleProvider.NOTES_URI,        // Content URI
                null,     // projection (columns to return)
                null,            // selection (columns for the where clause)
                null,            // selection values (values for the where clause)
                null             // sort order (order in which to put results)
        );
    }

    /**
     * onColorSelected
     */
    public void onColorSelected(View v) {
        // Reads back what showColorPicker saved; "1" and 0 are the fallbacks when nothing was
        // saved, and position is a ListView position with the header counted.
        String ver_id = prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);
        // The row view currently at that position, which the color animations below repaint.
        View viewColor = appUtils.getViewByPosition(position, notesList);

        // Each palette entry is resolved to a color int, the value setMark stores and getView
        // later paints.
        @SuppressWarnings("deprecation") int grey = getResources().getColor(R.color.markGray);
        @SuppressWarnings("deprecation") int blue = getResources().getColor(R.color.markBlue);
        @SuppressWarnings("deprecation") int green = getResources().getColor(R.color.markGreen);
        // What gets stored is the resolved color int, which getView then paints directly.
        @SuppressWarnings("deprecation") int skyblue = getResources().getColor(R.color.markSkyblue);
        @SuppressWarnings("deprecation") int marineblue = getResources().getColor(R.color.markMarineblue);
        @SuppressWarnings("deprecation") int pink = getResources().getColor(R.color.markPink);
        @SuppressWarnings("deprecation") int yellow = getResources().getColor(R.color.markYellow);
        @SuppressWarnings("deprecation") int orange = getResources().getColor(R.color.markOrange);
        @SuppressWarnings("deprecation") int purple = getResources().getColor(R.color.markViolet);
        @SuppressWarnings("deprecation") int darkBrown = getResources().getColor(R.color.markBrown);
        // Animation endpoints, set by whichever case matches the tapped view's id.
        int fromColor;
        int toColor;

        // Fade in the chosen color when it was set, otherwise fade it back to white
        switch (v.getId()) {
            case R.id.gray:
                // setMark's boolean sets the direction: true fades colorWhite to gray and shows
                // mark_ok, false fades gray back to white with no message.
                if (notesDatabase.setMark(ver_id, grey)) {
                    fromColor = colorWhite;
                    toColor = grey;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = grey;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.blue:
                if (notesDatabase.setMark(ver_id, blue)) {
                    fromColor = colorWhite;
                    toColor = blue;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = blue;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.green:
                if (notesDatabase.setMark(ver_id, green)) {
                    fromColor = colorWhite;
                    toColor = green;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = green;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if (notesDatabase.setMark(ver_id, skyblue)) {
                    fromColor = colorWhite;
                    toColor = skyblue;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = skyblue;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if (notesDatabase.setMark(ver_id, marineblue)) {
                    fromColor = colorWhite;
                    toColor = marineblue;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = marineblue;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.pink:
                if (notesDatabase.setMark(ver_id, pink)) {
                    fromColor = colorWhite;
                    toColor = pink;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = pink;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if (notesDatabase.setMark(ver_id, yellow)) {
                    fromColor = colorWhite;
                    toColor = yellow;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = yellow;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.orange:
                if (notesDatabase.setMark(ver_id, orange)) {
                    fromColor = colorWhite;
                    toColor = orange;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = orange;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            case R.id.violet:
                if (notesDatabase.setMark(ver_id, purple)) {
                    fromColor = colorWhite;
                    toColor = purple;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = purple;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
            // Brown follows the same pattern; an id that matches no case writes nothing but still
            // reaches the reload and dismiss below.
            case R.id.brown:
                if (notesDatabase.setMark(ver_id, darkBrown)) {
                    fromColor = colorWhite;
                    toColor = darkBrown;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                    // Show message
                    appUtils.showMessage(context, this.findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    fromColor = darkBrown;
                    toColor = colorWhite;
                    appUtils.animateBackgroundColor(context, viewColor, fromColor, toColor, 300, 0);
                }
                break;
        }

        // Reload so getView repaints rows from the stored mark, then close the sheet if
        // showColorPicker opened one.
        v.setSelected(true);
        LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }
}
