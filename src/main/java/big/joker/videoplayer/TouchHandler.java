/*
 * Records the position and time of the first finger's ACTION_DOWN, drops the gesture on a second
 * pointer or a cancel, and on ACTION_UP passes the travel and elapsed time to reportSwipe.
 * reportSwipe calls PlayerCallback.onSeekStep at most once per gesture. The only state carried
 * between events is downX, downY, downTime and tracking, so the events must come in order from a
 * single stream.
 */
package big.joker.videoplayer;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Watches the player screen's touches for a quick horizontal swipe and turns it into a seek step:
 * a swipe to the right asks for 10 s forward (step 3), a swipe to the left for 10 s back (step 4).
 * MainActivity passes it every event from dispatchTouchEvent, so it only observes and never
 * consumes; vertical drags stay with the player's volume and brightness gestures, and a second
 * finger (pinch zoom) cancels the swipe.
 */
public class TouchHandler {
    private static final int STEP_FORWARD = 3;
    private static final int STEP_BACK = 4;
    /**
     * Shortest horizontal travel, in dp, that counts as a swipe.
     */
    private static final float MIN_SWIPE_DP = 80f;
    /**
     * Longest time from finger down to finger up, in ms. Slower drags, such as moving the seek
     * bar's thumb, are not swipes.
     */
    private static final long MAX_SWIPE_MS = 500L;

    private final PlayerCallback callback;
    /**
     * The dp threshold is converted to pixels once, at construction. For example, 80 dp at density
     * 2.75 is 220 px.
     */
    private final float minSwipePx;
    private float downX;
    private float downY;
    private long downTime;
    /**
     * True from a single finger's ACTION_DOWN until its ACTION_UP, unless a second finger or a
     * cancel ended the gesture first.
     */
    private boolean tracking = false;

    /**
     * Receives the seek steps TouchHandler recognises.
     */
    public interface PlayerCallback {
        /**
         * 3 asks for 10 s forward and 4 for 10 s back.
         */
        void onSeekStep(int direction);
    }

    public TouchHandler(Context context, PlayerCallback callback) {
        this.callback = callback;
        this.minSwipePx = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Feeds one touch event. Returns true when the event ended a swipe and a step was reported;
     * the caller's dispatch goes on either way.
     */
    public boolean handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Down and up both use getEventTime, which reads the same clock, so their
                // difference is the length of the gesture itself.
                downTime = event.getEventTime();
                tracking = true;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // Once a second finger lands, the rest of the gesture is ignored, including its
                // final ACTION_UP, so lifting the fingers after a pinch never seeks.
                tracking = false;
                return false;
            case MotionEvent.ACTION_UP:
                if (!tracking) {
                    return false;
                }
                // Cleared before reporting, so one gesture can produce at most one step.
                tracking = false;
                return reportSwipe(event.getX() - downX, event.getY() - downY,
                        event.getEventTime() - downTime);
            default:
                return false;
        }
    }

    /**
     * A swipe must travel at least minSwipePx sideways, more sideways than up or down, within
     * MAX_SWIPE_MS. For example, on a density 1 screen a 150 px move to the right with 20 px of
     * drift in 200 ms reports step 3.
     */
    private boolean reportSwipe(float deltaX, float deltaY, long duration) {
        if (duration > MAX_SWIPE_MS) {
            return false;
        }
        // Ties and mostly vertical moves are rejected. A 100 px sideways move with 100 px of
        // vertical drift is not a swipe, so such drags stay with the vertical gestures.
        if (Math.abs(deltaX) < minSwipePx || Math.abs(deltaX) <= Math.abs(deltaY)) {
            return false;
        }
        // Screen x grows to the right, so a positive deltaX means the finger moved right.
        callback.onSeekStep(deltaX > 0 ? STEP_FORWARD : STEP_BACK);
        return true;
    }
}
