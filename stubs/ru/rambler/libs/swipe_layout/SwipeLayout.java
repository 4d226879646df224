/*
 * On release the row jumps straight to rest or to the panel's edge here, with no settling slide as
 * in the library, and the clamp and sticky points are fixed rather than set per child from layout
 * attributes.
 */
package ru.rambler.libs.swipe_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for ru.rambler.android:swipe-layout (no registry serves it). A row whose centre child
 * is dragged sideways to show the panel behind it: children with layout_gravity left/start and
 * right/end are the panels, the other child is the centre. Let go past half the row's width, the
 * drag reaches the clamp on that side; past the panel's width, the row sticks open.
 */
public class SwipeLayout extends FrameLayout {

  public interface OnSwipeListener {
    void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight);

    void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight);

    void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);

    void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);
  }

  private final int touchSlop;
  private boolean swipeEnabled = true;
  private boolean leftSwipeEnabled = true;
  private boolean rightSwipeEnabled = true;
  private OnSwipeListener listener;
  private float downX;
  private boolean dragging;

  public SwipeLayout(Context context) {
    this(context, null);
  }

  /**
   * No layout attributes are read here, so the swipe switches can only be changed from code.
   */
  public SwipeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void setSwipeEnabled(boolean enabled) {
    swipeEnabled = enabled;
  }

  /**
   * Allows dragging to the right, which shows the left panel.
   */
  public void setLeftSwipeEnabled(boolean enabled) {
    leftSwipeEnabled = enabled;
  }

  /**
   * Allows dragging to the left, which shows the right panel.
   */
  public void setRightSwipeEnabled(boolean enabled) {
    rightSwipeEnabled = enabled;
  }

  public void setOnSwipeListener(OnSwipeListener listener) {
    this.listener = listener;
  }

  public void reset() {
    offset(0);
  }

  public void animateReset() {
    View centre = panel(Gravity.NO_GRAVITY);
    if (centre != null) {
      centre.animate().translationX(0).withEndAction(this::reset).start();
    }
  }

  private View panel(int side) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      int g = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
          getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
      if (g == side || (side == Gravity.NO_GRAVITY && g != Gravity.LEFT && g != Gravity.RIGHT)) {
        return child;
      }
    }
    return null;
  }

  private void offset(float dx) {
    View centre = panel(Gravity.NO_GRAVITY);
    View left = panel(Gravity.LEFT);
    View right = panel(Gravity.RIGHT);
    if (centre != null) {
      centre.setTranslationX(dx);
    }
    if (left != null) {
      left.setVisibility(dx > 0 ? VISIBLE : INVISIBLE);
    }
    if (right != null) {
      right.setVisibility(dx < 0 ? VISIBLE : INVISIBLE);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    View centre = panel(Gravity.NO_GRAVITY);
    if (centre != null) {
      centre.bringToFront();
    }
    offset(0);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    float dx = ev.getX() - downX;
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = ev.getX();
        dragging = false;
        return false;
      case MotionEvent.ACTION_MOVE:
        if (!dragging && swipeEnabled && Math.abs(dx) > touchSlop
            && (dx > 0 ? leftSwipeEnabled : rightSwipeEnabled)) {
          dragging = true;
          getParent().requestDisallowInterceptTouchEvent(true);
          if (listener != null) {
            listener.onBeginSwipe(this, dx > 0);
          }
        }
        return dragging;
      default:
        return dragging;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!dragging) {
      return ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(ev);
    }
    float dx = ev.getX() - downX;
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        offset(dx);
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        release(dx);
        return true;
      default:
        return true;
    }
  }

  private void release(float dx) {
    View side = panel(dx > 0 ? Gravity.LEFT : Gravity.RIGHT);
    if (listener == null || side == null || !swipeEnabled) {
      reset();
    } else if (Math.abs(dx) > getWidth() / 2f) {
      listener.onSwipeClampReached(this, dx > 0);
      reset();
    } else if (Math.abs(dx) >= side.getWidth()) {
      offset(dx > 0 ? side.getWidth() : -side.getWidth());
      if (dx > 0) {
        listener.onLeftStickyEdge(this, true);
      } else {
        listener.onRightStickyEdge(this, false);
      }
    } else {
      reset();
    }
  }
}
