package study.bible.with.reference.and.commentary;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.google.firebase.FirebaseApp;

/** The application: keeps its context and the app-wide state the screens and ad loaders read. */
public class CitiesOffering extends Application {
    private static Context appContext;

    // Chapters opened in this run (ChapterActivity counts them)
    public static int launchCount = 0;
    public static boolean admobEnabled = true;
    public static boolean facebookEnabled = true;
    public static Location userLocation = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Firebase reads its settings from the firebase.xml resources
        FirebaseApp.initializeApp(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public int getCounter() {
        return launchCount;
    }
}
