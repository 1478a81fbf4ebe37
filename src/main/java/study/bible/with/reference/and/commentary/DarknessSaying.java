/*
 * Shows one verse as an image card with share buttons, and fills the space below it with a native
 * or banner ad. onCreate takes the verse from the launch extras, then from saved state, and
 * otherwise from a database default, and draws it over a background. It then starts one ad path
 * chosen by utils.getAdType. The ad loaders hand off to one another on failure and share
 * adFailureCount, so once the limit is passed each of them loads a WebView banner instead. A
 * runnable posted to the ad container picks the verse text size and the ad layout sizes once the
 * container has been measured. Share buttons render the card to a bitmap, and when storage
 * permission is missing they go through EasyPermissions callbacks keyed by request code.
 */
package study.bible.with.reference.and.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements the EasyPermissions callbacks so that storage permission results for the share
 * buttons come back to onPermissionsGranted and onPermissionsDenied on this activity.
 */
public class DarknessSaying extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils utils = AppUtils.INSTANCE;
    /**
     * Set to this in onCreate and used as the Context inside listeners and callbacks that run
     * later.
     */
    private Context appContext;
    private RelativeLayout verseImageLayout;
    /**
     * Verse state. It is filled in onCreate from the extras, saved state or database, written back
     * in onSaveInstanceState, and forwarded by the reload button.
     */
    private String verseText;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    private int chapterQuantity;
    /**
     * Id handed to utils.getBackgroundDrawable. It is saved with the instance so a recreated
     * screen keeps the same background.
     */
    private int backgroundId;
    /**
     * Built in onCreate from the package name and the book, chapter and verse numbers, and passed
     * to utils.saveBitmap when sharing.
     */
    private String shareFileName;
    /**
     * True only when neither extras nor saved state were present and the verse came from the
     * database. The reload button then sends no extras, so the next instance picks its verse the
     * same way.
     */
    private boolean usingDefaultVerse;
    private LinearLayout adContainer;
    /**
     * Value of the "ref" extra. When it is null or empty, back navigation opens PresenceSnared
     * instead of just finishing.
     */
    private String sourceRef;
    /**
     * Shared by all three ad loaders. It starts at 1 and grows by one on each failure or skipped
     * provider. Once it exceeds 6, each loader shows the web banner instead, which ends the
     * hand-off loop between providers.
     */
    private int adFailureCount = 1;
    /**
     * Layout ids inflated when a native ad arrives. They start at the medium variants in onCreate
     * and are replaced by refreshRunnable once the container height is known.
     */
    private int admobLayoutId;
    private UnifiedNativeAdView admobNativeView;
    /**
     * Kept in a field so that onPause and onDestroy can cancel it if it has not run yet.
     */
    private Runnable refreshRunnable;
    private AdView bannerAdView;

    private com.facebook.ads.MediaView fbMediaView;
    private com.facebook.ads.MediaView fbIconView;
    private int fbLayoutId;
    private NativeAd fbNativeAd;

    private NativeAdLayout fbAdLayout;
    private LinearLayout fbAdView;
    private NativeAdListener fbAdListener;

    private MediaView admobMediaView;
    private WebView webView;
    private String reference;
    /**
     * Base size handed to utils.getTextSize together with the verse text. It is 15 until
     * refreshRunnable picks a value from the ad height.
     */
    private int textSize;

    /**
     * Last-resort ad. Only when the network is available, it loads an HTML banner into the
     * iframe_view WebView. The URL is server_url followed by "a/", the package name and
     * ".banner.html", so for a package a.b it ends in a/a.b.banner.html.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (utils.isNetworkAvailable(this)) {
            webView = findViewById(R.id.iframe_view);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Hardware layers are used from KitKat on, software layers below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are set per WebView from Lollipop on, because the call
                    // does not exist on earlier versions.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links with an http, https or market scheme go to utils.openUrl, and
                        // returning true stops the WebView from navigating itself. A null URL or
                        // any other scheme returns false and loads inside the WebView.
                        if (url != null && (url.startsWith("http://")
                                || url.startsWith("https://")
                                || url.startsWith("market://"))) {
                            utils.openUrl(appContext, url);
                            return true;
                        }
                        return false;
                    }
                });
                webView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }


    /**
     * Anchored adaptive banner size for the full screen width in dp. For example, 1080 px at
     * density 2.625 is 411.4, and the cast truncates it to 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Counts one more failed or skipped provider. See adFailureCount for the limit it is checked
     * against.
     */
    private void advanceAdProvider() {
        adFailureCount++;
    }

    /**
     * Facebook native step of the fallback chain. If the provider is off in utils or
     * CitiesOffering, or there is no container, it advances the counter and moves to
     * loadAdmobNative; past the limit it shows the web banner. A trace where every load fails and
     * the AdMob native type is 1: the counter goes from 1 to 2 here, to 3 in AdMob native and to 4
     * in the banner, and so on until this method sees 7 and loads the web banner.
     */
    private void loadFacebookNative() {
        if (adFailureCount <= 6) {
            if (utils.isFacebookEnabled(this) && CitiesOffering.facebookEnabled && adContainer != null) {
                fbNativeAd = new NativeAd(this, getString(R.string.fb_native));
                fbAdListener = new NativeAdListener() {

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                        // Native ad finished downloading all assets
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Native ad failed to load
                        analytics.logEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        // Removes any view left from this provider before moving on with the
                        // counter advanced.
                        adContainer.removeView(fbAdView);
                        advanceAdProvider();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Native ad is loaded and ready to be displayed
                        if (fbNativeAd != null) {
                            // Drops any earlier view registration before the ad is bound to the
                            // newly inflated views.
                            fbNativeAd.unregisterView();
                            // Inflate Native Banner Ad into Container
                            fbAdLayout = findViewById(R.id.native_banner_ad_container);
                            fbAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(DarknessSaying.this);
                            // Inflated from fbLayoutId. If refreshRunnable has run before the ad
                            // arrives, the size it chose applies here; otherwise the medium
                            // default set in onCreate does.
                            fbAdView = (LinearLayout) inflater.inflate(fbLayoutId, fbAdLayout, false);

                            if (fbAdView != null) {
                                if (fbAdLayout != null) {
                                    fbAdLayout.addView(fbAdView);
                                    fbIconView = fbAdView.findViewById(R.id.native_ad_icon);
                                    TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                                    TextView nativeAdBody = fbAdView.findViewById(R.id.native_ad_body);
                                    fbMediaView = fbAdView.findViewById(R.id.native_ad_media);
                                    Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                    // Setting the Text.
                                    nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                    nativeAdBody.setText(fbNativeAd.getAdBodyText());
                                    nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                    // Create a AdOptionsView
                                    LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                    // The choices icon goes into the ad_choices_container found on
                                    // the activity. The container is cleared first so that
                                    // repeated loads do not stack icons.
                                    AdOptionsView adOptionsView = new AdOptionsView(DarknessSaying.this, fbNativeAd, fbAdLayout);
                                    adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
                                    adOptionsView.setSingleIcon(true);
                                    adOptionsView.setIconSizeDp(15);
                                    adChoicesContainer.removeAllViews();
                                    adChoicesContainer.addView(adOptionsView, 0);

                                    // Register the icon, title, body and CTA button to listen for clicks.
                                    List<View> clickableViews = new ArrayList<>();
                                    clickableViews.add(fbIconView);
                                    clickableViews.add(nativeAdTitle);
                                    clickableViews.add(nativeAdBody);
                                    clickableViews.add(nativeAdCallToAction);

                                    // Binds the ad to the inflated view, its media view and its
                                    // icon. Only the views listed in clickableViews respond to
                                    // taps.
                                    fbNativeAd.registerViewForInteraction(fbAdView, fbMediaView, fbIconView, clickableViews);
                                }
                            }
                        } else {
                            // Within this class fbNativeAd is set to null only in onDestroy. This
                            // branch logs the case and hands over to AdMob native.
                            analytics.logEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(fbAdView);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Native ad clicked
                        analytics.logEvent(appContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Native ad ready for impression
                    }
                };
                // load the Facebook ad.
                fbNativeAd.loadAd(fbNativeAd.buildLoadAdConfig().withAdListener(fbAdListener).build());
            } else {
                advanceAdProvider();
                loadAdmobNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Binds an AdMob native ad into an inflated UnifiedNativeAdView. It registers the asset views
     * by id, fills them from the ad, and calls setNativeAd last so the SDK sees the populated
     * view.
     */
    private void populateAdmobAd(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        // Set the media view.
        admobMediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(admobMediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // The headline and media content are guaranteed to be in every UnifiedNativeAd.
        if (unifiedNativeAd.getIcon() == null) {
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = unifiedNativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (unifiedNativeAd.getBody() == null) {
            // INVISIBLE rather than GONE keeps the view's space in the layout, so the other assets
            // do not move.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }

        if (unifiedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        admobMediaView.setMediaContent(unifiedNativeAd.getMediaContent());
        admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Builds the EasyPermissions rationale request for one permission. The request code is carried
     * through to the callbacks, which use it to pick the share target.
     */
    private PermissionRequest createPermissionDialog(int requestCode, String permission) {
        PermissionRequest.Builder dialog = new PermissionRequest.Builder(this, requestCode, permission);
        dialog.setRationale(appContext.getString(R.string.no_permission));
        dialog.setPositiveButtonText(appContext.getString(R.string.exit_yes));
        dialog.setNegativeButtonText(appContext.getString(R.string.exit_no));
        dialog.setTheme(R.style.popupRationaleStyle);
        return dialog.build();
    }

    /**
     * Up navigation takes the same path as back, including the PresenceSnared launch when there is
     * no ref.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Handles taps on several views, dispatched on view id. The four share buttons differ only in
     * the share type string and the request code they use when permission is missing.
     */
    public void afterClick(View view) {
        switch (view.getId()) {
            case R.id.bibleName:
            case R.id.imgVerse:
                startActivity(new Intent(this, PresenceSnared.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.btn_reload:
                // Restarts this screen. A verse that came from extras or saved state is passed
                // along with a fresh background id from utils, so the card may show a different
                // background. A default verse sends no extras, so the new instance reads the
                // database again.
                Intent intent = new Intent(this, DarknessSaying.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!usingDefaultVerse) {
                    intent.putExtra("ChapQuant", chapterQuantity);
                    intent.putExtra("v_text", verseText);
                    intent.putExtra("b_name", bookName);
                    intent.putExtra("v_number", verseNumber);
                    intent.putExtra("c_number", chapterNumber);
                    intent.putExtra("b_id", bookId);
                    intent.putExtra("imgBg", utils.getBackgroundId(appContext));
                }
                startActivity(intent);
                // This instance finishes after starting the new one, so together with
                // FLAG_ACTIVITY_CLEAR_TOP only the new instance stays.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_share:
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "all");
                } else {
                    // Request codes 12 to 15 identify the share target and must match the cases in
                    // onPermissionsGranted and onPermissionsDenied.
                    int mRQReadWriteExternal = 12;
                    EasyPermissions.requestPermissions(createPermissionDialog(mRQReadWriteExternal, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_face:
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "fb");
                } else {
                    int mRQReadWriteExternal = 13;
                    EasyPermissions.requestPermissions(createPermissionDialog(mRQReadWriteExternal, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_whats:
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "wp");
                } else {
                    int mRQReadWriteExternal = 14;
                    EasyPermissions.requestPermissions(createPermissionDialog(mRQReadWriteExternal, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_ig:
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "ig");
                } else {
                    int mRQReadWriteExternal = 15;
                    EasyPermissions.requestPermissions(createPermissionDialog(mRQReadWriteExternal, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
        }
    }

    /**
     * Renders the view to a bitmap, saves it through utils with the reference, verse text and
     * shareFileName, and sends it as image/jpeg through a chooser. isSaving is true when storage
     * permission was already held, and false when called from the permission callbacks. If
     * saveBitmap returns null, nothing is shown.
     */
    private void shareImage(View iv, boolean isSaving, String shareType) {
        Bitmap bitmap = utils.getBitmapFromView(iv);
        Uri uri = utils.saveBitmap(appContext, bitmap, isSaving, reference, verseText, shareFileName, "", true);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            try {
                // A share type narrows the intent to one app package only when its toggle in utils
                // is on; otherwise the chooser offers every app that accepts the intent. "all" and
                // any unknown type leave the intent untargeted.
                switch (shareType) {
                    case "wp":
                        if (utils.isWhatsappEnabled(appContext)) {
                            if (analytics != null) {
                                analytics.logEvent(appContext, "After", "Share image", "Whatsapp");
                            }
                            intent.setPackage("com.whatsapp");
                        }
                        break;
                    case "fb":
                        if (utils.isFacebookEnabled(appContext)) {
                            if (analytics != null) {
                                analytics.logEvent(appContext, "After", "Share image", "Facebook");
                            }
                            // Installed packages are tried in this order and the first one found
                            // is targeted. If none is installed, the intent stays untargeted.
                            if (utils.isPackageInstalled(appContext, "com.facebook.katana")) {
                                intent.setPackage("com.facebook.katana");
                            } else if (utils.isPackageInstalled(appContext, "com.facebook.orca")) {
                                intent.setPackage("com.facebook.orca");
                            } else if (utils.isPackageInstalled(appContext, "com.facebook.android")) {
                                intent.setPackage("com.facebook.android");
                            } else if (utils.isPackageInstalled(appContext, "com.facebook.lite")) {
                                intent.setPackage("com.facebook.lite");
                            }
                        }
                        break;
                    case "ig":
                        if (utils.isInstagramEnabled(appContext)) {
                            if (analytics != null) {
                                analytics.logEvent(appContext, "After", "Share image", "Instagram");
                            }
                            intent.setPackage("com.instagram.android");
                        }
                        break;
                }
            } catch (ActivityNotFoundException e) {
                // ignored, the chooser is shown anyway
            }
            // The chooser wraps the intent whether or not a package was set on it.
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }
    }

    /**
     * Called by EasyPermissions from onRequestPermissionsResult. It maps the request code back to
     * the share type used in afterClick; any code other than 12 to 15 is only logged.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        analytics.logEvent(appContext, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    /**
     * Same as onPermissionsGranted but logged as denied. The share still goes ahead with isSaving false.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        analytics.logEvent(appContext, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Without a ref value, PresenceSnared is started with the clear-top and new-task flags
        // before this finishes. With one, finishing alone returns to whatever is below this screen
        // in the back stack.
        if (sourceRef == null || sourceRef.equals("")) {
            Intent intent = new Intent(this, PresenceSnared.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so it comes straight after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = this;
        // Lollipop and later get activity_verse_image; older versions get the _low variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.activity_verse_image);
        } else {
            setContentView(R.layout.activity_verse_image_low);
        }
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        utils.setupWindow(appContext, getWindow());

        verseImageLayout = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);

        AlexanderShall verseTextView = findViewById(R.id.verseTitle);
        TextView verseInfo = findViewById(R.id.verseNumber);
        TextView pkgName = findViewById(R.id.pkgName);
        pkgName.setText(appContext.getPackageName());

        // Medium defaults, used until refreshRunnable has measured the container.
        admobLayoutId = R.layout.ad_admob_native_medium;
        fbLayoutId = R.layout.ad_facebook_native_medium;
        textSize = 15;
        if (actionBar != null) {
            actionBar.hide();
        }
        if(analytics!=null) {
            analytics.logScreen(this, "After");
        }
        SharedPreferences pref = utils.getPreferences(appContext);
        boolean isFullPermission = pref.getBoolean("isPurchased", false);
        boolean noAds = pref.getBoolean("noBanner", false);
        // Ads load only when the device is online and neither the isPurchased nor the noBanner
        // preference is set.
        if (utils.isNetworkAvailable(appContext) && !noAds && !isFullPermission) {
            int adType = utils.getAdType(this);
            // adType picks the first loader. 0 and 1 start with the Facebook native ad, and 0 also
            // clears the container first. 2 starts with AdMob native and 3 with the web banner.
            // Any other value loads no ad.
            switch (adType) {
                case 1:
                    loadFacebookNative();
                    break;
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }
                    loadFacebookNative();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadWebBanner();
                    break;
            }
        }


        // Launch extras are checked first, so saved state is read only when the activity was
        // started without extras. Both use the keys that onSaveInstanceState writes.
        Bundle verseInfoBundle = getIntent().getExtras();
        if (verseInfoBundle != null) {
            verseText = verseInfoBundle.getString("v_text");
            bookName = verseInfoBundle.getString("b_name");
            verseNumber = verseInfoBundle.getInt("v_number");
            chapterNumber = verseInfoBundle.getInt("c_number");
            bookId = verseInfoBundle.getInt("b_id");
            chapterQuantity = verseInfoBundle.getInt("ChapQuant");
            backgroundId = verseInfoBundle.getInt("imgBg");
            sourceRef = verseInfoBundle.getString("ref");
            verseInfoBundle.getString("from");
        } else if (savedInstanceState != null) {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterQuantity = savedInstanceState.getInt("ChapQuant");
            backgroundId = savedInstanceState.getInt("imgBg");
            sourceRef = savedInstanceState.getString("ref");
        } else {
            // Falls back to a verse from the database. getVerse's list holds number, book id,
            // chapter, name and text, in that order. If the list is empty, the fields keep their
            // defaults: null text and name, and zeros. parseInt throws if a numeric entry is not a
            // number.
            usingDefaultVerse = true;
            BibleDatabase databaseBible = new BibleDatabase(appContext);
            databaseBible.open();
            ArrayList<String> verseData = databaseBible.getVerse();
            if (verseData.size() > 0) {
                verseText = verseData.get(4);//text
                bookName = verseData.get(3);//name
                verseNumber = Integer.parseInt(verseData.get(0));//number
                chapterNumber = Integer.parseInt(verseData.get(2));
                bookId = Integer.parseInt(verseData.get(1));//bookId
                chapterQuantity = databaseBible.getChapterCount(bookId);
                backgroundId = utils.getBackgroundId(appContext);
            }
            databaseBible.close();
        }

        String bookAndNum = bookName + " " + chapterNumber + ":" + verseNumber;
        // For example, book 43, chapter 3 and verse 16 give the package name followed by "_43316".
        shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        verseImageLayout.setBackground(utils.getBackgroundDrawable(appContext, backgroundId));
        Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        verseImageLayout.startAnimation(animFadeIn);
        // The quotes are part of the string measured by getTextSize, as well as the text shown.
        String verseTextToShow = "\"" + verseText + "\"";
        // For example, "John" with chapter 3 and verse 16 gives "John 3:16". This is shown under
        // the verse and passed to saveBitmap.
        reference = bookName + " " + chapterNumber + ":" + verseNumber;
        verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, utils.getTextSize(textSize, verseTextToShow));
        verseTextView.setText(verseTextToShow);
        verseInfo.setText(reference);
        // Tapping the verse or its reference opens the whole chapter through utils.openChapter,
        // using the fields loaded above.
        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.openChapter(appContext, bookName, chapterNumber, bookId, verseNumber, chapterQuantity, 1);
            }
        });
        verseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.openChapter(appContext, bookName, chapterNumber, bookId, verseNumber, chapterQuantity, 1);
            }
        });
        // Pick ad layouts and text size from the height left for ads
        adContainer.post(refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // post runs after the container has been laid out, so getHeight returns the
                // measured size rather than 0. The height is converted to dp before the band
                // checks.
                int adHeight = utils.pxToDp(appContext, adContainer.getHeight());
                // Up to 150 dp gets the smallest layouts and text size 9. The bands ending at 190
                // and 200 dp pick medium layouts, and every greater height gets the largest.
                if (adHeight <= 150) {
                    textSize = 9;
                    admobLayoutId = R.layout.ad_admob_native_small;
                    fbLayoutId = R.layout.ad_facebook_native_small;
                } else if (adHeight > 150 && adHeight <= 190) {
                    textSize = 12;
                    admobLayoutId = R.layout.ad_admob_native_medium;
                    fbLayoutId = R.layout.ad_facebook_native_medium;
                } else if (adHeight > 190 && adHeight <= 200) {
                    textSize = 13;
                    admobLayoutId = R.layout.ad_admob_native_large;
                    fbLayoutId = R.layout.ad_facebook_native_large;
                } else {
                    textSize = 17;
                    admobLayoutId = R.layout.ad_admob_native_xlarge;
                    fbLayoutId = R.layout.ad_facebook_native_xlarge;
                }
                // Reapplies the verse size with the new base. The new layout ids only affect ads
                // inflated after this point.
                verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, utils.getTextSize(textSize, verseTextToShow));
            }
        });
    }

    /**
     * Adds an adaptive AdMob banner, sized by getAdSize, to the centred container, using the last
     * location from CitiesOffering when there is one. On failure it removes the banner, advances
     * the counter and goes back to loadFacebookNative, which closes the loop. Past the limit it
     * loads the web banner.
     */
    private void loadAdmobBanner() {
        if (adFailureCount <= 6) {
            if (CitiesOffering.admobEnabled && adContainer != null) {
                bannerAdView = new AdView(getApplicationContext());
                bannerAdView.setAdSize(getAdSize());
                bannerAdView.setAdUnitId(appContext.getString(R.string.admob_banner));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                Location lastLocation = CitiesOffering.userLocation;
                if (lastLocation != null) {
                    adBuilder.setLocation(lastLocation);
                }
                // The banner sits in the container while it loads, and a failure removes it again.
                adContainer.addView(bannerAdView);
                bannerAdView.loadAd(adBuilder.build());
                bannerAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adContainer.removeView(bannerAdView);
                        analytics.logEvent(appContext, "Admob", "Banner", "Error: " + loadAdError.toString());
                        advanceAdProvider();
                        loadFacebookNative();
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Closed");
                        // Code to be executed when when the user is about to return
                        // to the app after tapping on an ad.
                    }
                });
            } else {
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Requests an AdMob native ad when AdMob is on and getAdmobNativeType returns 1. Any other
     * type goes to loadAdmobBanner without advancing the counter. When AdMob is off or there is no
     * container, it advances the counter and goes to loadFacebookNative.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adFailureCount <= 6) {
            if (CitiesOffering.admobEnabled && adContainer != null) {
                if (utils.getAdmobNativeType(appContext) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), appContext.getString(R.string.admob_native));
                    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Inflated with a null parent, hence the lint suppression, and added
                            // to the container only after it has been populated.
                            admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(admobLayoutId, null);
                            populateAdmobAd(unifiedNativeAd, admobNativeView);
                            adContainer.addView(admobNativeView);
                        }

                    });
                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the failure by logging, altering the UI, and so on.
                            adContainer.removeView(admobNativeView);
                            analytics.logEvent(appContext, "Admob", "Native", "Error: " + loadAdError.toString());
                            advanceAdProvider();
                            // A native failure moves on to the banner from the same provider, not
                            // to a different provider.
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            analytics.logEvent(appContext, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            analytics.logEvent(appContext, "Admob", "Native", "Closed");
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT).build()).build();

                    AdRequest.Builder adBuilder = new AdRequest.Builder();
                    Location lastLocation = CitiesOffering.userLocation;
                    if (lastLocation != null) {
                        adBuilder.setLocation(lastLocation);
                    }
                    adLoader.loadAd(adBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                advanceAdProvider();
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Releases the ad and web views that were created, cancels refreshRunnable if it is still
     * pending, and clears the containers. Each field is null-checked because only the loaders that
     * actually ran set them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (admobNativeView != null) {
            admobNativeView.destroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (admobMediaView != null) {
            admobMediaView.removeAllViews();
        }
        if (adContainer != null) {
            adContainer.removeCallbacks(refreshRunnable);
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }
        if (fbAdLayout != null) {
            fbAdLayout.removeAllViews();
            fbAdLayout = null;
        }
        if (fbAdListener != null) {
            fbAdListener = null;
        }
        if (fbIconView != null) {
            fbIconView.destroy();
        }
        if (fbMediaView != null) {
            fbMediaView.destroy();
        }
    }

    /**
     * Pauses the WebView only when online, pauses the banner, and cancels refreshRunnable if it is
     * still pending. onResume does not post it again, so a screen paused before layout keeps the
     * default sizes.
     */
    @Override
    public void onPause() {
        if (utils.isNetworkAvailable(this)) {
            if (webView != null) {
                webView.onPause();
            }
        }
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (adContainer != null) {
            adContainer.removeCallbacks(refreshRunnable);
        }
        super.onPause();
    }

    /**
     * Forwards the system result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Mirrors onPause for the banner and the WebView.
     */
    @Override
    public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        if (utils.isNetworkAvailable(this)) {
            if (webView != null) {
                webView.onResume();
            }
        }
        super.onResume();
    }

    /**
     * Saves the verse fields under the keys onCreate reads, plus the background and ref.
     * usingDefaultVerse is not saved, so a restored default verse is handled as one that was
     * passed in.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterQuantity);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundId);
        outState.putString("ref", sourceRef);
    }
}
