package study.bible.with.reference.and.commentary;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for lists: a horizontal fling calls onNext (left) or onPrevious (right), a
 * vertical scroll calls onHideMenu (finger up) or onShowMenu (finger down). The callers override
 * these. onTouch returns false so the list still scrolls and clicks.
 */
public class ChapterGestureListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector detector;

    public ChapterGestureListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx < 0) onNext();
                    else onPrevious();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the old position minus the new one: positive when the finger moves up
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    if (distanceY > 0) onHideMenu();
                    else onShowMenu();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    public void onNext() {
    }

    public void onPrevious() {
    }

    public void onShowMenu() {
    }

    public void onHideMenu() {
    }
}
