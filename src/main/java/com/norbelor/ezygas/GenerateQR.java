/*
 * Renders text as a QR code bitmap of a given size, margin and two colours using the ZXing
 * MultiFormatWriter, and must be called from a worker thread.
 */
package com.norbelor.ezygas;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class GenerateQR {

        /**
         * MARGIN_AUTOMATIC leaves the hints null so the library's default margin applies;
         * MARGIN_NONE asks for no quiet zone.
         */
        public static int MARGIN_AUTOMATIC = -1;
        public static int MARGIN_NONE = 0;

        // characterSet is the margin: MARGIN_AUTOMATIC = using zxing default settings, or you can specify yourself
        // should not be invoked from the UI thread !!!!
        public static Bitmap generateBitmap(@NonNull String content, int sizeWidth, int sizeHeight, int characterSet
                , int foregroundColor, int backgroundColor) throws WriterException {

            // Compares the calling thread's looper with the main looper and throws
            // IllegalStateException on the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Should not be invoked from the UI thread");
            }

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

            Map<EncodeHintType, Object> hints = null;

            if (characterSet != MARGIN_AUTOMATIC) {

                hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.MARGIN, characterSet);

            }

            BitMatrix bmatrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, sizeWidth, sizeHeight, hints);

            // Width and height are read from the returned matrix rather than the arguments, so the
            // bitmap matches what was encoded.
            int width  = bmatrix.getWidth();
            int height = bmatrix.getHeight();

            int pixels[] = new int[width * height];

            int offset;
            for (int y = 0; y < height; y++) {

                // Pixels are row-major: with width 200, row 3 starts at index 600.
                offset = y * width;

                for (int x = 0; x < width; x++) {

                    // Set modules take foregroundColor and the rest backgroundColor, both as ARGB
                    // ints for the ARGB_8888 bitmap.
                    pixels[offset + x] = bmatrix.get(x, y) ? foregroundColor : backgroundColor;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }
