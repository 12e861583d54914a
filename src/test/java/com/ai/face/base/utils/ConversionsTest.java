/*
 * Checks the image conversion helpers under Robolectric, with a YUV image shadow so JPEG encoding
 * of camera frames works off-device. Camera frames built from a drawn face (NV21 bytes or an image
 * proxy) become bitmaps, bitmaps become I420 bytes, bitmaps are rotated and flipped, and the
 * bitmap utilities are exercised. Two helpers keep the checks stable: halves() gives a fixed
 * two-colour input, and near() accepts the small colour shifts that lossy JPEG and YUV round trips
 * cause.
 */
package com.ai.face.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ai.face.testing.FaceDrawing;
import com.ai.face.testing.Frames;
import com.ai.face.testing.Host;
import com.ai.face.testing.ShadowYuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class ConversionsTest {

    /** Left half red, right half blue, 8 x 4. */
    private static Bitmap halves() {
        // At 8 x 4 the I420 output is 32 luma bytes plus two 4 x 2 chroma planes of 8 bytes each,
        // 48 in all, and each 2 x 2 chroma block lies wholly inside one colour.
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) bitmap.setPixel(x, y, x < 4 ? Color.RED : Color.BLUE);
        }
        return bitmap;
    }

    /**
     * Compares only red, green and blue, each within 11 levels, and ignores alpha; exact equality
     * would fail after the JPEG and YUV steps.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    @Test
    public void cameraFramesBecomeBitmaps() {
        Bitmap face = FaceDrawing.face(320, 240, new FaceDrawing.Face().size(120, 150));
        // Only the centre pixel is compared, since it lies inside the drawn face where colour is
        // flat.
        Bitmap viaJpeg = DataConvertUtils.nv21ToJpegBitmap(Frames.nv21(face), 320, 240);
        assertTrue(near(face.getPixel(160, 120), viaJpeg.getPixel(160, 120)));

        // A 90 degree turn swaps the sides, so 320 x 240 becomes 240 x 320, and the source centre
        // (160, 120) lands near (120, 160); the corner stays background white.
        Bitmap turned = DataConvertUtils.NV21Data2Bitmap(ByteBuffer.wrap(Frames.nv21(face)), 320, 240, 90, true);
        assertEquals(240, turned.getWidth());
        assertEquals(320, turned.getHeight());
        assertTrue(near(Color.WHITE, turned.getPixel(5, 5)));
        assertTrue(near(face.getPixel(160, 120), turned.getPixel(120, 160)));

        // With a rotation argument of 0 the result keeps the source width of 320 and the same
        // pixels at the same places, so no turn is applied.
        Bitmap upright = DataConvertUtils.imageProxy2Bitmap(Frames.imageProxy(face, 90), 0, false);
        assertEquals(320, upright.getWidth());
        assertTrue(near(face.getPixel(160, 120), upright.getPixel(160, 120)));
        assertTrue(near(face.getPixel(140, 90), upright.getPixel(140, 90)));
        // The target bitmap must already have the frame's size and config; the copy writes into it
        // rather than returning a new bitmap.
        Bitmap copied = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        DataConvertUtils.copyImageProxyToBitmap(Frames.imageProxy(face, 90), copied);
        assertTrue(near(face.getPixel(140, 90), copied.getPixel(140, 90)));
    }

    @Test
    public void bitmapsBecomeI420WithStudioRangeValues() {
        // Values are studio range, with luma from 16 to 235 rather than 0 to 255, so pure red
        // gives luma 82 and pure blue 41.
        byte[] i420 = DataConvertUtils.bitmapToI420(halves(), 8, 4);
        assertEquals(48, i420.length);
        assertEquals(82, i420[0] & 0xFF); // red's luma
        assertEquals(41, i420[7] & 0xFF); // blue's luma
        assertEquals(240, i420[32] & 0xFF); // red's V, then its U
        assertEquals(90, i420[33] & 0xFF);
        // For valid input the checked variant returns exactly the same bytes as the plain one.
        assertArrayEquals(i420, DataConvertUtils.bitmapToI420Checked(halves(), 8, 4));

        Bitmap white = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // White reaches only 235, the top of the studio luma range.
        assertEquals(235, DataConvertUtils.bitmapToI420(white, 2, 2)[0] & 0xFF);
        // The checked variant returns an empty array instead of throwing, both for a null bitmap
        // and for a width of 10 that does not match the 8-pixel bitmap.
        assertEquals(0, DataConvertUtils.bitmapToI420Checked(null, 8, 4).length);
        assertEquals(0, DataConvertUtils.bitmapToI420Checked(halves(), 10, 4).length);
    }

    @Test
    public void rotateAndFlip() {
        // Rotation 0 with the first flag set mirrors left to right, so blue moves to the left
        // edge.
        Bitmap flipped = DataConvertUtils.rotateAndFlipBitmap(halves(), 0, true, false);
        assertEquals(Color.BLUE, flipped.getPixel(0, 0));
        // After a 90 degree turn the 8 x 4 bitmap is 4 x 8, with red along the top rows and blue
        // along the bottom, as a clockwise turn puts the source's left columns on top.
        Bitmap turned = DataConvertUtils.rotateAndFlipBitmap(halves(), 90, false, false);
        assertEquals(4, turned.getWidth());
        assertEquals(8, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(0, 0));
        assertEquals(Color.BLUE, turned.getPixel(0, 7));
    }

    @Test
    public void bitmapUtils() throws Exception {
        // The four bytes are read as red, green, blue, alpha, giving the ARGB int 0xFF112233.
        Bitmap fromBytes = BitmapUtils.Companion.createBitmap2(1, 1, new byte[]{0x11, 0x22, 0x33, (byte) 0xFF});
        assertEquals(0xFF112233, fromBytes.getPixel(0, 0));

        Bitmap source = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // A 100 x 60 source pads to a 120-pixel square with the source centred, so its top-left
        // corner sits at (10, 30) and the border is white.
        Bitmap square = BitmapUtils.Companion.padToSquare(source);
        assertEquals(120, square.getWidth());
        assertEquals(Color.WHITE, square.getPixel(5, 5));
        assertEquals(Color.RED, square.getPixel(10, 30));

        Application app = Host.signedApp();
        File file = new File(app.getFilesDir(), "square.jpg");
        // Written as JPEG, so reading the file back and decoding it must give the 120-pixel
        // height.
        BitmapUtils.Companion.saveBitmap(square, file.getPath());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        assertEquals(120, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        // An asset that is not an image and an asset that does not exist both give null instead of
        // an exception.
        assertNull(BitmapUtils.Companion.getBitmapFromAssert(app, "v3.tflite"));
        assertNull(BitmapUtils.Companion.getBitmapFromAssert(app, "missing.png"));
    }
}
