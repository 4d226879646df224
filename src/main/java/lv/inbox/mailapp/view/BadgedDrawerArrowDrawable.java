/*
 * Always draws the badge; nothing here turns it off.
 */
package lv.inbox.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle's icon with a red dot in its top right corner.
 */
public class BadgedDrawerArrowDrawable extends DrawerArrowDrawable {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public BadgedDrawerArrowDrawable(Context context) {
    super(context);
    paint.setColor(Color.RED);
  }

  @Override
  public void draw(Canvas canvas) {
    // The arrow is drawn first, so the dot lies on top of it.
    super.draw(canvas);
    Rect b = getBounds();
    // The radius is one sixth of the width; for 48px bounds the radius is 8 and the centre is 8px
    // in from the right and top, so the dot touches both edges.
    float r = b.width() / 6f;
    canvas.drawCircle(b.right - r, b.top + r, r, paint);
  }
}
