/*
 * Gives YuvImage.compressToJpeg a working body under Robolectric. It converts the requested
 * rectangle of NV21 data to ARGB pixels with integer BT.601 coefficients, then compresses the
 * resulting bitmap with Bitmap's JPEG encoder. Any format other than NV21 returns false.
 */
package com.ai.face.testing;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Robolectric's native runtime has no YuvImage JPEG encoder (compressToJpeg answers false), which
 * a device has: this shadow encodes the NV21 data (BT.601) as a device would.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] nv21 = real.getYuvData();
        int width = real.getWidth(), height = real.getHeight();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int c = (nv21[y * width + x] & 0xFF) - 16;
                // Chroma row y/2, with the column rounded down to even, so a 2x2 block shares one
                // V,U pair. For example, x = 7, y = 3 in a 480x480 frame reads at 230400 + 480 +
                // 6.
                int i = width * height + (y / 2) * width + (x & ~1);
                // e is V and d is U, both centred on 128.
                int e = (nv21[i] & 0xFF) - 128, d = (nv21[i + 1] & 0xFF) - 128;
                // Inverse of the Frames formulas: Y 235 with neutral chroma gives c = 219 and
                // (298*219+128)>>8 = 255.
                int r = clamp((298 * c + 409 * e + 128) >> 8), g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                // Pixels are indexed from the rectangle's top-left corner, not the frame's.
                pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
