package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;
import android.os.Build;

import com.ai.face.lib.R;

import app.device.EventLog;
import imaging.BitmapUtils2;
import detection.DetectedFace;
import detection.FaceAligner;

import java.util.List;

/**
 * 人脸比对
 * Face compare
 */
public final class FaceVerifier extends VerifyProcess {
    /**
     * Best similarity seen across the frames of one run; it only grows until reset(), so a match is
     * never lost to a later weaker frame.
     */
    public float maxScore = 0.0f;

    public FaceVerifier(FaceProcessBuilder builder) {
        super(builder);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * A retried run starts from no score, so it reports only what it compares itself.
     */
    @Override
    public void reset() {
        maxScore = 0.0f;
        super.reset();
    }

    /**
     * @param bitmap Bitmap of frame picture
     * @param detectedFace  人脸
     */
    @Override
    public void processFrame(Bitmap bitmap, DetectedFace detectedFace) {
        // Altice S12: use the given face without re-aligning the frame
        if ("S12".equals(Build.MODEL) && "Altice".equals(Build.BRAND)){
            detectedFace.adjustRect();
        } else {
            bitmap = FaceAligner.align(bitmap, detectedFace.landmarks);
            // Re-detects on the aligned bitmap with a minimum size 35 larger than detectMinSize;
            // if nothing is found, the frame is dropped.
            List<DetectedFace> faces = faceDetector.detectFaces(bitmap, detectMinSize+35);
            if (faces.isEmpty()) {
                EventLog.recordStart("AI", context.getString(R.string.face_detect_failed_after_align));
                return;
            }
            detectedFace = faces.get(0);//获取第一个人脸

            detectedFace.adjustRect();
        }
        detectedFace.clipRect(bitmap.getWidth(), bitmap.getHeight());

        // Start of the timing window, set at the first processed face; every timeout below is
        // measured from it.
        if (lastFaceMillis==0) {
            lastFaceMillis = System.currentTimeMillis();
        }

        Bitmap faceBitmap = BitmapUtils2.cropBitmap(bitmap, detectedFace.getRect());
        float compareScore = faceEmbedder.computeSimilarity(builder.getFaceEmbedding(), faceEmbedder.getEmbedding(faceBitmap));
        if (compareScore > maxScore) {
            maxScore = compareScore;
        }

        if (callBack == null) {
            return;
        }

        // resultReported is set with the one result delivered, so each path calls back at most
        // once.
        if (maxScore > threshold) {//匹配成功 compare matched
            if (resultReported) {
                return;
            }
            // Matched but liveness not yet passed: wait until the compare duration elapses, then
            // report the match with liveness false.
            if (!livenessPassed) {
                if (System.currentTimeMillis() - lastFaceMillis > builder.getCompareDurationTime()) {
                    resultReported = true;
                    callBack.onVerifyMatched(false, maxScore,
                            livenessScore, livenessBitmap);
                }
                return;
            }
            resultReported = true;

            callBack.onVerifyMatched(true, maxScore, livenessScore,
                    livenessBitmap);
        } else {//匹配失败 compare failed
            if (System.currentTimeMillis() - lastFaceMillis > builder.getCompareDurationTime()) {
                if (resultReported) {
                    return;
                }
                resultReported = true;

                // The failure result carries this frame's score, not maxScore.
                callBack.onVerifyMatched(false, compareScore,
                        livenessScore, livenessBitmap);
            } else if (System.currentTimeMillis() - lastFaceMillis > 2000 && builder.getCompareDurationTime() > 4888) {
                callBack.onProcessTips(-4);
            }

        }
    }

}
