/*
 * Exercises, under Robolectric, the remove-ads purchase, banner loading for each ad type and with
 * no network, the home-screen shortcut offer, push messages, device registration and the exit ad.
 * Most tests first set keys in the preferences AppUtils returns. They then build a
 * ChapterActivity, DarknessSaying or PresenceSnared through helpers. Finally they read back what
 * the banner WebViews loaded, what activity or notification was started or posted, or what a
 * dialog shows. Push messages are handed straight to GrapesMoreover.onMessageReceived by
 * receive(). Tests that need the network start a local HTTP server and poll the main looper until
 * Volley or AsyncTask deliver. tearDown stops that server and empties the billing purchases so
 * nothing carries over.
 */
package study.bible.with.reference.and.commentary.barnabasendure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.ServerStandIn;
import study.bible.with.reference.and.commentary.*;
import study.bible.with.reference.and.commentary.billing.BillingStandIn;

/** Remove ads, ad chain and shortcut offer, push messages, device registration, exit ad. */
@RunWith(RobolectricTestRunner.class)
public class AdsPushTest {
    private Application app;
    /**
     * Set only by tests that call startServer; otherwise null, which tearDown checks.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // launchCount is static, so it is reset before each test.
        CitiesOffering.launchCount = 0;
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop(0);
        // purchases is a private static map, reached by reflection; clearing it keeps a purchase
        // from setPurchasedForTest out of later tests.
        Field purchases = BillingStandIn.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((Map<?, ?>) purchases.get(null)).clear();
    }

    private void startServer() throws Exception {
        // Serves files under stubs/server/a on port 8765; page() and the registration read build
        // their URLs from R.string.server_url and expect to reach this server.
        server = ServerStandIn.start(8765, Paths.get("stubs/server/a"));
    }

    // Volley and AsyncTask work on background threads and deliver on the main looper
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Allows up to 3000 rounds of 10 ms, about 30 s, for real HTTP round trips. Unlike
        // TestSupport.idleUntil, it does not idle once more after the condition holds.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private SharedPreferences prefs() {
        return AppUtils.INSTANCE.getPreferences(app);
    }

    private String page(String name) {
        // Builds the server URL of a per-package file under a/, such as the package name followed
        // by .banner.html.
        return app.getString(R.string.server_url) + "a/" + app.getPackageName() + name;
    }

    private ChapterActivity chapter() {
        Intent intent = new Intent(app, ChapterActivity.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("Ver", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        ChapterActivity activity = Robolectric.buildActivity(ChapterActivity.class, intent).setup().get();
        // Idling runs the work the activity posted during setup, such as the banner load.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private DarknessSaying image() {
        Intent intent = new Intent(app, DarknessSaying.class).putExtra("v_text", "In the beginning")
                .putExtra("b_name", "Genesis").putExtra("v_number", 1).putExtra("c_number", 1).putExtra("b_id", 1);
        DarknessSaying activity = Robolectric.buildActivity(DarknessSaying.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String loaded(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    // The URL the banner WebView loaded, or null when it stays hidden
    private static String banner(Activity activity, int webViewId) {
        // A loaded but hidden banner counts as null, so tests tell a shown banner from a hidden
        // one.
        return activity.findViewById(webViewId).getVisibility() == View.VISIBLE ? loaded(activity, webViewId) : null;
    }

    private String status(Activity shop) {
        return ((TextView) shop.findViewById(R.id.purchase_status)).getText().toString();
    }

    @Test
    public void removeAdsStaysUnpaidUntilBillingPays() {
        // The first click with nothing bought leaves isPurchased false and the status unpaid, and
        // a chapter still shows the web banner.
        prefs().edit().putInt("adType", 3).apply();
        RemoveAdsActivity shop = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        shop.findViewById(R.id.purchase_button).performClick();
        assertFalse(prefs().getBoolean("isPurchased", false));
        assertEquals(app.getString(R.string.purchase_unpaid), status(shop));
        assertEquals(page(".banner.html"), banner(chapter(), R.id.iframe_banner));

        // Once billing reports the product bought under order-1, the same button records the
        // purchase. After that, chapter and image screens load no banner, and the chapter footer
        // is gone.
        BillingStandIn.setPurchasedForTest(app.getString(R.string.product_id), "order-1");
        shop.findViewById(R.id.purchase_button).performClick();
        assertEquals(app.getString(R.string.purchase_done), status(shop));
        assertTrue(prefs().getBoolean("isPurchased", false));
        assertEquals("order-1", prefs().getString("purchaseInfo", null));
        assertEquals(1, prefs().getInt("removeAds", 0));
        ChapterActivity chapter = chapter();
        assertEquals(View.GONE, chapter.findViewById(R.id.footer).getVisibility());
        assertNull(loaded(chapter, R.id.iframe_banner));
        assertNull(loaded(image(), R.id.iframe_view));
    }

    @Test
    public void everyAdTypeFallsThroughToTheWebBanner() {
        // Every adType from 0 to 3 is expected to end with the same web banner on both screens.
        for (int type = 0; type <= 3; type++) {
            prefs().edit().putInt("adType", type).apply();
            assertEquals("type " + type, page(".banner.html"), banner(chapter(), R.id.iframe_banner));
            assertEquals("type " + type, page(".banner.html"), banner(image(), R.id.iframe_view));
        }
    }

    @Test
    public void noNetworkLoadsNoAd() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected active network must stop both screens from loading any URL, even with an
        // ad type set.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        prefs().edit().putInt("adType", 3).apply();
        assertNull(loaded(chapter(), R.id.iframe_banner));
        assertNull(loaded(image(), R.id.iframe_view));
    }

    @Test
    public void shortcutIsOfferedOnceFromTheSecondChapter() {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The first chapter pins nothing and the second pins one, storing the shortcut version.
        // The third leaves the very same ShortcutInfo, so it is not offered again.
        chapter();
        assertEquals(0, shortcuts.getPinnedShortcuts().size());
        chapter();
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals(AppUtils.INSTANCE.getShortcutVersion(app), prefs().getInt("ShorcutInstalled", 0));
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        chapter();
        assertSame(pinned, shortcuts.getPinnedShortcuts().get(0));
    }

    private void receive(String... data) {
        // Arguments alternate key and value, so they must come in pairs.
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // A fresh service instance handles each message, called directly rather than through FCM
        // delivery.
        Robolectric.buildService(GrapesMoreover.class).create().get().onMessageReceived(message.build());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification posted() {
        // Reads the notification posted under this id; null when none was posted.
        return shadowOf(notifications()).getNotification(582124);
    }

    @Test
    public void linkMessagesOpenTheirLinkOnlyWhenAllowed() {
        // With openLinks unset, both WEB and URI titles start ACTION_VIEW on the Link. Once
        // openLinks is false, neither starts anything.
        receive("Title", "WEB", "Link", "https://example.org/web");
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/web", web.getDataString());
        receive("Title", "URI", "Link", "https://example.org/uri");
        assertEquals("https://example.org/uri", nextStarted().getDataString());

        prefs().edit().putBoolean("openLinks", false).apply();
        receive("Title", "WEB", "Link", "https://example.org/web");
        receive("Title", "URI", "Link", "https://example.org/uri");
        assertNull(nextStarted());
    }

    @Test
    public void alarmAndForceMessages() {
        // With verTime 7:30 and verFreq week, an ALA message schedules an alarm repeating every 7
        // days that targets the SaidWrong component.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "7:30").putString("verFreq", "week").apply();
        receive("Title", "ALA");
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(app.getPackageName() + ".SaidWrong", shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // FOR opens the store page only once forceAction is true.
        receive("Title", "FOR");
        assertNull(nextStarted());
        prefs().edit().putBoolean("forceAction", true).apply();
        receive("Title", "FOR");
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
    }

    @Test
    public void plainMessagePostsTheNotificationByTheVerseTimeRule() {
        // HTML in Description is reduced to plain text, and tapping the notification opens Link.
        receive("Title", "News", "Description", "<b>Read</b> on", "Link", "https://example.org/news");
        Notification notification = posted();
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://example.org/news", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        notifications().cancelAll();
        // After verTime becomes 8:0, a plain message posts nothing. One carrying Extra posts a
        // notification that opens AppearanceScarlet.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "8:0").apply();
        receive("Title", "News", "Description", "Read on");
        assertNull(posted());
        receive("Title", "News", "Description", "Read on", "Extra", "1");
        Intent open = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(AppearanceScarlet.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void bigPictureComesFromTheServer() throws Exception {
        startServer();
        // BigImg points at a PNG on the local server, and the notification appears only once the
        // picture has been fetched, hence the wait.
        receive("Title", "News", "Description", "Picture", "BigImg", page(".banner.png"));
        idleUntil(() -> posted() != null);
        assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void registrationIsPostedAndStored() throws Exception {
        startServer();
        AtomicReference<String> answer = new AtomicReference<>();
        // The callback receives the server's JSON answer. The server's api-user list is then read
        // back to check the stored token, the package and ads 0.
        PushRegistrar.INSTANCE.sendRegistration("token-42", answer::set);
        idleUntil(() -> answer.get() != null);
        assertEquals("token-42", new JSONObject(answer.get()).getString("gcm_regid"));
        try (InputStream in = new URL(app.getString(R.string.server_url) + "push/api-user/").openStream()) {
            JSONObject stored = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
            assertEquals("token-42", stored.getString("gcm_regid"));
            assertEquals(app.getPackageName(), stored.getString("package"));
            assertEquals(0, stored.getInt("ads"));
        }
    }

    private long registrations() {
        // Counts each Analytics log line that mentions Register FCM, one per registration attempt.
        return ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.contains("Register FCM")).count();
    }

    @Test
    public void startRegistersWithoutACurrentToken() throws Exception {
        // Three launches: a token with the current appVersion, the token with an older appVersion,
        // and no token. Only the last two register, so the count settles at 2.
        int version = AppUtils.INSTANCE.getVersionCode(app);
        prefs().edit().putString("registration_id", "tok").putInt("appVersion", version).apply();
        Robolectric.buildActivity(AppearanceScarlet.class).setup();
        prefs().edit().putInt("appVersion", version - 1).apply();
        Robolectric.buildActivity(AppearanceScarlet.class).setup();
        prefs().edit().remove("registration_id").putInt("appVersion", version).apply();
        Robolectric.buildActivity(AppearanceScarlet.class).setup();
        // No Play services here: each registration ends in the logged failure branch
        idleUntil(() -> registrations() >= 2);
        assertEquals(2, registrations());
    }

    private PresenceSnared homeWithExitAd() throws InterruptedException {
        // Marks the app as running, waits for loadAd's request to finish whether or not a server
        // answers, then asks for the exit ad.
        AppUtils.INSTANCE.setAppRunning(app, true);
        PresenceSnared home = Robolectric.buildActivity(PresenceSnared.class).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        AppUtils.INSTANCE.loadAd(home).addRequestFinishedListener(r -> done.set(true));
        idleUntil(done::get);
        AppUtils.INSTANCE.showExitAd(1, home);
        return home;
    }

    @Test
    public void exitAdIsShownFromTheServerOrSkipped() throws Exception {
        // With no server running, no dialog appears and the home finishes at once.
        PresenceSnared home = homeWithExitAd();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(home.isFinishing());

        // With the server, a dialog holding the ad WebView appears, and the home finishes only
        // when it is dismissed, which also clears appRunning.
        startServer();
        home = homeWithExitAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView ad = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Thank you for reading"));
        assertFalse(home.isFinishing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertFalse(prefs().getBoolean("appRunning", true));
    }
}
