// Stand-in for the silicompressor library's SiliCompressor (not served): decodes a picked image, scales it down
// to at most 1280 pixels on its longer side and writes it as a JPEG into the given folder.
package com.iceteck.silicompressorr;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class SiliCompressor {

    private static final int MAX_SIDE = 1280;

    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context;
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    /**
     * Reads the image at uriString (content or file Uri) and returns where the JPEG was written: a file Uri
     * string from Q on, a plain file path below Q, as the callers parse it.
     */
    public String compress(String uriString, File destDir) {
        Uri uri = Uri.parse(uriString);
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Decodes at the largest power-of-two reduction that still leaves the longer side at MAX_SIDE or more.
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            destDir.mkdirs();
            File file = File.createTempFile("IMG_", ".jpg", destDir);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return Uri.fromFile(file).toString();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
