// Stand-in for the libyuv binding (not served here), doing the real conversions in Java:
// imageToI420 reads a YUV_420_888 Image plane by plane with its row and pixel strides and turns it
// by the rotation (90 and 270 swap width and height); convertFromI420 turns I420 into R,G,B,A
// bytes with the BT.601 studio-range formulas.
package com.face.libyuv;

import android.media.Image;

import java.nio.ByteBuffer;

public final class LibYuv {

    private LibYuv() {
    }

    public static byte[] imageToI420(Image image, int rotation) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[][] yuv = new byte[3][];
        for (int p = 0; p < 3; p++) {
            int w = p == 0 ? width : width / 2;
            int h = p == 0 ? height : height / 2;
            yuv[p] = rotate(readPlane(planes[p], w, h), w, h, rotation);
        }
        byte[] i420 = new byte[yuv[0].length + yuv[1].length + yuv[2].length];
        System.arraycopy(yuv[0], 0, i420, 0, yuv[0].length);
        System.arraycopy(yuv[1], 0, i420, yuv[0].length, yuv[1].length);
        System.arraycopy(yuv[2], 0, i420, yuv[0].length + yuv[1].length, yuv[2].length);
        return i420;
    }

    private static byte[] readPlane(Image.Plane plane, int w, int h) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
        return out;
    }

    /** Turns a w x h plane clockwise by 0, 90, 180 or 270 degrees. */
    private static byte[] rotate(byte[] src, int w, int h, int rotation) {
        if (rotation % 360 == 0) return src;
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte v = src[y * w + x];
                switch (rotation % 360) {
                    case 90: out[x * h + (h - 1 - y)] = v; break;
                    case 180: out[(h - 1 - y) * w + (w - 1 - x)] = v; break;
                    case 270: out[(w - 1 - x) * h + y] = v; break;
                    default: throw new IllegalArgumentException("rotation " + rotation);
                }
            }
        }
        return out;
    }

    public static byte[] convertFromI420(byte[] i420, int width, int height, int fourcc) {
        if (fourcc != FourCC.FOURCC_ABGR) throw new IllegalArgumentException("fourcc " + fourcc);
        int uOffset = width * height;
        int vOffset = uOffset + (width / 2) * (height / 2);
        byte[] out = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (i420[y * width + x] & 0xFF) - 16;
                int chroma = (y / 2) * (width / 2) + x / 2;
                int d = (i420[uOffset + chroma] & 0xFF) - 128;
                int e = (i420[vOffset + chroma] & 0xFF) - 128;
                int i = (y * width + x) * 4;
                out[i] = clamp((298 * c + 409 * e + 128) >> 8);
                out[i + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                out[i + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                out[i + 3] = (byte) 0xFF;
            }
        }
        return out;
    }

    private static byte clamp(int v) {
        return (byte) Math.max(0, Math.min(255, v));
    }
}
