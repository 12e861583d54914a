/*
 * Runs one silent-liveness check on a single frame: the bitmap is converted to I420 and passed,
 * with the face rectangle as a FaceBox, to the anti-spoofing engine held by the given
 * VerifyProcess. Results go back into that process's shared fields, the best liveness score and
 * the passed flag, which FaceVerifier reads when it reports a match.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ai.face.base.utils.DataConvertUtils;
import com.silent.engine.FaceBox;

import app.device.EventLog;

class FaceVerifyRunnable implements Runnable {

    private final Bitmap bitmap;
    private final Rect rect;
    private final int width;
    private final int height;
    private final VerifyProcess verifyProcess;

    FaceVerifyRunnable(VerifyProcess verifyProcess, Rect rect, Bitmap bitmap,int width, int
            height){
        this.verifyProcess = verifyProcess;
        this.rect = rect;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Runs only when the engine is ready, no other check is in progress and liveness has not
        // passed yet.
        if (verifyProcess.engineInitOk && !verifyProcess.antiSpoofRunning && !verifyProcess.livenessPassed) {
                        // Set before the engine call and cleared in finally, so a runnable that
                        // starts meanwhile skips its frame, and an exception cannot leave later
                        // frames blocked.
                        verifyProcess.antiSpoofRunning = true;
                        try {
                            FaceBox faceBox = new FaceBox(rect.left, rect.top,
                                    rect.right, rect.bottom, 0);
                            float score = verifyProcess.antiSpoofingEngine.detectLive(DataConvertUtils.bitmapToI420(bitmap, width,
                                    height), width, height, 0, faceBox);
                            // Keeps the highest score seen, e.g. frames scoring 0.4, 0.7, 0.5
                            // leave 0.7; once it passes the threshold, later runnables return at
                            // once.
                            if (score > verifyProcess.livenessScore) {
                                verifyProcess.livenessScore = score;
                            }
                            if (verifyProcess.livenessScore > verifyProcess.builder.getSilentLivenessThreshold()) {
                                verifyProcess.livenessPassed = true;
                            }
                        }catch (Exception e){
                            // A failed check only logs and drops this frame, leaving the stored
                            // score and flag as they were.
                            EventLog.recordStop("Silent", "Silent Exception: " + e.getMessage());
                        } finally {
                            verifyProcess.antiSpoofRunning = false;
                        }
                    }
    }
}
