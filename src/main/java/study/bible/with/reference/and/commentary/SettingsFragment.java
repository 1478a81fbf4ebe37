/*
 * Builds the app's settings screen from a preference XML chosen by API level and hides entries
 * based on flags in a separate preference store from appSettings, the device's API level and which
 * autostart intents resolve. It starts a text-to-speech engine whose onInit callback fills the
 * language and voice lists once the engine is ready. User changes arrive in
 * onSharedPreferenceChanged, which requests runtime or overlay permissions, starts or stops the
 * toolbar service, flips night mode and reschedules the verse reminder through
 * appSettings.scheduleAlarm. The reminder time comes from a custom spinner dialog on API 21 to 23
 * or from the system TimePickerDialog elsewhere, both ending in scheduleAlarm. onAttach must run
 * before onCreatePreferences, and onCreatePreferences must fill the preference fields before any
 * handler runs, because the handlers dereference context and those fields.
 */
package study.bible.with.reference.and.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Settings screen. It reacts to preference changes, time picker results, TTS engine start-up and
 * permission results. The change listener is registered in onResume and onCreatePreferences and removed in onPause.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener,
        TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks{

    /**
     * Set in onAttach and cleared in onDetach; nearly every handler reads it, so it must be
     * non-null while preferences and callbacks are active.
     */
    private Context context;
    /**
     * Taken from getActivity in onAttach; passed to analytics and used as the source of the
     * subscribe intent.
     */
    private Activity activity;
    /**
     * Its value selects the reminder interval: "0" schedules "day", "1" schedules "week" and "2"
     * schedules "never" in the preference handler.
     */
    private ListPreference dailyVersesPref;
    /**
     * Filled with the engine's available locales by populateVoiceLists and enabled only when at
     * least one locale matched.
     */
    private ListPreference audioLangPref;
    /**
     * Entries hold readable voice labels while the values hold a semicolon-packed voice descriptor
     * built in populateVoiceLists.
     */
    private ListPreference audioVoicesPref;

    /**
     * Loaded from the hidden "modType" key with default 1; 2 checks the night mode switch, and the
     * night mode toggle flips it between 1 and 2.
     */
    int themeMode;
    /**
     * Default shared preferences, assigned in onCreatePreferences; the permission result handlers
     * write the permission switches back to false through it.
     */
    private SharedPreferences prefs;
    /**
     * Last reminder time read as "H:MM", shared by showTimePicker and the daily verses handler.
     */
    private String reminderTime;
    private final AppUtils appSettings = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;

    /**
     * Created in onCreatePreferences; the field is not cleared after shutdown, so the same
     * instance is stopped again in each of the later lifecycle methods.
     */
    private TextToSpeech tts;

    /**
     * May stay null when the inflated XML lacks the key; most uses check for null first.
     */
    private SwitchPreference locationPerm;
    private SwitchPreference statePerm;
    private SwitchPreference overlayPerm;
    /**
     * Set to true by the first autostart intent that resolves; nothing resets it within the
     * fragment.
     */
    private boolean autostartFound = false;

    /**
     * @return {@code true} if the Android version this device runs is equal to or higher
     * than the minimum Android version specified and equal to or lower than the maximum
     * Android version. {@code false} if not.
     */
    private static boolean isSdkInRange(int sdkMinInclusive, int sdkMaxInclusive) {
        int currentSdkInRange = Build.VERSION.SDK_INT;
        // Both bounds are inclusive, so a range with equal ends matches exactly one API level.
        return currentSdkInRange >= sdkMinInclusive && currentSdkInRange <= sdkMaxInclusive;
    }

    private static boolean isLollipop() {
        // Covers API 21 and 22 only; showTimePicker adds API 23 separately.
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private void showTimePicker() {
        // A stored value of "0:00" is treated like a missing one and replaced by the default time.
        reminderTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", appSettings.getDefaultVerseTime());
        if (reminderTime.equals("0:00")) {
            reminderTime = appSettings.getDefaultVerseTime();
        }
        // Expects "H:MM"; a string without ":" leaves one element, and reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] reminderTimeSplit = reminderTime.split(":");

        int currentHour = Integer.parseInt(reminderTimeSplit[0]);
        int currentMinute = Integer.parseInt(reminderTimeSplit[1]);

        // API 21 to 23 get the custom spinner dialog; every other level gets the system
        // TimePickerDialog in the else branch.
        if (isLollipop() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            String currentTime = "AM";
            // Converts 24-hour time to the spinner form: stored "18:05" gives hour 18, which
            // becomes 6 with "PM".
            if (currentHour > 12) {
                currentHour -= 12;
                currentTime = "PM";
            }
            // Padding makes the values match the spinner items exactly, so hour 6 and minute 5
            // become "06" and "05" for getPosition below.
            String rHour = currentHour < 10 ? "0" + currentHour : String.valueOf(currentHour);
            String rMinute = currentMinute < 10 ? "0" + currentMinute : String.valueOf(currentMinute);
            final ArrayList<String> hourArray = new ArrayList<>();
            // Builds 13 hour items, "00" through "12".
            for (int x = 0; x <= 12; x++) {
                String hour = Integer.toString(x);
                if (x < 10) {
                    hour = "0" + hour;
                }
                hourArray.add(hour);
            }
            ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(context,
                    R.layout.spinner_item, hourArray);

            final ArrayList<String> minuteArray = new ArrayList<>();
            // Builds 60 minute items, "00" through "59", so a padded minute always finds a match.
            for (int y = 0; y <= 59; y++) {
                String minute = Integer.toString(y);
                if (y < 10) {
                    minute = "0" + minute;
                }
                minuteArray.add(minute);
            }
            final ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(context,
                    R.layout.spinner_item, minuteArray);

            ArrayList<String> timeArray = new ArrayList<>();
            timeArray.add("AM");
            timeArray.add("PM");
            ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(context,
                    R.layout.spinner_item, timeArray);

            // setCancelable(true) lets the back key close the dialog; cancelling this way or with
            // promptCancel saves nothing.
            final Dialog dialog = new Dialog(context, R.style.popupRationaleStyle);
            dialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the root's size comes from the setLayout call below
            // rather than from its XML layout parameters.
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_time_picker, null);
            final Spinner hourSpinner = layout.findViewById(R.id.hourSpinner);
            hourSpinner.setAdapter(hourAdapter);
            final Spinner minuteSpinner = layout.findViewById(R.id.minuteSpinner);
            minuteSpinner.setAdapter(minuteAdapter);
            final Spinner timeSpinner = layout.findViewById(R.id.timeSpinner);
            timeSpinner.setAdapter(timeAdapter);

            // Preselects the stored time; each position is looked up by the padded string built
            // above.
            hourSpinner.setSelection(hourAdapter.getPosition(rHour));
            minuteSpinner.setSelection(minuteAdapter.getPosition(rMinute));
            timeSpinner.setSelection(timeAdapter.getPosition(currentTime));

            Button promptCancel = layout.findViewById(R.id.promptCancel);
            promptCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button promptSave = layout.findViewById(R.id.promptSave);
            promptSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save converts back to 24-hour time by adding 12 for "PM" below 12, so 06 PM
                    // becomes 18 and 12 PM stays 12. The minute keeps its padding, giving "18:05".
                    int setH = Integer.parseInt(hourSpinner.getSelectedItem().toString());
                    // The hour spinner yields values 0 to 12, so only "PM" with an hour below 12
                    // is shifted into 12 to 23.
                    if (timeSpinner.getSelectedItem().toString().equals("PM") && setH < 12) {
                        setH = setH + 12;
                    }

                    // Only the daily ("0") and weekly ("1") values schedule; any other value just
                    // closes the dialog.
                    if (dailyVersesPref.getValue().equals("0")) {
                        appSettings.scheduleAlarm(1, setH + ":" + minuteSpinner.getSelectedItem().toString(), context, "day", "SaidWrong", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        appSettings.scheduleAlarm(1, setH + ":" + minuteSpinner.getSelectedItem().toString(), context, "week", "SaidWrong", 1, "verTime");
                    }
                    dialog.dismiss();
                }
            });
            dialog.setContentView(layout);
            // getWindow can return null, so the width is stretched to the screen only when a
            // window exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        } else {
            // Theme 0 keeps the default dialog theme, true selects the 24-hour view, and the
            // chosen time comes back through onTimeSet.
            new TimePickerDialog(getActivity(), 0, this, currentHour, currentMinute, true).show();
        }
    }

    /**
     * Fills ListPreferences with all available locales and TTS voices
     */
    private void populateVoiceLists() {
        /**** LIST OF LOCALES WE SUPPORT ****/
        List<LocaleEntry> locales = new ArrayList<>();

        // Keeps a locale only when the engine reports exactly LANG_AVAILABLE; the value is the
        // locale's toString and the label is its display name with the first letter upper-cased,
        // so "español" becomes "Español".
        for (Locale locale : Locale.getAvailableLocales()) {
            if ((tts != null) && (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE))
                locales.add(new LocaleEntry(String.valueOf(locale),
                        locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName()
                                .substring(1)));
        }

        // Sort by label and load values
        Collections.sort(locales, LocaleEntry.BY_LABEL);
        // Parallel arrays: index i of the entries and values always describes the same locale, as
        // ListPreference requires.
        CharSequence[] charSequenceEntries = new CharSequence[locales.size()];
        CharSequence[] charSequenceEntryValues = new CharSequence[locales.size()];
        for (int i = 0; i < locales.size(); i++) {
            charSequenceEntries[i] = locales.get(i).getLabel();
            charSequenceEntryValues[i] = locales.get(i).value;
        }

        // With no matching locale, the preference keeps whatever entries and enabled state the XML
        // gave it.
        if (charSequenceEntries.length > 0) {
            audioLangPref.setEntries(charSequenceEntries);
            audioLangPref.setEntryValues(charSequenceEntryValues);
            audioLangPref.setEnabled(true);
        }
        // Seeds the language from the tts_lang string resource only when the key has never been
        // stored, so a user's choice is never overwritten.
        if (prefs.getString("pref_audio_lang", null) == null)
            audioLangPref.setValue(getString(R.string.tts_lang));

        /**** LIST OF VOICES WE SUPPORT ****/
        if ((tts != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<LocaleEntry> voices = new ArrayList<>();

            // Keeps voices whose locale starts with the language part of the saved choice: "en_US"
            // is cut to "en", which matches voices in both "en_US" and "en_GB".
            for (Voice voice : tts.getVoices()) {
                SharedPreferences ptts = PreferenceManager.getDefaultSharedPreferences(context);
                String selectedLang = ptts.getString("pref_audio_lang", getString(R.string.tts_lang));
                if(selectedLang.contains("_"))
                    selectedLang = selectedLang.split("_")[0];
                if (voice.getLocale().toString().startsWith(selectedLang))
                    voices.add(new LocaleEntry(voice.getName() + ";" +
                            voice.getLocale() + ";" +
                            voice.getQuality() + ";" +
                            voice.getLatency() + ";" +
                            voice.isNetworkConnectionRequired() + ";" +
                            voice.getFeatures(),
                            voice.getName()));
            }

            // Sort by label and load values
            Collections.sort(voices, LocaleEntry.BY_LABEL);
            CharSequence[] charSequenceEntriesVoices = new CharSequence[voices.size()];
            CharSequence[] charSequenceEntryValuesVoices = new CharSequence[voices.size()];
            for (int i = 0; i < voices.size(); i++) {
                // The label is rewritten step by step, and each later check sees the output of the
                // earlier ones, so a name can pass through more than one branch.
                String voiceName = voices.get(i).getLabel();
                if (voiceName.contains("#")) {
                    // For a name like "en-us#female_1-local": the part after "#" becomes "female 1
                    // local", the part before gives "en" and "us", and the result is "en_US ("
                    // plus the formatted label plus ")".
                    String[] voiceArray = voiceName.split("#");
                    String voiceLabel = voiceArray[1].replace("_", " ").replace("-", " ");
                    String voiceRawName = voiceArray[0];
                    String[] voiceRawNameSplit = voiceRawName.split("-");
                    voiceName = voiceRawNameSplit[0] + "_" + voiceRawNameSplit[1].toUpperCase() + " (" + appSettings.formatVoiceLabel(voiceLabel) + ")";
                }
                if (voiceName.contains("-x-")) {
                    // For a name like "en-us-x-abc-local": the part before "-x-" gives "en" and
                    // "US", the part after becomes "abc local", and the result is "en_US (" plus
                    // the formatted "abc local" plus ")".
                    String[] voiceArray = voiceName.split("-x-");
                    String[] voiceLabel = voiceArray[0].split("-");
                    String voiceRawName = voiceArray[1].replace("-", " ");
                    voiceName = voiceLabel[0] + "_" + voiceLabel[1].toUpperCase() + " (" + appSettings.formatVoiceLabel(voiceRawName) + ")";
                }
                if (voiceName.contains("-")) {
                    // Two parts "de-DE" become "de (" plus the formatted "DE" plus ")"; three
                    // parts "a-b-c" become "a_b (" plus the formatted "c" plus ")"; any other
                    // count leaves the name unchanged.
                    String[] voiceArray = voiceName.split("-");
                    if (voiceArray.length == 2) {
                        voiceName = voiceArray[0] + " (" + appSettings.formatVoiceLabel(voiceArray[1]) + ")";
                    } else if (voiceArray.length == 3) {
                        voiceName = voiceArray[0] + "_" + voiceArray[1] + " (" + appSettings.formatVoiceLabel(voiceArray[2]) + ")";
                    }
                }
                charSequenceEntriesVoices[i] = voiceName;
                // Only the label is reshaped; the saved value stays the full packed descriptor.
                charSequenceEntryValuesVoices[i] = voices.get(i).value;
            }
            if (charSequenceEntriesVoices.length > 0) {
                audioVoicesPref.setEntries(charSequenceEntriesVoices);
                audioVoicesPref.setEntryValues(charSequenceEntryValuesVoices);
                audioVoicesPref.setEnabled(true);
            }
        } else {
            // With no engine or below API 21 the voice list is hidden rather than left empty.
            audioVoicesPref.setVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume registers again so preference changes reach onSharedPreferenceChanged while
        // the screen is visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // API 21 and up inflate pref with switches, while older versions inflate pref_low with
        // checkboxes. That is why the lookups below take different types per branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addPreferencesFromResource(R.xml.pref);
        } else {
            addPreferencesFromResource(R.xml.pref_low);
        }

        // context is set in onAttach. If it is still null here, the application context is used.
        if (context == null)
            context = CitiesOffering.getAppContext();
        // A separate store from appSettings, holding the "modType", "state", "toolbar" and
        // "chinesePermission" keys used here.
        SharedPreferences hiddenPrefs = appSettings.getPreferences(context);
        themeMode = hiddenPrefs.getInt("modType", 1);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default for "state" is the R.string.state resource parsed as an int; a value of 0
        // hides the caller, phone state and overlay entries below.
        int state = hiddenPrefs.getInt("state", Integer.parseInt(context.getString(R.string.state)));
        // findPreference infers the target type from the field and returns null when the key is
        // absent from the inflated XML.
        locationPerm = findPreference("pref_perm_location");
        statePerm = findPreference("pref_perm_state");
        overlayPerm = findPreference("pref_perm_overlay");
        SwitchPreference autostartPerm = findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicesPref = findPreference("pref_audio_voices");

        // TwoStatePreference is the shared supertype of SwitchPreference and CheckBoxPreference,
        // so one variable serves both XML variants.
        final TwoStatePreference nightModePref;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SwitchPreference toolbarPref = findPreference("pref_toolbar");
            SwitchPreference callerPref = findPreference("pref_caller");
            nightModePref = findPreference("pref_night_mode");

            // A hidden "toolbar" value of 0 hides the switch; the default comes from the
            // toolbar_notification string resource.
            if (toolbarPref != null && hiddenPrefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification))) == 0) {
                // Turn off
                toolbarPref.setVisible(false);
            }

            if (state == 0) {
                // Turn off
                if (callerPref != null) callerPref.setVisible(false);
                if (statePerm != null) statePerm.setVisible(false);
                if (overlayPerm != null) overlayPerm.setVisible(false);
            }

            // The switch is only ever checked here, never unchecked, so any other themeMode keeps
            // the switch's persisted state.
            if ((themeMode == 2) && (nightModePref != null)) {
                nightModePref.setChecked(true);
            }
        } else { // Set checkbox for low API
            CheckBoxPreference toolbarPref = findPreference("pref_toolbar");
            CheckBoxPreference callerPref = findPreference("pref_caller");
            nightModePref = findPreference("pref_night_mode");

            if (toolbarPref != null && hiddenPrefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification))) == 0) {
                // Turn off
                toolbarPref.setVisible(false);
            }

            if (state == 0) {
                // Turn off
                if (callerPref != null) callerPref.setVisible(false);
                if (statePerm != null) statePerm.setVisible(false);
                if (overlayPerm != null) overlayPerm.setVisible(false);
            }

            if ((themeMode == 2) && (nightModePref != null)) {
                nightModePref.setChecked(true);
            }
        }

        // Make sure system functions are disabled on older Androids
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // This runs after the state checks, so below API 23 these entries and their category
            // stay hidden whatever "state" holds.
            if (locationPerm != null) locationPerm.setVisible(false);
            if (statePerm != null) statePerm.setVisible(false);
            if (overlayPerm != null) overlayPerm.setVisible(false);
            if (autostartPerm != null) autostartPerm.setVisible(false);
            PreferenceCategory permPref = findPreference("pref_permissions");
            if (permPref != null) permPref.setVisible(false);
        }

        // Hide autostart option if there are no Activities to handle it
        for ( Intent intent : appSettings.autostartIntents ) {
            // MATCH_DEFAULT_ONLY limits the lookup to activities that accept default intents; the
            // first intent that resolves ends the scan.
            if(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartFound = true;
                break;
            }
        }
        // Visibility is set in both directions, so the outcome of the scan overrides whatever the
        // XML declared.
        if(autostartPerm != null) {
            if(autostartFound) {
                autostartPerm.setVisible(true);
            } else {
                autostartPerm.setVisible(false);
            }
        }

        /* Dismiss the open notification */
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the screen removes any shown notification posted with SaidWrong.NOTIFICATION_ID.
        if (notificationManager != null) notificationManager.cancel(SaidWrong.NOTIFICATION_ID);

        // Binds the TTS engine with this package. Once the engine has started, onInit fills the
        // language and voice lists and reads this field.
        tts = new TextToSpeech(CitiesOffering.getAppContext(), this, "com.google.android.tts");

        // Log analytics page view
        analytics.logScreen(activity, "Settings");

        // Listen for changes of the default preferences
        SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // Registers on the androidx default preferences as well, so changes are delivered here
        // from creation onward, before onResume runs.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        final Preference btnDateFilter = findPreference("btnDateFilter");
        if (btnDateFilter != null) {
            btnDateFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs after the picker opens.
                    showTimePicker();
                    return false;
                }

            });
        }

        final Preference subscribePref = findPreference("pref_subscribe");
        if (subscribePref != null) {
            subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");
                    // Opens RemoveAdsActivity and returns true, marking the click as handled.
                    Intent callSubscribe = new Intent(activity, RemoveAdsActivity.class);
                    startActivity(callSubscribe);
                    return true;
                }

            });
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Codes 25 and 35 match the location and phone state requests made in
        // onSharedPreferenceChanged; other codes only reach the toast.
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                // Writing false fires onSharedPreferenceChanged for this key with the value false,
                // which takes its revoke branch and shows that toast as well.
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPerm.setChecked(false);
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Denied");
                // As with location, this write re-enters the change listener, and the switch is
                // unchecked so the screen matches the stored value.
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePerm.setChecked(false);
                break;
            default:
        }
        // Shown for every denied request, including codes not matched above.
        Toast.makeText(context, getResources().getText(R.string.no_permission_alert) + "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay state is rechecked for any activity result, whatever the request code, so
        // returning from the overlay settings screen without granting resets the switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPerm.setChecked(false);
                Toast.makeText(context, getResources().getText(R.string.no_permission_alert) + "", Toast.LENGTH_LONG).show();
            }
        }
        // The base class is called last, after the switch and preference have been corrected.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
            default:
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreatePreferences runs; if it is missing, onCreatePreferences falls back
        // to the application context.
        this.context = context;
        activity = getActivity();
    }

    @Override
    public void onInit(int status) {
        // On failure the lists keep the entries from XML, and the voice list stays visible.
        if (status == TextToSpeech.SUCCESS) populateVoiceLists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
        // with the same request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // Taken through the application context, so it works even when the fragment's context
        // field has been cleared.
        SharedPreferences hiddenPrefs = appSettings.getPreferences(CitiesOffering.getAppContext());

        // Request Location permission
        if (key.equals("pref_perm_location")) {
            // Missing keys default to true, so an unknown state counts as switched on and triggers
            // a request.
            boolean locationSet = sharedPreferences.getBoolean("pref_perm_location", true);
            if(locationSet) {
                // Requests only when the permission is not already held; if it is held, switching
                // on does nothing more.
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    EasyPermissions.requestPermissions(appSettings.createPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            } else {
                // Switching off cannot revoke a granted permission from inside the app, so only
                // the revoke_permissions message is shown.
                Toast.makeText(context, getResources().getText(R.string.revoke_permissions) + "", Toast.LENGTH_LONG).show();
            }
        }

        // Request Phone State permission
        if (key.equals("pref_perm_state")) {
            boolean stateSet = sharedPreferences.getBoolean("pref_perm_state", true);
            if(stateSet) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    // Code 35 routes the answer to the State branches of onPermissionsGranted and
                    // onPermissionsDenied.
                    EasyPermissions.requestPermissions(appSettings.createPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                }
            } else {
                Toast.makeText(context, getResources().getText(R.string.revoke_permissions) + "", Toast.LENGTH_LONG).show();
            }
        }

        // Request Overlay permission
        if (key.equals("pref_perm_overlay")) {
            // Only switching on triggers a request; the outcome is checked in onActivityResult
            // through Settings.canDrawOverlays.
            if (sharedPreferences.getBoolean("pref_perm_overlay", true)) {
                appSettings.requestOverlayPermission(context, this);
            }
        }

        // Check Autostart permission
        if (key.equals("pref_perm_autostart")) {
            for ( Intent intent : appSettings.autostartIntents ) {
                // Every toggle, on or off, opens the first resolvable autostart screen and records
                // 1 under "chinesePermission", whatever the user does there.
                if(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    hiddenPrefs.edit().putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        }

        if (key.equals("pref_toolbar")) {
            // Reads the enabled state through appSettings instead of the changed value, then stops
            // or starts the toolbar service to match it.
            boolean toolbarOn = appSettings.isToolbarEnabled(context);
            if (!toolbarOn) {
                context.stopService(new Intent(context, ToolbarService.class));
            } else {
                appSettings.startToolbarService(context);
            }
            analytics.logEvent(context, "Preferences", "Toolbar", String.valueOf(toolbarOn));
        }

        if (key.equals("pref_caller")) {
            // Defaults to true; the phone state and overlay switches are shown or hidden
            // immediately to follow the caller switch.
            boolean isChecked = sharedPreferences.getBoolean("pref_caller", true);
            if(statePerm != null) statePerm.setVisible(isChecked);
            if(overlayPerm != null) overlayPerm.setVisible(isChecked);
        }

        // The toggle alternates the in-memory themeMode rather than reading the switch: 1 goes to
        // 2, and any other value goes to 1. The result is saved as "modType", which onCreatePreferences reads back
        // with a default of 1.
        if (key.equals("pref_night_mode")) {
            if (themeMode != 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                themeMode = 1;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                themeMode = 2;
            }
            // Persisted in the hidden store so onCreatePreferences can restore the switch the next
            // time the screen is built.
            hiddenPrefs.edit().putInt("modType", themeMode).apply();
            analytics.logEvent(CitiesOffering.getAppContext(), "Preferences", "Action", "NightMode");
        }

        if (key.equals("pref_audio_voices")) {
            if ((audioVoicesPref != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Writes back the value the preference already holds; an equal value does not
                // notify listeners again, so this does not call back into this method.
                editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                editor.apply();
            }
        }

        if (key.equals("pref_daily_verses")) {
            if (dailyVersesPref != null) {
                reminderTime = sharedPreferences.getString("verTime", appSettings.getDefaultVerseTime());
                if (reminderTime.equals("0:00")) {
                    reminderTime = appSettings.getDefaultVerseTime();
                }
                // Reads the stored time like showTimePicker and reschedules at that time with the
                // newly chosen interval.
                String[] reminderTimeSplit = reminderTime.split(":");
                int currentHour = Integer.parseInt(reminderTimeSplit[0]);
                int currentMinute = Integer.parseInt(reminderTimeSplit[1]);

                // Each of "0", "1" and "2" passes a matching interval to scheduleAlarm, with the
                // minute unpadded, so "7:05" is passed as "7:5"; other values do nothing.
                switch (dailyVersesPref.getValue()) {
                    case "0":
                        appSettings.scheduleAlarm(1, currentHour + ":" + currentMinute, context, "day", "SaidWrong", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "day");
                        break;
                    case "1":
                        appSettings.scheduleAlarm(1, currentHour + ":" + currentMinute, context, "week", "SaidWrong", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "week");
                        break;
                    case "2":
                        analytics.logEvent(context, "Alarm", "Set", "never");
                        appSettings.scheduleAlarm(1, currentHour + ":" + currentMinute, context, "never", "SaidWrong", 1, "verTime");
                        break;
                    default:
                }
            }
        }
    }

    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        // Called by the system dialog with hourOfDay from 0 to 23; the minute is not padded, so
        // 18:05 becomes "18:5", and the "2" setting schedules nothing here.
        if (dailyVersesPref.getValue().equals("0")) {
            appSettings.scheduleAlarm(1, hourOfDay + ":" + minute, context, "day", "SaidWrong", 1, "verTime");
        } else if (dailyVersesPref.getValue().equals("1")) {
            appSettings.scheduleAlarm(1, hourOfDay + ":" + minute, context, "week", "SaidWrong", 1, "verTime");
        }
    }

    @Override
    public void onDestroy() {
        // Releases the engine before the base class tears down the fragment.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The view holds the lists the engine fills, so the engine is released along with it.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * Releases the engine, then drops context so onCreatePreferences falls back to the application context if it
     * runs again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Handlers that read context after this point would fail, which is why the engine is
        // stopped first.
        context = null;
    }

    /**
     * Pairs a stored value with a shown label for one list entry, used for both locales and
     * voices.
     */
    static class LocaleEntry implements Comparable<LocaleEntry> {
        private String label;
        private String value;

        public static Comparator<LocaleEntry> BY_LABEL = new Comparator<LocaleEntry>() {

            @Override
            public int compare(LocaleEntry o1, LocaleEntry o2) {
                // Both labels are upper-cased and then compared ignoring case, giving a
                // case-insensitive alphabetical order of labels.
                return(o1.getLabel().toUpperCase().compareToIgnoreCase(o2.getLabel().toUpperCase()));
            }
        };

        /**
         * Takes the value first and the label second; both call sites in populateVoiceLists pass
         * arguments in that order.
         */
        LocaleEntry(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int compareTo(LocaleEntry another) {
            return 0;
        }
    }
}
