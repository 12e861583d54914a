package detection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Levels the eye line: the whole bitmap is turned about the eyes' midpoint and keeps its size, so
 * callers detect the face again on the result.
 */
public final class FaceAligner {

    private FaceAligner() {
    }

    /**
     * @param landmarks left eye x,y then right eye x,y first, as DetectedFace holds them
     */
    public static Bitmap align(Bitmap bitmap, float[] landmarks) {
        // The eyes' midpoint is the pivot, so the eyes stay where they were and only the rest of
        // the picture moves.
        float eyeMidX = (landmarks[0] + landmarks[2]) / 2f;
        float eyeMidY = (landmarks[1] + landmarks[3]) / 2f;
        // This is the slope of the eye-to-eye line. Eyes at (100,120) and (200,140) give about
        // 11.3 degrees, and rotating by its negative levels them.
        float angle = (float) Math.toDegrees(Math.atan2(landmarks[3] - landmarks[1], landmarks[2] - landmarks[0]));
        // Areas that the rotation leaves uncovered stay transparent in the new bitmap.
        Bitmap aligned = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, eyeMidX, eyeMidY);
        // Filtering smooths the resampled pixels of the rotated image.
        new Canvas(aligned).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return aligned;
    }
}
