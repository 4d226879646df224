/*
 * Sends synthetic touch events to the first child that AudioRecordView adds to a FrameLayout, and
 * logs each RecordingListener callback by name into events. Three gestures are played: a press and
 * release in place, a press that moves left before release, and a press while onRecordingStarted
 * returns false. The single expected string fixes both the callbacks and their order.
 */
package lv.inbox.mailapp.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.inbox.mailapp.R;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordViewTest {

    /**
     * The callback names in call order, each followed by a space; the assertion compares the whole
     * string.
     */
    private final StringBuilder events = new StringBuilder();
    /**
     * Returned by onRecordingStarted; the test sets it to false before the last gesture.
     */
    private boolean allowed = true;

    /** Holding records, releasing attaches, sliding left cancels, a refused start records nothing. */
    @Test
    public void holdReleaseSlideAndRefuse() {
        FrameLayout root = new FrameLayout(ApplicationProvider.getApplicationContext());
        AudioRecordView recorder = new AudioRecordView();
        recorder.initView(root);
        recorder.setContainerView(R.layout.compose_layout);
        recorder.setRecordingListener(new AudioRecordView.RecordingListener() {
            public boolean onRecordingStarted() { events.append("start "); return allowed; }
            public void onRecordingCompleted() { events.append("done "); }
            public void onRecordingCanceled() { events.append("cancel "); }
            public void onRecordingLocked() { events.append("lock "); }
        });
        // The touches below go to the first child of root, taken as the record button.
        View button = root.getChildAt(0);

        touch(button, MotionEvent.ACTION_DOWN, 500);
        touch(button, MotionEvent.ACTION_UP, 500);
        touch(button, MotionEvent.ACTION_DOWN, 500);
        // Moving from x 500 to x 300 is a 200-pixel slide left, and the expected log shows cancel
        // for this gesture instead of done.
        touch(button, MotionEvent.ACTION_MOVE, 300);
        touch(button, MotionEvent.ACTION_UP, 300);
        allowed = false;
        touch(button, MotionEvent.ACTION_DOWN, 500);
        // With the start refused, the expected log has nothing after the third start.
        touch(button, MotionEvent.ACTION_UP, 500);

        assertEquals("start done start cancel start ", events.toString());
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y is fixed at 500 and metaState at 0, so only the action and x differ between events.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 500, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the platform's pool once it has been dispatched.
        event.recycle();
    }
}
