// Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served here).
package com.google.mlkit.vision.face;

import java.util.List;

/**
 * Unlike ML Kit's Face, this stub has no bounding box, tracking id, landmark or single-contour
 * getters.
 */
public class Face {
    private final float headEulerAngleX, headEulerAngleY, headEulerAngleZ;
    private final Float leftEyeOpenProbability, rightEyeOpenProbability, smilingProbability;
    private final List<FaceContour> contours;

    Face(float x, float y, float z, Float leftEyeOpen, Float rightEyeOpen, Float smiling, List<FaceContour> contours) {
        headEulerAngleX = x;
        headEulerAngleY = y;
        headEulerAngleZ = z;
        leftEyeOpenProbability = leftEyeOpen;
        rightEyeOpenProbability = rightEyeOpen;
        smilingProbability = smiling;
        this.contours = contours;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public List<FaceContour> getAllContours() {
        return contours;
    }
}
