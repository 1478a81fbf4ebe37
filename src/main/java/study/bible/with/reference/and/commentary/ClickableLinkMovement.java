package study.bible.with.reference.and.commentary;

import android.text.method.LinkMovementMethod;

/** Makes the links in commentaries clickable; one shared instance. */
public class ClickableLinkMovement extends LinkMovementMethod {
    private static ClickableLinkMovement instance;

    public static ClickableLinkMovement getInstance() {
        if (instance == null) instance = new ClickableLinkMovement();
        return instance;
    }
}
