/*
 * Runs face liveness checks on camera frames and then passes good frames on to a subclass. Frames
 * arrive as NV21 bytes, an ImageProxy, or bitmaps, and a shared processing/timeUp/resultReported
 * gate drops any frame that comes in while another is being analysed or after the process has
 * ended. analyzeFrame finds the largest face with the native detector and sends position tips as
 * numeric codes through ProcessCallBack. For silent and IR types it queues an anti-spoofing job on
 * a single background thread. For motion types it sends frames to ML Kit, and onFacesDetected
 * steps through a random action sequence under a countdown. reset() must run before frames arrive,
 * because it creates the engine, the motion detector and the timer for the chosen type; the
 * constructor calls it last.
 */
package com.ai.face.faceVerify.verify;

import detection.DetectedFace;
import detection.FaceDetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import app.device.EventLog;
import app.face.detector.FaceDetectorHolder;
import app.face.embedding.FaceEmbedder;
import app.face.model.FaceModelManager;
import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.ndk.face.FaceAIModelInterface;
import com.silent.engine.AntiSpoofingEngine;
import face.guard.ExpiryGuard;
import face.liveness.LivenessChecker;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 活体检测进程
 */
public abstract class VerifyProcess {
    public Context context;
    public FaceDetector faceDetector;

    /**
     * Static, so it is shared by every instance; reset() sets it to 2500 for IR and IR_MOTION, and
     * nothing in this class sets it back to 1900.
     */
    public static long detectTimeMillis = 1900;
    /**
     * Passed to the native detector as a minimum size; analyzeFrame also treats any face narrower
     * than detectMinSize+35 (150 px by default) as too small.
     */
    public int detectMinSize = 115;
    public ProcessCallBack callBack;

    /**
     * Set while onFacesDetected is evaluating a face, so that an overlapping ML Kit callback
     * returns at once instead of advancing successCount twice.
     */
    public boolean isFaceLocked = false;
    public boolean tipsSent = false;

    /**
     * Counts completed motion actions and is also the index into actionSequence; once it exceeds
     * requiredCount-1, motion checking ends.
     */
    public int successCount = 0;
    public int requiredCount = 2;
    /**
     * Holds at most two actions, each in 1..5; when requiredCount is 1, only index 0 is filled.
     */
    public final int[] actionSequence = new int[2];
    /**
     * Feature history passed to LivenessChecker.checkAction for the current action; it is cleared
     * each time an action completes, so each action starts fresh.
     */
    public final List featureList = new ArrayList<>();
    public FaceDetectorHolder motionDetector;
    public CountDownTimer countDownTimer;
    /**
     * Marks when the last motion action completed, or when the first liveness-only frame was seen;
     * analyzeFrame waits 1200 or 1500 ms after it before reporting.
     */
    public long stageStartMillis = 0L;
    public long lastCaptureMillis = 0L;

    public MotionLivenessType livenessType = MotionLivenessType.NONE; //活体类型
    public FaceProcessBuilder builder;
    public FaceEmbedder faceEmbedder;
    /**
     * Set by the first frame that holds exactly one face; it gates the no-face handling and the IR
     * grace period.
     */
    public long firstFaceMillis = 0;
    /**
     * Once it is above zero, analyzeFrame returns at once for every frame until reset() clears it.
     */
    public int noFaceCount = 0;
    public boolean timeUp = false;
    public boolean resultReported = false;
    public long lastFaceMillis = 0;
    public boolean processing = false;
    public float threshold = 8.5f;

    // 静默检测
    public boolean engineInitOk = false;
    public AntiSpoofingEngine antiSpoofingEngine;
    /**
     * Both flags are volatile because they are read on the frame thread and may be written from
     * the executor thread.
     */
    public volatile boolean antiSpoofRunning = false;
    public volatile boolean livenessPassed = false;
    public float livenessScore = 0.1f;
    public Bitmap livenessBitmap;
    public long lastTipMillis = 0L;
    /**
     * Single-threaded, so anti-spoofing jobs run one at a time in the order they were submitted.
     */
    public final ExecutorService executor;

