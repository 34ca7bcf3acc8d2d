/*
 * Converts between Drawable and PNG-encoded byte arrays, mapping null to null in both directions.
 */
package de.ralmevia.bluespot.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public abstract class ImageUtils {

    public static byte[] drawableToByte(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // The cast throws ClassCastException for any drawable that is not a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Drawable byteToDrawable(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        // decodeByteArray returns null for bytes it cannot decode.
        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        return new BitmapDrawable(bmp);
    }
}
