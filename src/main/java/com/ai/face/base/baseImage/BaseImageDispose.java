/*
 * Turns a stream of camera frames into one accepted base face image. dispose passes each frame to
 * checkFaceSize, which uses FaceDetector to check the face count and size. Until liveDone is set,
 * frames go to the synchronous liveness engine. After that they go to the asynchronous ML Kit
 * detector, where handleFaces checks eye openness and head angles against thresholds picked by
 * performanceMode. Once the face has stayed in range for over 1200 ms, the frame is cropped,
 * detected again and handed to onCompleted with the best liveness score. The flags busy, pending
 * and liveDone, plus three timestamps, control which step a frame reaches; retry clears them and
 * release frees the detectors.
 */
package com.ai.face.base.baseImage;

import detection.DetectedFace;
import detection.FaceDetector;

import imaging.BitmapUtils2;

import app.device.EventLog;
import app.face.detector.FaceDetectorHolder;
import app.face.embedding.FaceEmbedder;
import app.face.model.FaceModelManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.lib.R;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.silent.engine.AntiSpoofingEngine;
import com.silent.engine.FaceBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 类说明：基准图片处理
 * 1.人脸是否存在
 * 2.人脸大小是否合适
 * 3.静默活体
 * 4.人脸是否太偏
 * 4.人脸质量
 *
 */

public class BaseImageDispose {
    public Context context;
    public BaseImageCallBack callBack;
    /**
     * Synchronous detector used twice: for the face count and size check in checkFaceSize, and for
     * the second detection on the cropped face in handleFaces.
     */
    public FaceDetector faceFinder=null;
    /**
     * Time of the last size or progress tip; it limits those tips to one per 500 ms or 300 ms.
     */
    public long lastTipTime = 0;
    /**
     * Start of the liveness window, set on the first frame whose size passes; liveness ends after
     * 2000 ms even if the score stays low.
     */
    public long liveStartTime = 0;
    /**
     * Start of the current run of frames that pass the angle checks; any failing check sets it
     * back to 0.
     */
    public long steadyStartTime = 0;
    /**
     * True while checkFaceSize is handling a frame; dispose drops new frames while it is set.
     */
    public boolean busy = false;
    /**
     * Set when a capture starts and kept after onCompleted, so dispose ignores all frames until
     * retry.
     */
    public volatile boolean pending = false;

    public AntiSpoofingEngine antiSpoofingEngine;
    /**
     * Result of the engine's init(); detectLiveness does nothing while this is false.
     */
    public boolean engineReady = false;
    public volatile boolean liveBusy = false;

    /**
     * Chooses the thresholds in handleFaces; any value other than EASY or FAST gets the strictest,
     * ACCURATE, limits.
     */
    public final int performanceMode;
    /**
     * Once true, later frames skip the liveness step and go to detectFace.
     */
    public volatile boolean liveDone = false;
    /**
     * Highest liveness score seen so far; retry resets it to this same starting value.
     */
    public float liveScore = 0.0123f;

    /**
     * Shared ML Kit detector instance; release() also releases it.
     */
    public final FaceDetectorHolder detectorHolder = FaceDetectorHolder.getInstance(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE);

    /**
     * EASY allows ±19° yaw and roll, ±20° pitch and an eye-open probability of 0.14; FAST allows
     * ±11°, ±12° and 0.19; ACCURATE allows ±7°, ±8° and 0.24.
     */
    @Keep
    public static final int PERFORMANCE_MODE_EASY = 0;      // 简单模式:角度与睁眼阈值最宽松
    @Keep
    public static final int PERFORMANCE_MODE_FAST = 1;      //快速模式:角度与睁眼阈值居中
    @Keep
    public static final int PERFORMANCE_MODE_ACCURATE = 2;  //精准模式:角度与睁眼阈值最严格

    // ============ 构造方法 ============

    public BaseImageDispose() {
        // Sets only the mode; the context, callback and engines stay null.
        performanceMode = PERFORMANCE_MODE_EASY;
    }

    /********************************************
     * 创建 BaseImageDispose 函数说明
     *
     * @param context 上下文
     * @param callBack 档建结果回调
     *
     * @param performanceMode 检测模式 简单 快速 精准
     *******************************************/

