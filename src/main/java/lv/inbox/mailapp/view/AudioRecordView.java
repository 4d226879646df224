/*
 * Keeps the gesture state in two flags. recording means the listener accepted a start, and locked
 * means an upward slide has pinned the recording. onTouch moves between the states using the
 * distance travelled from the start point. stop clears both flags and reports completed or
 * canceled, so every recording that starts ends in exactly one of those two callbacks.
 */
package lv.inbox.mailapp.view;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import lv.inbox.mailapp.R;

/**
 * A press-and-hold record button laid over the compose screen. Holding it starts a recording,
 * releasing it completes the recording, sliding left cancels it and sliding up locks it, after
 * which a tap completes it.
 */
public class AudioRecordView {

    public interface RecordingListener {
        /** Returns false to refuse the recording. */
        boolean onRecordingStarted();

        void onRecordingCompleted();

        void onRecordingCanceled();

        void onRecordingLocked();
    }

    private Button recordButton;
    private RecordingListener recordingListener;
    private int containerLayout;
    private boolean recording;
    private boolean locked;
    /**
     * The screen position at which the current press began, from raw coordinates, so moving the
     * button does not shift the reference point.
     */
    private float startX, startY;

    /**
     * Adds the record button to root, a FrameLayout-like container, at its bottom end.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initView(ViewGroup root) {
        recordButton = new Button(root.getContext());
        recordButton.setText(R.string.voice_record);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        root.addView(recordButton, params);
        recordButton.setOnTouchListener((v, event) -> onTouch(event));
    }

    /**
     * The layout the recorder is laid over.
     */
    public void setContainerView(@LayoutRes int layoutResourceId) {
        containerLayout = layoutResourceId;
    }

    public void setRecordingListener(RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    /**
     * Without a listener the touch is not consumed, so the button ignores it.
     */
    private boolean onTouch(MotionEvent event) {
        if (recordingListener == null) {
            return false;
        }
        // The slide threshold is 48dp in pixels; at density 2 a finger must travel more than 96px
        // left or up.
        float slop = 48 * recordButton.getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Once locked, the next press is the tap that completes the recording, and it does
                // not start a new one.
                if (locked) {
                    stop(false);
                    return true;
                }
                startX = event.getRawX();
                startY = event.getRawY();
                // The listener may refuse; recording then stays false, and later moves and lifts
                // of this press do nothing.
                recording = recordingListener.onRecordingStarted();
                recordButton.setPressed(recording);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recording && !locked) {
                    // Left is tested first, so a diagonal slide past both thresholds cancels
                    // rather than locks.
                    if (startX - event.getRawX() > slop) {
                        stop(true);
                    } else if (startY - event.getRawY() > slop) {
                        // Locking happens once; later moves are ignored until stop clears the
                        // flag.
                        locked = true;
                        recordingListener.onRecordingLocked();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting while locked keeps the recording running.
                if (recording && !locked) {
                    stop(false);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A system cancel ends the recording as canceled even when it is locked.
                if (recording) {
                    stop(true);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Both flags are cleared before the callback, so a listener that triggers a new touch sees a
     * fresh state.
     */
    private void stop(boolean cancel) {
        recording = false;
        locked = false;
        recordButton.setPressed(false);
        if (cancel) {
            recordingListener.onRecordingCanceled();
        } else {
            recordingListener.onRecordingCompleted();
        }
    }
}
