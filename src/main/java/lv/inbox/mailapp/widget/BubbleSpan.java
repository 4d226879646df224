/*
 * Makes chips whose underlying text stays the raw address, so copying or reading the field gives
 * the address while the screen shows the label. One instance holds the screen density, and every
 * size below is scaled by it.
 */
package lv.inbox.mailapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

/**
 * Builds address chips: the text keeps the raw address, and a rounded bubble with the label is
 * drawn in its place.
 */
public class BubbleSpan {

    private static final int BUBBLE_COLOR = 0xFFCFD8DC;
    private static final int TEXT_COLOR = 0xFF212121;

    private final float density;

    public BubbleSpan(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns raw as a Spannable drawn as a bubble showing label, or raw itself when label is
     * empty.
     */
    public CharSequence spanBuilderFromString(String raw, String label) {
        // A null or blank label falls back to showing the raw text.
        String shown = label == null || label.trim().isEmpty() ? raw : label;
        SpannableString spannable = new SpannableString(raw);
        // Android rejects a zero-length span with SPAN_EXCLUSIVE_EXCLUSIVE, so an empty raw string
        // is returned without a span.
        if (raw.length() > 0) {
            spannable.setSpan(new Bubble(shown), 0, raw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Inner class so that it reads the density of the enclosing BubbleSpan.
     */
    private class Bubble extends ReplacementSpan {
        private final String label;

        Bubble(String label) {
            this.label = label;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Reserves the label width plus 12dp: a 2dp gap before the bubble, 4dp of padding on
            // each side of the text inside it, and 2dp after. At density 2, a 100px label takes
            // 124px.
            return Math.round(paint.measureText(label) + 12 * density);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The paint is shared with the rest of the line's text, so its colour is saved here
            // and restored after drawing.
            int color = paint.getColor();
            float width = paint.measureText(label) + 8 * density;
            paint.setColor(BUBBLE_COLOR);
            // The bubble spans the full line height, from top to bottom.
            canvas.drawRoundRect(new RectF(x + 2 * density, top, x + 2 * density + width, bottom), 8 * density, 8 * density, paint);
            paint.setColor(TEXT_COLOR);
            // The text sits 6dp in: 2dp of gap plus 4dp of padding.
            canvas.drawText(label, x + 6 * density, y, paint);
            paint.setColor(color);
        }
    }
}
