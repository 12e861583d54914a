/*
 * Liveness choices; the example passes NONE for its 1:1 verification.
 */
package com.ai.face.faceVerify.verify.liveness;

public enum MotionLivenessType {
    NONE,
    SILENT,
    MOTION,
    IR,
    IR_MOTION,
    SILENT_MOTION
}
