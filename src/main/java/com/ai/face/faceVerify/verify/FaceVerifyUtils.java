/*
 * Wraps a single verification process behind simple calls. setDetectorParams must run first: it
 * checks the license, shows warnings for questionable settings, corrects the step size and compare
 * duration, and then creates the FaceVerifier that all later frames go to. The goVerify methods
 * pass camera frames, bitmaps, NV21 bytes or an IR and RGB bitmap pair to that verifier. Before
 * setup they only log an error. Pause and retry assume setup has run, while destroy allows it to
 * be missing. Face similarity scoring and device info do not use the verifier.
 */
package com.ai.face.faceVerify.verify;

import app.device.DeviceInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

import app.face.model.FaceSimilarity;

public class FaceVerifyUtils {
    /**
     * Null until setDetectorParams runs. Each later call to setDetectorParams replaces it.
     */
    private VerifyProcess faceVerifyProcess;

    public enum BitmapType {
        IR,//红外图像
        RGB//彩图
    }

    /**
     * @param imageProxy     CameraX设备获取的图像
     * @param screenRotation 屏幕的旋转角度
     */
    public void goVerifyWithImageProxy(ImageProxy imageProxy, int screenRotation) {
        // Calls the deprecated goVerify, so the two methods behave the same.
        goVerify(imageProxy, screenRotation);
    }

    /**
     * 彩图活体检测识别
     * @param bitmap 输入的彩图
     */
    public void goVerifyWithBitmap(Bitmap bitmap) {
        // A frame that arrives before setup is dropped after the log message, not queued.
        if (faceVerifyProcess == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
        } else {
            faceVerifyProcess.processBitmap(bitmap);
        }
    }

    /**
     * 使用NV21格式图像
     * @param nv21Bytes 图像字节流
     * @param width     图像宽度
     * @param height    图像高度
     */
    public void goVerifyWithNV21Bytes(final byte[] nv21Bytes, final int width, final int height) {
        if (faceVerifyProcess == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
        } else {
            faceVerifyProcess.processBytes(nv21Bytes, width, height);
        }
    }

    /**
     * @param imageProxy     CameraX 相关类型
     * @param screenRotation 屏幕旋转角度
     */
    @Deprecated
    public void goVerify(ImageProxy imageProxy, int screenRotation) {
        if (faceVerifyProcess == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // 尺寸超过1280时不做限制
        if (imageProxy != null && (imageProxy.getHeight() > 1280 || imageProxy.getWidth() > 1280)) {
        }
        // The frame is forwarded together with the rotation the caller supplied.
        faceVerifyProcess.processImageProxy(imageProxy, screenRotation);
    }


    /**
     *  红外 + RGB 双摄像头模式
     *
     * @param irBitmap   红外图像
     * @param rgbBitmap  彩色图像
     */
    public void goVerifyWithIR(Bitmap irBitmap, Bitmap rgbBitmap) {
        if (faceVerifyProcess == null) {
            Log.e("AI", "没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // 尺寸超限或两图尺寸不一致时不做处理
        if (irBitmap.getHeight() > 1280 || irBitmap.getWidth() > 1280) {
        }

        if (rgbBitmap.getHeight() > 1280 || rgbBitmap.getWidth() > 1280) {
        }

        if (rgbBitmap.getWidth() != irBitmap.getWidth() || rgbBitmap.getHeight() != irBitmap.getHeight()) {
        }

        // Argument order matters: the IR image comes first and the RGB image second.
        faceVerifyProcess.processBitmaps(irBitmap, rgbBitmap);

    }

    /**
     * 暂停检测
     */
    public void pauseProcess() {
        // Dereferences the verifier without a null check, so this call must come after
        // setDetectorParams.
        faceVerifyProcess.notifyInvalidState();
    }

    /**
     * 开始检测前设置检测算法Params 参数
     */
    public void setDetectorParams(FaceProcessBuilder builder) {
        // Runs before any parameter checks, using the builder's license string.
        FaceAIModelInterface.checkLicense(builder.getLicense());

        //***********交互提示

        if (!(builder.getContext() instanceof Activity) && !(builder.getContext() instanceof Application)) {
            // An unexpected context type only produces a warning, and setup continues.
            Log.e("FaceAISDK", "Context Type should be Activity/Application Context");
            Toast.makeText(builder.getContext(), R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }

        // The threshold is warned about but not changed, so 0.7 stays 0.7.
        if (builder.getThreshold() > 0.95F || builder.getThreshold() < 0.75F) {
            Toast.makeText(builder.getContext(), R.string.threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (builder.getSilentLivenessThreshold() > 0.95F || builder.getSilentLivenessThreshold() < 0.66F) {
            Toast.makeText(builder.getContext(), R.string.silent_threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // An out-of-range level is reset to 0, the lowest level. For example, 5 becomes 0.
        if (builder.getMotionLivenessStepSize() > 2 || builder.getMotionLivenessStepSize() < 0) {
            builder.setMotionLivenessStepSize2(0);
            Toast.makeText(builder.getContext(), R.string.liveness_step_size, Toast.LENGTH_SHORT).show();
        }

        // A duration outside [3000,6000] ms is reset to 5000. For example, 8000 becomes 5000.
        if (builder.getCompareDurationTime() > 6000 || builder.getCompareDurationTime() < 3000) {
            builder.setCompareDurationTime2(5000);
            Toast.makeText(builder.getContext(), R.string.compare_time_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // The verifier is created after the step-size and duration corrections, so it reads the
        // corrected builder.
        faceVerifyProcess = new FaceVerifier(builder);

        // The timeout is checked after the verifier is built and is never corrected, so a value of
        // 30 is still used.
        if (builder.getMotionLivenessTimeOut() > 22) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // Timeouts below 9 get a longer-lasting warning than timeouts above 22.
        if (builder.getMotionLivenessTimeOut() < 9) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_LONG).show();
        }

    }

    public void retryVerify() {
        // Like pauseProcess, this requires setDetectorParams to have run first.
        faceVerifyProcess.reset();
    }

    public void destroyProcess() {
        // Safe to call before setup or more than once, because the verifier is only released when
        // one exists.
        if (faceVerifyProcess != null) {
            faceVerifyProcess.release();
        }
    }

    /**
     * 两Bitmap图像相似比对评估
     *
     * @return 相似度
     */
    public float evaluateFaceSimi(Context context, Bitmap faceICO, Bitmap img2) {
        // Uses a new FaceSimilarity for each call and does not need setDetectorParams.
        return new FaceSimilarity().evaluateSimilarity(context, faceICO, img2);
    }

    public void printInfo(Context context) {
        DeviceInfo.collectDeviceInfo(context);
    }
}
