/*
 * A text view with no behaviour of its own: each constructor hands its arguments unchanged to
 * AppCompatTextView.
 */
package study.bible.with.reference.and.commentary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The text view of the verse in DarknessSaying (inflated from XML). */
public class AlexanderShall extends AppCompatTextView {

    public AlexanderShall(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this form, passing the XML attributes.
     */
    public AlexanderShall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlexanderShall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