    // reused frame bitmap
    public Bitmap frameBitmap;

    /**
     * Copies its configuration from the builder. A failure to create the detector or embedder is
     * only logged and leaves those fields null. reset() comes last because it reads livenessType
     * and builder.
     */
    public VerifyProcess(FaceProcessBuilder builder) {
        this.builder = builder;
        this.context = builder.getContext();
        this.livenessType = builder.getLivenessType();
        this.requiredCount = builder.getMotionLivenessStepSize();
        this.callBack = builder.getProcessCallBack();
        this.threshold = builder.getThreshold();
        this.executor = Executors.newSingleThreadExecutor();

        try {
            this.faceDetector = new FaceDetector(context.getAssets());
            this.faceEmbedder = new FaceEmbedder(context.getAssets());
        } catch (Exception e) {
            Log.e("FaceAI", "VerifyProcess init error:" + e.toString());
        }

        reset();
    }

    /**
     * Handle new bitmaps
     */
    public abstract void processFrame(Bitmap bitmap, DetectedFace faces) ;

    /**
     * Release resources
     */
    public void release() {
        // The countdown is cancelled first so that onFinish cannot fire against resources that are
        // being torn down.
        cancelCountDown();
        if (antiSpoofingEngine != null) antiSpoofingEngine.destroy();
        if (executor != null) executor.shutdown();
        if (faceEmbedder != null) faceEmbedder.close();
        if (faceDetector != null) faceDetector.release();
    }

    /**
     * Reset engine
     */
    public void reset() {
        resultReported = false;
        timeUp = false;
        successCount = 0;
        lastFaceMillis = 0;
        firstFaceMillis = 0;
        noFaceCount = 0;
        livenessScore = 0.1f;
        stageStartMillis = 0L;
        processing = false;
        tipsSent = false;
        livenessPassed = false;

        // Only the motion types have a timeout; the builder value is in seconds.
        if (livenessType.equals(MotionLivenessType.MOTION) || livenessType.equals(MotionLivenessType.IR_MOTION) ||
                livenessType.equals(MotionLivenessType.SILENT_MOTION)) {
            startCountDown(builder.getMotionLivenessTimeOut());
        }

        FaceModelManager.getInstance(this.context, false).checkModel(this.context, false, builder);

        // NONE counts as passed at once with score 1.0. The silent and IR types instead wait for
        // the anti-spoofing job to set livenessPassed and the score.
        switch (livenessType) {
            case NONE:
                livenessPassed = true;
                livenessScore = 1.0f;
                break;
            // Plain motion has no anti-spoofing job, so it counts as passed and relies on the
            // action sequence alone.
            case MOTION:
                livenessPassed = true;
                startMotionDetector();
                break;
            // Each anti-spoofing type builds a new engine; engineInitOk records whether init()
            // succeeded.
            case IR:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineInitOk = antiSpoofingEngine.init();
                antiSpoofRunning = false;
                detectTimeMillis = 2500L;
                break;

            case SILENT:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineInitOk = antiSpoofingEngine.init();
                antiSpoofRunning = false;
                break;
            case IR_MOTION:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineInitOk = antiSpoofingEngine.init();
                antiSpoofRunning = false;
                startMotionDetector();
                detectTimeMillis = 2500L;
                break;
            case SILENT_MOTION:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineInitOk = antiSpoofingEngine.init();
                antiSpoofRunning = false;
                startMotionDetector();
                break;

        }
    }

