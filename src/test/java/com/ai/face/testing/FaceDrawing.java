package com.ai.face.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws faces for the detector stand-ins (stubs/detection/SkinFaceScanner states their rules):
 * a skin-coloured ellipse with dark eyes and mouth, on white.
 */
public final class FaceDrawing {
    /**
     * otherPerson uses the darker skin tone. Every other face uses the lighter one unless set.
     */
    public static final int LIGHT_SKIN = Color.rgb(224, 172, 140);
    public static final int DARK_SKIN = Color.rgb(150, 95, 60);
    private static final int FEATURE = Color.rgb(40, 30, 30);

    /** What to draw; fractions are of the face's width or height. */
    public static final class Face {
        public float centreX = 0.5f, centreY = 0.5f; // of the picture
        public int width = 200, height = 240; // pixels
        public int skin = LIGHT_SKIN;
        public float eyeShiftX = 0f, eyeShiftY = 0f; // turn (yaw) and nod (pitch)
        public float eyeSize = 0.14f; // eye width
        public float eyeOpen = 1f; // eye height / eye width
        public float eyeTilt = 0f; // right eye lower by this fraction of the height (roll)
        public float mouthWidth = 0.3f;
        public int mouthHeight = 4; // pixels

        public Face at(float x, float y) {
            centreX = x;
            centreY = y;
            return this;
        }

        public Face size(int w, int h) {
            width = w;
            height = h;
            return this;
        }
    }

    private FaceDrawing() {
    }

    /** A face that the stand-in embedding tells clearly apart from the default one. */
    public static Face otherPerson() {
        // The other person differs from the default face in size (220 x 230 against 200 x 240),
        // skin, eye size and mouth.
        Face other = new Face().size(220, 230);
        other.skin = DARK_SKIN;
        other.eyeSize = 0.22f;
        other.mouthWidth = 0.5f;
        other.mouthHeight = 20;
        return other;
    }

    /**
     * The background is white. With no faces this draws a blank picture, which the tests use as
     * the no-face frame.
     */
    public static Bitmap picture(int width, int height, Face... faces) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (Face face : faces) draw(canvas, width, height, face);
        return bitmap;
    }

    public static Bitmap face(int width, int height, Face face) {
        return picture(width, height, face);
    }

    private static void draw(Canvas canvas, int pictureWidth, int pictureHeight, Face f) {
        Paint paint = new Paint();
        float cx = f.centreX * pictureWidth, cy = f.centreY * pictureHeight;
        paint.setColor(f.skin);
        canvas.drawOval(new RectF(cx - f.width / 2f, cy - f.height / 2f, cx + f.width / 2f, cy + f.height / 2f), paint);
        paint.setColor(FEATURE);
        // Eye height is never below 2 px. The default eye is 0.14 x 200 = 28 px wide and 28 high;
        // eyeOpen 0.1 gives 2.8 px.
        float eyeW = f.eyeSize * f.width, eyeH = Math.max(2f, eyeW * f.eyeOpen);
        // Eyes sit 10% of the face height above the centre. For the default face centred at 240,
        // that is y = 216.
        float eyeY = cy - 0.1f * f.height + f.eyeShiftY * f.height;
        for (int side = -1; side <= 1; side += 2) {
            // Each eye is 20% of the face width from the centre, which is 40 px on the default
            // face, plus the turn shift.
            float ex = cx + side * 0.2f * f.width + f.eyeShiftX * f.width;
            float ey = eyeY + (side > 0 ? f.eyeTilt * f.height : 0);
            canvas.drawOval(new RectF(ex - eyeW / 2, ey - eyeH / 2, ex + eyeW / 2, ey + eyeH / 2), paint);
        }
        // The mouth sits 25% of the height below the centre. By default it is 0.3 x 200 = 60 px
        // wide at y = 300.
        float mouthW = f.mouthWidth * f.width, my = cy + 0.25f * f.height;
        canvas.drawRect(new RectF(cx - mouthW / 2, my - f.mouthHeight / 2f, cx + mouthW / 2, my + f.mouthHeight / 2f), paint);
    }
}
