/*
 * Hands the bitmap directly to the ImageView, adding no processing of its own.
 */
package app.lib.loader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a bitmap in an image view as it is.
 */
public class SimpleDisplayer {

    public void display(Bitmap bitmap, ImageView imageView) {
        imageView.setImageBitmap(bitmap);
    }
}
