// Stand-in for the maker's native face detection model (not served here): finds faces with
// SkinFaceScanner's colour rules and reports each as a DetectedFace with its box, score and five
// landmarks.
package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    public FaceDetector(AssetManager assets) {
    }

    public List<DetectedFace> detectFaces(Bitmap bitmap, int minSize) {
        List<DetectedFace> faces = new ArrayList<>();
        for (SkinFaceScanner.Region region : SkinFaceScanner.scan(bitmap, minSize)) {
            faces.add(new DetectedFace(region.box, region.score, region.landmarks));
        }
        return faces;
    }

    public void release() {
    }
}
