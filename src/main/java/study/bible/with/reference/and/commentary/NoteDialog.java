/*
 * Edits a verse's personal note in a dialog. It reads the current note, prefills an EditText, and
 * on save writes the trimmed text or deletes the note when that text is empty. The neutral button
 * deletes outright, and cancel changes nothing. Each database use opens and closes its own
 * BibleDatabase. After a change it restarts the list loader when the activity implements
 * LoaderCallbacks, then shows a short message.
 */
package study.bible.with.reference.and.commentary;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

/**
 * Edits the personal note of one verse. Built in the screens' field initialisers, so the
 * constructor only keeps the activity.
 */
public class NoteDialog {

    private final Activity activity;
    private final AppUtils appUtils = AppUtils.INSTANCE;

    public NoteDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final int verseId) {
        // The note is read before the dialog is built and the database closed again at once. A
        // null result leaves the field empty, showing only the hint.
        BibleDatabase bibleDb = new BibleDatabase(activity);
        bibleDb.open();
        String note = bibleDb.getVerseNote(verseId);
        bibleDb.close();

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_note, null);
        final EditText noteText = view.findViewById(R.id.note_text);
        noteText.setHint(R.string.note_hint);
        if (note != null) {
            noteText.setText(note);
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.note_title)
                .setView(view)
                .setPositiveButton(R.string.note_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed, so input of only spaces counts as empty and deletes
                        // the note instead of saving blanks.
                        String text = noteText.getText().toString().trim();
                        BibleDatabase db = new BibleDatabase(activity);
                        db.open();
                        // An emptied note is the same as deleting it.
                        if (text.equals("")) {
                            db.deleteNote(verseId);
                        } else {
                            db.saveNote(verseId, text);
                        }
                        db.close();
                        // The message uses the same empty test, so it reports whichever action was
                        // taken.
                        refresh(text.equals("") ? R.string.note_deleted : R.string.note_saved);
                    }
                })
                .setNeutralButton(R.string.note_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BibleDatabase db = new BibleDatabase(activity);
                        db.open();
                        // Deletes without reading the field, so any typed text is discarded.
                        db.deleteNote(verseId);
                        db.close();
                        refresh(R.string.note_deleted);
                    }
                })
                .setNegativeButton(R.string.note_cancel, null)
                .show();
    }

    // Every screen lists its verses through loader 112; restarting it shows the changed note.
    @SuppressWarnings("unchecked")
    private void refresh(int messageId) {
        // Activities that are not LoaderCallbacks still get the message, but their list is not
        // reloaded. An activity that is LoaderCallbacks must also be a FragmentActivity for this
        // cast to succeed.
        if (activity instanceof LoaderManager.LoaderCallbacks) {
            LoaderManager.getInstance((FragmentActivity) activity).restartLoader(112, null, (LoaderManager.LoaderCallbacks) activity);
        }
        // The message is anchored on the activity's root content view.
        appUtils.showMessage(activity, activity.findViewById(android.R.id.content), activity.getString(messageId), "SHORT");
    }
}
