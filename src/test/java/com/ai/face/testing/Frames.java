/*
 * Converts an ARGB bitmap into the two camera frame forms the verifier accepts. y, u and v compute
 * BT.601 studio-range luma and chroma with integer weights scaled by 256. nv21 packs all three
 * into one array. imageProxy turns the bitmap back to sensor orientation and fills three separate
 * planes, exposed through Image and ImageProxy implementations. In both forms, chroma is taken
 * from the top-left pixel of each 2x2 block, not averaged.
 */
package com.ai.face.testing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Camera frames made from a bitmap, as a camera would hand them in: NV21 bytes, and an ImageProxy
 * over a YUV_420_888 Image whose Y rows are padded and whose chroma samples are two bytes apart.
 */
public final class Frames {
    private Frames() {
    }

    private static int y(int c) {
        // Weights sum to 220. White gives (220*255+128)>>8 = 219, plus 16 = 235; black gives 0 +
        // 16 = 16.
        return ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128) >> 8) + 16;
    }

    private static int u(int c) {
        // The weights sum to 0, so any grey gives 0 + 128 = 128; the same holds for v.
        return ((-38 * Color.red(c) - 74 * Color.green(c) + 112 * Color.blue(c) + 128) >> 8) + 128;
    }

    private static int v(int c) {
        return ((112 * Color.red(c) - 94 * Color.green(c) - 18 * Color.blue(c) + 128) >> 8) + 128;
    }

    public static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // A w*h Y block followed by w*h/2 bytes of interleaved V,U pairs. For 480x480 that is
        // 230400 + 115200 = 345600 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = bitmap.getPixel(col, row);
                out[row * w + col] = (byte) y(c);
                if (row % 2 == 0 && col % 2 == 0) {
                    // Each chroma row is w bytes holding w/2 V,U pairs, and a pair starts at the
                    // even column col. For example, row 4, col 6 in a 480-wide frame puts V at
                    // 230400 + 2*480 + 6 = 231366 and U at 231367.
                    int i = w * h + (row / 2) * w + col;
                    out[i] = (byte) v(c);
                    out[i + 1] = (byte) u(c);
                }
            }
        }
        return out;
    }

    /** The bitmap as a sensor frame that the app must turn by rotationDegrees to see it upright. */
    public static ImageProxy imageProxy(Bitmap upright, int rotationDegrees) {
        // Turns the upright picture back by rotationDegrees, so applying rotationDegrees restores
        // it.
        android.graphics.Matrix back = new android.graphics.Matrix();
        back.postRotate(-rotationDegrees);
        Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), back, false);
        // Y rows are w + 8 bytes apart, leaving 8 zero bytes at the end of each row; a reader must
        // step by rowStride, not width.
        int w = sensor.getWidth(), h = sensor.getHeight(), yStride = w + 8;
        // U and V each get h/2 rows of w bytes, with samples only at even offsets, which matches
        // their pixel stride of 2.
        ByteBuffer yPlane = ByteBuffer.allocate(yStride * h), uPlane = ByteBuffer.allocate(w * h / 2), vPlane = ByteBuffer.allocate(w * h / 2);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = sensor.getPixel(col, row);
                yPlane.put(row * yStride + col, (byte) y(c));
                if (row % 2 == 0 && col % 2 == 0) {
                    // The sample for a 2x2 block lands at offset col within its chroma row, so the
                    // odd offsets between samples stay zero.
                    uPlane.put((row / 2) * w + col, (byte) u(c));
                    vPlane.put((row / 2) * w + col, (byte) v(c));
                }
            }
        }
        // Planes in Y, U, V order, as YUV_420_888 lays them out.
        Image.Plane[] planes = {plane(yPlane, yStride, 1), plane(uPlane, w, 2), plane(vPlane, w, 2)};
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return w; }
            public int getHeight() { return h; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Image.Plane[] getPlanes() { return planes; }
            public void close() { }
        };
        return new ImageProxy() {
            public Image getImage() { return image; }
            public ImageInfo getImageInfo() { return () -> rotationDegrees; }
            public int getWidth() { return w; }
            public int getHeight() { return h; }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
