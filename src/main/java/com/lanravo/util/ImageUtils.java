/*
 * Loads an image from a URI string as a downsampled Bitmap and turns it upright according to its
 * EXIF orientation. getProperlyRotatedBitmap runs three steps in order. First, getBitmap reads the
 * image through the application context's ContentResolver twice: once for its size and once to
 * decode at a power-of-two sample size. Next, getOrientation opens the URI a third time to read
 * the EXIF tag. Last, rotate turns the bitmap 90, 180 or 270 degrees through a Matrix when the tag
 * calls for it.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;

import com.lanravo.LanravoApplicationDelegate;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class ImageUtils {

    private static String TAG = "ImageUtils";

    @Inject @Named("Current") @Nullable Provider<Activity> mActivity;

    @Inject public ImageUtils () {}

    public Bitmap getProperlyRotatedBitmap(String uri) {
        Uri dataUri = Uri.parse(uri);
        Bitmap bitmap = getBitmap(dataUri);
        int orientation = getOrientation(dataUri);
        // BitmapFactory does not apply EXIF orientation, so the turn is done here after decoding,
        // from the tag read on the source.
        return rotate(bitmap, orientation);
    }

    private Bitmap getBitmap (Uri data) {
        try {
            // Decode image size
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // Only the dimensions are filled in and no pixels are allocated. The stream is then
            // closed, so a new one is opened for the real decode.
            boundsOptions.inJustDecodeBounds = true;
            boundsOptions.inSampleSize = 6;
            InputStream imageStream = LanravoApplicationDelegate.getContext().getContentResolver().openInputStream(data);
            BitmapFactory.decodeStream(imageStream, null, boundsOptions);
            closeInputStream(imageStream);
            int scale = 1;
            // Doubles scale while both sides divided by twice the current scale stay at least 75.
            // For bounds of 1200x800: 600/400, 300/200 and 150/100 pass, giving 8. At 75/50 the
            // height fails, so the decode comes out about 150x100. A failed bounds read leaves
            // non-positive sizes, so scale stays 1.
            while ((boundsOptions.outWidth / scale / 2) >= 75
                    && (boundsOptions.outHeight / scale / 2) >= 75) {
                scale *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            imageStream = LanravoApplicationDelegate.getContext().getContentResolver().openInputStream(data);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
            closeInputStream(imageStream);
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    private int getOrientation (Uri uri) {
        try (InputStream imageStream = LanravoApplicationDelegate.getContext().getContentResolver().openInputStream(uri)) {
            int orientation = 0;
            if (imageStream != null) {
                ExifInterface exif = new ExifInterface(imageStream);
                imageStream.close();
                // ORIENTATION_NORMAL comes back when the tag is absent, and 0 when no stream
                // opened or reading failed; rotate leaves the bitmap as is for both.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            return orientation;
        } catch (IOException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Failed to get photo orientation!");
            return 0;
        }
    }

    private Bitmap rotate (Bitmap src, int orientation) {
        Bitmap out = src;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                ContraUtils.log(TAG, "d", "EXIF: rotating 90");
                out = rotateBitmap(src, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                ContraUtils.log(TAG, "d", "EXIF: rotating 180");
                out = rotateBitmap(src, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ContraUtils.log(TAG, "d", "EXIF: rotating 270");
                out = rotateBitmap(src, 270);
                break;
            // Normal, undefined and the mirrored or transposed EXIF values all return the source
            // bitmap unchanged.
            default:
        }

        return out;
    }

    private Bitmap rotateBitmap (Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on for smoother resampling; for 90 and 270 the result's width and height
        // are swapped relative to the source.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void closeInputStream (InputStream stream) throws IOException {
        if (stream != null) stream.close();
    }

    // Convenience method for accessing context.
    private Context getContext () {
        return LanravoApplicationDelegate.getContext();
    }
}
