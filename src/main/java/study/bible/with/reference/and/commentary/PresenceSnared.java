/*
 * Home screen activity that shows a grid of book names from the content provider, filtered by one
 * of three tabs, and opens a reading screen for the tapped book. selectTab sets bookFilterUri and
 * the tab styling, and each tab click then restarts loader 112 so that onCreateLoader queries that
 * URI and onLoadFinished swaps the new cursor into bookAdapter. Values read from preferences in
 * onCreate (last book, last tab, run count, night mode, exit count, purchase flag, ExtraData)
 * drive the scroll position, the rate dialog, the daily alarm, the exit ad and the screen opened
 * from onResume. An ad load is posted with a seven-second delay and removed again in onPause and
 * onDestroy.
 */
package study.bible.with.reference.and.commentary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

public class PresenceSnared extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set from the last_nt_book string resource in onCreate. selectTab compares lastBook with it
     * and subtracts it for the new-books tab, and a value under 30 hides the tab bar.
     */
    public static int lastNtBook;
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils appHelper = AppUtils.INSTANCE;
    private AppCompatActivity activity;
    private RequestQueue adHandle;
    private Runnable adRunnable;
    private TextView allBooksTab;
    private Uri bookFilterUri;
    private BookCursorAdapter bookAdapter;
    private GridView bookGrid;
    /**
     * Bound in order to viewIds, so "_id" goes into libro_id and "nombre" into libro_name.
     */
    private final String[] columns = {"_id", "nombre"};
    int lastBook;
    /**
     * Stays "nulo" unless the launching intent carries a non-empty "Ref" extra. onCreate counts a
     * run only when it is "Splash" or "IntroActivity".
     */
    private String referrer = "nulo";
    int alarmSet;
    private Context context;
    /**
     * Night-mode value read from "modType" and passed straight to
     * AppCompatDelegate.setDefaultNightMode, where 1 is MODE_NIGHT_NO and 2 is MODE_NIGHT_YES.
     */
    int displayMode;
    int exitCount;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Name of a screen to open once, read from "ExtraData" in onCreate and consumed in onResume.
     */
    private String extraData;
    int runCount;
    private boolean purchased;
    private TextView selectedIdView;
    private TextView selectedNameView;
    private TextView toolbarTitle;
    private SharedPreferences prefs;
    /**
     * Runs the delayed ad load on the main thread; onPause and onDestroy remove adRunnable from
     * it.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private final int[] viewIds = {R.id.libro_id, R.id.libro_name};
    private TextView newBooksTab;
    private TextView oldBooksTab;

    private static class WeakHandler extends Handler {
        public WeakHandler(PresenceSnared activity) {
            new WeakReference<>(activity);
        }
    }

    // Moves to the previous or next tab by clicking it.
    public void switchAdjacentTab(String direction) {
        TextView targetTab;

        // Tab order is all, old, new, then back to all. For example, with OLD_BOOKS_URI selected,
        // "prev" clicks allBooksTab and "next" clicks newBooksTab; any other direction string
        // matches no case and does nothing.
        switch (direction) {
            case "prev":
                // The == checks are identity tests, and they work because selectTab only ever
                // assigns these three constants. A null bookFilterUri falls to the final else and
                // returns.
                if (bookFilterUri == BibleProvider.BOOKS_URI) {
                    targetTab = newBooksTab;
                } else if (bookFilterUri == BibleProvider.OLD_BOOKS_URI) {
                    targetTab = allBooksTab;
                } else if (bookFilterUri == BibleProvider.NEW_BOOKS_URI) {
                    targetTab = oldBooksTab;
                } else {
                    return;
                }
                // performClick runs the tab's own listener, so the tab is saved, restyled and the
                // loader restarted exactly as for a tap.
                targetTab.performClick();
                break;

            case "next":
                if (bookFilterUri == BibleProvider.BOOKS_URI) {
                    targetTab = oldBooksTab;
                } else if (bookFilterUri == BibleProvider.OLD_BOOKS_URI) {
                    targetTab = newBooksTab;
                } else if (bookFilterUri == BibleProvider.NEW_BOOKS_URI) {
                    targetTab = allBooksTab;
                } else {
                    return;
                }
                targetTab.performClick();
                break;
        }
    }

    // Automatically scroll within the grid.
    public void scrollToBook(final GridView g, final int i) {
        // i is treated as one-based. For example, i = 5 selects and checks row 4 and scrolls so
        // that row 2 is at the top over 120 ms, while i = 0 selects nothing and only scrolls.
        g.postDelayed(new Runnable() {
          public void run() {
            if (i > 0) {
              g.setSelection(i - 1);
              g.setItemChecked(i - 1, true);
            } 
            g.smoothScrollToPositionFromTop(i - 3, 0, 120);
          }
        }, 200L);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor that was closed in the meantime is not handed to the adapter, which then keeps
        // its current cursor.
        if (!cursor.isClosed()) {
            bookAdapter.swapCursor(cursor);
        }
    }

    public void selectTab(String str) {
        // An unknown name matches no branch, so the tabs, bookFilterUri and the scroll position
        // all stay as they were.
        if (str.equals("allBooks")) {
            // Only the chosen tab gets the bordered background and yellow text; the other two have
            // their background cleared.
            allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
            newBooksTab.setBackgroundResource(0);
            oldBooksTab.setBackgroundResource(0);
            allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
            // White marks the tabs that are not selected.
            newBooksTab.setTextColor(Color.WHITE);
            oldBooksTab.setTextColor(Color.WHITE);
            bookFilterUri = BibleProvider.BOOKS_URI;
            scrollToBook(bookGrid, lastBook);

        } else if (str.equals("oldBooks")) {
            oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
            newBooksTab.setBackgroundResource(0);
            allBooksTab.setBackgroundResource(0);
            allBooksTab.setTextColor(Color.WHITE);
            newBooksTab.setTextColor(Color.WHITE);
            oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
            bookFilterUri = BibleProvider.OLD_BOOKS_URI;

            // lastBook is used unchanged when it is at most lastNtBook, and otherwise the grid
            // goes to 0. With lastNtBook 39, a lastBook of 12 scrolls to 12 and a lastBook of 45
            // scrolls to 0.
            if (lastBook <= lastNtBook) {
                scrollToBook(bookGrid, lastBook);
            } else {
              scrollToBook(bookGrid, 0);
            }
        } else if (str.equals("newBooks")) {
          newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
          allBooksTab.setBackgroundResource(0);
          oldBooksTab.setBackgroundResource(0);
          allBooksTab.setTextColor(Color.WHITE);
          oldBooksTab.setTextColor(Color.WHITE);
          newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
          bookFilterUri = BibleProvider.NEW_BOOKS_URI;
          // Positions here are offsets past lastNtBook. With lastNtBook 39, a lastBook of 42
          // scrolls to 3, and a lastBook of 12 gives 0; an equal value also gives 0, which only
          // scrolls.
          if (lastBook >= lastNtBook) {
            scrollToBook(bookGrid, lastBook - lastNtBook);
          } else {
            scrollToBook(bookGrid, 0);
          }
        } 
    }

    @Override
    public void onBackPressed() {
        // A confirmation dialog replaces the default back action, so back never finishes the
        // activity directly. Only the Yes and More buttons can leave the app.
        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);
        // It must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
        Button buttonYes = linearLayout.findViewById(R.id.yes);
        Button buttonMore = linearLayout.findViewById(R.id.more);
        Button buttonNo = linearLayout.findViewById(R.id.no);
        dialog.setContentView(linearLayout);
        dialog.show();
        buttonYes.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          // The exit ad is shown only when all four conditions hold: exitCount above zero, a
          // network connection, no purchase, and an application counter above 1. The application
          // object must be a CitiesOffering for the cast to work. Otherwise the app is marked not
          // running, and finishAffinity closes this activity and those below it with the same
          // affinity.
          if (exitCount > 0 && appHelper.isNetworkAvailable(context) && !purchased && ((CitiesOffering) getApplication()).getCounter() > 1) {
            appHelper.showExitAd(exitCount, context);
          } else {
            appHelper.setAppRunning(getApplicationContext(), false);
            finishAffinity();
          }
        }
      });
      buttonMore.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          if (analytics != null) {
            analytics.logEvent(context, "Exit menu", "Button", "More");
          }
          // Opens the exit_url page, then marks the app not running and closes the task's
          // activities just as Yes does.
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse(getString(R.string.exit_url)));
          startActivity(intent);
          appHelper.setAppRunning(getApplicationContext(), false);
          finishAffinity();
        }
      });
      buttonNo.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
        }
      });
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Views are looked up after setContentView. bookGrid must be assigned before selectTab is
        // called further down, because selectTab posts a scroll on it.
        setContentView(R.layout.activity_home);
        context = this;
        activity = this;
        appHelper.setupWindow(this, getWindow());
        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);
        lastNtBook = Integer.parseInt(context.getString(R.string.last_nt_book));
        LinearLayout linearLayout = findViewById(R.id.topMenu);
        // The tab bar is hidden when the last_nt_book count is under 30. The grid still uses
        // whichever filter lastTab restores.
        if (lastNtBook < 30) {
          linearLayout.setVisibility(View.GONE);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = appHelper.getPreferences(context);
        prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        // Defaults to "allBooks". A stored name other than the three tab names leaves
        // bookFilterUri null.
        String lastTab = prefs.getString("lastTab", "allBooks");
        runCount = prefs.getInt("numRun", 0);
        alarmSet = prefs.getInt("isAlarm", 0);
        displayMode = prefs.getInt("modType", 1);
        String verseTime = sharedPreferences.getString("verTime", appHelper.getDefaultVerseTime());
        // The default exit count is the exit_inter string resource parsed as an int, so that
        // resource must hold digits.
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        purchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");
        // Permission results are recomputed on every creation and written to the default
        // preferences. The overlay flag is false below API 23, where Settings.canDrawOverlays does
        // not exist.
        boolean locationAllowed = EasyPermissions.hasPermissions(activity.getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION");
        boolean phoneStateAllowed = EasyPermissions.hasPermissions(activity.getApplicationContext(), "android.permission.READ_PHONE_STATE");
        boolean overlayAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context);
        sharedPreferences.edit().putBoolean("pref_perm_location", locationAllowed).apply();
        sharedPreferences.edit().putBoolean("pref_perm_state", phoneStateAllowed).apply();
        sharedPreferences.edit().putBoolean("pref_perm_overlay", overlayAllowed).apply();
        // With readAgain set to false, the defaults in R.xml.pref are applied only if they have
        // not been applied before.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        prefsEditor = prefs.edit();
        // Applied before the action bar and grid are built. A stored value other than 1 or 2 is
        // passed through unchanged.
        AppCompatDelegate.setDefaultNightMode(displayMode);
        Bundle extras = getIntent().getExtras();
        // A missing or empty "Ref" extra resolves to "nulo", and an intent with no extras keeps
        // the initial "nulo".
        if (extras != null && !extras.isEmpty()) {
          referrer = extras.getString("Ref");
          if (referrer == null || referrer.isEmpty()) {
            referrer = "nulo";
          }
        }
        if (analytics != null) {
          analytics.logScreen(this, "Home");
        }
        // Only launches whose referrer is the splash or intro screen increment numRun, schedule
        // the alarm or may show the rate dialog.
        if (referrer.equals("Splash") || referrer.equals("IntroActivity")) {
          appHelper.registerLaunch(context, analytics, "tool");
          runCount++;
          prefs.edit().putInt("numRun", runCount).apply();
          // The daily alarm is scheduled once: isAlarm is stored as 1 afterwards, and the
          // notification resource must equal "1". verTime is parsed as hours:minutes and rebuilt
          // without padding, so "07:05" becomes "7:5".
          if (alarmSet == 0 && getResources().getString(R.string.notification).equals("1")) {
            String[] arr = verseTime.split(":");
            int nMin = Integer.parseInt(arr[1]);
            int nHr = Integer.parseInt(arr[0]);
            appHelper.scheduleAlarm(1, nHr+":"+nMin, context, "day", "SaidWrong", 1, "verTime");
            prefs.edit().putInt("isAlarm", 1).apply();
          }

          // The rate dialog appears only on eleven specific run counts, from 3 to 38, and only
          // with a network connection. For example, a stored numRun of 4 becomes 5 and qualifies,
          // while a stored 5 becomes 6 and does not.
          if ((runCount == 3 || runCount == 5 || runCount == 7 || runCount == 9 || runCount == 12 || runCount == 15 || runCount == 18 || runCount == 22 || runCount == 27 || runCount == 33 || runCount == 38) && appHelper.isNetworkAvailable(context) && referrer != null && analytics != null) {
            appHelper.showRateDialog(analytics, context, this);
          }
        }
        // Installs the custom title view; toolbarTitle is assigned only inside this block.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
          View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
          toolbarTitle = customNav.findViewById(R.id.toolbar_title);
          ab.setDisplayShowTitleEnabled(false);
          ab.setCustomView(customNav);
          ab.setDisplayShowCustomEnabled(true);
          ab.setElevation(0.0f);
          toolbarTitle.setText(getResources().getString(R.string.app_name));
        }
        bookGrid = findViewById(R.id.librosList);
        bookGrid.setTextFilterEnabled(true);
        // selectTab runs before initLoader so that onCreateLoader already sees the restored filter
        // URI.
        selectTab(lastTab);
        LoaderManager.getInstance(activity).initLoader(112, null, this);
        // The adapter starts with a null cursor. The loader's cursor reaches it later through
        // onLoadFinished.
        bookAdapter = new BookCursorAdapter(this, R.layout.item_book, null, columns, viewIds, 0) {
          // After the superclass binds the cursor columns, the bound name is replaced with
          // appHelper's formatting under the user's chosen name format.
          public View getView(int i, View view, ViewGroup viewGroup) {
            View superReturn = super.getView(i, view, viewGroup);
            TextView bookId = superReturn.findViewById(R.id.libro_id);
            TextView bookName = superReturn.findViewById(R.id.libro_name);
            bookName.setText(appHelper.formatBookName(bookName.getText().toString(), appHelper.getBookNameFormat(context)));
            return superReturn;
          }
        };
        bookGrid.setAdapter(bookAdapter);
        // Each tab listener stores its name as lastTab and updates bookFilterUri through
        // selectTab. Only then does it restart loader 112, so the new query uses the new URI.
        allBooksTab.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            appHelper.animateView(bookGrid, 1000);
            prefsEditor.putString("lastTab", "allBooks").apply();
            selectTab("allBooks");
            LoaderManager.getInstance(activity).restartLoader(112, null, PresenceSnared.this);
          }
        });
        oldBooksTab.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            appHelper.animateView(bookGrid, 1000);
            prefsEditor.putString("lastTab", "oldBooks").apply();
            selectTab("oldBooks");
            LoaderManager.getInstance(activity).restartLoader(112, null, PresenceSnared.this);
          }
        });
        newBooksTab.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            appHelper.animateView(bookGrid, 1000);
            prefsEditor.putString("lastTab", "newBooks").apply();
            selectTab("newBooks");
            LoaderManager.getInstance(activity).restartLoader(112, null, PresenceSnared.this);
          }
        });
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
            selectedIdView = v.findViewById(R.id.libro_id);
            // The book id is read back from the row's libro_id text, so that view must hold a
            // plain integer. The id is saved as lastBook and passed, with the displayed name, to
            // UncleanBenjamite.
            int id = Integer.parseInt(selectedIdView.getText().toString());
            selectedNameView = v.findViewById(R.id.libro_name);
            String bn = selectedNameView.getText().toString();
            prefsEditor.putInt("lastBook", id);
            prefsEditor.apply();
            v.setSelected(true);
            Intent intent = new Intent(PresenceSnared.this, UncleanBenjamite.class);
            intent.putExtra("Book", id);
            intent.putExtra("BookName", bn);
            startActivity(intent);
          }
        });
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            if (analytics != null) {
              analytics.logEvent(context, "Home title", "Click", "Play");
              appHelper.showRateDialog(analytics, context, PresenceSnared.this);
            }
          }
        });

        // Attaches the left/right swipe to the BookGrid
        bookGrid.setOnTouchListener(new ChapterGestureListener(this) {
          @Override
          public void onPrevious() {
            // A swipe goes through the same click path as tapping the neighbouring tab.
            switchAdjacentTab("prev");
          }
          @Override
          public void onNext() {
            switchAdjacentTab("next");
          }
        });

        // The ad load starts seven seconds after onCreate. adRunnable is kept so that onPause and
        // onDestroy can remove it if it has not run yet, and adHandle keeps the returned queue for
        // onDestroy.
        handler.postDelayed(adRunnable = new Runnable() {
          public void run() {
            adHandle = appHelper.loadAd(context);
          }
        }, 7000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.home, menu);
        MenuItem menuNight = menu.findItem(R.id.menu_night);
        menu.findItem(R.id.notes);
        MenuItem menuStore = menu.findItem(R.id.menu_store);
        MenuItem menuVideo = menu.findItem(R.id.menu_video);
        // The store and video items stay visible only when their feature flags are on. The night
        // item shows the day label when displayMode is 2.
        if (!appHelper.isFeatureEnabled(context, "str")) menuStore.setVisible(false);
        if (!appHelper.isFeatureEnabled(context, "vid")) menuVideo.setVisible(false);
        if (displayMode == 2) menuNight.setTitle(getResources().getString(R.string.menu_day));
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks home as inactive, cancels the requests on adHandle tagged with this activity, and
        // removes any pending ad load.
        appHelper.setHomeActive(false, this);
        extraData = null;
        if (adHandle != null) {
          adHandle.cancelAll(this);
        }
        handler.removeCallbacks(adRunnable);
        // The stored ExtraData is blanked so that a later launch does not reopen a screen.
        getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        // Cases that break fall through to the single startActivity at the end with the intent
        // they built. The night, rate, store, video and default cases return early, as does
        // menu_ads when its ids are missing.
        switch (menuItem.getItemId()) {
            case R.id.menu_ads:
                if (analytics != null) {
                  analytics.logEvent(context, "Home menu", "Click", "Remove ads");
                }
                // If either the product id or the merchant id is empty, the remove-ads screen is
                // not opened, though the click is still logged.
                if (getResources().getString(R.string.product_id).equals("") || getResources().getString(R.string.merchant_id).equals("")) {
                  return true;
                }

                intent = new Intent(this, RemoveAdsActivity.class);
                break;

            case R.id.menu_fav:
                if (analytics != null) {
                  analytics.logEvent(context, "Home menu", "Click", "Favorites");
                }
                intent = new Intent(this, RecordWomen.class);
                break;
            case R.id.menu_feedback:
              if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Feedback");
              }
              intent = new Intent("android.intent.action.SEND");
              intent.putExtra("android.intent.extra.EMAIL", new String[]{getResources().getString(R.string.email)});
              intent.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.feedback_title) + ": " + getPackageName());
              intent.setType("message/rfc822");
              // Wrapped in a chooser so that the user picks a mail client. The subject is the
              // feedback title, a colon and the package name.
              intent = Intent.createChooser(intent, getResources().getString(R.string.feedback_client));
              break;
            case R.id.menu_high:
              if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Marked");
              }
              intent = new Intent(this, HighlightedActivity.class);
              break;
            case R.id.menu_more:
              if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "More apps");
              }
              intent = new Intent("android.intent.action.VIEW");
              intent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
              break;

            case R.id.menu_night:
              if (analytics != null) {
                  analytics.logEvent(context, "Home menu", "Click", "Night");
              }
              // Toggles 2 to 1 and 1 to 2, and any other stored value becomes 1. The choice is
              // saved to "modType", and recreate() rebuilds the activity so that the new mode and
              // the menu title take effect.
              if (displayMode == 2) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                displayMode = 1;
              } else if (displayMode == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                displayMode = 2;
              } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                displayMode = 1;
              }
              prefs.edit().putInt("modType", displayMode).apply();
              recreate();
              return true;
            case R.id.menu_notes:
              if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Notes");
              }
              intent = new Intent(this, NotesActivity.class);
              break;

            case R.id.menu_rateus:
              if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Rate Us");
              }
                appHelper.rateApp(context);
                return true;

            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Settings");
                }
                intent = new Intent(this, SettingsActivity.class);
                break;

            case R.id.menu_share:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Share app");
                }
                intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                // The body ends with a store listing link built from this app's package name.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intent.setType("text/plain");
                intent = Intent.createChooser(intent, getResources().getString(R.string.menu_share));
                break;

            case R.id.menu_store:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Store");
                }
                appHelper.openFeature(context, "str");
                return true;

            case R.id.menu_video:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Video");
                }
                appHelper.openFeature(context, "vid");
                return true;

            default:
                return true;
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(adRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // shouldClose is checked in both onStart and onResume. finish() does not return, so the
        // ExtraData block below still runs in the same call.
        if (appHelper.shouldClose(this)) finish();

        // Opens the screen requested through ExtraData
        if (extraData != null && !extraData.equals("")) {
            Intent ai = null;
            // Only the five names below open a screen. Any other value leaves ai null, so both
            // extraData and the stored preference are kept.
            switch (extraData) {
                case "Favorites": ai = new Intent(context, RecordWomen.class); break;
                case "Notes": ai = new Intent(context, NotesActivity.class); break;
                case "Daily":
                    ai = new Intent(context, DarknessSaying.class);
                    ArrayList<String> verse = appHelper.getDailyVerse(context);
                    // getDailyVerse must return at least eight entries, and entries 0, 2, 4, 5, 6
                    // and 7 must parse as integers. An empty list opens the screen without extras.
                    if (verse.size() > 0) {
                        int qt = Integer.parseInt(verse.get(0));
                        String vt = verse.get(1);
                        int bi = Integer.parseInt(verse.get(2));
                        String bn = verse.get(3);
                        int cn = Integer.parseInt(verse.get(4));
                        int vn = Integer.parseInt(verse.get(5));
                        Integer.parseInt(verse.get(6));
                        int di = Integer.parseInt(verse.get(7));
                        ai.putExtra("ChapQuant", qt);
                        ai.putExtra("v_text", vt);
                        ai.putExtra("b_name", bn);
                        ai.putExtra("v_number", vn);
                        ai.putExtra("c_number", cn);
                        ai.putExtra("b_id", bi);
                        ai.putExtra("imgBg", di);
                        ai.putExtra("from", "daily");
                    }
                    break;
                case "Random": ai = new Intent(context, DarknessSaying.class); break;
                case "Settings": ai = new Intent(context, SettingsActivity.class); break;
            }
            if (ai != null) {
                // Cleared both in memory and in the stored preferences before the screen is
                // started, so a later resume does not open it again.
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();
                ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ai);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (appHelper.shouldClose(this)) finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries whatever bookFilterUri holds at load time, with a null projection, selection and
        // sort order. Each tab click's restartLoader calls this again with the new URI.
        return new CursorLoader(activity, bookFilterUri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so no reset cursor stays bound to the
        // grid.
        bookAdapter.swapCursor(null);
    }
}
