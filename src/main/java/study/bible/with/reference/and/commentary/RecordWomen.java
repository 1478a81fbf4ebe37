/*
 * Shows the user's favorite verses in a list and lets them act on each one. A CursorLoader with id
 * 112 queries the favorites content URI, and onLoadFinished passes the cursor to a
 * BookCursorAdapter. The adapter's getView rewrites each bound row with the localized book name
 * and text, a chapter suffix, the mark's background color and the chosen font size. Tapping a row
 * opens its chapter, while a long press or the row's menu icon opens a context menu to toggle the
 * favorite, add a note, share, copy or mark the verse. Marking goes through showColorPicker and
 * onColorSelected, which share the verse id and list position through SharedPreferences, and each
 * change restarts loader 112 so the list matches the database.
 */
package study.bible.with.reference.and.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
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
 * The same loader id, 112, is used by initLoader and by every restartLoader call, so each restart
 * replaces the one favorites query rather than starting a second loader.
 */
public class RecordWomen extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils utils = AppUtils.INSTANCE;
    /**
     * Set anew on each showColorPicker call and dismissed by onColorSelected; it stays null until
     * the first picker is shown.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Both context and owner are set to this activity in onCreate. The owner reference is what the
     * LoaderManager.getInstance calls receive.
     */
    public Context context;
    private AppCompatActivity owner;
    private BookCursorAdapter adapter;
    private BibleDatabase dbHelper;
    /**
     * These are reassigned on every getView call, so after binding they point at the views of the
     * last row bound, not at any fixed row.
     */
    private TextView verseTextView, titleView, bookView, chapterView, idView, bookIdView, verseNumView, markView;
    private ListView verseList;
    /**
     * Read from the "fontSize" preference with a default of 0. Only a value above 0 changes the
     * text sizes from the row layout.
     */
    private int fontSize;
    /**
     * Recomputed from the last bound row's pixel text size. For example, 48 px at a scaledDensity
     * of 3 gives 16 sp.
     */
    private float verseTextSp;
    private float numberTextSp;
    private String languageKey;
    private SharedPreferences prefs;
    /**
     * A white layer added over the whole content in onCreate that hides the list until the first
     * cursor arrives.
     */
    private RelativeLayout loadingOverlay;
    /**
     * Doubles as the unmarked background. onCreateContextMenu compares a row's background with
     * this exact value to pick the mark menu title.
     */
    private int whiteColor;
    private int markColor;
    /**
     * Built when the field is initialized, before onCreate runs, with this activity as its
     * argument.
     */
    private NoteDialog noteHelper = new NoteDialog(this);

    // Cursor columns shown in each list item.
    String[] projection = new String[]{
            "_id",
            "texto",
            "numero",
            "capitulo",
            "libro",
            "mark"
    };

    // The text views that receive the columns above.
    int[] viewIds = {
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark
    };

    @Override
    public void onBackPressed() {
        // The slide transition is requested before super closes the activity, so it is used for
        // this exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    /**
     * Row data comes from the hidden text views of the long-pressed row, not from the cursor.
     * These views already hold what getView wrote into them: a localized book name and a chapter
     * that ends in a colon.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        // This is a ListView position, so it counts the header added in onCreate. The first
        // favorite is at position 1.
        int p = info.position;
        RelativeLayout vObj = (RelativeLayout) info.targetView;

        TextView idObj = vObj.findViewById(R.id.ver_id);
        TextView numObj = vObj.findViewById(R.id.ver_num);
        TextView versObj = vObj.findViewById(R.id.ver_texto);
        TextView capObj = vObj.findViewById(R.id.ver_chap);
        TextView bookObj = vObj.findViewById(R.id.ver_book);
        TextView markObj = vObj.findViewById(R.id.ver_mark);

        String id = String.valueOf(idObj.getText());
        String vers = String.valueOf(versObj.getText());
        String cap = String.valueOf(capObj.getText());
        String num = String.valueOf(numObj.getText());
        String book = String.valueOf(bookObj.getText());
        String mark = String.valueOf(markObj.getText());
        // Because the chapter text already ends in ":", joining it directly to the number gives a
        // normal reference. For example, book "John", chapter "3:" and number "16" become "✝ John
        // 3:16". The verse is followed by the app name and a store link built from
        // getPackageName().
        String text = "\u271D " + book + " " + cap + num + "\n\n\"" + vers + "\"\n\n" + getResources().getString(R.string.app_name) + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        switch (aItem.getItemId()) {
            case R.id.fav:
                // A true result shows the fav_ok message and false shows fav_ok_del. Either way
                // the loader restart below requeries the favorites, so a removed verse leaves the
                // list.
                if (dbHelper.toggleFavorite(id)) {
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(owner).restartLoader(112, null, this);
                return true;
            case R.id.note:
                // The note dialog is keyed by the verse's numeric id, parsed from the hidden id
                // view.
                noteHelper.show(Integer.parseInt(id));
                return true;
            case R.id.whats:
                Intent waIntent = new Intent();
                waIntent.setAction(Intent.ACTION_SEND);
                // Setting the package sends the share only to that app. onCreateContextMenu shows
                // this item only when utils.isWhatsAppInstalled reports the app as present.
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                waIntent.setType("text/plain");
                startActivity(waIntent);
                return true;
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
                return true;
            case R.id.copy:
                // This uses the older android.text ClipboardManager, whose setText puts the
                // composed text on the clipboard. The confirmation is shown only when the service
                // was found.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(text);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.mark:
                // getView sets row backgrounds with setBackgroundColor, which produces the
                // ColorDrawable this cast expects.
                ColorDrawable viewColor = (ColorDrawable) vObj.getBackground();
                int colorId = viewColor.getColor();
                // A mark of "0" means unmarked, so the color picker opens. Any other value is
                // cleared by storing 0, and the row fades from its current color to white over 300
                // ms.
                if (mark.equals("0")) {
                    showColorPicker(id, p);
                } else {
                    dbHelper.setMark(id, 0);
                    int delAnimationTimeMillis = 300;
                    utils.animateBackgroundColor(context, vObj, colorId, whiteColor, delAnimationTimeMillis, 0);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // In the picker branch this reload runs before any color is chosen;
                // onColorSelected restarts the loader again after writing the mark.
                LoaderManager.getInstance(owner).restartLoader(112, null, this);
                return true;
            default:
                return super.onContextItemSelected(aItem);
        }
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_favorites);
        context = this;
        owner = this;
        // Window setup is delegated to the shared AppUtils singleton.
        utils.setupWindow(this, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The title is shown through a custom action bar view, so the field titleView is
            // assigned only when an action bar exists.
            View v = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
            titleView = v.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        if (analytics != null) {
            analytics.logScreen(this, "Favorites");
        }
        titleView.setText(getResources().getString(R.string.favorites));
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        languageKey = utils.getLanguageKey(context);
        // The stored font size is read once here, so a change made elsewhere applies only when
        // this activity is created again.
        fontSize = prefs.getInt("fontSize", 0);
        // Initialize the cursor loader to query it's provider
        LoaderManager.getInstance(this).initLoader(112, null, this);
        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);
        dbHelper = new BibleDatabase(this);
        // The database stays open for the activity's lifetime and is closed in onDestroy.
        dbHelper.open();
        verseList = findViewById(R.id.versiculosList);
        loadingOverlay = new RelativeLayout(this);
        loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        progressBar.setIndeterminate(true);
        // The spinner is the list's empty view until the first cursor arrives. It is also added to
        // the full-screen white overlay below, which onLoadFinished hides.
        verseList.setEmptyView(progressBar);
        // Adiciona o ProgressBar ao centro do layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingOverlay.addView(progressBar, params);
        // Adiciona o overlay ao layout principal
        ViewGroup root = findViewById(android.R.id.content);
        // Added last to the content root, so the overlay is drawn on top of the list.
        root.addView(loadingOverlay);
        // Add the title text
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.favorites));
        titleView.setTextSize(34);
        titleView.setTextColor(getResources().getColor(R.color.colorPrimary));  // Set text color
        titleView.setPadding(utils.dpToPx(context, 15f), utils.dpToPx(context, 15f), 0, utils.dpToPx(context, 15f));  // Add some padding for spacing
        titleView.setGravity(Gravity.START);  // Align to start (left side)
        // Modify ViewGroup.LayoutParams to AbsListView.LayoutParams
        AbsListView.LayoutParams absListViewParams = (AbsListView.LayoutParams) titleView.getLayoutParams();
        if (absListViewParams != null) {
            absListViewParams.width = AbsListView.LayoutParams.MATCH_PARENT;
            absListViewParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            absListViewParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );
        }
        // Set the LayoutParams to the TextView
        titleView.setLayoutParams(absListViewParams);
        // Add the TextView as the header
        verseList.addHeaderView(titleView, null, false);
        // The adapter starts with no cursor. Rows appear only when onLoadFinished swaps one in.
        adapter = new BookCursorAdapter(this, R.layout.item_saved_verse, null, projection, viewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView binds the raw cursor columns into the text views, including
                // recycled ones. The code below then reads and overwrites those values.
                View view = super.getView(position, convertView, parent);
                idView = view.findViewById(R.id.ver_id);
                verseTextView = view.findViewById(R.id.ver_texto);
                verseNumView = view.findViewById(R.id.ver_num);
                markView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                ImageView verseMenu = view.findViewById(R.id.ver_menu);
                // ver_book still holds the numeric book column here, because super.getView has
                // just bound it.
                int idBook = Integer.parseInt(bookView.getText().toString());
                String bookName = dbHelper.getBookName(idBook);
                String cap = chapterView.getText().toString();
                String localizedBookName = utils.localizeText(bookName, languageKey);
                String localizedText = utils.localizeText(verseTextView.getText().toString(), languageKey);
                String markStb = String.valueOf(markView.getText());
                // The raw book id is copied into book_id before ver_book is replaced by the name.
                // Both the click listener and the context menu depend on this order.
                bookIdView.setText(bookView.getText().toString());
                verseTextView.setText(Html.fromHtml(localizedText));
                bookView.setText(localizedBookName);
                // The colon suffix is later stripped by extractNumber in the click listener and
                // joined with the verse number in the shared text.
                chapterView.setText(cap + ":");
                // Mark values: 0 leaves the row white, 1 uses the colorMark resource, and any
                // other value is the stored color int itself, as written by onColorSelected.
                int markInt = Integer.parseInt(markStb);
                // A stored value of 1 means the default mark color, any other value is the color itself
                int markColor = markInt;
                if (markInt == 1) {
                    markColor = RecordWomen.this.markColor;
                }
                view.setBackgroundColor(markStb.equals("0") ? whiteColor : markColor);
                // Dividing pixels by scaledDensity converts the layout's text size to sp.
                verseTextSp = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                numberTextSp = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // Labels are set 2 sp larger than the verse text. For example, a preference of 18
                // gives 20 sp for book, chapter and number, and 18 sp for the verse.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);
                }
                // A new listener is attached on every bind. It reads the row's own views when
                // tapped, so recycled rows always open the verse currently shown.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView numTextView = v.findViewById(R.id.ver_num);
                        TextView bookTextView = v.findViewById(R.id.ver_book);
                        TextView chapterTextView = v.findViewById(R.id.ver_chap);
                        TextView bookId = v.findViewById(R.id.book_id);
                        String nomeLivro = bookTextView.getText().toString();
                        // The chapter view holds text such as "3:", so only the number is
                        // extracted before parsing.
                        int capitulo = Integer.parseInt(utils.extractNumber(chapterTextView.getText().toString()));
                        int idLivro = Integer.parseInt(bookId.getText().toString());
                        int versiculo = Integer.parseInt(numTextView.getText().toString());
                        // The verse opens as an ordinary one (not the daily verse, 0) and with the
                        // book's chapter count from the database.
                        utils.openChapter(context, nomeLivro, capitulo, idLivro, versiculo, dbHelper.getChapterCount(idLivro), 0);
                    }
                });
                verseMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request travels up from the icon to verseList, which was registered
                        // for context menus. The list then supplies the AdapterContextMenuInfo for
                        // the row that holds the icon.
                        openContextMenu(v);
                    }
                });
                return view;
            }
        };
        // Registration gives every row a long-press context menu, handled by onCreateContextMenu
        // and onContextItemSelected.
        registerForContextMenu(verseList);
        verseList.setAdapter(adapter);
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView aParent, View aView, int aP, long aId) {
                RelativeLayout objHolder = aView.findViewById(R.id.ver_holder);
                TextView objId = objHolder.findViewById(R.id.ver_id);
                aView.setSelected(true);
                // An item click marks the row as selected and reloads the favorites query.
                LoaderManager.getInstance(owner).restartLoader(112, null, RecordWomen.this);
            }
        });
    }

    /**
     * Builds the same verse menu used elsewhere, then adjusts its items for the long-pressed row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {
        super.onCreateContextMenu(aMenu, aView, aMenuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verse_context, aMenu);
        MenuItem fav = aMenu.findItem(R.id.fav);
        MenuItem markItem = aMenu.findItem(R.id.mark);
        MenuItem whatsItem = aMenu.findItem(R.id.whats);
        MenuItem listenItem = aMenu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        RelativeLayout vObj = (RelativeLayout) info.targetView;

        TextView idVerso = vObj.findViewById(R.id.ver_id);

        String id = String.valueOf(idVerso.getText());
        // The listen item is always hidden on this screen.
        listenItem.setVisible(false);
        if (utils.isWhatsAppInstalled(context)) {
            whatsItem.setVisible(true);
        } else {
            whatsItem.setVisible(false);
        }

        // The favorite title changes to the remove wording only when the database reports the
        // verse as a favorite. Otherwise the inflated title stays.
        if (dbHelper.isFavorite(id)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }
        ColorDrawable viewColor = (ColorDrawable) vObj.getBackground();
        int colorId = viewColor.getColor();
        // Only a background exactly equal to whiteColor counts as unmarked here, which matches the
        // rule getView uses to paint rows.
        markItem.setTitle(colorId == whiteColor ? getResources().getText(R.string.mark) : getResources().getText(R.string.mark_del));
    }

    @Override
    public void onDestroy() {
        // Closes the database opened in onCreate before the activity is torn down.
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        switch (aItem.getItemId()) {
            // The action bar's up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(aItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ExtraData preference is overwritten each time this screen resumes.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The id and bundle are ignored, so every restartLoader(112, ...) runs this same query. A null
     * projection returns all columns, which must include those named in projection for the
     * adapter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int aI, Bundle aBundle) {
        // Loads every row of the provider
        return new CursorLoader(
                this,                            // Parent activity context
                BibleProvider.FAVORITES_URI,     // Content URI to query
                null,                  // Projection to return 
                null,                       // No selection clause
                null,                       // No selection arguments
                null                        // Default sort order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> aCursorLoader, Cursor aCursor) {
        // INVISIBLE hides the overlay but keeps it in the layout. Later reloads do not show it
        // again.
        loadingOverlay.setVisibility(View.INVISIBLE);
        // swapCursor does not close the old cursor, which stays under the loader's management.
        adapter.swapCursor(aCursor);
        // This runs on every load, so the empty message also appears after a reload that leaves no
        // favorites, such as removing the last one.
        if (aCursor.getCount() == 0) {
            utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }

    public void showColorPicker(String id, int p) {
        // The verse id and list position are stored in preferences because onColorSelected reads
        // them back later. The position counts the list header.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", id);
        editor.putInt("ver_position_color", p);
        editor.apply();
        // Each call inflates a new sheet and replaces the bottomSheet reference, so
        // onColorSelected dismisses the most recent one.
        final View sheet = getLayoutInflater().inflate(R.layout.verse_sheet, null);
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(sheet);
        bottomSheet.show();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> aCursorLoader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    public void onColorSelected(View v) {
        // The fallbacks "1" and 0 apply only if showColorPicker has never stored values.
        String id = prefs.getString("ver_id_color", "1");
        int p = prefs.getInt("ver_position_color", 0);
        // The stored position counts the list header, matching the positions getViewByPosition
        // expects.
        View vObj = utils.getViewByPosition(p, verseList);
        int gray = getResources().getColor(R.color.markGray);
        int blue = getResources().getColor(R.color.markBlue);
        int green = getResources().getColor(R.color.markGreen);
        int sBlue = getResources().getColor(R.color.markSkyblue);
        int bBlue = getResources().getColor(R.color.markMarineblue);
        int pink = getResources().getColor(R.color.markPink);
        int yellow = getResources().getColor(R.color.markYellow);
        int orange = getResources().getColor(R.color.markOrange);
        int violet = getResources().getColor(R.color.markViolet);
        int brown = getResources().getColor(R.color.markBrown);
        // For a view id not matched by any case, result stays false. Nothing is written and no
        // message shows, but the reload and dismiss below still run.
        boolean result = false;
        switch (v.getId()) {
            case R.id.gray:
                // The chosen color int is stored directly as the mark, which getView later paints
                // as the background. True fades the row from white to the color in 300 ms, and
                // false fades it back to white.
                result = dbHelper.setMark(id, gray);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, gray, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, gray, whiteColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                result = dbHelper.setMark(id, sBlue);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, sBlue, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, sBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                result = dbHelper.setMark(id, bBlue);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, bBlue, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, bBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.green:
                result = dbHelper.setMark(id, green);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, green, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, green, whiteColor, 300, 0);
                }
                break;
            case R.id.yellow:
                result = dbHelper.setMark(id, yellow);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, yellow, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, yellow, whiteColor, 300, 0);
                }
                break;
            case R.id.orange:
                result = dbHelper.setMark(id, orange);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, orange, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, orange, whiteColor, 300, 0);
                }
                break;
            case R.id.blue:
                result = dbHelper.setMark(id, blue);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, blue, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, blue, whiteColor, 300, 0);
                }
                break;
            case R.id.violet:
                result = dbHelper.setMark(id, violet);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, violet, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, violet, whiteColor, 300, 0);
                }
                break;
            case R.id.brown:
                result = dbHelper.setMark(id, brown);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, brown, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, brown, whiteColor, 300, 0);
                }
                break;
            case R.id.pink:
                result = dbHelper.setMark(id, pink);
                if (result) {
                    utils.animateBackgroundColor(context, vObj, whiteColor, pink, 300, 0);
                } else {
                    utils.animateBackgroundColor(context, vObj, pink, whiteColor, 300, 0);
                }
                break;
        }
        // The confirmation appears only when the database reported the mark as written.
        if (result) {
            utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        }
        v.setSelected(true);
        // Reloads the favorites so every row is rebound with the stored mark.
        LoaderManager.getInstance(owner).restartLoader(112, null, this);
        // Guards the case where no picker has been shown yet.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }
}
