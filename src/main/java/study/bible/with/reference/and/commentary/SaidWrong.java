/*
 * Receives the daily-verse broadcast, fetches the verse from AppUtils.getDailyVerse, and posts it
 * as a notification whose tap opens the verse in its chapter. An empty list posts nothing. On
 * Android 8 and later the channel, with its id taken from the sender_id string, is created before
 * posting. The fixed notification id means each new daily verse replaces the previous one.
 */
package study.bible.with.reference.and.commentary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/** The daily-verse alarm's receiver: posts the day's verse as notification 3010. */
public class SaidWrong extends BroadcastReceiver {
    static final int NOTIFICATION_ID = 3010;

    @Override
    public void onReceive(Context context, Intent intent) {
        // [chapter count, text, book id, book name, chapter, verse, a number, background id]
        ArrayList<String> verse = AppUtils.INSTANCE.getDailyVerse(context);
        if (verse.isEmpty()) return;
        // Indexes 0, 2, 4 and 5 are parsed as integers below, where a non-number throws
        // NumberFormatException; indexes 6 and 7 are not read here.
        String text = verse.get(1);
        String bookName = verse.get(3);
        // For example, book Ruth, chapter 2, verse 3 gives "Ruth 2:3".
        String reference = bookName + " " + verse.get(4) + ":" + verse.get(5);

        // The tap opens the verse in its chapter, marked as the daily verse
        Intent open = AppUtils.INSTANCE.chapterIntent(context, bookName, Integer.parseInt(verse.get(4)),
                Integer.parseInt(verse.get(2)), Integer.parseInt(verse.get(5)), Integer.parseInt(verse.get(0)), 1);
        // A receiver has no activity task of its own, so an activity started from the notification
        // needs NEW_TASK.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id doubles as request code. UPDATE_CURRENT puts the new extras into an
        // earlier pending intent with that code, so a tap opens the latest verse; Android 12 and
        // later also require a mutability flag.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.sender_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so running this on
            // every broadcast is harmless.
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.daily_verse_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String content = reference + " " + text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_comments)
                .setContentTitle(context.getString(R.string.daily_verse_title))
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pending)
                .setAutoCancel(true);
        // Auto-cancel removes the notification once it is tapped.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
