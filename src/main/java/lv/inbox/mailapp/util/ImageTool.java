/*
 * Applies EXIF rotation, since decoded bitmaps ignore that tag.
 */
package lv.inbox.mailapp.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageTool {

    /**
     * Turns the bitmap upright by the EXIF orientation of the image file at path.
     */
    public static Bitmap rotateImage(String path, Bitmap bitmap) {
        int degrees;
        try {
            // A missing orientation tag defaults to ORIENTATION_NORMAL. That, like any mirrored
            // value, falls through to 0 degrees.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            // The same instance comes back, so the caller cannot tell from the result whether a
            // copy was made.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new filtered bitmap is made; the input is not recycled here, so the caller still owns
        // it.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
