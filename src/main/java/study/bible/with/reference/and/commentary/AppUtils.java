package study.bible.with.reference.and.commentary;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import pub.devrel.easypermissions.PermissionRequest;

/** Shared helpers of the screens: preferences, views, sharing, navigation, state, alarm and exit ad. */
public enum AppUtils {
    INSTANCE;

    private static final String PREFS = "BiblePreferences";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /** Vendor screens that let the user allow the app to start on boot. */
    public final List<Intent> autostartIntents = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));

    // The exit ad page fetched by loadAd (null until it arrives)
    private String exitPage;

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The key that localizeText adapts texts to: the app's speech language. */
    public String getLanguageKey(Context context) {
        return context.getString(R.string.tts_lang);
    }

    /** Arabic keys get Arabic-Indic digits; every other key leaves the text unchanged. */
    public String localizeText(String text, String key) {
        if (text == null || key == null || !key.toLowerCase(Locale.ROOT).startsWith("ar")) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            sb.append(ch >= '0' && ch <= '9' ? (char) ('\u0660' + (ch - '0')) : ch);
        }
        return sb.toString();
    }

    /** The daily verse time used until the user picks one, as "H:M". */
    public String getDefaultVerseTime() {
        return "8:0";
    }

    /** Footer ad type: 0/1 Audience Network (default), 2 AdMob native, 3 web banner. */
    public int getAdType(Context context) {
        return getPreferences(context).getInt("adType", 1);
    }

    /** 1 = AdMob native ad layout, anything else = AdMob banner. */
    public int getAdmobNativeType(Context context) {
        return getPreferences(context).getInt("admobNative", 1);
    }

    public int getBookNameFormat(Context context) {
        return getPreferences(context).getInt("bookNameFormat", 0);
    }

    /** 0 = the name as stored, 1 = upper case. */
    public String formatBookName(String name, int format) {
        return format == 1 ? name.toUpperCase(Locale.getDefault()) : name;
    }

    /** Home menu features "str" (store) and "vid" (video), each on when its string resource is "1". */
    public boolean isFeatureEnabled(Context context, String feature) {
        return context.getString(context.getResources().getIdentifier(feature, "string", context.getPackageName())).equals("1");
    }

    /** Opens the link kept for a feature in the string resource "<feature>_url". */
    public void openFeature(Context context, String feature) {
        openUrl(context, context.getString(context.getResources().getIdentifier(feature + "_url", "string", context.getPackageName())));
    }

    public void setupWindow(Context context, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
    }

    // The volume keys drive the speech stream
    public void prepareActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void showMessage(Context context, View view, String text, String length) {
        Snackbar.make(view, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /** Fades a row's background from one colour to another; a row that is gone is ignored. */
    public void animateBackgroundColor(Context context, final View view, int fromColor, int toColor, int durationMs, int daily) {
        if (view == null) return;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(durationMs);
        animator.addUpdateListener(animation -> view.setBackgroundColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    public void animateView(View view, int durationMs) {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(durationMs);
        view.startAnimation(fadeIn);
    }

    public int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** The row view at an adapter position, visible or not. */
    public View getViewByPosition(int position, ListView list) {
        int first = list.getFirstVisiblePosition();
        int last = first + list.getChildCount() - 1;
        if (position < first || position > last) {
            return list.getAdapter().getView(position, null, list);
        }
        return list.getChildAt(position - first);
    }

    /** The text with its first occurrence of part coloured. */
    public Spannable colorText(String text, String part, int color) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(part);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** Digits only, e.g. "3:" gives "3". */
    public String extractNumber(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /** Capitalises each word, e.g. "male 1 local" gives "Male 1 Local". */
    public String formatVoiceLabel(String label) {
        StringBuilder sb = new StringBuilder();
        for (String word : label.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** Text size for the verse image: larger for short verses, the base size for long ones. */
    public float getTextSize(int base, String text) {
        int length = text.length();
        if (length < 100) return base + 10;
        if (length < 200) return base + 6;
        if (length < 300) return base + 3;
        return base;
    }

    /** "Book C:V", the quoted verse, the app name and its store link; WhatsApp gets a bold reference. */
    public String buildShareText(Context context, String kind, String book, String chapter, String verse, String text) {
        String reference = book + " " + chapter + ":" + verse;
        if ("WA".equals(kind)) reference = "*" + reference + "*";
        return reference + "\n\"" + text + "\"\n\n" + context.getString(R.string.app_name)
                + "\n" + STORE_URL + context.getPackageName();
    }

    public boolean isPackageInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    // Share switches (on unless switched off); the Facebook one also gates Audience Network ads
    public boolean isWhatsappEnabled(Context context) {
        return getPreferences(context).getBoolean("shareWhatsapp", true);
    }

    public boolean isFacebookEnabled(Context context) {
        return getPreferences(context).getBoolean("shareFacebook", true);
    }

    public boolean isInstagramEnabled(Context context) {
        return getPreferences(context).getBoolean("shareInstagram", true);
    }

    /** A random verse background number, 1 to 4. */
    public int getBackgroundId(Context context) {
        return new Random().nextInt(4) + 1;
    }

    /** Backgrounds 1 to 4 are bg_verse_1 .. bg_verse_4; any other number gives the first. */
    public Drawable getBackgroundDrawable(Context context, int backgroundId) {
        int[] backgrounds = {R.drawable.bg_verse_1, R.drawable.bg_verse_2, R.drawable.bg_verse_3, R.drawable.bg_verse_4};
        return ContextCompat.getDrawable(context, backgrounds[backgroundId >= 1 && backgroundId <= 4 ? backgroundId - 1 : 0]);
    }

    /** Draws the view into a bitmap, measuring it first when it has not been laid out. */
    public Bitmap getBitmapFromView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
            view.layout(0, 0, width, height);
        }
        // createBitmap refuses a zero size
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the image to the app's pictures folder and returns its FileProvider Uri, or null on failure. */
    public Uri saveBitmap(Context context, Bitmap bitmap, boolean isSaving, String reference, String text, String fileName, String extra, boolean jpeg) {
        if (bitmap == null) return null;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = context.getCacheDir();
        File file = new File(dir, fileName + (jpeg ? ".jpg" : ".png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        } catch (IOException e) {
            return null;
        }
        // A content Uri: a file:// Uri in a share intent throws FileUriExposedException from API 24
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        Intent intent = chapterIntent(context, bookName, chapter, bookId, verse, chapterCount, daily);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent that opens a chapter on a verse, with the extras ChapterActivity reads. */
    public Intent chapterIntent(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        return new Intent(context, ChapterActivity.class)
                .putExtra("Book", bookId).putExtra("Chap", chapter).putExtra("Ver", verse)
                .putExtra("ChapQuant", chapterCount).putExtra("BookName", bookName).putExtra("Daily", daily);
    }

    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The app's store page: the market app, or the web store when no market app is there. */
    public void rateApp(Context context) {
        try {
            openUrl(context, "market://details?id=" + context.getPackageName());
        } catch (ActivityNotFoundException e) {
            openUrl(context, STORE_URL + context.getPackageName());
        }
    }

    public void showRateDialog(final Analytics analytics, final Context context, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, (dialog, which) -> {
                    analytics.logEvent(context, "Rate dialog", "Click", "Yes");
                    rateApp(context);
                })
                .setNegativeButton(R.string.rate_no, null)
                .show();
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True below a fifth of the media volume. */
    public boolean isVolumeLow(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 5 < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /** The exit dialog marks the app not running; the launcher marks it running again. */
    public void setAppRunning(Context context, boolean running) {
        getPreferences(context).edit().putBoolean("appRunning", running).apply();
    }

    /** True after the user left through the exit dialog, until the launcher starts the app again. */
    public boolean shouldClose(Activity activity) {
        return !getPreferences(activity).getBoolean("appRunning", true);
    }

    public void setHomeActive(boolean active, Activity activity) {
        getPreferences(activity).edit().putBoolean("homeActive", active).apply();
    }

    /** Push messages may open links (WEB, URI) unless switched off. */
    public boolean canOpenLinks(Context context) {
        return getPreferences(context).getBoolean("openLinks", true);
    }

    /** Whether a "FOR" push message may act (off unless switched on). */
    public boolean shouldForceAction(Context context) {
        return getPreferences(context).getBoolean("forceAction", false);
    }

    /** A "FOR" push message opens the app's store page. */
    public void forceAction(Context context) {
        rateApp(context);
    }

    /** Counts a start, starts the toolbar notification when it is on, and logs the start. */
    public void registerLaunch(Context context, Analytics analytics, String source) {
        SharedPreferences prefs = getPreferences(context);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        if (isToolbarEnabled(context)) startToolbarService(context);
        if (analytics != null) analytics.logEvent(context, "Launch", source, String.valueOf(launches));
    }

    /** Raised when the home shortcut changes, so it is offered again. */
    public int getShortcutVersion(Context context) {
        return 1;
    }

    public boolean canAddShortcut(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /** Asks the launcher to pin a shortcut to the app's start, and records the offer. */
    public void offerShortcut(Context context, Analytics analytics) {
        Intent intent = new Intent(context, AppearanceScarlet.class).setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "home")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        if (analytics != null) analytics.logEvent(context, "Shortcut", "Offer", String.valueOf(getShortcutVersion(context)));
    }

    public PermissionRequest createPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(R.string.no_permission)
                .setPositiveButtonText(R.string.exit_yes)
                .setNegativeButtonText(R.string.exit_no)
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /** The system screen for drawing over other apps; the fragment checks the result. */
    public void requestOverlayPermission(Context context, Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            fragment.startActivityForResult(intent, 45);
        }
    }

    public boolean isToolbarEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_toolbar", context.getString(R.string.toolbar_notification).equals("1"));
    }

    public void startToolbarService(Context context) {
        context.startService(new Intent(context, ToolbarService.class));
    }

    public String getAppName() {
        Context context = CitiesOffering.getAppContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getVersion() {
        return getVersionName(CitiesOffering.getAppContext());
    }

    public String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        return country == null || country.isEmpty() ? Locale.getDefault().getCountry() : country;
    }

    @SuppressWarnings("deprecation")
    public int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public String getInstallSource(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "unknown" : installer;
    }

    /** 1 if the app is installed: 1 Facebook, 2 Twitter, 3 Instagram, 4 WhatsApp, 5 Chrome. */
    public int getSocialFlag(int n, Context context) {
        String[] packages = {"com.facebook.katana", "com.twitter.android", "com.instagram.android", "com.whatsapp", "com.android.chrome"};
        return n >= 1 && n <= 5 && isPackageInstalled(context, packages[n - 1]) ? 1 : 0;
    }

    /** A random id made once per installation. */
    public String getUserId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("sdk");
    }

    // Stores time ("H:M") under timeKey and freq under "verFreq" (default preferences) and sets a daily
    // or weekly alarm for <package>.<receiverClassName>; "never" cancels it. The alarm always repeats.
    public void scheduleAlarm(int id, String time, Context context, String freq, String receiverClassName, int repeat, String timeKey) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(timeKey, time).putString("verFreq", freq).apply();
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + receiverClassName);
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if ("never".equals(freq)) {
            am.cancel(pending);
            return;
        }
        String[] parts = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The next occurrence of that time
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_YEAR, 1);
        long interval = "week".equals(freq) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        am.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), interval, pending);
    }

    // The day's verse: [chapter count, text, book id, book name, chapter, verse, day number, background
    // id], drawn with a Random seeded by the date so it stays the same all day; empty without verses.
    public ArrayList<String> getDailyVerse(Context context) {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        Random random = new Random(day);
        ArrayList<String> daily = new ArrayList<>();
        BibleDatabase db = new BibleDatabase(context);
        db.open();
        // [verse number, book id, chapter, book name, text]
        ArrayList<String> verse = db.getVerse(random);
        if (verse.size() > 0) {
            String chapterCount = String.valueOf(db.getChapterCount(Integer.parseInt(verse.get(1))));
            daily.addAll(Arrays.asList(chapterCount, verse.get(4), verse.get(1), verse.get(3), verse.get(2),
                    verse.get(0), String.valueOf(day), String.valueOf(random.nextInt(4) + 1)));
        }
        db.close();
        return daily;
    }

    /** Fetches the exit ad page (server_url + "a/" + package + ".exit.html") and keeps it. */
    public RequestQueue loadAd(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".exit.html";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> exitPage = response, error -> exitPage = null);
        request.setTag(context);
        queue.add(request);
        return queue;
    }

    /** Shows the loaded exit ad page; closing it leaves the app. Without a page, just leaves. */
    public void showExitAd(int exitCount, final Context context) {
        if (exitPage == null) {
            leaveApp(context);
            return;
        }
        Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.loadDataWithBaseURL(context.getString(R.string.server_url), exitPage, "text/html", "UTF-8", null);
        dialog.setContentView(webView);
        dialog.setOnDismissListener(d -> leaveApp(context));
        dialog.show();
    }

    // As the exit dialog's "yes": mark the app not running and close every screen of the task
    private void leaveApp(Context context) {
        setAppRunning(context.getApplicationContext(), false);
        if (context instanceof Activity) ((Activity) context).finishAffinity();
    }
}
