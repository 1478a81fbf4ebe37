/*
 * Receives push messages and passes their payload on to NotificationHelper. It also registers the
 * device's instance ID token with the app's server. onMessageReceived copies five string fields
 * out of the message data, turns any missing field into an empty string, and hands them all over.
 * registerDevice fetches the token asynchronously, caches it with the current version code in
 * preferences, and forwards it to PushRegistrar, logging each outcome through Analytics.
 */
package study.bible.with.reference.and.commentary.barnabasendure;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import study.bible.with.reference.and.commentary.Analytics;
import study.bible.with.reference.and.commentary.AppUtils;

public class GrapesMoreover extends FirebaseMessagingService {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static GrapesMoreover instance = null;
    private final AppUtils appInfo = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;

    public static GrapesMoreover getInstance() {
        if (instance == null) instance = new GrapesMoreover();
        return instance;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each missing key becomes "", so handleMessage never receives null from this path and its
        // null guard does not trigger; for example, data holding only Title "ALA" yields des,
        // link, ex and bi all equal to "".
        String title = remoteMessage.getData().get("Title") != null ? remoteMessage.getData().get("Title") : "";

        String des = "";
        if (remoteMessage.getData().get("Description") != null) {
            des = remoteMessage.getData().get("Description");
        }

        String link = "";
        if (remoteMessage.getData().get("Link") != null) {
            link = remoteMessage.getData().get("Link");
        }

        String ex = "";
        if (remoteMessage.getData().get("Extra") != null) {
            ex = remoteMessage.getData().get("Extra");
        }

        String bi = "";
        if (remoteMessage.getData().get("BigImg") != null) {
            bi = remoteMessage.getData().get("BigImg");
        }

        NotificationHelper.INSTANCE.handleMessage(this, title, des, link, ex, bi);
    }

    @Override
    public void onNewToken(String s) {
        // Only defers to the superclass: a refreshed token is neither stored nor sent here, which
        // happens only through registerDevice.
        super.onNewToken(s);
    }

    public void registerDevice(final Context context) {

        final SharedPreferences preferences = appInfo.getPreferences(context);

        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();

        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String gcm_regid = instanceIdResult.getToken();
                int appVersion = appInfo.getVersionCode(context);
                // The token and version code are saved before the server call, so they persist
                // even if sending fails; apply writes them to disk asynchronously.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("registration_id", gcm_regid);
                editor.putInt("appVersion", appVersion);
                editor.apply();
                PushRegistrar.INSTANCE.sendRegistration(gcm_regid, new RegisterCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // PushRegistrar invokes this callback with a null result when its request
                        // fails, so "Ok" is logged whenever the task finishes.
                        analytics.logEvent(context, "Register FCM", "Ok", "Fine");
                    }
                });
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Logs only a failure to obtain the token; server errors never reach this
                // listener.
                analytics.logEvent(context, "Register FCM", "Fail", e.getMessage());
            }
        });
    }
}
