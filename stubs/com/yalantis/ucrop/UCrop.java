// Stand-in for uCrop (com.yalantis:ucrop), which is not in this build.
// Own code written from this project's calls. There is no crop screen: start() crops the source
// image to the centre part with the asked aspect ratio, scales it down to the max result size,
// writes it to the destination with the Options' format and quality (an image that cannot be decoded
// is copied unchanged), and then, on the main thread, hands the fragment's onActivityResult
// (requestCode, RESULT_OK, intent) where getOutput(intent) is the destination Uri. A failure gives
// RESULT_ERROR instead, with the exception from getError(intent).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    private static final String EXTRA_OUTPUT_URI = "ucrop.output_uri";
    private static final String EXTRA_ERROR = "ucrop.error";

    private final Uri source;
    private final Uri destination;
    private float aspectX;
    private float aspectY;
    private int maxWidth;
    private int maxHeight;
    private Options options = new Options();

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public UCrop withOptions(Options options) {
        this.options = options;
        return this;
    }

    public void start(Context context, final Fragment fragment, final int requestCode) {
        final Context appContext = context.getApplicationContext();
        // The whole read, decode, crop, scale and write runs inside this runnable on the main
        // thread, whereas uCrop opens its own crop screen and loads and crops the bitmap there in
        // background tasks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent();
                int resultCode;
                try {
                    crop(appContext.getContentResolver());
                    result.putExtra(EXTRA_OUTPUT_URI, destination);
                    resultCode = Activity.RESULT_OK;
                } catch (Exception e) {
                    result.putExtra(EXTRA_ERROR, e);
                    resultCode = RESULT_ERROR;
                }
                // If the fragment is no longer added when the runnable runs, the result is dropped
                // and onActivityResult is never called; uCrop instead starts its activity with
                // startActivityForResult, and the result comes back through the framework when
                // that screen finishes.
                if (fragment.isAdded()) {
                    fragment.onActivityResult(requestCode, resultCode, result);
                }
            }
        });
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent intent) {
        return (Throwable) intent.getSerializableExtra(EXTRA_ERROR);
    }

    private void crop(ContentResolver resolver) throws IOException {
        byte[] original;
        InputStream in = "file".equals(source.getScheme()) ? new FileInputStream(source.getPath()) : resolver.openInputStream(source);
        if (in == null) {
            throw new IOException("cannot open " + source);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            original = bytes.toByteArray();
        } finally {
            in.close();
        }

        OutputStream out = "file".equals(destination.getScheme()) ? new FileOutputStream(destination.getPath()) : resolver.openOutputStream(destination);
        if (out == null) {
            throw new IOException("cannot write " + destination);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(original));
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                out.write(original);
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                float ratio = aspectX / aspectY;
                if ((float) width / height > ratio) {
                    width = Math.max(1, Math.round(height * ratio));
                } else {
                    height = Math.max(1, Math.round(width / ratio));
                }
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            float scale = 1f;
            if (maxWidth > 0 && width > maxWidth) {
                scale = Math.min(scale, (float) maxWidth / width);
            }
            if (maxHeight > 0 && height > maxHeight) {
                scale = Math.min(scale, (float) maxHeight / height);
            }
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            }
            cropped.compress(options.compressFormat, options.compressQuality, out);
        } finally {
            out.close();
        }
    }

    /** Crop options. The colours are for the crop screen, which this stand-in does not have. */
    public static class Options {
        private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        private int compressQuality = 90;
        private int toolbarColor;
        private int statusBarColor;
        private int activeControlsWidgetColor;
        private int toolbarWidgetColor;

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            compressFormat = format;
        }

        public void setCompressionQuality(int quality) {
            compressQuality = quality;
        }

        public void setToolbarColor(int color) {
            toolbarColor = color;
        }

        public void setStatusBarColor(int color) {
            statusBarColor = color;
        }

        public void setActiveControlsWidgetColor(int color) {
            activeControlsWidgetColor = color;
        }

        public void setToolbarWidgetColor(int color) {
            toolbarWidgetColor = color;
        }
    }
}
