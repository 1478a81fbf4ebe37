/*
 * Lists the verses the user has highlighted, using a CursorLoader on
 * BibleProvider.HIGHLIGHTED_URI, and lets the user open, share, copy, favorite, annotate or
 * re-color each one. onCreate builds the list, a loading overlay and a header, then starts loader
 * 112. onLoadFinished hands the cursor to a BookCursorAdapter whose getView turns each row's book
 * number into a localized name with a tinted marker. Context-menu handlers read the row's hidden
 * text views, write through BibleDatabase and restart loader 112 so the list redraws. Choosing a
 * color takes two steps: showColorPicker saves the verse id and row position to preferences, and
 * onColorSelected reads them back.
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

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The activity is its own loader callback, so every restartLoader(112, null, this) call leads back
 * to onCreateLoader and onLoadFinished further down.
 */
public class HighlightedActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private BookCursorAdapter adapter;
    public Context context;
    /**
     * Set to this in onCreate, so anonymous listeners can reach the LoaderManager without the
     * ambiguity of their own this.
     */
    private AppCompatActivity loaderOwner;
    private ListView verseList;
    /**
     * Holds the sheet most recently opened by showColorPicker so onColorSelected can dismiss it.
     * It stays null until the picker is first opened.
     */
    private BottomSheetDialog colorSheet;
    /**
     * Read from the fontSize preference. A value of 0 keeps the sizes from the layout, and any
     * positive value overrides the row text sizes in getView.
     */
    private int fontSize;
    private float verseTextSize;
    private float bookTextSize;
    private BibleDatabase dbHelper;
    private SharedPreferences prefs;
    private String languageKey;
    private RelativeLayout loadingLayout;
    /**
     * Built during field initialization with this activity, which is before onCreate has run.
     */
    private NoteDialog noteHelper = new NoteDialog(this);
    private int darkGrayColor;
    /**
     * Tint used for rows whose mark column holds 1, as opposed to a stored color value.
     */
    private int markColor;
    /**
     * getView reassigns these row view fields on every bind, so they only ever describe the row
     * bound most recently.
     */
    private TextView verseText;
    private TextView verseNumView;
    private TextView chapterView;
    private TextView bookIdView;
    private TextView markView;
    private TextView bookNameView;
    private TextView verseIdView;
    private TextView toolbarTitle;
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils uiHelper = AppUtils.INSTANCE;
    /**
     * Matched by index with bindViews: _id goes to ver_id, texto to ver_texto, and so on to mark
     * in ver_mark. Both arrays must keep the same order and length.
     */
    String[] projection = {"_id", "texto", "numero", "capitulo", "libro", "mark"};
    int[] bindViews = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};

    @Override
    public void onBackPressed() {
        // Sets the slide transition for the exit that super.onBackPressed then performs.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu was opened on a list row, so menuInfo gives the row's adapter position and
        // view. All verse data is read back from that view's text views, not from the cursor.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RelativeLayout itemView;
        int position = info.position;
        itemView = (RelativeLayout) info.targetView;
        TextView verseID = itemView.findViewById(R.id.ver_id);
        TextView verseNum = itemView.findViewById(R.id.ver_num);
        TextView verseText = itemView.findViewById(R.id.ver_texto);
        TextView chapter = itemView.findViewById(R.id.ver_chap);
        TextView book = itemView.findViewById(R.id.ver_book);
        TextView markedState = itemView.findViewById(R.id.ver_mark);

        String id = String.valueOf(verseID.getText());
        String vers = String.valueOf(verseNum.getText());
        String cap = String.valueOf(chapter.getText());
        String texto = String.valueOf(verseText.getText());
        String biblibro = String.valueOf(book.getText());
        String mark = String.valueOf(markedState.getText());

        // Builds the shared or copied text: the block glyph that marks a row is swapped for a
        // different glyph, then chapter and verse follow. For example, chapter "1:" and verse "3"
        // give "1:3", because getView has already added the colon. The quoted text, the app name
        // and this package's store page come after.
        String whatScripture = biblibro.replace("\u2588", "\u271D") + " " + cap + vers
                + "\n\n\"" + texto + "\"\n\n"
                + getResources().getString(R.string.app_name) + "\n\n"
                + "https://play.google.com/store/apps/details?id="
                + getPackageName();


        switch (item.getItemId()) {
            case R.id.share:

                // Goes through a chooser, so any app that accepts plain text can receive the
                // verse.
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, whatScripture);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
                return true;

            case R.id.whats:
                // Aimed at one fixed package. onCreateContextMenu shows this item only when the
                // helper reports that package as installed, because startActivity throws
                // ActivityNotFoundException when nothing handles the intent.
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setAction(Intent.ACTION_SEND);
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, whatScripture);
                waIntent.setType("text/plain");
                startActivity(waIntent);
                return true;

            case R.id.copy:
                // Uses the older android.text.ClipboardManager setText API. The confirmation
                // message appears only when the service was actually returned.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(whatScripture);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;

            case R.id.fav:
                // The boolean from toggleFavorite decides the message: true shows the added text,
                // false shows the removed text.
                boolean isFavorite = dbHelper.toggleFavorite(id);
                if (isFavorite)
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                else
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");

                // Restarting loader 112 runs the highlighted query again so the list reflects the
                // change.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;

            case R.id.mark:

                // Row backgrounds are ColorDrawables. The current color is the starting point of
                // the fade to dark gray when a mark is cleared.
                int color = ((ColorDrawable) itemView.getBackground()).getColor();
                // A mark of "0" means the verse is unmarked, so the picker opens and the database
                // write happens later in onColorSelected. Any other value clears the mark by
                // storing 0.
                if (mark.equals("0")) {
                    showColorPicker(id, position);
                } else {
                    dbHelper.setMark(id, 0);
                    uiHelper.animateBackgroundColor(context, itemView, color, darkGrayColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }

                // This runs in both branches. In the picker branch the list reloads before any
                // color is saved, and onColorSelected restarts the loader again after the write.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;

            case R.id.note:
                // The ver_id text comes from the _id column, so it parses as an int. A non-numeric
                // value would throw NumberFormatException.
                int versID = Integer.parseInt(id);
                noteHelper.show(versID);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlighted);

        // Both fields point at this activity; the adapter and listeners below use them as their
        // Context and loader owner.
        context = this;
        loaderOwner = this;
        uiHelper.setupWindow(this, this.getWindow());

        ActionBar actionBar;
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.actionbar_title, null);
            toolbarTitle = mCustomView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(mCustomView);
            // toolbarTitle is assigned only inside this block, so the title line below depends on
            // the theme providing an action bar.
            actionBar.setDisplayShowCustomEnabled(true);
        }
        if (analytics != null)
            analytics.logScreen(this, "Highlighted");
        toolbarTitle.setText(getResources().getString(R.string.highlighted));

        // This one preferences file holds fontSize, ExtraData, and the picker's ver_id_color and
        // ver_position_color keys.
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        languageKey = uiHelper.getLanguageKey(context);
        fontSize = prefs.getInt("fontSize", 0);

        // Initialize loader
        LoaderManager.getInstance(this).initLoader(112, null, this);

        // Get the dark gray color resource and convert it to an integer color value
        darkGrayColor = getResources().getColor(R.color.colorDarkGray);
        markColor = getResources().getColor(R.color.colorMark);

        // Initialize the database
        dbHelper = new BibleDatabase(this);

        // The connection opened here is closed in onDestroy. getView, both menu methods and
        // onColorSelected all depend on it being open.
        dbHelper.open();

        // ListView where the Bible verses will be displayed
        verseList = findViewById(R.id.versiculosList);

        // A white overlay with a spinner covers the content until onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        ProgressBar mProgressBar;
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar.setIndeterminate(true);
        // setEmptyView only switches the spinner's visibility and does not attach it to a parent,
        // which is why it can still be added to the overlay below.
        verseList.setEmptyView(mProgressBar);

        // 100 by 100 pixels, centered. When addView applies these params they replace the
        // MATCH_PARENT params set above.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(mProgressBar, lp);

        // Add the loading overlay to the content
        ViewGroup contentView = findViewById(android.R.id.content);
        // Adding the overlay to android.R.id.content places it above the layout set by
        // setContentView.
        contentView.addView(loadingLayout);


        // Create a TextView to hold the custom header text
        TextView headerTextView = new TextView(this);
        headerTextView.setText(getResources().getString(R.string.highlighted));
        // With no unit given, setTextSize takes scaled pixels, so this is 34 sp.
        headerTextView.setTextSize(34); // Set text size
        headerTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        headerTextView.setPadding(uiHelper.dpToPx(context, 15), uiHelper.dpToPx(context, 15), 0, uiHelper.dpToPx(context, 15));
        headerTextView.setGravity(Gravity.START);

        // A new TextView normally has no layout params, so the else branch is the usual path.
        // ListView headers need AbsListView.LayoutParams.
        AbsListView.LayoutParams headerLayoutParams = (AbsListView.LayoutParams) headerTextView.getLayoutParams();
        if (headerLayoutParams != null) {
            headerLayoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
            headerLayoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            headerLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );
        }
        headerTextView.setLayoutParams(headerLayoutParams);

        // Add the custom header to the ListView
        verseList.addHeaderView(headerTextView, null, false);


        // Apply corresponding color to verse
        adapter = new BookCursorAdapter(this, R.layout.item_saved_verse, null, projection, bindViews, 0) {

            // The base class binds the cursor columns first, then this method rewrites them.
            // ver_book comes in holding the book number and leaves holding a localized name.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                // Get the verse number, text, and book information
                verseIdView = view.findViewById(R.id.ver_id);
                verseText = view.findViewById(R.id.ver_texto);
                verseNumView = view.findViewById(R.id.ver_num);
                markView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookNameView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                ImageView menuDots = view.findViewById(R.id.ver_menu);

                // libro is numeric and must be parsed before the text is replaced; a non-numeric
                // value would throw here.
                int bookNumber = Integer.parseInt(bookNameView.getText().toString());
                String originalBookName = dbHelper.getBookName(bookNumber);

                String chapterText = chapterView.getText().toString();
                originalBookName = uiHelper.localizeText(originalBookName, languageKey);

                String verseScripture = verseText.getText().toString();
                verseScripture = uiHelper.localizeText(verseScripture, languageKey);

                // Get the color value from the marked verse
                String vmarked = String.valueOf(markView.getText());

                // This has to run before bookNameView is overwritten below. It keeps the book
                // number in book_id so the click handler can still read it.
                bookIdView.setText(bookNameView.getText().toString());
                // Verse text can contain HTML markup, which fromHtml renders as styled text.
                verseText.setText(Html.fromHtml(verseScripture));

                // Mark values: 0 means unmarked, 1 maps to markColor, and anything else is treated
                // as an ARGB color int as stored by onColorSelected. For example, "1" becomes
                // markColor, while a stored yellow int passes through unchanged.
                int marcado = Integer.parseInt(vmarked);
                if (marcado == 1) {
                    marcado = markColor;
                }

                // Set the default typeface for the book name
                bookNameView.setTypeface(Typeface.DEFAULT);

                // Check if the verse is marked and set the text color accordingly
                if (!vmarked.equals("0")) {
                    // Marked rows get a block glyph and a space in front, tinted with the mark
                    // color. The row click handler strips this exact prefix.
                    originalBookName = "\u2588 " + originalBookName;
                    bookNameView.setText(uiHelper.colorText(originalBookName, "\u2588", marcado));
                } else {
                    bookNameView.setText(originalBookName);
                }

                // The colon is display-only. The click handler removes it again with
                // extractNumber.
                chapterText = chapterText + ":";
                chapterView.setText(chapterText);

                // Get the text sizes for the book name and verse text
                verseTextSize = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = bookNameView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // For example, fontSize 16 sets the verse text to 16 sp and the book, chapter and
                // verse number to 18 sp.
                if (fontSize > 0) {
                    bookNameView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize);
                }

                // The handler reads the row's views when the click happens, so a recycled row
                // opens whichever verse it is currently showing.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView verseNum = view.findViewById(R.id.ver_num);
                        TextView book = view.findViewById(R.id.ver_book);
                        TextView cap = view.findViewById(R.id.ver_chap);
                        TextView sourceBibleId = view.findViewById(R.id.book_id);

                        String bibleName = book.getText().toString();
                        // extractNumber drops the added colon, so "3:" becomes 3. The book id
                        // comes from book_id because ver_book now holds a name.
                        int chapter = Integer.parseInt(uiHelper.extractNumber(cap.getText().toString()));
                        int bibleID = Integer.parseInt(sourceBibleId.getText().toString());
                        int vers = Integer.parseInt(verseNum.getText().toString());

                        // Removes the marker prefix so openChapter receives the plain localized
                        // book name.
                        bibleName = bibleName.replace("\u2588 ", "");

                        // The chapter count is looked up fresh for each click and passed to
                        // openChapter.
                        int chapterCount = dbHelper.getChapterCount(bibleID);

                        uiHelper.openChapter(context, bibleName, chapter, bibleID, vers, chapterCount, 0);
                    }
                });

                menuDots.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The dots sit inside a row of the registered list, so the request travels
                        // up to the ListView. The ListView then supplies AdapterContextMenuInfo
                        // for that row, just as a long press would.
                        openContextMenu(view);
                    }
                });

                return view;
            }

        };

        verseList.setAdapter(adapter);

        // Register the context menu
        registerForContextMenu(verseList);


        // Mark the clicked item as selected and reload the list
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The header was added as non-selectable, so only verse rows reach this handler. The
            // row is marked selected and loader 112 is restarted.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                RelativeLayout wrappingLayout = v.findViewById(R.id.ver_holder);
                TextView verseNum = wrappingLayout.findViewById(R.id.ver_id);

                v.setSelected(true);

                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, HighlightedActivity.this);
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adapts the shared verse menu to the row: the listen item is always hidden, and the
        // favorite and mark titles reflect the row's current state.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.verse_context, menu);

        MenuItem favoriteItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout itemView = (RelativeLayout) info.targetView;
        TextView verseID = itemView.findViewById(R.id.ver_id);
        String id = String.valueOf(verseID.getText());

        listen.setVisible(false);

        if (uiHelper.isWhatsAppInstalled(context))
            whatsItem.setVisible(true);
        else
            whatsItem.setVisible(false);

        if (dbHelper.isFavorite(id))
            favoriteItem.setTitle(getResources().getText(R.string.fav_del));

        // Mark state is judged from the row background, not the mark column: dark gray means
        // unmarked, and any other color means marked.
        int color = ((ColorDrawable) itemView.getBackground()).getColor();

        if (color == darkGrayColor)
            markItem.setTitle(getResources().getText(R.string.mark));
        else
            markItem.setTitle(getResources().getText(R.string.mark_del));

    }


    @Override
    public void onDestroy() {
        // Closes the connection opened in onCreate before the base class tears the activity down.
        dbHelper.close();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The action bar's up button closes this screen; the event is still passed on to the base
        // class.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clear the extra data preference
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Hides the overlay and gives the new cursor to the adapter. An empty result leaves the
        // list empty and shows a long message.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(data);
        if (data.getCount() == 0) {
            uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.highlighted_empty)), "LONG");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Requests every column with no selection or sort order; which rows count as highlighted
        // is decided behind HIGHLIGHTED_URI. initLoader and every restartLoader with id 112 end up
        // here.
        return new CursorLoader(this, BibleProvider.HIGHLIGHTED_URI, null, null, null, null);
    }


    /**
     * Saves the target verse and row position to preferences, because the swatch tap arrives later
     * in onColorSelected with only the swatch view.
     */
    public void showColorPicker(String verID, int position) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verID);
        editor.putInt("ver_position_color", position);
        editor.apply();

        // Inflates a new sheet on each call. Its swatch ids are the ones onColorSelected switches
        // on.
        View colorSheetView = getLayoutInflater().inflate(R.layout.verse_sheet, null);
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(colorSheetView);
        colorSheet.show();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);

    }

    /**
     * Handles a swatch tap on the picker sheet. If the saved keys are missing, the defaults are
     * verse "1" and position 0.
     */
    public void onColorSelected(View view) {
        String verID = prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);

        // The saved position comes from the context menu's adapter position, which includes the
        // header row.
        View itemView = uiHelper.getViewByPosition(position, verseList);

        // Palette colors are read from resources on every call. The int of the chosen color is
        // stored directly as the verse's mark.
        @ColorInt int grayMarkColor = getResources().getColor(R.color.markGray);
        @ColorInt int blueMarkColor = getResources().getColor(R.color.markBlue);
        @ColorInt int greenMarkColor = getResources().getColor(R.color.markGreen);
        @ColorInt int skyBlueMarkColor = getResources().getColor(R.color.markSkyblue);
        @ColorInt int marineBlueMarkColor = getResources().getColor(R.color.markMarineblue);
        @ColorInt int pinkMarkColor = getResources().getColor(R.color.markPink);
        @ColorInt int yellowMarkColor = getResources().getColor(R.color.markYellow);
        @ColorInt int orangeMarkColor = getResources().getColor(R.color.markOrange);
        @ColorInt int violetMarkColor = getResources().getColor(R.color.markViolet);
        @ColorInt int brownMarkColor = getResources().getColor(R.color.markBrown);

        // Every case follows the same pattern: store the color as the mark, then on success fade
        // the row from dark gray to that color and confirm.
        boolean isSet = false;
        int colorResId = view.getId();

        // When the color could not be stored, the background is animated back to dark gray
        switch (colorResId) {
            case R.id.yellow:
                isSet = dbHelper.setMark(verID, yellowMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, yellowMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, yellowMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.gray:
                isSet = dbHelper.setMark(verID, grayMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, grayMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, grayMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.skyblue:
                isSet = dbHelper.setMark(verID, skyBlueMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, skyBlueMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, skyBlueMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.blue:
                isSet = dbHelper.setMark(verID, blueMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, blueMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, blueMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.marineblue:
                isSet = dbHelper.setMark(verID, marineBlueMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, marineBlueMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, marineBlueMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.green:
                isSet = dbHelper.setMark(verID, greenMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, greenMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, greenMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.orange:
                isSet = dbHelper.setMark(verID, orangeMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, orangeMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, orangeMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.brown:
                isSet = dbHelper.setMark(verID, brownMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, brownMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, brownMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.pink:
                isSet = dbHelper.setMark(verID, pinkMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, pinkMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, pinkMarkColor, darkGrayColor, 300, 0);
                break;
            case R.id.violet:
                isSet = dbHelper.setMark(verID, violetMarkColor);
                if (isSet) {
                    uiHelper.animateBackgroundColor(context, itemView, darkGrayColor, violetMarkColor, 300, 0);
                    uiHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    uiHelper.animateBackgroundColor(context, itemView, violetMarkColor, darkGrayColor, 300, 0);
                break;
            // An id outside the palette stores nothing, but the list still reloads and the sheet
            // still closes.
            default:
                break;
        }

        view.setSelected(true);
        // Reloads loader 112 so getView paints the marker with the newly stored mark color.
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, HighlightedActivity.this);

        if (colorSheet != null) {
            colorSheet.dismiss();
        }

    }

}
