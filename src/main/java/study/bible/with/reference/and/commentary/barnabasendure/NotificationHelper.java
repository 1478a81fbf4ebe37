/*
 * Turns a received push payload into either a direct action or a posted notification.
 * handleMessage first stores the preferences and notification manager in shared fields, then
 * dispatches on the title. Four control titles open a link, reschedule the verse alarm or run a
 * forced action, and any other title is shown to the user. showNotification may download a big
 * image with Volley before postNotification builds the notification, so handleMessage must run
 * first to set the fields that postNotification reads.
 */
package study.bible.with.reference.and.commentary.barnabasendure;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import study.bible.with.reference.and.commentary.AppUtils;
import study.bible.with.reference.and.commentary.AppearanceScarlet;
import study.bible.with.reference.and.commentary.Analytics;
import study.bible.with.reference.and.commentary.R;

@SuppressWarnings("deprecation")
public enum NotificationHelper {
    INSTANCE;

    /**
     * Static and reassigned on every handleMessage call, so postNotification uses whichever
     * manager was stored last.
     */
    private static NotificationManager notificationManager;
    private SharedPreferences preferences;
    /**
     * Created on the first image download and reused afterwards, bound to the context of that
     * first call.
     */
    private RequestQueue requestQueue;
    private final AppUtils appInfo = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;

    private void showNotification(final Context context, final String link, final String title, final String des, final String ex, final String bi) {

        // An empty URL skips the download; otherwise both the success and error callbacks post, so
        // a failed image still yields a text-only notification.
        if (!bi.equals("")) {
            // A maximum width and height of 0 keep the decoded bitmap at full size, and RGB_565
            // stores 2 bytes per pixel instead of 4.
            ImageRequest request = new ImageRequest(bi, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap photo) {
                    postNotification(context, link, title, des, ex, photo);
                }
            }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    postNotification(context, link, title, des, ex, null);
                }
            });
            request.setTag(this);
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(request);
        } else postNotification(context, link, title, des, ex, null);
    }

    private void postNotification(Context context, String link, String title, String des, String ex, Bitmap img) {
        int res;
        // The chosen drawable serves as both small and large icon: the launcher icon below API 21,
        // the comments icon from 21 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            res = R.drawable.ic_launcher;
        } else res = R.drawable.ic_comments;
        Intent notificationIntent;
        // A non-empty link becomes a generic VIEW intent, so a web URL opens in a browser;
        // otherwise a tap opens AppearanceScarlet, and the title travels as an extra either way.
        if (link != null && !link.equals("")) {
            Uri uri = Uri.parse(link);
            notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            notificationIntent = new Intent().setClass(context, AppearanceScarlet.class);
        }
        notificationIntent.putExtra("extranptificationmsg", title);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), res);
        // Parsed as HTML so tags render as styled text; des is non-null because handleMessage
        // returns early on a null description.
        Spanned desx = Html.fromHtml(des);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(res)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(desx))
                .setContentText(desx);

        // Replaces the big-text style set above, so with an image the expanded view shows the
        // picture instead of the full description.
        if (img != null)
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(img));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and above require a channel; its ID comes from a string resource, its
            // visible name is the package name, and it has high importance.
            String CHANNEL_ID = context.getResources().getString(R.string.sender_id);
            CharSequence name = context.getPackageName();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(CHANNEL_ID);
        }

        // Post only when extra data was sent or no verse time is stored
        String verTime = preferences.getString("verTime", "9:99");
        if ((ex != null && !ex.equals("")) || verTime.equals("9:99")) {
            // A fixed ID means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(582124, builder.build());
        }
    }

    void handleMessage(Context context, String title, String des, String link, String ex, String bi) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (title == null || des == null) return;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title field carries the message type for control messages
        switch (title) {
            case "WEB":
                // When canOpenLinks returns false the message is dropped without any notification
                // or log entry.
                if (appInfo.canOpenLinks(context)) {
                    analytics.logEvent(context, "Notification", "Received", title + " : " + link);
                    Uri uri = Uri.parse(link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is required because the context here may be a service rather than
                    // an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                break;
            case "ALA":
                String verTime = preferences.getString("verTime", appInfo.getDefaultVerseTime());
                String verFreq = preferences.getString("verFreq", "day");
                appInfo.scheduleAlarm(1, verTime, context, verFreq, "SaidWrong", 1, "verTime");
                break;
            case "FOR":
                if (appInfo.shouldForceAction(context)) appInfo.forceAction(context);
                break;
            case "URI":
                if (appInfo.canOpenLinks(context)) {
                    analytics.logEvent(context, "Notification", "Received", title + " : " + link);
                    appInfo.openUrl(context, link);
                }
                break;
            default:
                analytics.logEvent(context, "Notification", "Received", title);
                showNotification(context, link, title, des, ex, bi);
                break;
        }
    }
}
