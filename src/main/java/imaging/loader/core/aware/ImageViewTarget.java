package imaging.loader.core.aware;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The ImageView that a loaded image goes to. It is held weakly, so a page that is gone before
 * its image arrives is not kept alive, and the image is then dropped.
 */
public class ImageViewTarget {
    private final WeakReference<ImageView> viewRef;

    public ImageViewTarget(ImageView imageView) {
        this.viewRef = new WeakReference<>(imageView);
    }

    /**
     * Shows the bitmap; false when the view is gone.
     */
    public boolean setImageBitmap(Bitmap bitmap) {
        ImageView imageView = viewRef.get();
        // The view was collected or released, so the bitmap is dropped and the caller learns it
        // through false.
        if (imageView == null) {
            return false;
        }
        // Must run on the main thread, as every caller here posts it there.
        imageView.setImageBitmap(bitmap);
        return true;
    }
}
