/*
 * Keeps an ongoing five-button notification and relays its taps. A plain start posts the
 * notification. A button's pending intent restarts this same service with an ExtraData word, which
 * is saved to BiblePreferences before PresenceSnared is brought up. START_STICKY lets the system
 * restart a killed service with a null intent, and that case reposts the notification. Destroying
 * the service removes it.
 */
package study.bible.with.reference.and.commentary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * The toolbar notification: an ongoing notification with five buttons. Each button restarts this
 * service with "ExtraData"; the service stores it and brings up the home, which opens that screen.
 */
public class ToolbarService extends Service {
    static final int NOTIFICATION_ID = 3011;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, or an intent without the extra reposts the
        // toolbar.
        if (intent != null && intent.hasExtra("ExtraData")) {
            // Saved before the activity starts; apply updates memory at once, so the home screen
            // finds the value when it reads preferences.
            getSharedPreferences("BiblePreferences", MODE_PRIVATE).edit()
                    .putString("ExtraData", intent.getStringExtra("ExtraData")).apply();
            Intent home = new Intent(this, PresenceSnared.class);
            // A service needs NEW_TASK to start an activity; CLEAR_TOP removes any activities
            // above an existing home instance.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        } else {
            showToolbar();
        }
        return START_STICKY;
    }

    private void showToolbar() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = getString(R.string.toolbar_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id doubles as its visible name, and LOW importance posts without sound.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_comments)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .addAction(0, getString(R.string.toolbar_favorites), action(1, "Favorites"))
                .addAction(0, getString(R.string.toolbar_notes), action(2, "Notes"))
                .addAction(0, getString(R.string.toolbar_daily), action(3, "Daily"))
                .addAction(0, getString(R.string.toolbar_random), action(4, "Random"))
                .addAction(0, getString(R.string.toolbar_settings), action(5, "Settings"));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Each button needs its own request code, 1 to 5. Pending intents that differ only in extras
     * count as the same one, so with a shared code UPDATE_CURRENT would give every button the last
     * extra.
     */
    private PendingIntent action(int requestCode, String extraData) {
        Intent intent = new Intent(this, ToolbarService.class);
        intent.putExtra("ExtraData", extraData);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The ongoing notification cannot be swiped away, so it is cancelled here when the service
     * ends.
     */
    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }
}