    public BaseImageDispose(Context context, int performanceMode, BaseImageCallBack callBack) {

        this.callBack = callBack;
        this.performanceMode = performanceMode;
        this.context = context;

        // Any failure here, including a null context, is only logged, so the object keeps whatever
        // fields were set before the failure.
        try {
            if (context!=null){
                faceFinder = new FaceDetector(context.getAssets());
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                FaceModelManager.getInstance(context,true).checkModel(context, true, null);
                // Activity and Application contexts pass silently; any other context type shows a
                // toast.
                if(context instanceof Activity)
                {
                }else if(context instanceof Application)
                {

                }else{
                    Toast.makeText(context,R.string.context_type_error,Toast.LENGTH_SHORT).show();
                }
            }else {
                throw new Exception("Context is null");
            }

        } catch (Exception e) {
            Log.e("faceAi",e.toString());
        }
    }




    /**
     * 基准图片检测失败重试，给首次创建赋值
     */
    public void retry(){
        // Clears every gate and timer so that the next frames start a new liveness and steadiness
        // cycle; this is needed after onCompleted, because pending stays true.
        pending = false;
        liveDone = false;
        busy = false;
        steadyStartTime = 0;
        liveStartTime = 0;
        liveScore = 0.0123f;
    }

    public void dispose(Bitmap bitmap) {

        // A frame is dropped while another is in progress or while a finished capture waits for
        // retry.
        if (busy||pending){
            return;
        }

        checkFaceSize(bitmap);
    }

    public void release(){
        detectorHolder.release();
        if (antiSpoofingEngine != null) {
            antiSpoofingEngine.destroy();
        }

        if (faceFinder!=null){
            faceFinder.release();
        }
    }

    /**
     * A new embedder is built from the context's assets on each call, so context must be set.
     */
    public float[] getBaseImageEmbedding(Bitmap bitmap) {
        // 计算特征
        return new FaceEmbedder(context.getAssets()).getEmbedding(bitmap);
    }

    public float[] saveBaseImageGetEmbedding(Bitmap bitmap, String dirPath, String fileName){
       return saveBaseImage(bitmap,dirPath,fileName);

    }


