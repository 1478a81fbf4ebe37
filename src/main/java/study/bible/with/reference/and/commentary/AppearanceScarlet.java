package study.bible.with.reference.and.commentary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import study.bible.with.reference.and.commentary.barnabasendure.GrapesMoreover;

/**
 * The launcher, also opened by a plain push notification. It marks the app as running, registers
 * the device for push when needed, and hands over to the home screen.
 */
public class AppearanceScarlet extends BaseActivity {

    private final AppUtils appUtils = AppUtils.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils.setAppRunning(this, true);

        // Registers when no token is stored yet or the app was updated since the last one.
        SharedPreferences prefs = appUtils.getPreferences(this);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.equals("") || prefs.getInt("appVersion", Integer.MIN_VALUE) != appUtils.getVersionCode(this)) {
            GrapesMoreover.getInstance().registerDevice(getApplicationContext());
        }

        Intent intent = new Intent(this, PresenceSnared.class);
        intent.putExtra("Ref", "Splash");
        startActivity(intent);
        finish();
    }
}
