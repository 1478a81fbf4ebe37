/*
 * Robolectric tests for sharing a verse from ChapterActivity's per-verse menu (text share, copy, a
 * send pinned to com.whatsapp and the Facebook share dialog). They also cover the verse image
 * screen DarknessSaying with its JPEG share, and reading verses aloud through TextToSpeech. Most
 * tests open Genesis 1 with openGenesis, pick an item from verse 3's row menu with verseMenu, then
 * read the intent the activity started, the clipboard or the shadow engine's spoken list. Static
 * snackbar and FileProvider state is reset before each test, and the speech tests swap in the
 * SpeechEngine shadow.
 */
package study.bible.with.reference.and.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Sharing a verse as text, the verse as an image (DarknessSaying) and listening. */
@RunWith(RobolectricTestRunner.class)
// A tall screen keeps the first verses on screen whichever row the list scrolled to
@Config(qualifiers = "h2000dp")
public class ShareTest {
    /**
     * Store listing for this package; it ends every shared text and prefixes the Facebook link.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=study.bible.with.reference.and.commentary";
    private static final String LIGHT = "And God said, Let there be light: and there was light.";
    /**
     * Reference line, quoted verse, a blank line, the app name, then the store link. Its first 11
     * characters are exactly "Genesis 1:3", which the pinned send replaces with *Genesis 1:3*.
     */
    private static final String SHARED = "Genesis 1:3\n\"" + LIGHT + "\"\n\nStudy Bible\n" + STORE;