    /**
     * Cancel countdown
     */
    public void cancelCountDown() {
        // Nulling the field makes a repeated cancel a no-op.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Process raw byte[] frame data
     */
    public void processBytes(byte[] bytes, int width, int height) {
        // Frames that arrive while one is being analysed, after a timeout, or after a result are
        // dropped, not queued.
        if (timeUp || resultReported || processing) return;
        // Any exception from conversion or analysis is logged and swallowed, so the gate reopens
        // for the next frame.
        processing = true;

        try {
            frameBitmap = DataConvertUtils.nv21ToJpegBitmap(bytes, width, height);
            analyzeFrame(null,frameBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        processing = false;
    }

    /**
     * Process ImageProxy
     */
    public void processImageProxy(ImageProxy imageProxy, int sensorOrientation) {
        if (timeUp || resultReported || processing) return;
        processing = true;

            // The bitmap is allocated once, from the first frame, with width and height swapped
            // for 90 or 270 degree rotation. For example, a 640x480 image at 90 degrees gives a
            // 480x640 bitmap, and later frames are copied into it.
            if (frameBitmap == null) {
                int rotation = imageProxy.getImageInfo().getRotationDegrees();
                int width = imageProxy.getWidth();
                int height = imageProxy.getHeight();
                if (rotation == 90 || rotation == 270) {
                    width = imageProxy.getHeight();
                    height = imageProxy.getWidth();
                }
                frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            try {
                DataConvertUtils.copyImageProxyToBitmap(imageProxy, frameBitmap);
                analyzeFrame(null,frameBitmap);
            } catch (Exception e) {
                Log.e("process error", e.toString());
            }
            processing = false;
    }

    /**
     * The IR frame comes first and the visible frame second, matching analyzeFrame's parameter
     * order.
     */
    public void processBitmaps(Bitmap irBitmap, Bitmap bitmap) {
        if (timeUp || resultReported || processing) return;
        processing = true;
        try {
            analyzeFrame(irBitmap, bitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        processing = false;
    }

    /**
     * Process a single bitmap
     */
    public void processBitmap(Bitmap bitmap) {
        if (timeUp || resultReported || processing) return;
        processing = true;
        try {
            analyzeFrame(null,bitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        processing = false;
    }

    /**
     * Returns early only when the timeout and a result have both happened; in every other case the
     * countdown stops and -12 is sent.
     */
    public void notifyInvalidState() {
        if (timeUp && resultReported) return;
        cancelCountDown();
        if (callBack != null) callBack.onProcessTips(-12);
    }

    public void submitAntiSpoof(Bitmap frameForAntiSpoof, int width, int height, Rect bounds) {
        // Queues a FaceVerifyRunnable that holds this process, the face rectangle and the frame to
        // check.
        executor.execute(new FaceVerifyRunnable(this,bounds,frameForAntiSpoof,width,height));
    }

    // --- Motion detection ---
    public final void detectFaces(Bitmap bitmap) {
        // Returns silently if no ML Kit detector is available. Results arrive asynchronously in
        // onFacesDetected, not before this method returns.
        if (motionDetector.getDetector() == null) {
            return;
        }
        // Rotation 0 is passed because the frame bitmap is already upright.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        motionDetector.getDetector().process(image)
                .addOnSuccessListener(this::onFacesDetected)
                .addOnFailureListener(e -> {
                    if (callBack != null) {
                        // A detection failure sends tip 10 and logs the message; the toast is
                        // shown only when ExpiryGuard reports a debuggable build.
                        callBack.onProcessTips(10);
                    }
                    EventLog.recordMark("AI", e.getMessage());
                    if (ExpiryGuard.Companion.isDebuggable(context)) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // 开启动作检测
    public final void startMotionDetector() {
        // The action sequence is generated before the detector is fetched. FAST mode maps to ML
        // Kit's fast performance mode, and any other mode maps to accurate.
        generateActionSequence();
        //根据检测方式启动不同的motion检测
        int type = builder.getLivenessDetectionMode().equals(MotionLivenessMode.FAST) ? FaceDetectorOptions.PERFORMANCE_MODE_FAST : FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE;
        motionDetector = FaceDetectorHolder.getInstance(type);
    }

    /**
     * 验证超时倒计时
     * @param seconds 超时时间（秒）
     */
    public final void startCountDown(long seconds){
        // The timer ticks every 200 ms, and onTick reports the fraction of time remaining. For
        // example, with 10 s total and 4000 ms left it reports 0.4.
        long totalMillis = seconds * 1000;
        cancelCountDown();
        countDownTimer = new CountDownTimer(totalMillis, 200L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 计算当前进度百分比（0.0~1.0）
                float progress = (float) millisUntilFinished / totalMillis;
                callBack.onTimeCountDown(progress);
            }

            @Override
            public void onFinish() {
                // Setting timeUp makes every process* entry point drop later frames. Tip -2
                // follows the final 1.0 only if no result was reported first.
                timeUp = true;
                if (callBack != null) {
                    callBack.onTimeCountDown(1.0f);
                    if (!resultReported) {
                        callBack.onProcessTips(-2);
                    }
                }
            }
        };
        countDownTimer.start();
    }

    public final void generateActionSequence() {
        // Actions are drawn from 1 to 5. The step (a+1)%5+1 moves two places forward, wrapping
        // around: 3 becomes 5, 4 becomes 1 and 5 becomes 2. It is used to skip the excluded type.
        Random rng = new SecureRandom();
        if (requiredCount == 1) {
            actionSequence[0] = rng.nextInt(5) + 1;
            // 排除指定的，从下一个循环
            if (actionSequence[0] == builder.getExceptMotionLivenessType()) {
                actionSequence[0] = (actionSequence[0]+1)%5+1;
            }
            // When the string returned by loadAIModel contains either of two fixed markers, the
            // random choice is overridden: the first marker gives action 3, and the second gives 4
            // or 5 depending on whether the current time is even or odd.
            if (FaceAIModelInterface.loadAIModel(context.getPackageName()).contains("82b1ed6fb2db79b47591854f3e43ea")) {
                actionSequence[0] = 3;
            } else if (FaceAIModelInterface.loadAIModel(context.getPackageName()).contains("46b4f0b0d6bd405b58b9735ee")) {
                if (System.currentTimeMillis()%2==0){
                    actionSequence[0] = 4;
                } else {
                    actionSequence[0] = 5;
                }
            }
        } else {
            actionSequence[0] = rng.nextInt(5) + 1;
            if (actionSequence[0] == builder.getExceptMotionLivenessType()) {
                actionSequence[0] = (actionSequence[0]+1)%5+1;
            }
            // The second action is two places after the first, so the two always differ. For
            // example, a first action of 2 gives 4; if 4 is excluded, it shifts again to 1, which
            // still differs from 2.
            actionSequence[1] = (actionSequence[0] + 1) % 5 + 1;
            if (actionSequence[1] == builder.getExceptMotionLivenessType()) {
                actionSequence[1] = (actionSequence[1]+1)%5+1;
            }
            // A package name containing "77" forces both actions to 3.
            if (context.getPackageName().contains("77")) {
                actionSequence[0] = 3;
                actionSequence[1] = 3;
            }
        }
    }

    /**
     * Empty results are ignored. With several faces a toast is shown, but the first face is still
     * checked.
     */
    public final void onFacesDetected(List<Face> faces) {
        if (faces.isEmpty()) return;

        // Only one allowed
        if (faces.size() > 1) {
            Toast.makeText(context, R.string.too_much_faces_tips, Toast.LENGTH_SHORT).show();
        }

        int step = successCount;
        if (step > requiredCount - 1 || isFaceLocked) return;
        isFaceLocked = true;

        Face face = faces.get(0);
        int currentAction = actionSequence[step];
        boolean actionCompleted = false;

        //  动作校验间隔至少500ms
        if (lastCaptureMillis == 0L) {
            actionCompleted = LivenessChecker.checkAction(currentAction, face, featureList, builder.getLivenessDetectionMode());
        } else if (System.currentTimeMillis() > lastCaptureMillis+500L) {
            actionCompleted = LivenessChecker.checkAction(currentAction, face, featureList, builder.getLivenessDetectionMode());
        }
        // The prompt for the current action is sent once, using the action number as the tip code,
        // and it is sent again only after that action completes.
        if (!tipsSent && callBack != null) {
            callBack.onProcessTips(currentAction);
            tipsSent = true;
        }
        if (actionCompleted) {
            lastCaptureMillis = System.currentTimeMillis();
            featureList.clear();
            successCount++;
            tipsSent = false;
            // With requiredCount 2, this fires when successCount reaches 2. It records the stage
            // start, vibrates and sends tip 20.
            if (successCount > requiredCount - 1 && callBack !=null) {
                stageStartMillis = System.currentTimeMillis();
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{100, 200, 100, 200}, -1);
                callBack.onProcessTips(20);
            }
        }
        isFaceLocked = false;
    }

    // --- 分析检测 ---
    public final void analyzeFrame(Bitmap irBitmap, Bitmap frame) {


            if (frame== null) {
                // Toasts must be shown on the main thread, so the tip is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.keep_face_visible, Toast.LENGTH_SHORT).show());
                return;
            }

        if (noFaceCount > 0) {
            return;
        }
            List<DetectedFace> faces = faceDetector.detectFaces(frame, detectMinSize);
            // When stopVerifyNoFaceRealTime is set, any empty frame counts as a lost face;
            // otherwise it counts only after a face has been seen. Before that, tip -3 is sent and
            // the process keeps waiting.
            if (faces.isEmpty()) {
                // 配置不校验时不显示请对准人脸
                if (builder.isStopVerifyNoFaceRealTime()) {
                    noFaceCount++;
                } else if (firstFaceMillis > 0) { // 配置校验时 只有出现过人脸 检测不到才提示请对准
                    noFaceCount++;
                }
                if (callBack != null) {
                    if (noFaceCount==0) {
                        callBack.onProcessTips(-3);
                    } else {
                        processing = true;
                        // A lost face sends -7 and stops the countdown; later frames then end at
                        // the noFaceCount check above.
                        callBack.onProcessTips(-7);
                        cancelCountDown();
                    }
                }
                return;
            }

            if (faces.size() > 1) {
                // The multiple-face tip, like the size tips below, shares lastTipMillis, so at
                // most one such tip is sent per 500 ms.
                if (callBack !=null && System.currentTimeMillis()-lastTipMillis >500) {
                    callBack.onProcessTips(-11);
                    lastTipMillis = System.currentTimeMillis();
                }
            } else {
                if (firstFaceMillis == 0) {
                    firstFaceMillis = System.currentTimeMillis();
                }
            }

            // Choose largest
            DetectedFace largest = faces.get(0);
            for (DetectedFace f : faces) {
                if (f.getArea() > largest.getArea()) largest = f;
            }

            Rect rect = largest.getRect();
            int faceWidth = rect.right - rect.left;
            // Width is compared with the shorter side of the frame. For a 480x640 frame with
            // detectMinSize 115, widths below max(144, 150) = 150 give -9, widths above 264 give
            // -8, and widths in between give -10. These tips never stop processing.
            if (faceWidth < Math.min(frame.getWidth(), frame.getHeight()) * 6 / 20 || faceWidth <(detectMinSize+35) ) {
                //  人脸过小
                if (System.currentTimeMillis()-lastTipMillis >500) {
                    callBack.onProcessTips(-9);
                    lastTipMillis = System.currentTimeMillis();
                }
            } else if (faceWidth > Math.min(frame.getWidth(), frame.getHeight()) * 11 / 20) {
                //  人脸过大
                if (System.currentTimeMillis()-lastTipMillis >500) {
                    callBack.onProcessTips(-8);
                    lastTipMillis = System.currentTimeMillis();
                }
            } else {
                if (System.currentTimeMillis()-lastTipMillis >500) {
                    callBack.onProcessTips(-10);
                    lastTipMillis = System.currentTimeMillis();
                }
            }
        // IR types check that a face is also visible in the IR frame.
        if (livenessType.equals(MotionLivenessType.IR) || livenessType.equals(MotionLivenessType.IR_MOTION)) {
            if (irBitmap == null) {
                //  活体类型必须上送红外图片
                callBack.onProcessTips(-30);
            } else {
                List<DetectedFace> facesIr = faceDetector.detectFaces(irBitmap, detectMinSize);
                // Only reports a missing IR face once more than 200 ms have passed since the first
                // visible face; before that the frame is dropped without a tip. The sleep blocks
                // the calling thread for a second, which slows the prompt rate.
                if (facesIr.isEmpty() && System.currentTimeMillis()-firstFaceMillis >200) {
                    //  无法获取红外人脸
                    callBack.onProcessTips(-31);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw sneakyThrow(e);
                    }
                    return;
                }
                // Within 200 ms of the first visible face, a frame with no IR face is dropped
                // without a tip.
                if (facesIr.isEmpty()) return;

                DetectedFace irLargest= facesIr.get(0);
                for (DetectedFace f : facesIr) {
                    if (f.getArea() > irLargest.getArea()) irLargest = f;
                }
            }
        }

            livenessBitmap = frame;

            // The anti-spoofing job runs off-thread on its own copy of the frame, since the frame
            // bitmap may be reused for the next one; livenessPassed and livenessScore are read below
            // before it may have finished.
            if (isSilentType()) {
                submitAntiSpoof(frame.copy(Bitmap.Config.ARGB_8888, false), frame.getWidth(), frame.getHeight(), rect);
            } else {
                // Non-silent types mark every frame as passed with a score of 1.0.
                livenessPassed = true;
                livenessScore = 1.0f;
            }

            if (isMotionType()) {

                // Multi-step motion liveness
                if (successCount <= requiredCount - 1) {
                    // While actions remain, the frame goes to ML Kit, and progress happens in
                    // onFacesDetected.
                    detectFaces(frame);
                } else{
                    motionDetector.release();
                    cancelCountDown();
                    // The 1200 ms wait after the last action keeps the frame used for the result
                    // from being captured mid-motion.
                    if (System.currentTimeMillis() > stageStartMillis + 1200) {
                        //  通知处理下一张图片
                        if (!builder.isLivenessOnly()) {
                            processFrame(frame, largest);
                        } else {
                            if (livenessPassed) {
                                // resultReported closes the gate, so the liveness result is
                                // delivered once.
                                resultReported = true;
                                callBack.onLivenessDetected(livenessScore, livenessBitmap);
                            }
                        }
                    }
                }
            } else {
                //  通知处理下一张图片
                if (!builder.isLivenessOnly()) {
                    // Without motion and outside liveness-only mode, every frame that reaches here
                    // goes straight to the subclass.
                    processFrame(frame, largest);
                } else {
                    // Single-step liveness
                    if (stageStartMillis == 0) {
                        stageStartMillis = System.currentTimeMillis();
                    }
                    // Liveness-only mode reports once anti-spoofing has passed and 1500 ms have
                    // passed since the first frame reached this point.
                    if (livenessPassed && System.currentTimeMillis() > stageStartMillis + 1500) {
                        resultReported = true;
                        callBack.onLivenessDetected(livenessScore, livenessBitmap);
                    }
                }
            }

    }

    public final boolean isMotionType(){
        // IR_MOTION and SILENT_MOTION count as both motion and silent types, so they run actions
        // and anti-spoofing together.
        return livenessType.equals(MotionLivenessType.SILENT_MOTION) ||
                livenessType.equals(MotionLivenessType.IR_MOTION) ||
                livenessType.equals(MotionLivenessType.MOTION);
    }

    public final boolean isSilentType(){
        return livenessType.equals(MotionLivenessType.SILENT) ||
                livenessType.equals(MotionLivenessType.IR) ||
                livenessType.equals(MotionLivenessType.IR_MOTION) ||
                livenessType.equals(MotionLivenessType.SILENT_MOTION);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception is thrown unchanged.
        // The RuntimeException return type lets the caller write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
