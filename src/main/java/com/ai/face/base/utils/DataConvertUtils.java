package com.ai.face.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import com.face.libyuv.FourCC;
import com.face.libyuv.LibYuv;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Static helpers that move frames between CameraX images, NV21 buffers, Bitmaps and I420 byte
 * arrays, using LibYuv or a JPEG round trip.
 */
public class DataConvertUtils {


    // Bytes圖像格式轉換
    @OptIn(markerClass = ExperimentalGetImage.class)
    public static Bitmap imageProxy2Bitmap(ImageProxy imageProxy, int rotation, boolean flipX) {
        int imgRot =  imageProxy.getImageInfo().getRotationDegrees();
        byte[] i420Bytes = LibYuv.imageToI420(Objects.requireNonNull(imageProxy.getImage()),  imgRot);
        int width = imageProxy.getWidth();
        int height = imageProxy.getHeight();
        // 旋轉 90 或 270 度時寬高對調
        if(imgRot == 90 || imgRot == 270){
            // The buffer from imageToI420 is treated as already rotated, so for 90 or 270 the
            // sizes swap: a 640x480 frame with rotation 90 is converted as 480 wide and 640 tall.
            width = imageProxy.getHeight();
            height = imageProxy.getWidth();
        }
        byte[] abgrBytes = LibYuv.convertFromI420(i420Bytes, width, height, FourCC.FOURCC_ABGR);
        return BitmapUtils.Companion.createBitmap2(width, height, abgrBytes);
    }

    @OptIn(markerClass = ExperimentalGetImage.class)
    public static void copyImageProxyToBitmap(ImageProxy imageProxy, Bitmap preallocatedBitmap) {
        int imgRot =  imageProxy.getImageInfo().getRotationDegrees();
        byte[] i420Bytes = LibYuv.imageToI420(Objects.requireNonNull(imageProxy.getImage()), imgRot);
        // Width and height are not swapped here, so the preallocated bitmap must already have the
        // rotated frame size. The ABGR bytes (R,G,B,A in memory) become ARGB pixels, whatever byte
        // order the bitmap keeps its pixels in.
        byte[] abgrBytes = LibYuv.convertFromI420(
                i420Bytes,
                preallocatedBitmap.getWidth(),
                preallocatedBitmap.getHeight(),
                FourCC.FOURCC_ABGR);
        int[] pixels = new int[abgrBytes.length / 4];
        BitmapUtils.Companion.writeArgbPixels(abgrBytes, pixels);
        preallocatedBitmap.setPixels(pixels, 0, preallocatedBitmap.getWidth(), 0, 0, preallocatedBitmap.getWidth(), preallocatedBitmap.getHeight());
    }


    /**
     * The JPEG round trip runs at quality 100. nv21Data must hold width*height*3/2 bytes.
     */
    public static Bitmap nv21ToJpegBitmap(byte[] nv21Data, int width, int height) {
        // 1. 建立 YuvImage 物件
        YuvImage yuvImage = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);

