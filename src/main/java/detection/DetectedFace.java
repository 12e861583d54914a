package detection;

import android.graphics.Rect;

/**
 * One detected face: its box in image pixels, the detector's score and five landmarks (left eye,
 * right eye, nose, mouth left, mouth right) as x,y pairs.
 */
public class DetectedFace {
    public Rect rect;
    public float score;
    public float[] landmarks;

    public DetectedFace(Rect rect, float score, float[] landmarks) {
        this.rect = rect;
        this.score = score;
        this.landmarks = landmarks;
    }

    public Rect getRect() {
        return rect;
    }

    /**
     * Makes the box a square about its centre whose side is the larger side of the box.
     */
    public void adjustRect() {
        // Example: a 100x140 box centred at (150,170) becomes a 140x140 box from (80,100) to
        // (220,240). The square can run past the image edges, which clipRect then trims.
        int side = Math.max(rect.width(), rect.height());
        int left = rect.centerX() - side / 2;
        int top = rect.centerY() - side / 2;
        rect = new Rect(left, top, left + side, top + side);
    }

    /**
     * Keeps the box inside an image of the given size.
     */
    public void clipRect(int width, int height) {
        // Call this after adjustRect. Only the sides that run past 0 or past width/height are
        // moved.
        rect = new Rect(Math.max(0, rect.left), Math.max(0, rect.top), Math.min(width, rect.right), Math.min(height, rect.bottom));
    }

    /**
     * The box as shown on a preview of the given width, mirrored horizontally when asked.
     */
    public Rect getMappedRect(boolean mirrored, int width) {
        if (!mirrored) return new Rect(rect);
        // Mirroring swaps the sides. On a preview 480 wide, left 100 and right 200 become left 280
        // and right 380.
        return new Rect(width - rect.right, rect.top, width - rect.left, rect.bottom);
    }

    public int getArea() {
        return rect.width() * rect.height();
    }
}
