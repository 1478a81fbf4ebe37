/*
 * Shows one chapter of a book as a scrollable verse list and handles the actions a reader can take
 * on it. onCreate reads the book, chapter and target verse from the launching intent and starts
 * loader 112. onLoadFinished swaps the loader's cursor into an adapter whose row renderer adds
 * headings, commentaries, notes and highlight colours to each verse. Marking, favouriting and note
 * changes are written to the database, and loader 112 is then restarted so the rows redraw. A
 * chain of ad loaders falls back from one network to the next through a shared attempt counter,
 * and a text-to-speech engine is built in onResume and released in onPause, onStop, onBackPressed
 * and onDestroy.
 */
package study.bible.with.reference.and.commentary;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity is its own search-text listener, which feeds the adapter filter, and its own loader
 * callback for the chapter cursor behind the list.
 */
public class ChapterActivity extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    private ListView verseList;
    private Context appContext;
    private TextView titleView;
    private LinearLayout topMenuLayout;
    private AppCompatActivity activityContext;
    private RelativeLayout loadingLayout;
    private BookCursorAdapter verseAdapter;
    private BottomSheetDialog colorSheet;
    private AdView admobBannerView;
    private WebView bannerWebView;
    private NativeAdLayout fbBannerContainer;
    private NativeBannerAd fbBannerAd;
    private LinearLayout fbNativeAdView;
    private UnifiedNativeAdView admobNativeView;
    private LinearLayout adLayout;
    private MediaView adMediaView;
    private BibleDatabase bibleDb;
    private SpeechProgressListener speechListener;
    private TextToSpeech tts;
    private SharedPreferences prefs;
    /**
     * Becomes true once the speech engine reports successful initialisation. speakVerse and
     * speakChapter do nothing while it is false.
     */
    private boolean ttsReady;
    /**
     * True while the search field is expanded or a query is being typed. While it is set, both
     * speech methods do nothing and the sound icon is shown grey.
     */
    private boolean searching;
    /**
     * The three display switches are read from preferences in onCreate, written back by the toggle
     * methods, and only take effect after recreate() rebuilds the rows.
     */
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    private String bookName;
    private String ttsLanguage;
    private String ttsVoices;
    private String languageKey;
    /**
     * A value of 0 keeps the sizes from the layouts. A positive value becomes the verse text size,
     * and the heading, number, comment and note sizes are offsets from it.
     */
    private int fontSize;
    /**
     * Highest book id that "next" may move to. With the preference default of 0, every move into a
     * following book is refused.
     */
    private int bookTotal;
    /**
     * Background identifier obtained once in onCreate and forwarded to the share-as-image screen.
     */
    private int imageBackground;
    private ImageView numbersIcon, soundIcon, commentsIcon, notesIcon;
    /**
     * Night-mode value passed to AppCompatDelegate.setDefaultNightMode. It defaults to 1 when the
     * preference is absent.
     */
    private int modType;
    private Integer bookId;
    private Integer bookOrder;
    private Integer chapterNumber;
    private Integer chapterCount;
    /**
     * Verse number to scroll to, and in daily mode the verse to highlight. It is 0 when the
     * launching intent carries no "Ver" extra, and 0 disables both behaviours.
     */
    private Integer verseTarget;
    /**
     * The "Daily" extra. A value of 1 saves the reading position, cancels the notification and
     * highlights verseTarget. Any non-zero value makes chapter navigation finish this screen
     * instead of stacking a new one on top.
     */
    private Integer dailyFlag;
    private int colorBlack;
    private int colorPrimary;
    private int colorWhite;
    private int colorYellow;
    /**
     * Colour used for rows whose stored mark is exactly 1. Any other non-zero mark is itself used
     * as the colour.
     */
    private int colorMark;
    /**
     * Shared by the three ad loaders. Each counted failure increments it, and any loader called
     * while it exceeds 6 shows the web banner instead.
     */
    private int adAttempts = 1;
    /**
     * Filled in onResume from integer preferences scaled down by ten. The speech engine receives
     * them as floats during its initialisation.
     */
    private double speechRate, speechPitch;

    // Custom dialog classes
    private final NoteDialog noteDialog = new NoteDialog(this);
    private final FontSizeDialog fontDialog = new FontSizeDialog(this);
    private final ChapterPicker chapterPicker = new ChapterPicker(this);

    /**
     * Cursor columns bound by the adapter. Entry i is copied into the view with id
     * verseViewIds[i], so the two arrays must stay in the same order and have the same length.
     */
    private final String[] verseColumns = new String[]{
            "_id",
            "numero",
            "texto",
            "mark",
            "bis"
    };

    /**
     * Target views for verseColumns, index for index. getView later reads these views back as text
     * to recover the id, number, mark and italic flag of a row.
     */
    private final int[] verseViewIds = new int[]{
            R.id.ver_id,
            R.id.ver_numero,
            R.id.ver_texto,
            R.id.ver_mark,
            R.id.ver_bis
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void loadBannerWebView() {
        if (appUtils.isNetworkAvailable(this)) {
            bannerWebView = findViewById(R.id.iframe_banner);
            if (bannerWebView != null) {
                bannerWebView.setVisibility(LinearLayout.VISIBLE);
                // Hardware layers from KitKat on, software layers before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = bannerWebView.getSettings();
                // Third-party cookies can only be switched on per WebView from Lollipop onward, so
                // older systems skip this call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(bannerWebView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                bannerWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links starting with http, https or market are handed to openUrl, and
                        // returning true stops the banner from navigating itself. Any other
                        // scheme, or a null URL, is left for the WebView to load in place.
                        if ((url != null) && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            appUtils.openUrl(appContext, url);
                            return true;
                        }
                        return false;
                    }
                });
                // The page address is the server_url resource, then "a/", then the package name,
                // then ".banner.html". For a package named p.q it ends in "a/p.q.banner.html".
                bannerWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Binds a loaded native ad into its inflated layout. The sub-views are registered with the ad
     * view first and then filled. setNativeAd is called last, so the SDK sees views that already
     * hold content.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adMediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(adMediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // Without an icon, the first ad image is used in its place. If the image list is empty
        // too, the icon view is left as inflated.
        if (nativeAd.getIcon() == null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body or call-to-action makes that view INVISIBLE rather than GONE, so the
        // layout keeps its shape.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Stops and shuts down the engine and drops the references, so onResume must build a fresh
     * engine. A second call finds null fields and does nothing, which matters because onPause,
     * onStop, onBackPressed and onDestroy all call it.
     */
    private void stopSpeech() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (speechListener != null) {
            speechListener = null;
        }
    }

    /**
     * Lets the anonymous ad listeners below advance the shared counter.
     */
    private void incrementAdAttempts() {
        this.adAttempts++;
    }

    private AdSize createAdSize() {
        // Computes an anchored adaptive banner size for the full screen width, converted from
        // pixels to density-independent units. For example, 1080 px at density 2.75 gives (int)
        // 392.7 = 392 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * First step of the AdMob banner path. A failed load removes the view, counts one attempt and
     * moves on to the Audience Network banner. If AdMob is disabled or adLayout is missing, the
     * Audience Network banner is tried without counting.
     */
    private void loadAdmobBanner() {
        if (this.adAttempts <= 6) {
            if (CitiesOffering.admobEnabled && adLayout != null) {
                AdRequest.Builder request = new AdRequest.Builder();

                // Set the adSize and adUnitId in the AdView.
                admobBannerView = new AdView(this.appContext.getApplicationContext());
                admobBannerView.setAdSize(this.createAdSize());

                admobBannerView.setAdUnitId(getString(R.string.admob_banner));
                adLayout.setGravity(Gravity.CENTER);

                // A location obtained elsewhere is attached to the request when one is present.
                if (CitiesOffering.userLocation != null) {
                    request.setLocation(CitiesOffering.userLocation);
                }

                adLayout.addView(admobBannerView);

                AdRequest requestAd = request.build();
                admobBannerView.loadAd(requestAd);

                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adLayout.removeView(admobBannerView);
                        analytics.logEvent(appContext, "Admob", "Banner", "Error: " + adError.toString());
                        incrementAdAttempts();
                        loadFacebookBanner();
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });
            } else {
                loadFacebookBanner();
            }
        } else {
            loadBannerWebView();
        }

    }

    /**
     * Requests an Audience Network native banner. On error it counts one attempt and moves to the
     * AdMob native path. When that network is switched off, it also counts one attempt and goes to
     * AdMob native.
     */
    private void loadFacebookBanner() {
        if (this.adAttempts <= 6) {
            if (appUtils.isFacebookEnabled(this) && CitiesOffering.facebookEnabled && adLayout != null) {
                fbBannerAd = new NativeBannerAd(this.appContext.getApplicationContext(), getString(R.string.fb_native));
                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                        // Native ad finished downloading all assets
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.logEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adLayout.removeView(fbNativeAdView);
                        incrementAdAttempts();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // A load callback arriving without an ad object is logged and passed on to
                        // AdMob native without counting an attempt.
                        if (fbBannerAd == null) {
                            analytics.logEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adLayout.removeView(fbNativeAdView);
                            loadAdmobNative();
                            return;
                        }
                        // Any earlier view registration is cleared before the newly inflated
                        // layout is registered below.
                        fbBannerAd.unregisterView();

                        fbBannerContainer = findViewById(R.id.native_banner_ad_container);
                        fbBannerContainer.setVisibility(LinearLayout.VISIBLE);

                        // Add the Audience Network ad to the layout
                        LayoutInflater inflater = LayoutInflater.from(ChapterActivity.this);
                        // The row is inflated into native_banner_ad_container, which is a
                        // different view from adLayout.
                        fbNativeAdView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_banner, fbBannerContainer, false);

                        if (fbNativeAdView != null && fbBannerContainer != null) {
                            fbBannerContainer.addView(fbNativeAdView);

                            // Ad icon and text views
                            com.facebook.ads.MediaView adChoices = fbNativeAdView.findViewById(R.id.native_ad_icon);
                            TextView nativeAdTitle = fbNativeAdView.findViewById(R.id.native_ad_title);
                            TextView nativeAdBody = fbNativeAdView.findViewById(R.id.native_ad_body);
                            Button nativeAdCallToAction = fbNativeAdView.findViewById(R.id.native_ad_call_to_action);

                            nativeAdCallToAction.setText(fbBannerAd.getAdCallToAction());

                            nativeAdTitle.setText(fbBannerAd.getAdvertiserName());
                            nativeAdBody.setText(fbBannerAd.getAdBodyText());

                            // Add adOptionsView
                            LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                            // The ad-choices icon is rebuilt for each load. The container is
                            // emptied first, so repeated loads never stack icons.
                            AdOptionsView adOptionsView = new AdOptionsView(ChapterActivity.this, fbBannerAd, fbBannerContainer);
                            adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
                            adOptionsView.setSingleIcon(true);
                            adOptionsView.setIconSizeDp(14);
                            adChoicesContainer.removeAllViews();
                            adChoicesContainer.addView(adOptionsView, 0);

                            // Register the icon, texts and CTA button to listen for clicks.
                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(adChoices);
                            clickableViews.add(nativeAdTitle);
                            clickableViews.add(nativeAdBody);
                            clickableViews.add(nativeAdCallToAction);
                            // The icon view is passed both as the media view and as one of the
                            // clickable views, together with the title, body and call-to-action.
                            fbBannerAd.registerViewForInteraction(fbNativeAdView, adChoices, clickableViews);
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(appContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Native ad impression
                    }
                };

                // Request an ad
                fbBannerAd.loadAd(fbBannerAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
            } else {
                // The network is disabled here, so the step is counted and the chain continues.
                incrementAdAttempts();
                loadAdmobNative();
            }
        } else {
            loadBannerWebView();
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (this.adAttempts <= 6) {
            if (CitiesOffering.admobEnabled && adLayout != null) {
                if (appUtils.getAdmobNativeType(appContext) == 1) {
                    AdLoader adLoader = new AdLoader.Builder(this.appContext.getApplicationContext(), getString(R.string.admob_native))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // Show the ad.
                                    admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_admob_native, null);
                                    bindNativeAd(unifiedNativeAd, admobNativeView);
                                    adLayout.addView(admobNativeView);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(appContext, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(appContext, "Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // Code to be executed when an ad request fails.
                                    adLayout.removeView(admobNativeView);
                                    analytics.logEvent(appContext, "Admob", "Native", "Error: " + adError.toString());
                                    incrementAdAttempts();
                                    loadAdmobBanner();
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                    .build())
                            .build();

                    AdRequest.Builder request = new AdRequest.Builder();
                    if (CitiesOffering.userLocation != null) {
                        request.setLocation(CitiesOffering.userLocation);
                    }
                    AdRequest requestAd = request.build();
                    adLoader.loadAd(requestAd);
                } else {
                    loadAdmobBanner();
                }
            } else {
                incrementAdAttempts();
                loadFacebookBanner();
            }
        } else {
            loadBannerWebView();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // Handles the buttons of the verse color sheet
    public void onColorSelected(View v) {
        String verse_id = prefs.getString("ver_id_color", "1"),
                numero = prefs.getString("ver_number", "1"),
                texto = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0),
                prior_color = prefs.getInt("ver_prior_color", colorWhite),
                color;
        // The stored position counts the list header, so the same position finds the row that was
        // tapped.
        View row = appUtils.getViewByPosition(position, verseList);
        // Text for the share button, in the "Other" format.
        String msg = appUtils.buildShareText(appContext,"Other", bookName, String.valueOf(chapterNumber), numero, texto);

        // Every colour case follows the same pattern. When setMark succeeds, the row animates from
        // its prior colour to the new one over 300 ms and a confirmation is shown. When setMark
        // fails, the row animates from the chosen colour back to the prior one.
        int gray = getResources().getColor(R.color.markGray),
                blue = getResources().getColor(R.color.markBlue),
                green = getResources().getColor(R.color.markGreen),
                skyblue = getResources().getColor(R.color.markSkyblue),
                marineblue = getResources().getColor(R.color.markMarineblue),
                pink = getResources().getColor(R.color.markPink),
                yellow = getResources().getColor(R.color.markYellow),
                orange = getResources().getColor(R.color.markOrange),
                violet = getResources().getColor(R.color.markViolet),
                brown = getResources().getColor(R.color.markBrown);

        switch (v.getId()) {
            case R.id.yellow:
                // The chosen colour is assigned inside the argument list. The result is the same
                // as in the cases that assign color on a line of its own.
                if (bibleDb.setMark(verse_id, color = yellow)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, yellow, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.gray:
                color = gray;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, gray, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.blue:
                color = blue;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, blue, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.marineblue:
                color = marineblue;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, marineblue, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.green:
                if (bibleDb.setMark(verse_id, color = green)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, green, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.skyblue:
                color = skyblue;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, skyblue, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.pink:
                color = pink;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, pink, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.violet:
                color = violet;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, violet, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.orange:
                color = orange;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, orange, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.brown:
                color = brown;
                if (bibleDb.setMark(verse_id, color)) {
                    appUtils.animateBackgroundColor(appContext, row, prior_color, color, 300, dailyFlag);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackgroundColor(appContext, row, brown, prior_color, 300, dailyFlag);
                }
                break;
            case R.id.btn_share:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Share");
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                break;
            case R.id.btn_favorites:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Bottom menu", "Favorites");
                }
                // toggleFavorite returns true when the verse became a favourite and false when it
                // was removed, which decides the message.
                if(bibleDb.toggleFavorite(verse_id)) {
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                break;
            case R.id.btn_copy:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Only the bare verse text is copied here. The context-menu copy uses the
                    // formatted share text instead.
                    clipboard.setText(texto);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                break;
            case R.id.btn_img:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Share as img");
                }
                Intent share_as_img = new Intent(this.appContext, DarknessSaying.class);
                share_as_img.putExtra("ChapQuant", chapterCount);
                share_as_img.putExtra("v_text", texto);
                share_as_img.putExtra("b_name", bookName);
                // numero is the stored verse number as a string. It falls back to "1" when the
                // preference was never written.
                share_as_img.putExtra("v_number", Integer.parseInt(numero));
                share_as_img.putExtra("c_number", chapterNumber);
                share_as_img.putExtra("b_id", bookId);
                share_as_img.putExtra("imgBg", imageBackground);
                share_as_img.putExtra("ref", "Verses");
                share_as_img.putExtra("from", "verse");
                // The current time is used as the intent action, so every launch gets a distinct
                // action string.
                share_as_img.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(share_as_img);
                break;
            case R.id.btn_note:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Bottom menu", "Notes");
                }
                noteDialog.show(Integer.parseInt(verse_id));
                break;
        }
        v.setSelected(true);
        // invalidate the list
        LoaderManager.getInstance(activityContext).restartLoader(112, null, this);
        if (this.colorSheet != null) {
            this.colorSheet.dismiss();
        }
    }

    /**
     * A tap while the engine is speaking only stops it. Otherwise it queues the reference ("book
     * chapter verse"), one second of silence, and the verse. Only the verse carries an utterance
     * id, so SpeechProgressListener.onDone resets the icon colour when the verse ends. A
     * low-volume warning is shown, but it does not prevent speaking.
     */
    public void speakVerse(String msg, String numero) {
        if (appUtils.isVolumeLow(appContext)) {
            appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        if (ttsReady && !searching) {
            HashMap<String, String> speechParams = new HashMap<>();
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else if (tts != null) {
                tts.speak(bookName + " " + chapterNumber + " " + numero, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                tts.speak(msg, TextToSpeech.QUEUE_ADD, speechParams);
                // A black icon means speech is running. onDone, or the next tap, turns it back to
                // the primary colour.
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(null, TextToSpeech.QUEUE_FLUSH, speechParams);
            }
        }
    }

    /**
     * Flips the number display, stores it, and recreates the activity so that onCreate and every
     * row read the new value.
     */
    public void toggleNumbers() {
        showNumbers = !showNumbers;
        if (!showNumbers) {
            numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showNumbers", showNumbers).apply();
        recreate();
    }

    /**
     * Opens the neighbouring chapter as a new instance of this screen and records it under the key
     * "last" + book name. "prev" on chapter 1 moves to the last chapter of the previous book, and
     * stops at book 0. "next" on the last chapter moves to chapter 1 of the next book, and stops
     * beyond bookTotal. Any other argument, and both boundary cases, return without starting
     * anything or applying a transition.
     */
    public void navigateChapter(String nav) {
        int anim_in = R.anim.slide_in_left;
        int anim_out = R.anim.slide_out_right;
        Intent intent;
        SharedPreferences.Editor preferences;
        switch (nav) {
            case "prev":
                // Speech is only stopped here, not shut down. The engine is released in onPause or
                // onStop when this screen leaves the foreground.
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                // First chapter of the book: go to the last chapter of the previous book
                if (chapterNumber == 1) {
                    // For example, chapter 1 of book 5 fetches book 4's name and chapter count N
                    // from the database and opens book 4 at chapter N, with N also passed as the
                    // chapter total.
                    int prev_book = bookId - 1,
                            ch_count;
                    if (prev_book == 0) {
                        return;
                    }
                    // The database name is localised with the current language key, and that
                    // localised name is used both as the preference key suffix and as the title of
                    // the next screen.
                    String prevBookName = appUtils.localizeText(bibleDb.getBookName(prev_book), languageKey);
                    ch_count = bibleDb.getChapterCount(prev_book);
                    preferences = prefs.edit();
                    preferences.putString("last" + prevBookName, String.valueOf(ch_count));
                    preferences.apply();
                    intent = new Intent(this, ChapterActivity.class);
                    intent.putExtra("Book", prev_book);
                    intent.putExtra("Chap", ch_count);
                    intent.putExtra("ChapQuant", ch_count);
                    intent.putExtra("BookName", prevBookName);
                    // In daily mode this screen is finished before the new one starts, so back
                    // does not return to it.
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                } else {
                    preferences = prefs.edit();
                    // For example, chapter 3 stores "2" under "last" + bookName and opens chapter
                    // 2 of the same book.
                    preferences.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    preferences.apply();
                    intent = new Intent(this, ChapterActivity.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber - 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                }
                break;
            case "next":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                anim_in = R.anim.slide_in_right;
                anim_out = R.anim.slide_out_left;
                // The Integer objects are compared by value with equals. Comparing with == would
                // compare boxed references instead.
                if (chapterNumber.equals(chapterCount)) {
                    int next_book = bookId + 1,
                            n_ch_count;
                    if (next_book > bookTotal) {
                        return;
                    }
                    // Moving into a new book always lands on chapter 1, which is what gets stored,
                    // and the new book's chapter total is looked up for the extras.
                    String nextBookName = appUtils.localizeText(bibleDb.getBookName(next_book), languageKey);
                    n_ch_count = bibleDb.getChapterCount(next_book);
                    preferences = prefs.edit();
                    preferences.putString("last" + nextBookName, String.valueOf(1));
                    preferences.apply();
                    intent = new Intent(this, ChapterActivity.class);
                    intent.putExtra("Book", next_book);
                    intent.putExtra("Chap", 1);
                    intent.putExtra("ChapQuant", n_ch_count);
                    intent.putExtra("BookName", nextBookName);
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                } else {
                    preferences = prefs.edit();
                    preferences.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    preferences.apply();
                    intent = new Intent(this, ChapterActivity.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber + 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                }
                break;
            default:
                return;
        }
        // Reached only after a chapter was opened. prev slides in from the left and next from the
        // right.
        overridePendingTransition(anim_in, anim_out);
    }

    /**
     * Reads the whole chapter from the given cursor. It queues "book chapter", a one-second pause,
     * then each verse's texto column followed by 800 ms of silence. A tap while speaking stops
     * speech instead. The cursor is only read, never closed, because it belongs to the adapter.
     */
    public void speakChapter(Cursor chapter) {
        if (this.analytics != null) {
            this.analytics.logEvent(this.appContext, "Chapter", "TTS", bookName + " " + chapterNumber);
        }
        if (appUtils.isVolumeLow(appContext)) {
            appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        if (ttsReady && !searching) {
            HashMap<String, String> speechParams = new HashMap<>();
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                if (chapter != null) {
                    if (!chapter.isClosed()) {
                        // A cursor with no rows speaks only the title, and a closed cursor stops
                        // after the title.
                        if (chapter.moveToFirst()) {
                            do {
                                String verse = chapter.getString(chapter.getColumnIndex("texto"));
                                // Every verse carries the utterance id, so onDone fires after each
                                // verse, not only after the last one.
                                tts.speak(verse, TextToSpeech.QUEUE_ADD, speechParams);
                                tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                            } while (chapter.moveToNext());
                        }
                        tts.speak(null, TextToSpeech.QUEUE_FLUSH, speechParams);
                    }
                }
            }
        }
    }

    /**
     * Same flow as toggleNumbers, for commentaries.
     */
    public void toggleComments() {
        showComments = !showComments;
        if (!showComments) {
            commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showComments", showComments).apply();
        recreate();
    }

    /**
     * Same flow as toggleNumbers, for cross-reference notes.
     */
    public void toggleNotes() {
        showNotes = !showNotes;
        if (!showNotes) {
            notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showNotes", showNotes).apply();
        recreate();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        // Both context fields point at this activity. The ad and analytics code uses appContext,
        // and the loader restarts use activityContext.
        this.appContext = this;
        this.activityContext = this;
        ActionBar actionBar = getSupportActionBar();
        this.appUtils.setupWindow(appContext, getWindow());
        topMenuLayout = findViewById(R.id.menuTop);
        adLayout = findViewById(R.id.adLayout);
        this.appUtils.prepareActivity(this);
        imageBackground = appUtils.getBackgroundId(appContext);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The action-bar title is a custom inflated view. titleView is used later in onCreate
            // without a null check.
            View v = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
            titleView = v.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Get book and verse preferences
        prefs = appUtils.getPreferences(appContext);
        // Preference defaults: night mode 1, font size 0, book total 0, and all three display
        // switches on.
        modType = prefs.getInt("modType", 1);
        languageKey = appUtils.getLanguageKey(appContext);
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        int shortcutInstalled = prefs.getInt("ShorcutInstalled", 0);

        // launchCount is a static counter that grows with each chapter screen created. From the
        // second one on, a shortcut is offered if the stored shortcut version differs from the
        // current one and the launcher accepts shortcuts.
        CitiesOffering.launchCount++;
        if (CitiesOffering.launchCount >= 2 && shortcutInstalled != appUtils.getShortcutVersion(appContext) && appUtils.canAddShortcut(appContext)) {
            appUtils.offerShortcut(appContext, this.analytics);
        }

        if (this.analytics != null) {
            this.analytics.logScreen(this, "Verses");
        }

        LinearLayout footer = findViewById(R.id.footer);
        LinearLayout container = findViewById(R.id.contenido);

        // Ads load only with a network and when neither noBanner nor isPurchased is set. Type 1
        // starts with the Audience Network banner. Type 0 does the same, but first empties and
        // hides the footer, since that banner draws into its own container. Type 2 starts with
        // AdMob native and type 3 with the web banner. Any other value loads nothing.
        if (appUtils.isNetworkAvailable(appContext) && !noBanner && !isPurchased) {
            int banners = appUtils.getAdType(this);
            switch (banners) {
                case 1:
                    loadFacebookBanner();
                    break;
                case 0:
                    if (adLayout != null) {
                        adLayout.removeAllViews();
                        footer.setVisibility(View.GONE);
                        container.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookBanner();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadBannerWebView();
                    break;
            }
        }

        // When ads are off, the footer is removed and the content padding reserved for it is
        // cleared.
        if (noBanner || isPurchased) {
            footer.setVisibility(View.GONE);
            container.setPadding(0, 0, 0, 0);
        }

        colorWhite = getResources().getColor(R.color.colorWhite);
        colorBlack = getResources().getColor(R.color.colorBlack);
        colorMark = getResources().getColor(R.color.colorMark);
        colorPrimary = getResources().getColor(R.color.colorPrimary);
        colorYellow = getResources().getColor(R.color.colorYellow);

        // Applied after the preferences are read. This changes the default for the whole app, not
        // only for this screen.
        AppCompatDelegate.setDefaultNightMode(modType);

        // Get extras
        Bundle extras = getIntent().getExtras();
        // Every later line that touches verseList or verseAdapter depends on these extras. Missing
        // int extras read as 0 and a missing book name as null.
        if (extras != null) {
            bookId = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            verseTarget = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            dailyFlag = extras.getInt("Daily");

            // Only the daily entry point records the reading position and book, and cancels the
            // notification that opened this screen.
            if (dailyFlag == 1) {
                SharedPreferences.Editor preferences = prefs.edit();
                preferences.putString("last"+bookName, String.valueOf(chapterNumber));
                preferences.putInt("lastBook", bookId);
                preferences.apply();
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(SaidWrong.NOTIFICATION_ID);
                }
            }

            verseList = findViewById(android.R.id.list);
            verseList.setTextFilterEnabled(true);

            // This layout covers the content root until the first cursor arrives, and onLoadFinished hides it
            // then.
            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

            // The same spinner is set as the list's empty view and also centred at 100x100 px
            // inside loadingLayout.
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            progressBar.setIndeterminate(true);
            verseList.setEmptyView(progressBar);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(progressBar, params);

            ViewGroup rootView = findViewById(android.R.id.content);
            // The overlay is added on top of the whole content root, so it hides the list until
            // onLoadFinished makes it invisible.
            rootView.addView(loadingLayout);

            // Prepare the loader. Either re-connect with an existing one,
            // or start a new one.
            LoaderManager.getInstance(this).initLoader(112, null, this);

            // Opened here and closed only in onDestroy. The row renderer queries it for every row
            // drawn.
            bibleDb = new BibleDatabase(this);
            bibleDb.open();

            titleView.setText(bookName + " " + chapterNumber);

            // Set the book order
            bookOrder = bibleDb.getBookOrder(bookId);

            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);

            TextView ch = new TextView(this);
            ch.setText(bookName + " " + chapterNumber);
            // With fontSize 18 the heading is 18 + 13 = 31. With the default 0 it is a fixed 34.
            ch.setTextSize(fontSize > 0 ? fontSize + 13 : 34);
            ch.setTextColor(getResources().getColor(R.color.colorPrimary));
            ch.setPadding(this.appUtils.dpToPx(appContext, 15), this.appUtils.dpToPx(appContext, 15), 0, this.appUtils.dpToPx(appContext, 15));
            ch.setGravity(Gravity.START);

            // A new header has no layout params yet, so AbsListView params are created. The list
            // requires that type for its child rows.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) header.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Top padding of 10dp
            header.setPadding(0, this.appUtils.dpToPx(appContext, 10), 0, 0);
            header.setLayoutParams(layoutParams);
            header.addView(ch);
            // The header is not selectable. It occupies list position 0, so every verse position
            // is shifted up by one.
            verseList.addHeaderView(header, null, false);
            ch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chapterPicker.show(bookId, chapterCount, bookName);
                }
            });

            // Rows are bound from the cursor by the superclass, and then the bound text views are
            // read back to compute everything else in the row.
            verseAdapter = new BookCursorAdapter(
                    this,
                    R.layout.item_verse,
                    null,
                    verseColumns,
                    verseViewIds,
                    0) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View v = super.getView(position, convertView, parent);

                    TextView verse_id = v.findViewById(R.id.ver_id),
                             verse_tex = v.findViewById(R.id.ver_texto),
                             verse_num = v.findViewById(R.id.ver_numero),
                             verse_mark = v.findViewById(R.id.ver_mark),
                             verse_bis = v.findViewById(R.id.ver_bis),
                             verse_com = v.findViewById(R.id.ver_com),
                             verse_nota = v.findViewById(R.id.ver_nota),
                             verse_head = v.findViewById(R.id.ver_head);
                    ImageView menu = v.findViewById(R.id.ver_menu),
                            share_fb = v.findViewById(R.id.share_fb);

                    // The raw, possibly HTML, text is kept in textContent for the share message,
                    // while the view shows the rendered form.
                    String textContent = String.valueOf(verse_tex.getText());
                    Spanned renderedText = Html.fromHtml(textContent);
                    verse_tex.setText(renderedText);
                    menu.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    share_fb.setColorFilter(getResources().getColor(R.color.colorFB));

                    // The mark column is "0" for an unmarked verse, "1" for the default mark
                    // colour, or a stored colour value. The bis column is "1" for verses drawn in
                    // italics.
                    String mark = String.valueOf(verse_mark.getText()),
                            isBis = String.valueOf(verse_bis.getText());
                    // Both values come from cursor columns bound by super.getView, so they must be
                    // numeric.
                    int numero = Integer.parseInt(verse_num.getText().toString()),
                            id = Integer.parseInt(verse_id.getText().toString());

                    // Built for every row so that the share button's click handler has the message
                    // ready.
                    String msgP = appUtils.buildShareText(appContext,"FB", bookName, String.valueOf(chapterNumber), String.valueOf(numero), textContent);

                    // Headings, commentaries and notes are each switched on by a string resource
                    // equal to "1". The database is queried for each row only when its switch is
                    // on.
                    if (getResources().getString(R.string.headers).equals("1")) {
                        String headline = bibleDb.getHeadline(bookOrder, chapterNumber, numero);
                        if (headline != null) {
                            verse_head.setVisibility(View.VISIBLE);
                            verse_head.setText(headline);
                            if (fontSize > 0) {
                                verse_head.setTextSize(fontSize + 3);
                            }
                        } else {
                            verse_head.setVisibility(View.GONE);
                        }
                    } else {
                        verse_head.setVisibility(View.GONE);
                    }

                    if (getResources().getString(R.string.commentaries).equals("1")) {
                        verse_com.setMovementMethod(ClickableLinkMovement.getInstance());
                        String comment = bibleDb.getComment(bookOrder, chapterNumber, numero);
                        if (comment != null && showComments) {
                            verse_com.setVisibility(View.VISIBLE);
                            verse_com.setText(Html.fromHtml(comment));
                            if (fontSize > 0) {
                                // Comments and notes are drawn four points smaller than the verse
                                // text. With fontSize 18 they are 14.
                                verse_com.setTextSize(fontSize - 4);
                            }
                        } else {
                            verse_com.setVisibility(View.GONE);
                        }
                    } else {
                        verse_com.setVisibility(View.GONE);
                    }

                    if (getResources().getString(R.string.verse_notes).equals("1")) {
                        String note = bibleDb.getNote(bookOrder, chapterNumber, numero);
                        if (note != null && showNotes) {
                            verse_nota.setVisibility(View.VISIBLE);
                            // Only the part of the note before the first "|" is shown. A note with
                            // no "|" is shown whole.
                            final String[] key = note.split("\\|");
                            verse_nota.setText(key[0]);
                            if (fontSize > 0) {
                                verse_nota.setTextSize(fontSize - 4);
                            }
                        } else {
                            verse_nota.setVisibility(View.GONE);
                        }
                    } else {
                        verse_nota.setVisibility(View.GONE);
                    }

                    // In daily mode the target verse is drawn inverted, but only while it has no
                    // mark. A marked target keeps its mark colour.
                    if((dailyFlag == 1) && (numero == verseTarget) && mark.equals("0")) {
                        v.setBackgroundColor(colorPrimary);
                        verse_tex.setTextColor(colorWhite);
                        verse_num.setTextColor(colorYellow);
                        menu.setColorFilter(colorYellow);
                        share_fb.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        v.setBackgroundColor(colorWhite);
                        verse_tex.setTextColor(colorBlack);
                        verse_num.setTextColor(colorPrimary);
                        menu.setColorFilter(colorPrimary);
                        share_fb.setColorFilter(getResources().getColor(R.color.colorFB));
                        // For example, mark "1" becomes colorMark, mark "0" keeps white, and any
                        // other number is taken as the colour itself.
                        int n_mark = Integer.parseInt(mark);

                        if (n_mark == 1) {
                            n_mark = colorMark;
                        }
                        v.setBackgroundColor(mark.equals("0") ? colorWhite : n_mark);
                    }

                    // The typeface is set in both branches because recycled rows may carry the
                    // previous row's style.
                    if (isBis.equals("1")) {
                        verse_tex.setTypeface(null, Typeface.ITALIC);
                    } else {
                        verse_tex.setTypeface(null, Typeface.NORMAL);
                    }
                    if (fontSize > 0) {
                        verse_num.setTextSize(fontSize + 2);
                        verse_tex.setTextSize(fontSize);
                    }
                    // INVISIBLE keeps the number's width, so the verse text stays aligned. The
                    // value changes only through recreate, so rows never need switching back.
                    if (!showNumbers) {
                        verse_num.setVisibility(View.INVISIBLE);
                    }

                    // The verse id is copied into a final local so the click listener can open
                    // that verse's note.
                    final int note_id = id;
                    verse_nota.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noteDialog.show(note_id);
                        }
                    });

                    menu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContextMenu(v);
                        }
                    });

                    share_fb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (analytics != null) {
                                analytics.logEvent(appContext, "Verse", "Menu", "Facebook");
                            }
                            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                            builder.setQuote(msgP);
                            // The quote is accompanied by a link to the app's store listing, with
                            // referrer parameters that name this package.
                            builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                            ShareLinkContent content = builder.build();
                            ShareDialog shareDialog = new ShareDialog(ChapterActivity.this);
                            shareDialog.show(content);
                        }
                    });

                    return v;
                }
            };

            // Set the list adapter
            verseList.setAdapter(verseAdapter);

            // Scroll to the selected verse
            if (verseTarget != 0) {
                verseList.post(new Runnable() {
                    @Override
                    public void run() {
                        verseList.setSelection(verseTarget);
                    }
                });
            }

            // Navigation listeners
            ImageView home = findViewById(R.id.home);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChapterActivity.this, PresenceSnared.class);
                    startActivity(intent);
                }
            });

            ImageView prev = findViewById(R.id.prev),
                    next = findViewById(R.id.next);
            // The arrows turn grey at the very first and very last chapter, but stay clickable.
            // navigateChapter itself refuses the move.
            prev.setColorFilter(bookId == 1 && chapterNumber.equals(1) ? getResources().getColor(R.color.colorGray) : getResources().getColor(R.color.colorPrimary));
            next.setColorFilter(bookId == bookTotal && chapterNumber.equals(chapterCount) ? getResources().getColor(R.color.colorGray) : getResources().getColor(R.color.colorPrimary));
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("prev");
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("next");
                }
            });

            soundIcon = findViewById(R.id.sound);
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Speaks from whatever cursor the adapter currently holds.
                    speakChapter(verseAdapter.getCursor());
                }
            });

            commentsIcon = findViewById(R.id.comments);
            // Icons for disabled features are removed. Enabled ones show the primary colour when
            // on and black when off.
            if (getResources().getString(R.string.commentaries).equals("0")) {
                commentsIcon.setVisibility(View.GONE);
            } else {
                commentsIcon.setColorFilter(showComments ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
                commentsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleComments();
                    }
                });
            }

            notesIcon = findViewById(R.id.notes);
            if (getResources().getString(R.string.verse_notes).equals("0")) {
                notesIcon.setVisibility(View.GONE);
            } else {
                notesIcon.setColorFilter(showNotes ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
                notesIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotes();
                    }
                });
            }

            numbersIcon = findViewById(R.id.numbers);
            numbersIcon.setColorFilter(showNumbers ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
            numbersIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNumbers();
                }
            });

            ImageView text = findViewById(R.id.text);
            text.setColorFilter(getResources().getColor(R.color.colorPrimary));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Chapter", "Click", "Font");
                    }
                    fontDialog.show(verseTarget, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
                }
            });

            // Registering the list lets a long-press, or openContextMenu from a row's menu icon,
            // build the verse context menu.
            registerForContextMenu(verseList);
            verseList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView a, final View v, int position, long id) {

                        // Tapping a row toggles its mark. An unmarked verse opens the colour sheet
                        // with the row's current background. A marked verse is cleared to 0 and
                        // faded to white.
                        RelativeLayout container = v.findViewById(R.id.ver_holder);
                        TextView verse_id = container.findViewById(R.id.ver_id);
                        TextView verse_mark = container.findViewById(R.id.ver_mark),
                                verse_tex = container.findViewById(R.id.ver_texto),
                                verse_num = container.findViewById(R.id.ver_numero);

                        String verID = String.valueOf(verse_id.getText()),
                                mark = String.valueOf(verse_mark.getText()),
                                msg = String.valueOf(verse_tex.getText()),
                                num = String.valueOf(verse_num.getText());

                        // Rows are always painted with setBackgroundColor in getView, so their
                        // background is a ColorDrawable.
                        int color = ((ColorDrawable) v.getBackground()).getColor();
                        if (mark.equals("0")) {
                            // position counts the header row. onColorSelected later passes the same
                            // value to getViewByPosition, so both sides must keep counting the
                            // header.
                            showVerseColorSheet(verID, position, color, num, msg);
                        } else {
                            bibleDb.setMark(verID, 0);
                            appUtils.animateBackgroundColor(appContext, container, color, colorWhite, 300, dailyFlag);
                            appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                        }
                        v.setSelected(true);
                        // Invalidate the list
                        LoaderManager.getInstance(activityContext).restartLoader(112, null, ChapterActivity.this);
                    }
                }
            );
        }

        // Set a CursorFilter for the book adapter
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            // Runs for each search change. An empty or null query keeps the current cursor. A
            // single character reloads the whole chapter. Two or more characters search within
            // this book and chapter. For example, "a" shows every verse and "lo" shows only
            // matching verses.
            public Cursor runQuery(CharSequence constraint) {
                if (constraint != null && constraint.length() != 0) {
                    if (constraint.length() > 1) {
                        return(bibleDb.searchVerses(bookId, chapterNumber, constraint.toString()));
                    } else {
                        return(bibleDb.getVerses(bookId, chapterNumber));
                    }
                }
                return (verseAdapter.getCursor());
            }
        });

        // Tapping the title opens the chapter picker for the current book, just like tapping the
        // list heading.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapterPicker.show(bookId, chapterCount, bookName);
            }
        });

        // Gestures on the list move between chapters and show or hide the top menu bar.
        verseList.setOnTouchListener(new ChapterGestureListener(this) {
            @Override
            public void onShowMenu() {
                topMenuLayout.setVisibility(LinearLayout.VISIBLE);
            }

            @Override
            public void onNext() {
                navigateChapter("next");
            }

            @Override
            public void onPrevious() {
                navigateChapter("prev");
            }

            @Override
            public void onHideMenu() {
                topMenuLayout.setVisibility(LinearLayout.GONE);
            }
        });
    }

    /**
     * The chosen verse is stored in preferences before the sheet is shown. onColorSelected runs from
     * the sheet's buttons and reads the id, position, prior color, number and text back from those
     * keys, not from fields.
     */
    public void showVerseColorSheet(String verID, int position, int color, String num, String msg) {
        // Written with apply, which updates the in-memory preferences at once, so onColorSelected
        // can read them back as soon as a button is tapped.
        SharedPreferences.Editor pref = prefs.edit();
        pref.putString("ver_id_color", verID);
        pref.putInt("ver_position_color", position);
        pref.putInt("ver_prior_color", color);
        pref.putString("ver_number", num);
        pref.putString("ver_text", msg);
        pref.apply();

        View sheetView;
        // Lollipop and later get verse_sheet, and older versions get verse_sheet_low.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sheetView = getLayoutInflater().inflate(R.layout.verse_sheet, null);
        } else {
            sheetView = getLayoutInflater().inflate(R.layout.verse_sheet_low, null);
        }
        // The field keeps the sheet so that onColorSelected can dismiss it.
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(sheetView);
        colorSheet.show();
    }

    @Override
    public void onBackPressed() {
        // The slide-out transition is set before the activity finishes, and speech is released
        // first.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        stopSpeech();
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        inflater.inflate(R.menu.verse_context, menu);

        // Hide some menu wrappers if preferences say so
        MenuItem fav = menu.findItem(R.id.fav),
                 mark = menu.findItem(R.id.mark),
                 whats = menu.findItem(R.id.whats),
                 note = menu.findItem(R.id.note);

        RelativeLayout container = (RelativeLayout) info.targetView;
        TextView verse_id = container.findViewById(R.id.ver_id);
        String verID = String.valueOf(verse_id.getText());

        // The note entry is hidden when verse notes are switched off by resource.
        if (getResources().getString(R.string.verse_notes).equals("0")) {
            note.setVisible(false);
        }

        // The messaging share entry appears only when its app is installed.
        if (appUtils.isWhatsAppInstalled(appContext)) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }

        // For a verse that is already a favourite, the favourite entry is relabelled as a removal.
        if (bibleDb.isFavorite(verID)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }

        // A white background is taken to mean unmarked, so the entry says mark. Any other colour
        // makes it say remove mark.
        int color = ((ColorDrawable) container.getBackground()).getColor();
        if (color == colorWhite) {
            mark.setTitle(getResources().getText(R.string.mark));
        } else {
            mark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        RelativeLayout container = (RelativeLayout) info.targetView;
        TextView verse_id = container.findViewById(R.id.ver_id),
                verse_mark = container.findViewById(R.id.ver_mark),
                verse_tex = container.findViewById(R.id.ver_texto),
                verse_num = container.findViewById(R.id.ver_numero),
                verse_bis = container.findViewById(R.id.ver_bis);

        String verID = String.valueOf(verse_id.getText()),
               mark = String.valueOf(verse_mark.getText()),
               msg = String.valueOf(verse_tex.getText()),
               num = String.valueOf(verse_num.getText());
        String msgFB = appUtils.buildShareText(appContext,"FB", bookName, String.valueOf(chapterNumber), num, msg);
        String msgP = appUtils.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), num, msg);
        String msgW = appUtils.buildShareText(appContext, "WA", bookName, String.valueOf(chapterNumber), num, msg);

        switch(item.getItemId()) {
            case R.id.listen:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Listen");
                }
                speakVerse(msg, num);
                return true;
            case R.id.mark:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Mark");
                }
                int color = ((ColorDrawable) container.getBackground()).getColor();
                // Same toggle as a row tap, except the fade-out is given 0 instead of dailyFlag.
                if (mark.equals("0")) {
                    showVerseColorSheet(verID, position, color, num, msg);
                } else {
                    bibleDb.setMark(verID, 0);
                    appUtils.animateBackgroundColor(appContext, container, color, colorWhite, 300, 0);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // invalidate the list
                LoaderManager.getInstance(activityContext).restartLoader(112, null, this);
                return true;
            case R.id.face:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Facebook");
                }
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                builder.setQuote(msgFB);
                builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                ShareLinkContent content = builder.build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content);
                return true;
            case R.id.whats:
                if (this.appUtils.isWhatsAppInstalled(this.appContext)) {
                    try {
                        if (this.analytics != null) {
                            this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent waIntent = new Intent();
                        waIntent.setAction(Intent.ACTION_SEND);
                        // The intent is limited to the messaging app's package. If no activity
                        // accepts it, the exception is ignored and nothing happens.
                        waIntent.setPackage("com.whatsapp");
                        waIntent.putExtra(Intent.EXTRA_TEXT, msgW);
                        waIntent.setType("text/plain");
                        startActivity(waIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            case R.id.fav:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Favorites");
                }
                if(bibleDb.toggleFavorite(verID)) {
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                // invalidate the list
                LoaderManager.getInstance(activityContext).restartLoader(112, null, this);
                return true;
            case R.id.note:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Notes");
                }
                noteDialog.show(Integer.parseInt(verID));
                return true;
            case R.id.share_as_img:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Share with img");
                }
                Intent share_as_img = new Intent(this.appContext, DarknessSaying.class);
                share_as_img.putExtra("ChapQuant", chapterCount);
                share_as_img.putExtra("v_text", msg);
                share_as_img.putExtra("b_name", bookName);
                share_as_img.putExtra("v_number", Integer.parseInt(num));
                share_as_img.putExtra("c_number", chapterNumber);
                share_as_img.putExtra("b_id", bookId);
                share_as_img.putExtra("imgBg", imageBackground);
                share_as_img.putExtra("ref", "Verses");
                share_as_img.putExtra("from", "verse");
                share_as_img.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(share_as_img);
                return true;
            case R.id.copy:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Unlike the sheet's copy button, this copies the formatted share text.
                    clipboard.setText(msgP);
                    appUtils.showMessage(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.share:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Menu", "Share");
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, msgP);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chapter, menu);
        inflater.inflate(R.menu.chapter_lists, menu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The hint is the search_verse string, then the book name and chapter, then "...". For
        // book name B and chapter 2 it ends in "B 2...".
        String query = getResources().getString(R.string.search_verse) + " " + bookName + " " + chapterNumber + "...";
        searchView.setQueryHint(query);
        // If the search service is missing, the listener is not attached, so typing does not
        // filter the list.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        menu.findItem(R.id.notes);
        MenuItem comments = menu.findItem(R.id.comen);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem numbers = menu.findItem(R.id.numbers);
        if (showComments) {
            comments.setTitle(getResources().getString(R.string.menu_hide_com));
        }
        if (showNotes) {
            note.setTitle(getResources().getString(R.string.menu_hide_note));
        }
        if (showNumbers) {
            numbers.setTitle(getResources().getString(R.string.hide_num));
        }
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Click", "Search");
                }
                // Expanding search turns speech off until the field collapses.
                searching = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the search state, and the reload replaces any filtered cursor
                // with the full chapter.
                searching = false;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                // invalidate the list
                LoaderManager.getInstance(activityContext).restartLoader(112, null, ChapterActivity.this);
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases speech, each ad view that was created, the web banner and the database. All the
        // views are emptied before the superclass runs.
        this.stopSpeech();

        if (fbBannerAd != null) {
            fbBannerAd.destroy();
        }

        if (admobNativeView != null) {
            admobNativeView.destroy();
        }

        if (admobBannerView != null) {
            admobBannerView.destroy();
        }

        if (bannerWebView != null) {
            bannerWebView.destroy();
        }

        if (adLayout != null) {
            adLayout.removeAllViews();
        }

        if (adMediaView != null) {
            adMediaView.removeAllViews();
        }

        if (bibleDb != null) {
            bibleDb.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.init:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Home");
                }
                intent = new Intent(this, PresenceSnared.class);
                startActivity(intent);
                return true;
            case R.id.numbers:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Show numbers");
                }
                // toggles the verse numbers
                toggleNumbers();
                return true;
            case R.id.favorites:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Favorites");
                }
                intent = new Intent(this, RecordWomen.class);
                startActivity(intent);
                return true;
            case R.id.highlighted:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Highlighted");
                }
                intent = new Intent(this, HighlightedActivity.class);
                startActivity(intent);
                return true;
            case R.id.notes:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Notes");
                }
                intent = new Intent(this, NotesActivity.class);
                startActivity(intent);
                return true;
            case R.id.listen:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Listen");
                }
                speakChapter(verseAdapter.getCursor());
                return true;
            case R.id.chapters:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Chap modal");
                }
                chapterPicker.show(bookId, chapterCount, bookName);
                return true;
            case R.id.comen:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Show comments");
                }
                toggleComments();
                return true;
            case R.id.note:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Show notes");
                }
                toggleNotes();
                return true;
            case R.id.text_size:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Text size");
                }
                fontDialog.show(verseTarget, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
                return true;
            case R.id.menu_settings:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Settings");
                }
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_ads:
                if (this.analytics != null) {
                    this.analytics.logEvent(this.appContext, "Chapter", "Top Menu", "Remove ads");
                }
                intent = new Intent(this, RemoveAdsActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Speech is released on every pause, so it never continues while this screen is in the
        // background.
        stopSpeech();

        // The web banner exists only if a network was available when it loaded.
        if (appUtils.isNetworkAvailable(this)) {
            if (bannerWebView != null) {
                bannerWebView.onPause();
            }
        }

        if (admobBannerView != null) {
            admobBannerView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume AdView
        if (admobBannerView != null) {
            admobBannerView.resume();
        }

        if (appUtils.isNetworkAvailable(this)) {
            if (bannerWebView != null) {
                bannerWebView.onResume();
            }
        }

        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ttsLanguage = prefs.getString("pref_audio_lang", getString(R.string.tts_lang));
        ttsVoices = prefs.getString("pref_audio_voices", null);
        speechRate = prefs.getInt("pref_audio_speed", 0);
        speechPitch = prefs.getInt("pref_audio_voice", 0);

        // Assign default values to these variables, else scale them down by 10
        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10f;
        speechPitch = speechPitch == 0 ? 0.8 : (float) speechPitch / 10f;

        // A specific engine package is requested. Language, pitch, voice and rate are applied only
        // after onInit reports success.
        tts = new TextToSpeech(appContext.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    // Set the language and the voice
                    try {
                        tts.setLanguage(new Locale(ttsLanguage));
                        tts.setPitch((float) speechPitch);
                        // Set the voice if available and we know the type as part of the string
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && ttsVoices != null && ttsVoices.contains(";")) {
                            String[] items = ttsVoices.split(";");
                            // Create the Voice object parameters.
                            String name = items[0];
                            String[] locale = items[1].split("_");
                            // The first and last characters of the sixth field are stripped before
                            // splitting on commas, so "[a,b]" gives the features a and b.
                            String[] features = items[5].substring(1, items[5].length() - 1).split(",");
                            Set<String> featuresSet = new HashSet<>(Arrays.asList(features));
                            // A name containing "male" adds that feature to the set. Otherwise, a
                            // name containing "female" adds that one.
                            if (items[0].contains("male")) {
                                featuresSet.add("male");
                            } else if (items[0].contains("female")) {
                                featuresSet.add("female");
                            }
                            // Now we can create the Voice object
                            Voice voice = new Voice(name, new Locale(locale[0], locale[1]),
                                    Integer.parseInt(items[2]), Integer.parseInt(items[3]),
                                    Boolean.parseBoolean(items[4]), featuresSet);
                            tts.setVoice(voice);
                        }
                        // A NullPointerException anywhere in this block is ignored. The rate is
                        // then not applied, and any settings made before the exception stay in
                        // effect.
                        tts.setSpeechRate((float) speechRate);
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }, "com.google.android.tts");

        // Attached right after the engine is constructed, so it is in place before any verse can
        // be queued.
        speechListener = new SpeechProgressListener();
        tts.setOnUtteranceProgressListener(speechListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Speech is released again here, for the case where the screen stops.
        this.stopSpeech();
        super.onStop();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        searching = true;
        verseAdapter.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Now create and return a CursorLoader that will take care of creating a Cursor for the data being displayed.
        return new CursorLoader(this, BibleProvider.CONTENT_URI, null, String.valueOf(chapterNumber), null, String.valueOf(bookId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the old cursor once we return.)
        loadingLayout.setVisibility(RelativeLayout.INVISIBLE);
        verseAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to the loader callback above is about to be closed.  We need to make sure we are no
        // longer using it.
        verseAdapter.swapCursor(null);
    }

    /**
     * Resets the sound icon when an utterance with an id finishes. Only verses are queued with an
     * id, so titles and pauses do not trigger it.
     */
    public class SpeechProgressListener extends UtteranceProgressListener {
        @Override
        public void onDone(String utteranceId) {
            // The engine reports progress on a background thread, so the icon change is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String arg0) {

        }

        @Override
        public void onStart(String arg0) {

        }
    }
}
