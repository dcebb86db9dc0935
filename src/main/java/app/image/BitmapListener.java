package app.image;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

/**
 * A listener for successful or failed image load completions.
 */
public interface BitmapListener {

    /**
     * Invoked when the image load is completed
     *
     * @param bitmap      the image bitmap
     * @param descriptor  the descriptor of the image
     */
    void onLoaded(Bitmap bitmap, ImageDecoder.ImageInfo descriptor, String url, String name);

    /**
     * Invoked when loading of the image failed.
     *
     * @param throwable The reason for the failure.
     */
    void onFailure(Exception throwable);
}
