/*
 * Three independent static helpers. cropBitmap clips a box to the bitmap before cutting it out.
 * loadModelFile copies an asset into a rewound direct buffer in native byte order.
 * bitmapToFloatArray scales each RGB channel into roughly -1 to 1 and drops alpha. None of them
 * keeps state between calls.
 */
package imaging;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bitmap helpers for detection and embedding: cropping, model loading and the model's input
 * layout.
 */
public final class BitmapUtils2 {

    private BitmapUtils2() {
    }

    /**
     * Crops the part of rect that lies inside the bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        Rect inside = new Rect(rect);
        // intersect shrinks the copy in place to the overlap, e.g. (-20,10,100,90) on an 80x80
        // bitmap becomes (0,10,80,80); it returns false when there is no overlap at all.
        if (!inside.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            throw new IllegalArgumentException("crop " + rect + " lies outside the bitmap");
        }
        return Bitmap.createBitmap(bitmap, inside.left, inside.top, inside.width(), inside.height());
    }

    /**
     * The asset's bytes in a direct ByteBuffer; IOException when the asset is missing.
     */
    public static ByteBuffer loadModelFile(AssetManager assets, String name) throws IOException {
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            byte[] bytes = out.toByteArray();
            // Direct and in native byte order; the bytes are copied in, so the buffer does not
            // depend on the stream after it closes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
            // rewind moves the position back to 0 after put, so readers start at the first byte.
            buffer.put(bytes).rewind();
            return buffer;
        }
    }

    /**
     * [height][width][3] RGB, each channel as (v - 127.5) / 127.5.
     */
    public static float[][][] bitmapToFloatArray(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[][][] result = new float[height][width][3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                // 0 maps to -1, 255 to 1 and 128 to about 0.0039; the pixel's alpha is not used.
                result[y][x][0] = (Color.red(c) - 127.5f) / 127.5f;
                result[y][x][1] = (Color.green(c) - 127.5f) / 127.5f;
                result[y][x][2] = (Color.blue(c) - 127.5f) / 127.5f;
            }
        }
        return result;
    }
}