    @Deprecated
    public float[] saveBaseImage(Bitmap bitmap, String dirPath, String fileName) {
        // The bitmap is scaled to 222x222 and saved as a quality-100 JPEG at dirPath/fileName, and
        // the embedding is taken from the scaled copy; a null bitmap or a write error returns an
        // empty array.
        File file= new FileStorage( dirPath).createTempFile(fileName);
        if (bitmap != null) {
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmap, 222, 222, true);
                resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                    return new FaceEmbedder(context.getAssets()).getEmbedding(resizeBmp);
            } catch (IOException e) {
                Log.e("Save Base Image", "Save Error： "+e.toString());
            }
        }
        return new float[0];

    }

    /**
     * Same file writing as saveBaseImage, but no embedding is computed.
     */
    public void saveBaseBitmap(Bitmap bitmap, String dirPath, String fileName){
        File file= new FileStorage(dirPath).createTempFile(fileName);

        if (bitmap != null) {
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmap, 222, 222, true);
                resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();

            } catch (IOException e) {
                Log.e("Save Base Image", "Save Error： "+e.toString());
            }
        }

    }


    /**
     * @param bitmap 待检测图像
     * @param imageFace 在 bitmap 上检测到的人脸
     */
    public final void detectFace(Bitmap bitmap, DetectedFace imageFace){
        // The holder may return no detector; the frame is then only logged.
        if (detectorHolder.getDetector() == null){
            EventLog.recordMark("Silent", "faceDetector == null");
            return;
        }
        // The bitmap is passed with rotation 0, so it must already be upright; the result arrives
        // later on a listener, after checkFaceSize has returned.
        detectorHolder.getDetector().process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(faces -> handleFaces(faces, bitmap, imageFace))
                .addOnFailureListener(e -> {
                    // A detector failure sends tip 10.
                    if (callBack != null) {
                        callBack.onProcessTips(10);
                    }
                    EventLog.recordMark("Silent", "G Face error:" + e.getMessage().toString());
                });

    }

    public final void handleFaces(List<Face> faces, Bitmap bitmap, DetectedFace imageFace){
        // Only the first face ML Kit returns is checked.
        if (faces.isEmpty()) {
            busy = false;
            return;
        }

        Face face = faces.get(0);
        // These starting values are the ACCURATE limits; the two blocks below replace them for
        // FAST and EASY.
        float headEulerMin = -7;
        float headEulerMax = 7;
        float headEulerMinLooser = -8;
        float headEulerMaxLooser = 8;
        float eyeOpenProbability = 0.24f;

        if (performanceMode == BaseImageDispose.PERFORMANCE_MODE_FAST) {
            headEulerMin = -11;
            headEulerMax = 11;
            headEulerMinLooser = -12;
            headEulerMaxLooser = 12;
            eyeOpenProbability = 0.19f;
        }
        if (performanceMode == BaseImageDispose.PERFORMANCE_MODE_EASY) {
            headEulerMin = -19;
            headEulerMax = 19;
            headEulerMinLooser = -20;
            headEulerMaxLooser = 20;
            eyeOpenProbability = 0.14f;
        }

        // A missing eye probability counts as 0, so the eye check below then fails.
        float leftEyeOpen = (face.getLeftEyeOpenProbability() == null) ? 0 : face.getLeftEyeOpenProbability();
        float rightEyeOpen = (face.getRightEyeOpenProbability() == null) ? 0 : face.getRightEyeOpenProbability();

        // Either eye below the threshold sends tip 36 and restarts the steadiness timer.
        if (leftEyeOpen < eyeOpenProbability || rightEyeOpen < eyeOpenProbability) {
            callBack.onProcessTips(36);
            steadyStartTime = 0;
            busy = false;
            return;
        }

        // 检测角度（左右与倾斜用 min/max，俯仰用 Looser 条件）
        if (face.getHeadEulerAngleY() < headEulerMin) {
            callBack.onProcessTips(32);
            steadyStartTime = 0;
            busy = false;
            return;
        }
        if (face.getHeadEulerAngleY() > headEulerMax) {
            callBack.onProcessTips(31);
            steadyStartTime = 0;
            busy = false;
            return;
        }
        if (face.getHeadEulerAngleZ() < headEulerMin) {
            callBack.onProcessTips(35);
            steadyStartTime = 0;
            busy = false;
            return;
        }
        if (face.getHeadEulerAngleZ() > headEulerMax) {
            callBack.onProcessTips(35);
            steadyStartTime = 0;
            busy = false;
            return;

        }
        if (face.getHeadEulerAngleX() < headEulerMinLooser) {
            callBack.onProcessTips(34);
            steadyStartTime = 0;
            busy = false;
            return;

        }
        if (face.getHeadEulerAngleX() > headEulerMaxLooser) {
            callBack.onProcessTips(33);
            steadyStartTime = 0;
            busy = false;
            return;
        }

        // 通过所有检测
        callBack.onProcessTips(30);
        // The timer starts on the first frame that passes; a later failing frame sets it back to
        // 0.
        if (steadyStartTime == 0) {
            steadyStartTime = System.currentTimeMillis();
        }

        // 稳定时间 1200ms
        if (System.currentTimeMillis() - steadyStartTime > 1200) {
            steadyStartTime = 0;
            if (bitmap != null && callBack != null) {
                // pending is set before the crop so dispose stops taking frames during capture; if
                // the second detection finds nothing it is cleared, and capture starts over.
                pending = true;

                // The original frame is cropped to the rect from checkFaceSize, and detection runs
                // again on that crop.
                Bitmap imageFaceMap = BitmapUtils2.cropBitmap(bitmap, imageFace.getRect());
                // 用 FaceDetector 在裁剪图上精确检测最终基准图
                List<DetectedFace> finalFaces = faceFinder.detectFaces(imageFaceMap, 150);
                if (!finalFaces.isEmpty()) {
                    DetectedFace finalFace = finalFaces.get(0);
                    // The second rect is adjusted and clipped to the crop's width and height
                    // before the final crop.
                    finalFace.adjustRect();
                    finalFace.clipRect(imageFaceMap.getWidth(), imageFaceMap.getHeight());

                    Rect faceRect = finalFace.getRect();
                    Bitmap aligned = BitmapUtils2.cropBitmap(imageFaceMap, faceRect);
                    // The score passed here is the best seen so far; it can be 0.8 or less if
                    // liveness ended by timeout.
                    callBack.onCompleted(aligned, liveScore);
                } else {
                    pending = false;
                }
            }
            busy = false;
            return;
        }

        busy = false;
    }

    /**
     * 人脸数量与大小检测，通过后进入活体与角度检测
     */
    public final void checkFaceSize(Bitmap bitmap){
        // busy covers the whole method, and every exit path clears it.
        busy = true;
        List<DetectedFace> faces = faceFinder.detectFaces(bitmap, 110);

        // No face sends -7 and more than one face sends -11; these two tips are not throttled.
        if (faces.isEmpty()){
            if (callBack!=null){
                callBack.onProcessTips(-7);
            }
            busy = false;
            return;
        }
        if (faces.size()>1){
            if (callBack!=null){
                callBack.onProcessTips(-11);
            }
            busy = false;
            return;
        }

        DetectedFace imageFace = faces.get(0);
        Rect faceRect = imageFace.getRect();

        // The face width is measured against the shorter image side. It must be at least 6/20 of
        // that side and at least 150 px, and at most 11/20 of it. For a 640x480 frame:
        // 480*6/20=144, so the 150 px floor applies, and the maximum is 480*11/20=264.
        int faceWidth = faceRect.right - faceRect.left;
        int imageSize = Math.min(bitmap.getWidth(), bitmap.getHeight());

        // 人脸太小
        if (faceWidth < imageSize * 6 / 20 || faceWidth < 150) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callBack.onProcessTips(-9);
                lastTipTime = System.currentTimeMillis();
            }
            busy = false;
            return;
        }

        // 人脸太大
        if (faceWidth > imageSize * 11 / 20) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callBack.onProcessTips(-8);
                lastTipTime = System.currentTimeMillis();
            }
            busy = false;
            return;
        }

        // 通过，显示"正在检测"
        if (System.currentTimeMillis() - lastTipTime > 300) {
            callBack.onProcessTips(-10);
            lastTipTime = System.currentTimeMillis();
        }

        // The window is set only once and is not reset between frames; only retry clears it.
        if (liveStartTime == 0) {
            liveStartTime = System.currentTimeMillis();
        }

        // The frame that finishes liveness is not passed on; angle checks begin with the next
        // frame.
        if (!liveDone) {
            detectLiveness(bitmap, bitmap.getWidth(), bitmap.getHeight(), imageFace.getRect());
            busy = false;
            return;
        }

        detectFace(bitmap, imageFace);
        busy = false;
    }

    // ==================== 活体检测 ====================

    public final void detectLiveness(Bitmap bitmap, int imgWidth, int imgHeight, Rect faceRect) {
        // The call returns when the engine is not ready, when a call is already running, or when
        // liveness is finished.
        if (!engineReady || liveBusy || liveDone) return;
        liveBusy = true;
        try {

            FaceBox faceBox = new FaceBox(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom, 0);
            // The frame is converted to I420 at its full size, and the face box uses the
            // checkFaceSize rect in the same coordinates.
            float score = antiSpoofingEngine.detectLive(DataConvertUtils.bitmapToI420(bitmap, imgWidth, imgHeight), imgWidth, imgHeight, 0, faceBox);

            // Only the maximum is kept, so a score below the current liveScore changes nothing.
            if (score > liveScore) liveScore = score;

            EventLog.recordStart("Silent", "Silent Value: " + score);

            // Liveness ends when the best score goes above 0.8, or 2000 ms after liveStartTime
            // whatever the score. For example, scores of 0.5 then 0.6 over 2.1 s end with
            // liveScore 0.6.
            if (liveScore > 0.8) {
                liveDone = true;

            } else if (System.currentTimeMillis() - liveStartTime > 2000) {
                liveDone = true;
                EventLog.recordStart("Silent", "Silent Value = " + liveScore);
            }
            liveBusy = false;
        } catch (Exception e) {
        } finally {
            // Exceptions are swallowed, and finally clears liveBusy so later frames can try again.
            liveBusy = false;
        }
    }


}
