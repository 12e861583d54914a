/*
 * Names two motion-liveness modes: FAST and ACCURACY.
 */
package com.ai.face.faceVerify.verify.liveness;

public enum MotionLivenessMode {
    FAST,
    ACCURACY
}