        // 2. 建立 ByteArrayOutputStream
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // 3. 壓縮為 JPEG 格式
        yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, width, height), 100, outputStream);

        // 4. 將 ByteArrayOutputStream 轉成 byte array
        byte[] jpegData = outputStream.toByteArray();

        // 5. 使用 BitmapFactory 解碼 JPEG 數據為 Bitmap
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
    }

    /**
     * 將NV21格式的ByteBuffer轉換為Bitmap。
     *
     * @param nv21ByteBuffer NV21格式的ByteBuffer。
     * @param width          圖片的寬度。
     * @param height         圖片的高度。
     * @param rotation       旋轉角度。
     * @param flipX          是否水平翻轉。
     * @return 轉換後的Bitmap，失敗時返回 null。
     */
    @Nullable
    public static Bitmap NV21Data2Bitmap(ByteBuffer nv21ByteBuffer, int width, int height, int rotation,
                                         boolean flipX) {
        Bitmap bitmap = null;
        // Rewinding copies from position 0 even if the buffer was already read. limit() sets how
        // many bytes are taken.
        nv21ByteBuffer.rewind();
        byte[] nv21ByteArray = new byte[nv21ByteBuffer.limit()];
        nv21ByteBuffer.get(nv21ByteArray, 0, nv21ByteArray.length);
        try {
            YuvImage yuvImage = new YuvImage(
                    nv21ByteArray,
                    ImageFormat.NV21,
                    width,
                    height,
                    null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, width, height), 100, out);
            byte[] imageBytes = out.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            out.close();
            // rotateAndFlipBitmap recycles this decoded bitmap whenever it returns a new one.
            return rotateAndFlipBitmap(bitmap, rotation, flipX, false);
        } catch (Exception e) {
            // Any failure is only logged, and the method returns null.
            Log.e("VisionProcessorBase", "Error: " + e.getMessage());
        }
        return null;
    }

    //yuv420格式是 y 佔4個位元組 U佔兩個
    public static byte[] bitmapToI420(Bitmap bitmap, int width, int height) {
        // The bitmap must be at least width x height, or getPixels throws. Even width and height
        // keep the chroma writes inside the last width*height/2 bytes.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        int uvStride = width * height;
        byte[] i420 = new byte[width * height * 3 / 2];
        int yIndex = 0;
        // Chroma is written after the Y plane, two bytes per even pixel on even rows. The first
        // byte uses the V weights, the second the U weights. For 4x2 that is 8 Y bytes plus 2
        // pairs, so 12 bytes = 8*3/2.
        int uvIndex = uvStride;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int r = (argb[index] >> 16) & 0xff;
                int g = (argb[index] >> 8) & 0xff;
                int b = argb[index] & 0xff;

                // These are integer BT.601 studio-range weights: black (0,0,0) gives 128>>8 + 16 =
                // 16, and white gives (220*255+128)>>8 + 16 = 235.
                i420[yIndex++] = (byte) Math.max(0, Math.min((((66 * r + 129 * g + 25 * b + 128) >> 8) + 16), 255));

                // 色度每 2x2 區塊只取一次
                if ((y % 2 != 0) || (x % 2 != 0)) {
                    continue;
                }
                i420[uvIndex++] = (byte) Math.max(0, Math.min((((112 * r - 94 * g - 18 * b + 128) >> 8) + 128), 255));
                i420[uvIndex++] = (byte) Math.max(0, Math.min((((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128), 255));
            }
        }
        return i420;
    }

    /**
     * 安全地將 Bitmap 轉換為 I420 byte array
     *
     * @param bitmap 原始圖片
     * @param width  指定編碼的寬度
     * @param height 指定編碼的高度
     * @return I420 byte array，如果圖片尺寸不足則返回空陣列
     */
    public static byte[] bitmapToI420Checked(Bitmap bitmap, int width, int height) {

        // 檢查是否為空
        byte[] emptyData = new byte[0];
        // A null or undersized bitmap gives an empty array instead of an exception, so callers
        // must check the length.
        if (bitmap == null) {
            return emptyData;
        }

        // 檢查圖片尺寸是否足夠
        if (bitmap.getWidth() < width || bitmap.getHeight() < height) {
            return emptyData;
        }

        // 獲取像素數據
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        // 將 ARGB 像素轉換為 I420 格式
        return argbPixelsToI420(argb, width, height);
    }

    /**
     * 旋轉並翻轉 Bitmap。
     *
     * @param rotation 旋轉角度（右旋）。
     * @param flipX    水平翻轉。
     * @param flipY    垂直翻轉。
     * @return 旋轉並翻轉後的新 Bitmap。
     */
    public static Bitmap rotateAndFlipBitmap(Bitmap bitmap, int rotation, boolean flipX, boolean flipY) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The mirror is applied after the rotation, so flipX mirrors the output orientation.
        matrix.postScale(flipX ? -1f : 1f, flipY ? -1f : 1f);

        Bitmap convertedBitmap = Bitmap.createBitmap(
                bitmap,
                0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true
        );
        // 若結果與原始圖像不同，則手動回收原始圖像
        if (convertedBitmap != bitmap) {
            // When there is no rotation and no flip, createBitmap can return the input itself, so
            // it is recycled only when a new bitmap was made. Callers must not touch the input
            // after this returns.
            bitmap.recycle();
        }
        return convertedBitmap;
    }

    /**
     * 將 ARGB 像素陣列轉換為 I420 格式
     *
     * @param argbPixels ARGB 格式的像素陣列
     * @param width      圖片寬度
     * @param height     圖片高度
     * @return I420 格式的 byte array
     */
    public static byte[] argbPixelsToI420(int[] argbPixels, int width, int height) {
        // I420 格式的 Y 分量和 UV 分量的總大小
        final int ySize = width * height;
        // For 640x480 that is 307200 Y bytes plus 153600 chroma bytes, so 460800.
        final byte[] i420Bytes = new byte[ySize * 3 / 2];

        int yIndex = 0;
        int uvIndex = ySize;

        // pixelIndex walks the whole array row by row, so its parity matches the column parity
        // only when width is even.
        int pixelIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // 提取 ARGB 像素的 R, G, B 分量
                int R = (argbPixels[pixelIndex] & 0xff0000) >> 16;
                int G = (argbPixels[pixelIndex] & 0xff00) >> 8;
                int B = argbPixels[pixelIndex] & 0xff;

                // 將 RGB 轉換為 Y 分量 (亮度)
                int yValue = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;

                // 限制 Y 分量範圍在 [0, 255] 之間
                i420Bytes[yIndex++] = (byte) (yValue < 0 ? 0 : (yValue > 255 ? 255 : yValue));

                // U 和 V 分量每 2x2 區塊取一次值，且不超出陣列
                if (j % 2 == 0 && pixelIndex % 2 == 0 && uvIndex < i420Bytes.length - 1) {
                    // 將 RGB 轉換為 U 分量
                    int uValue = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;

                    // 將 RGB 轉換為 V 分量
                    int vValue = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                    // 限制 V 分量範圍在 [0, 255] 之間
                    i420Bytes[uvIndex++] = (byte) (vValue < 0 ? 0 : (vValue > 255 ? 255 : vValue));

                    // 限制 U 分量範圍在 [0, 255] 之間
                    i420Bytes[uvIndex++] = (byte) (uValue < 0 ? 0 : (uValue > 255 ? 255 : uValue));
                }

                // 移動到下一個像素
                pixelIndex++;
            }
        }
        // 返回 I420 格式的 byte array
        return i420Bytes;
    }
}
