// Stand-in for ML Kit's face detector (com.google.mlkit:face-detection is not served here). process
// reads the InputImage's bitmap with detection.SkinFaceScanner (its header states every formula);
// a face must be at least minFaceSize times the picture's width. The answer is a finished Task from
// Tasks, so its listeners run on the main thread.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import detection.SkinFaceScanner;

public class FaceDetector {
    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (closed) return Tasks.forException(new IllegalStateException("detector is closed"));
        // Non-bitmap inputs fail here; ML Kit reads them.
        if (bitmap == null) return Tasks.forException(new IllegalArgumentException("only bitmap images are read"));
        int minSize = Math.max(1, (int) (options.minFaceSize * bitmap.getWidth()));
        boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        List<Face> faces = new ArrayList<>();
        for (SkinFaceScanner.Region region : SkinFaceScanner.scan(bitmap, minSize)) {
            List<FaceContour> contours = new ArrayList<>();
            SkinFaceScanner.Feature mouth = region.mouth;
            // Contours go to every face; ML Kit gives them only to the most prominent.
            if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL && mouth.count > 0) {
                float middle = (mouth.minX + mouth.maxX) / 2f;
                contours.add(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, Arrays.asList(new PointF(mouth.minX, mouth.minY),
                        new PointF(middle, mouth.minY), new PointF(mouth.maxX, mouth.minY))));
                contours.add(new FaceContour(FaceContour.LOWER_LIP_TOP, Arrays.asList(new PointF(mouth.minX, mouth.maxY + 1),
                        new PointF(middle, mouth.maxY + 1), new PointF(mouth.maxX, mouth.maxY + 1))));
            }
            faces.add(new Face(region.pitch, region.yaw, region.roll, classify ? region.leftEyeOpen : null,
                    classify ? region.rightEyeOpen : null, classify ? region.smile : null, contours));
        }
        return Tasks.forResult(faces);
    }

    public void close() {
        closed = true;
    }
}
