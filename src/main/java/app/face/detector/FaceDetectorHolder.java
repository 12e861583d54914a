/*
 * Builds one ML Kit face detector with all contours, all classifications and a minimum face size
 * of 0.3 of the image, and shares it through a static holder until release closes it and clears
 * the holder.
 */
package app.face.detector;

import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

public class FaceDetectorHolder {

    public static FaceDetectorHolder instance;
    public final FaceDetector detector;


    public FaceDetectorHolder(int performanceMode) {
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(performanceMode)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.3f)
                .build();
        detector = FaceDetection.getClient(options);
    }


    /**
     * The mode only matters when nothing is cached; later calls get the existing holder whatever
     * mode they pass.
     */
    public static FaceDetectorHolder getInstance(int performanceMode) {
        if (instance == null) {
            instance = new FaceDetectorHolder(performanceMode);
        }
        return instance;
    }

    public FaceDetector getDetector() {
        return detector;
    }

    public void release() {
        if (detector != null) detector.close();
        instance = null;
    }
}