    /** A real engine answers ERROR to null text (ChapterActivity sends one); the stock shadow throws. */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Only null text is short-circuited; any other text goes to the stock shadow, so
            // getSpokenTextList still records it.
            return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
        }
    }

    @Before
    public void forgetStaticState() throws ClassNotFoundException {
        TestSupport.forgetSnackbars();
        // FileProvider keeps its roots in a static cache, but every Robolectric test has new folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
    }

    /** Genesis 1 aimed at verse 1, so verse 3 is never the target verse. */
    private static ChapterActivity openGenesis() {
        // Book, Chap and Ver pick the chapter and target verse; 50 is the chapter count of
        // Genesis.
        Intent intent = new Intent(getApplication(), ChapterActivity.class).putExtra("Book", 1)
                .putExtra("Chap", 1).putExtra("Ver", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class, intent).setup().get();
        ListView list = chapter.findViewById(android.R.id.list);
        // The list fills asynchronously, so the helper idles until more than two rows are laid out
        // before the menu helpers reach into it.
        TestSupport.idleUntil(() -> list.getChildCount() > 2);
        return chapter;
    }

    /** Opens verse 3's context menu by its row button and picks the item; false when it is not offered. */
    private static boolean verseMenu(ChapterActivity chapter, int itemId) {
        ListView list = chapter.findViewById(android.R.id.list);
        // The child index is adapter position 3 minus the first visible position, so the right row
        // is found even after the list has scrolled.
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.ver_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Items are matched by id, not position, because the set on offer varies; the com.whatsapp
        // entry appears only once that package is installed.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // Idling after the click lets the chosen action run to completion before the
                // caller checks its result.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // The menu is closed when the item is missing, so the activity is left as it was before
        // the call.
        menu.dismiss();
        return false;
    }

    /**
     * Shares started through this helper must be wrapped in a chooser; it checks that and unwraps
     * the inner intent.
     */
    private static Intent sent(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void verseMenuSharesCopiesAndSendsToWhatsapp() {
        ChapterActivity chapter = openGenesis();
        // Before any com.whatsapp package exists, the item is not offered.
        assertFalse(verseMenu(chapter, R.id.whats));

        assertTrue(verseMenu(chapter, R.id.share));
        Intent send = sent(chapter);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(SHARED, send.getStringExtra(Intent.EXTRA_TEXT));

        // Copy puts the same text on the clipboard and confirms with a snackbar showing copy_ok.
        assertTrue(verseMenu(chapter, R.id.copy));
        ClipboardManager clipboard = (ClipboardManager) chapter.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SHARED, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        TextView snack = chapter.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(chapter.getString(R.string.copy_ok), snack.getText().toString());

        // Installing a package named com.whatsapp makes the item appear. Its send is pinned to
        // that package and started directly, not through a chooser, with the starred reference in
        // place of the plain first line.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(chapter.getPackageManager()).installPackage(whatsapp);
        assertTrue(verseMenu(chapter, R.id.whats));
        Intent wa = shadowOf(chapter).getNextStartedActivity();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("*Genesis 1:3*" + SHARED.substring(11), wa.getStringExtra(Intent.EXTRA_TEXT));

        // With the numbers hidden the row still knows its verse
        chapter.getSharedPreferences("BiblePreferences", 0).edit().putBoolean("showNumbers", false).commit();
        // The chapter is reopened so its rows are rebuilt with showNumbers off; commit writes the
        // flag synchronously before that.
        chapter = openGenesis();
        assertTrue(verseMenu(chapter, R.id.share));
        assertEquals(SHARED, sent(chapter).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookMenuOpensTheShareDialogWithTheVerse() {
        // As on a device: INTERNET is granted at install, the declared init provider runs at start
        shadowOf(getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        ChapterActivity chapter = openGenesis();
        assertTrue(verseMenu(chapter, R.id.face));
        // The share dialog starts as FacebookActivity. The verse goes into the quote parameter,
        // and the store link gains a referrer query.
        Intent dialog = shadowOf(chapter).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
        Bundle params = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals(SHARED, params.getString("quote"));
        assertTrue(params.getString("link").startsWith(STORE + "&referrer="));
    }

    @Test
    public void verseImageOpensOnTheTappedVerseFromMenuAndColourSheet() {
        ChapterActivity chapter = openGenesis();
        // The menu path hands the verse number and text to DarknessSaying.
        assertTrue(verseMenu(chapter, R.id.share_as_img));
        Intent fromMenu = shadowOf(chapter).getNextStartedActivity();
        assertEquals(DarknessSaying.class.getName(), fromMenu.getComponent().getClassName());
        assertEquals(3, fromMenu.getIntExtra("v_number", 0));
        assertEquals(LIGHT, fromMenu.getStringExtra("v_text"));

        ListView list = chapter.findViewById(android.R.id.list);
        // Tapping the row itself opens a sheet whose btn_img starts the same screen for verse 3.
        list.performItemClick(list.getChildAt(3 - list.getFirstVisiblePosition()), 3, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_img).performClick();
        Intent fromSheet = shadowOf(chapter).getNextStartedActivity();
        assertEquals(DarknessSaying.class.getName(), fromSheet.getComponent().getClassName());
        assertEquals(3, fromSheet.getIntExtra("v_number", 0));
    }

    @Test
    public void verseImageShowsTheGivenVerseAndReloadKeepsIt() {
        // A full set of extras makes the screen show this verse instead of picking one. The text
        // is shown in quotes and the reference as book chapter:verse, here 1 Corinthians 13:8.
        Intent intent = new Intent(getApplication(), DarknessSaying.class).putExtra("v_text", "Charity never faileth")
                .putExtra("b_name", "1 Corinthians").putExtra("v_number", 8).putExtra("c_number", 13).putExtra("b_id", 46)
                .putExtra("ChapQuant", 16).putExtra("imgBg", 2).putExtra("ref", "Verses");
        DarknessSaying image = Robolectric.buildActivity(DarknessSaying.class, intent).setup().get();
        assertEquals("\"Charity never faileth\"", ((TextView) image.findViewById(R.id.verseTitle)).getText().toString());
        assertEquals("1 Corinthians 13:8", ((TextView) image.findViewById(R.id.verseNumber)).getText().toString());

        // Reload restarts DarknessSaying with the same verse extras and finishes the current
        // instance.
        image.findViewById(R.id.btn_reload).performClick();
        Intent again = shadowOf(image).getNextStartedActivity();
        assertEquals(DarknessSaying.class.getName(), again.getComponent().getClassName());
        for (String key : new String[]{"v_text", "b_name", "v_number", "c_number", "b_id"}) {
            assertEquals(intent.getExtras().get(key), again.getExtras().get(key));
        }
        assertTrue(image.isFinishing());
    }

    @Test
    public void verseImageWithoutExtrasShowsADatabaseVerse() {
        DarknessSaying image = Robolectric.buildActivity(DarknessSaying.class).setup().get();
        // Without extras the screen picks its own verse, and the test parses the reference back.
        // For example, "1 Corinthians 13:8" splits at the last space into the book name and
        // "13:8", giving chapter 13 and verse 8.
        String reference = ((TextView) image.findViewById(R.id.verseNumber)).getText().toString();
        int space = reference.lastIndexOf(' ');
        String[] place = reference.substring(space + 1).split(":");
        BibleDatabase db = new BibleDatabase(image);
        db.open();
        int book = 1;
        // Books are matched by name from 1 upward; if no name matches, the loop stops at 66.
        while (book < 66 && !reference.substring(0, space).equals(db.getBookName(book))) {
            book++;
        }
        Cursor verses = db.getVerses(book, Integer.parseInt(place[0]));
        // Verse n sits at cursor row n - 1, and column 2 holds the text the screen shows.
        assertTrue(verses.moveToPosition(Integer.parseInt(place[1]) - 1));
        assertEquals("\"" + verses.getString(2) + "\"", ((TextView) image.findViewById(R.id.verseTitle)).getText().toString());
        verses.close();
        db.close();

        image.findViewById(R.id.btn_reload).performClick();
        // Reloading a screen that had no extras restarts it without extras too.
        assertNull(shadowOf(image).getNextStartedActivity().getExtras());
    }

    /**
     * The saved file is found from the URI's last path segment in the app's external Pictures
     * folder, so the provider URI must end in the file name. A JPEG starts with the bytes FF D8.
     */
    private static void assertSharesJpeg(DarknessSaying image, String pkg) throws Exception {
        Intent send = sent(image);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(pkg, send.getPackage());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        File saved = new File(image.getExternalFilesDir(Environment.DIRECTORY_PICTURES), picture.getLastPathSegment());
        try (InputStream in = new FileInputStream(saved)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void imageShareAsksForStorageThenSharesJpegOnEitherAnswer() throws Exception {
        DarknessSaying image = Robolectric.buildActivity(DarknessSaying.class).setup().get();
        image.findViewById(R.id.btn_share).performClick();
        assertEquals(12, shadowOf(image).getLastRequestedPermission().requestCode);
        String[] storage = shadowOf(image).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
        // requestPermissions works by starting an ACTION_REQUEST_PERMISSIONS intent, so the prompt
        // shows up as a started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(image).getNextStartedActivity().getAction());
        // Both answers are fed in turn on the same screen, and the image must be shared either
        // way, so a denial does not block the share.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            image.onRequestPermissionsResult(12, storage, new int[]{answer});
            assertSharesJpeg(image, null);
        }
    }

    @Test
    public void imageSharesAtOnceWithStorageAndWhatsappIsPinned() throws Exception {
        // Granting storage before the screen is built lets the share skip the permission request,
        // which the last check confirms.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DarknessSaying image = Robolectric.buildActivity(DarknessSaying.class).setup().get();
        image.findViewById(R.id.btn_share).performClick();
        assertSharesJpeg(image, null);
        // btn_whats pins the share to com.whatsapp, while the plain share leaves the package
        // unset.
        image.findViewById(R.id.btn_whats).performClick();
        assertSharesJpeg(image, "com.whatsapp");
        assertNull(shadowOf(image).getLastRequestedPermission());
    }

    private static ShadowTextToSpeech readyEngine() {
        // The engine stays unready until its init listener reports SUCCESS; the helper fires that
        // and returns the shadow.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    private static void assertVoice(ShadowTextToSpeech engine, String language, int rate, int pitch) {
        assertEquals(new Locale(language), engine.getCurrentLanguage());
        // setSpeechRate and setPitch store their value times 100 in the engine's private mParams
        // bundle, so a rate of 150 means a speech rate of 1.5.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(rate, params.getInt("rate"));
        assertEquals(pitch, params.getInt("pitch"));
    }

    @Test
    @Config(shadows = SpeechEngine.class)
    public void listenSpeaksTheVerseThenTheChapterWithTheSpeechSettings() {
        // The settings are stored before the chapter opens, so the engine applies them once ready:
        // speed 15 becomes a rate of 1.5, recorded as 150, and voice 12 a pitch of 1.2, recorded
        // as 120.
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
                .putString("pref_audio_lang", "es").putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 12).commit();
        ChapterActivity chapter = openGenesis();
        ShadowTextToSpeech engine = readyEngine();
        assertVoice(engine, "es", 150, 120);

        assertTrue(verseMenu(chapter, R.id.listen));
        // The verse item speaks the reference with spaces in place of the colon, then the verse
        // text, as two utterances.
        assertEquals(List.of("Genesis 1 3", LIGHT), engine.getSpokenTextList());

        chapter.onOptionsItemSelected(new RoboMenuItem(R.id.listen));
        List<String> spoken = engine.getSpokenTextList();
        // The chapter follows those two: a heading, then the 31 verses of Genesis 1. The heading
        // is therefore at index 2 and verse 3 at index 5.
        assertEquals(2 + 1 + 31, spoken.size());
        assertEquals("Genesis 1", spoken.get(2));
        assertEquals(LIGHT, spoken.get(5));
    }

    @Test
    @Config(shadows = SpeechEngine.class)
    public void soundIconSpeaksTheChapterOnceReadyWithDefaultVoice() {
        ChapterActivity chapter = openGenesis();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A click before the engine is ready speaks nothing.
        chapter.findViewById(R.id.sound).performClick();
        assertTrue(engine.getSpokenTextList().isEmpty());

        readyEngine();
        // With no stored settings, the defaults give a rate of 110 and a pitch of 80, that is 1.1
        // and 0.8.
        assertVoice(engine, chapter.getString(R.string.tts_lang), 110, 80);
        chapter.findViewById(R.id.sound).performClick();
        // Once the engine is ready, the icon speaks the heading and then each of the 31 verses as
        // its own utterance.
        assertEquals(1 + 31, engine.getSpokenTextList().size());
        assertEquals("Genesis 1", engine.getSpokenTextList().get(0));
    }
}
