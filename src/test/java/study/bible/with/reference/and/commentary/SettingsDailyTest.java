/*
 * Robolectric tests that drive the settings screen, the home activity PresenceSnared, the
 * daily-verse alarm and the ToolbarService notification. Each test builds activities or services
 * with Robolectric and acts on them through preferences, menu items, dialogs or notification
 * intents. It then reads back the shadow alarm and notification managers, the queue of started
 * activities and services, or the two preference stores. The static CitiesOffering.launchCount and
 * the default night mode carry over between tests, so resetStatics puts them back after each one.
 * The private helpers only wrap shadow lookups so that each assertion can name the screen class or
 * preference key it expects.
 */
package study.bible.with.reference.and.commentary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Menu;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Settings, the daily verse and toolbar notification, the home menu and exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDailyTest {

    /**
     * Both values are static, so a test that changes them, the exit-ad test or a night switch,
     * would otherwise affect the tests run after it.
     */
    @After
    public void resetStatics() {
        CitiesOffering.launchCount = 0;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's own preference file, holding modType, appRunning, ExtraData and the last chapter
     * read; it is separate from the default store read by defaults().
     */
    private static SharedPreferences bible() {
        return app().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * The default store that the settings screen writes to, holding verFreq, verTime and the pref_
     * switches.
     */
    private static SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /**
     * Pops the oldest intent the application was asked to start, so successive calls walk through
     * started activities in order and return null once none are left.
     */
    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Reads the explicit component's class name; an implicit intent has no component and would
     * throw here, so use it only for screen intents.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * SettingsActivity hosts its fragment in android.R.id.content, which is why the lookup uses
     * that id; the cast fails if anything else sits there.
     */
    private static SettingsFragment settings(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsScheduleWeeklyVerseCancelItAndOpenSubscribe() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = settings(activity);
        ListPreference daily = fragment.findPreference("pref_daily_verses");

        // Value "1" selects weekly: the alarm repeats every 7 * INTERVAL_DAY (604800000 ms) and
        // its PendingIntent targets SaidWrong. The choice is stored as verFreq "week" together
        // with the default time "8:0", hour and minute without zero padding.
        daily.setValue("1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(SaidWrong.class.getName(), screen(shadowOf(alarm.operation).getSavedIntent()));
        assertEquals("week", defaults().getString("verFreq", ""));
        assertEquals("8:0", defaults().getString("verTime", ""));

        // Value "2" turns the daily verse off, which must cancel the alarm so that none stay
        // scheduled.
        daily.setValue("2");
        assertTrue(alarms(activity).getScheduledAlarms().isEmpty());

        fragment.findPreference("pref_subscribe").performClick();
        assertEquals(RemoveAdsActivity.class.getName(), screen(nextStarted()));
    }

    @Test
    public void settingsSwitchesToolbarPermissionAndNightMode() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = settings(activity);

        TwoStatePreference toolbar = fragment.findPreference("pref_toolbar");
        // Unchecking must stop the service and checking must start it. Clearing the started list
        // first means getNextStartedService returns the start caused by checking, not any earlier
        // one.
        toolbar.setChecked(false);
        assertEquals(ToolbarService.class.getName(), screen(shadowOf(app()).getNextStoppedService()));
        shadowOf(app()).clearStartedServices();
        toolbar.setChecked(true);
        assertEquals(ToolbarService.class.getName(), screen(shadowOf(app()).getNextStartedService()));

        // Switching location on asks for it; the denial (code 25) turns the switch back off
        TwoStatePreference location = fragment.findPreference("pref_perm_location");
        location.setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // The request's own code and permissions are passed back as the system would. This reaches
        // the handler that unchecks the switch, stores false and shows the no_permission_alert
        // toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(location.isChecked());
        assertFalse(defaults().getBoolean("pref_perm_location", true));
        assertEquals(app().getString(R.string.no_permission_alert), ShadowToast.getTextOfLatestToast());

        TwoStatePreference night = fragment.findPreference("pref_night_mode");
        // Night mode is written both to AppCompatDelegate and to modType in BiblePreferences, with
        // 2 for night and 1 for day.
        night.setChecked(true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, bible().getInt("modType", 0));
        night.setChecked(false);
        assertEquals(1, bible().getInt("modType", 0));
    }

    /**
     * Registers a fake engine voice with high quality (400), low latency (200), a required network
     * connection and no features.
     */
    private static void addVoice(String name, Locale locale) {
        ShadowTextToSpeech.addVoice(new Voice(name, locale, 400, 200, true, Collections.emptySet()));
    }

    @Test
    public void settingsFillSpeechListsFromTheEngine() {
        // Languages and voices are registered before the screen is built, so the engine that the
        // fragment creates sees them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        addVoice("en-us-x-sfg-network", Locale.US);
        addVoice("en-gb#male_1-local", Locale.UK);
        addVoice("fr-fr-x-abc-local", Locale.FRANCE);
        SettingsFragment fragment = settings(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        ListPreference voices = fragment.findPreference("pref_audio_voices");
        // The init listener is fired by hand, so each engine outcome can be tested in turn on the
        // same fragment.
        TextToSpeech.OnInitListener init = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        // An engine that failed to start lists nothing: the XML's entries stay
        init.onInit(TextToSpeech.ERROR);
        assertArrayEquals(app().getResources().getTextArray(R.array.audio_voices_entries), voices.getEntries());
        // Success fills both lists from the engine. Each voice label is its locale followed by the
        // rest of its name, split on separators and capitalised, so en-gb#male_1-local becomes
        // en_GB (Male 1 Local). The fr-fr voice is left out because it does not match the chosen
        // language.
        init.onInit(TextToSpeech.SUCCESS);

        // Only plain LANG_AVAILABLE answers are listed (fr, fr_CA...), not the exact fr_FR
        ListPreference lang = fragment.findPreference("pref_audio_lang");
        List<CharSequence> values = Arrays.asList(lang.getEntryValues());
        assertTrue(values.contains("fr") && !values.contains("fr_FR") && !values.contains("de"));
        // With no stored choice, the language value falls back to the tts_lang string.
        assertEquals(app().getString(R.string.tts_lang), lang.getValue());

        // Voices of the chosen language ("en") only, with readable labels
        assertArrayEquals(new CharSequence[]{"en_GB (Male 1 Local)", "en_US (Sfg Network)"}, voices.getEntries());
    }

    @Test
    public void settingsTwelveHourPickerOfApi23SavesTwelvePmAsNoon() {
        SettingsFragment fragment = settings(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // SDK_INT is forced to M only while the click builds the picker, so the spinner dialog for
        // that level is created. The finally block restores the real value even if the click
        // throws, keeping it right for the rest of this test and for later tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            fragment.findPreference("btnDateFilter").performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The hour and time spinner selections below stand for 12 PM, and the saved verTime must
        // read 12:00 (noon), zero-padded, not 00:00.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.hourSpinner)).setSelection(12);
        ((Spinner) picker.findViewById(R.id.timeSpinner)).setSelection(1);
        picker.findViewById(R.id.promptSave).performClick();
        assertEquals("12:00", defaults().getString("verTime", ""));
    }

    @Test
    public void startSchedulesTheDailyAlarmOnceWhosePostOpensTheVerse() {
        // Both starts use the same Splash intent, so the second start differs from the first only
        // in the verFreq stored in between.
        Intent splash = new Intent(app(), PresenceSnared.class).putExtra("Ref", "Splash");
        ShadowAlarmManager alarmManager = alarms(Robolectric.buildActivity(PresenceSnared.class, splash).setup().get());
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarmManager.peekNextScheduledAlarm().interval);
        // A later start keeps what the user chose since (the isAlarm flag)
        defaults().edit().putString("verFreq", "week").apply();
        // Building the home again must leave the stored verFreq alone rather than reset it to the
        // daily default.
        Robolectric.buildActivity(PresenceSnared.class, splash).setup();
        assertEquals("week", defaults().getString("verFreq", ""));

        // Firing the alarm sends its PendingIntent, and idling the main looper runs whatever the
        // receiver posted, so the notification exists when it is read.
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // As the checks below use it, index 1 of the list is the verse text, 2 the book number, 3
        // a suffix for the last-read key, 4 the chapter and 5 the verse.
        List<String> verse = AppUtils.INSTANCE.getDailyVerse(app());
        // 3010 is the id the daily notification is posted under; the same id must be gone once the
        // chapter opens.
        Notification notification = notifications().getNotification(3010);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(verse.get(1)));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChapterActivity.class.getName(), screen(open));
        // The expected string is built from the verse fields. For example, book 19, chapter 23,
        // verse 1 gives "19 23:1 1", where the trailing 1 is the Daily flag.
        assertEquals(verse.get(2) + " " + verse.get(4) + ":" + verse.get(5) + " 1", open.getIntExtra("Book", 0) + " "
                + open.getIntExtra("Chap", 0) + ":" + open.getIntExtra("Ver", 0) + " " + open.getIntExtra("Daily", 0));

        // Opening the chapter from the notification intent records it as last read and cancels
        // notification 3010.
        Robolectric.buildActivity(ChapterActivity.class, open).setup();
        assertEquals(verse.get(4), bible().getString("last" + verse.get(3), ""));
        assertEquals(Integer.parseInt(verse.get(2)), bible().getInt("lastBook", 0));
        assertNull(notifications().getNotification(3010));
    }

    @Test
    public void toolbarActionsOpenTheirScreensThroughHome() {
        // Starting the service posts the ongoing toolbar notification, whose five action
        // PendingIntents are replayed one by one below.
        Robolectric.buildService(ToolbarService.class).create().startCommand(0, 1);
        Notification toolbar = notifications().getNotification(ToolbarService.NOTIFICATION_ID);
        assertTrue((toolbar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(5, toolbar.actions.length);

        // Expected screen for each action, in order. Two actions both end on DarknessSaying, and
        // only the one at index 2 must carry the daily verse's chapter and verse numbers.
        Class<?>[] screens = {RecordWomen.class, NotesActivity.class, DarknessSaying.class, DarknessSaying.class,
                SettingsActivity.class};
        List<String> verse = AppUtils.INSTANCE.getDailyVerse(app());
        for (int i = 0; i < 5; i++) {
            Intent action = shadowOf(toolbar.actions[i].actionIntent).getSavedIntent();
            // Each action goes back into ToolbarService, which stores the action's ExtraData and
            // starts PresenceSnared. The home then opens the matching screen and clears the key.
            Robolectric.buildService(ToolbarService.class, action).create().startCommand(0, 2);
            assertEquals(action.getStringExtra("ExtraData"), bible().getString("ExtraData", ""));
            Intent home = nextStarted();
            assertEquals(PresenceSnared.class.getName(), screen(home));

            Robolectric.buildActivity(PresenceSnared.class, home).setup();
            Intent opened = nextStarted();
            assertEquals(screens[i].getName(), screen(opened));
            // The default "x" would be returned if the key were removed, so this check needs the
            // key stored as an empty string.
            assertEquals("", bible().getString("ExtraData", "x"));
            if (i == 2) {
                assertEquals(Integer.parseInt(verse.get(5)), opened.getIntExtra("v_number", 0));
                assertEquals(Integer.parseInt(verse.get(4)), opened.getIntExtra("c_number", 0));
            }
        }
    }

    /**
     * RoboMenu is an in-memory menu, so inflating into it lets items be found and selected without
     * a real action bar.
     */
    private static Menu menuOf(PresenceSnared home) {
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Selecting through the activity's own handler and then popping the next started intent ties
     * each click to the intent it produced; a click that starts nothing returns null.
     */
    private static Intent click(PresenceSnared home, Menu menu, int id) {
        home.onOptionsItemSelected(menu.findItem(id));
        return nextStarted();
    }

    @Test
    public void homeMenuOpensScreensLinksAndFeatures() {
        PresenceSnared home = Robolectric.buildActivity(PresenceSnared.class).setup().get();
        Menu menu = menuOf(home);
        assertTrue(menu.findItem(R.id.menu_store).isVisible() && menu.findItem(R.id.menu_video).isVisible());

        int[] ids = {R.id.menu_fav, R.id.menu_high, R.id.menu_notes, R.id.menu_settings};
        Class<?>[] screens = {RecordWomen.class, HighlightedActivity.class, NotesActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), screen(click(home, menu, ids[i])));
        }
        // Share and feedback go through a chooser, so the real intent is read from EXTRA_INTENT;
        // the share text ends with the store listing for this package.
        Intent share = click(home, menu, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        String store = "play.google.com/store/apps/details?id=" + app().getPackageName();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));
        Intent mail = click(home, menu, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{app().getString(R.string.email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // More opens the exit_url string that the exit dialog also uses; rate-us opens a market
        // link for this package.
        assertEquals(app().getString(R.string.exit_url), click(home, menu, R.id.menu_more).getDataString());
        assertEquals("market://details?id=" + app().getPackageName(),
                click(home, menu, R.id.menu_rateus).getDataString());
        assertEquals("https://example.com/store", click(home, menu, R.id.menu_store).getDataString());
        assertEquals("https://example.com/videos", click(home, menu, R.id.menu_video).getDataString());

        // The night item toggles: the first selection turns night on and writes modType 2, the
        // second turns it off again.
        home.onOptionsItemSelected(menu.findItem(R.id.menu_night));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, bible().getInt("modType", 0));
        home.onOptionsItemSelected(menu.findItem(R.id.menu_night));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    private static PresenceSnared runningHome() {
        // appRunning is set before building so that assertLeft can see the exit path clear it.
        bible().edit().putBoolean("appRunning", true).apply();
        return Robolectric.buildActivity(PresenceSnared.class).setup().get();
    }

    /**
     * onBackPressed shows the exit dialog. The button is clicked on the latest dialog, which is
     * returned so callers can check whether it closed.
     */
    private static Dialog exitWith(PresenceSnared home, int button) {
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    /**
     * The true default makes a missing key fail the check, so the exit must actually store false.
     */
    private static void assertLeft(PresenceSnared home) {
        assertTrue(home.isFinishing());
        assertFalse(bible().getBoolean("appRunning", true));
    }

    @Test
    public void exitDialogNoMoreYesAndTheExitAd() {
        PresenceSnared home = runningHome();
        // No closes the dialog and keeps the home open.
        assertFalse(exitWith(home, R.id.no).isShowing() || home.isFinishing());
        // More opens exit_url and also leaves the app.
        exitWith(home, R.id.more);
        assertEquals(app().getString(R.string.exit_url), nextStarted().getDataString());
        assertLeft(home);

        home = runningHome();
        exitWith(home, R.id.yes);
        assertLeft(home);

        // Exit ad conditions hold (exits 1, online, unpaid, second chapter); with no page loaded it just leaves
        CitiesOffering.launchCount = 2;
        home = runningHome();
        Dialog exit = exitWith(home, R.id.yes);
        // A page that an earlier test loaded shows first; closing it leaves
        if (ShadowDialog.getLatestDialog() != exit) {
            // Dismissing the page and idling lets its close handler finish the home.
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertLeft(home);
    }
}
