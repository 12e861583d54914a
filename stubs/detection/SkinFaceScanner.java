// Stand-in helper shared by the two face detector stand-ins (detection.FaceDetector for the maker's
// native detection model, and com.google.mlkit.vision.face for ML Kit face detection), neither of
// which is served here. It finds faces in a picture by plain colour rules:
// - skin pixel: R>95, G>40, B>20, R>G, R>B and R-min(G,B)>15; a face is a 4-connected region of
//   skin pixels whose bounding box (l,t,r,b; w=r-l, h=b-t, centre cx,cy) is at least minSize wide;
//   score = skin pixels of the region / (pi/4 * w * h), at most 1.
// - feature pixel: luma (0.299R+0.587G+0.114B) < 80 inside the ellipse inscribed in the box.
//   Above cy they form the eyes (x < cx the left eye in the image, else the right eye), below cy
//   the mouth. A feature's point is the centroid of its pixels; a missing eye sits at
//   (l+0.3w, t+0.4h) or (l+0.7w, t+0.4h), a missing mouth at (cx, t+0.75h).
// - landmarks: left eye, right eye, nose = (cx, cy), mouth left and mouth right = the mouth's
//   leftmost and rightmost pixel at the mouth's centroid height.
// - eye open = eye height / eye width (pixel bounds, at most 1; 0 when missing);
//   smile = (mouth width / w - 0.25) * 4, clamped to 0..1 (0 when missing);
//   contour 9 (upper lip bottom) = 3 points along the mouth's top row, contour 10 (lower lip top)
//   along the row below its bottom, so their gap is the mouth's height (no contours without mouth);
//   yaw (Y) = 90 * (eyes' mid x - cx) / w; pitch (X) = 90 * (0.4 - (eyes' mid y - t) / h);
//   roll (Z) = the angle of the line from the left to the right eye, in degrees.
package detection;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class SkinFaceScanner {

    /** Pixel bounds and centroid of one dark feature. */
    public static final class Feature {
        public int count, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        public float x, y;
        long sumX, sumY;

        void add(int px, int py) {
            count++;
            sumX += px;
            sumY += py;
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minY = Math.min(minY, py);
            maxY = Math.max(maxY, py);
        }

        void finish(float defaultX, float defaultY) {
            x = count == 0 ? defaultX : (float) sumX / count;
            y = count == 0 ? defaultY : (float) sumY / count;
        }

        public int width() {
            return count == 0 ? 0 : maxX - minX + 1;
        }

        public int height() {
            return count == 0 ? 0 : maxY - minY + 1;
        }
    }

    /** One face found in the picture with its features and derived measures. */
    public static final class Region {
        public Rect box;
        public float score;
        public final Feature leftEye = new Feature(), rightEye = new Feature(), mouth = new Feature();
        public float[] landmarks;
        public float leftEyeOpen, rightEyeOpen, smile, yaw, pitch, roll;
    }

    private SkinFaceScanner() {
    }

    static boolean isSkin(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }

    static boolean isDark(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return 0.299 * r + 0.587 * g + 0.114 * b < 80;
    }

    public static List<Region> scan(Bitmap bitmap, int minSize) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        int[] queue = new int[w * h];
        List<Region> regions = new ArrayList<>();
        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || !isSkin(pixels[start])) continue;
            int head = 0, tail = 0, l = w, t = h, r = -1, b = -1;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int p = queue[head++], x = p % w, y = p / w;
                l = Math.min(l, x);
                r = Math.max(r, x);
                t = Math.min(t, y);
                b = Math.max(b, y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && isSkin(pixels[n])) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (r - l + 1 >= minSize) {
                regions.add(measure(pixels, w, new Rect(l, t, r + 1, b + 1), tail));
            }
        }
        return regions;
    }

    private static Region measure(int[] pixels, int stride, Rect box, int skinCount) {
        Region region = new Region();
        region.box = box;
        float fw = box.width(), fh = box.height();
        float cx = box.exactCenterX(), cy = box.exactCenterY();
        region.score = (float) Math.min(1.0, skinCount / (Math.PI / 4 * fw * fh));
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                float dx = (x + 0.5f - cx) / (fw / 2), dy = (y + 0.5f - cy) / (fh / 2);
                if (dx * dx + dy * dy > 1 || !isDark(pixels[y * stride + x])) continue;
                Feature feature = y < cy ? (x < cx ? region.leftEye : region.rightEye) : region.mouth;
                feature.add(x, y);
            }
        }
        region.leftEye.finish(box.left + 0.3f * fw, box.top + 0.4f * fh);
        region.rightEye.finish(box.left + 0.7f * fw, box.top + 0.4f * fh);
        region.mouth.finish(cx, box.top + 0.75f * fh);
        Feature mouth = region.mouth;
        float mouthLeft = mouth.count == 0 ? cx : mouth.minX, mouthRight = mouth.count == 0 ? cx : mouth.maxX;
        region.landmarks = new float[]{region.leftEye.x, region.leftEye.y, region.rightEye.x, region.rightEye.y,
                cx, cy, mouthLeft, mouth.y, mouthRight, mouth.y};
        region.leftEyeOpen = openness(region.leftEye);
        region.rightEyeOpen = openness(region.rightEye);
        region.smile = mouth.count == 0 ? 0f : Math.max(0f, Math.min(1f, (mouth.width() / fw - 0.25f) * 4f));
        float eyesX = (region.leftEye.x + region.rightEye.x) / 2, eyesY = (region.leftEye.y + region.rightEye.y) / 2;
        region.yaw = 90f * (eyesX - cx) / fw;
        region.pitch = 90f * (0.4f - (eyesY - box.top) / fh);
        region.roll = (float) Math.toDegrees(Math.atan2(region.rightEye.y - region.leftEye.y, region.rightEye.x - region.leftEye.x));
        return region;
    }

    private static float openness(Feature eye) {
        return eye.count == 0 ? 0f : Math.min(1f, (float) eye.height() / eye.width());
    }
}
