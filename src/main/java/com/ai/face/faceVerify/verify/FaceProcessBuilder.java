/*
 * Holds the settings for one face verification and liveness run. The nested Builder starts with
 * defaults, the caller overrides some of them through chained setters, and create() copies every
 * builder value into this object's public fields. Most fields are final. The motion step size and
 * the compare duration are left mutable so that the setup step can replace out-of-range values
 * through the two setters whose names end in "2". The builder does no range checks; all validation
 * happens later, when the built object is passed to the setup call.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

public class FaceProcessBuilder {
    public final Context context;
    public final MotionLivenessMode livenessDetectionMode;
    public final int motionLivenessTimeOut;
    public final int exceptMotionLivenessType;
    public final ProcessCallBack processCallBack;
    public final float threshold;
    public final float silentLivenessThreshold;
    public final float[] faceEmbedding;
    public final MotionLivenessType livenessType;
    public final String license;
    public final boolean stopVerifyNoFaceRealTime;
    /**
     * Not final, because setup may overwrite an out-of-range value with 5000 after construction.
     */
    public int compareDurationTime;
    /**
     * Not final, because setup may overwrite an out-of-range level with 0 after construction.
     */
    public int motionLivenessStepSize;
    public final CameraType cameraType;
    public final boolean livenessOnly;

    /**
     * Copies each builder field once, so later builder calls do not affect this instance. The one
     * exception is faceEmbedding, whose array reference is shared.
     */
    public FaceProcessBuilder(Builder builder) {
        cameraType = builder.cameraType;
        context = builder.context;
        livenessDetectionMode = builder.livenessDetectionMode;
        // Only the array reference is assigned. Changes made to the caller's array afterwards are
        // visible through getFaceEmbedding().
        faceEmbedding = builder.faceEmbedding;
        processCallBack = builder.processCallBack;
        threshold = builder.threshold;
        exceptMotionLivenessType = builder.exceptMotionLivenessType;
        motionLivenessTimeOut = builder.motionLivenessTimeOut;
        motionLivenessStepSize = builder.motionLivenessStepSize;
        silentLivenessThreshold = builder.silentLivenessThreshold;
        livenessType = builder.livenessType;
        license = builder.license;
        livenessOnly = builder.livenessOnly;
        stopVerifyNoFaceRealTime=builder.stopVerifyNoFaceRealTime;
        compareDurationTime = builder.compareDurationTime;
    }

    public boolean isStopVerifyNoFaceRealTime() {
        return stopVerifyNoFaceRealTime;
    }

    public int getExceptMotionLivenessType() {
        return exceptMotionLivenessType;
    }


    public MotionLivenessType getLivenessType() {
        return livenessType;
    }


    public MotionLivenessMode getLivenessDetectionMode() {
        return livenessDetectionMode;
    }

    public Context getContext() {
        return context;
    }

    public int getMotionLivenessTimeOut() {
        return motionLivenessTimeOut;
    }

    public ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }

    public float getThreshold() {
        return threshold;
    }

    public float getSilentLivenessThreshold() {
        return silentLivenessThreshold;
    }

    public float[] getFaceEmbedding() {
        return faceEmbedding;
    }

    public boolean isLivenessOnly() {
        return livenessOnly;
    }

    public int getCompareDurationTime() {
        return compareDurationTime;
    }

    public int getMotionLivenessStepSize() {
        return motionLivenessStepSize;
    }

    /**
     * 参数校验时用于修正动作幅度等级
     */
    public void setMotionLivenessStepSize2(int motionLivenessStepSize) {
        // Stores the value without a range check. The setup code calls this with 0 when the level
        // is outside [0,2].
        this.motionLivenessStepSize = motionLivenessStepSize;
    }

    /**
     * Stores the value without a range check. The setup code calls this with 5000 when the
     * duration is outside [3000,6000] milliseconds.
     */
    public void setCompareDurationTime2(int compareDurationTime) {
        this.compareDurationTime = compareDurationTime;
    }

    public String getLicense() {
        return license;
    }


    /**
     * Set through the builder and read from the public cameraType field, since there is no getter
     * for it.
     */
    public enum CameraType {
        SYS_CAMERA,//设备自带摄像头
        UVC_CAMERA,//外接的UVC双目摄像头
        ;
    }

    /**
     * Every setter returns this, so calls can be chained before create(). The setters store values
     * as given and validate nothing.
     */
    public static class Builder {
        private Context context;
        private MotionLivenessType livenessType;
        private MotionLivenessMode livenessDetectionMode = MotionLivenessMode.FAST;//动作活体检测模式，默认快速模式

        /**
         * Timeout in seconds. Setup warns, without correcting, when the value is above 22 or below
         * 9.
         */
        private int motionLivenessTimeOut = 20;
        private ProcessCallBack processCallBack;
        /**
         * The default of 0.85 lies inside the [0.75,0.95] range that setup accepts without a
         * warning.
         */
        private float threshold = 0.85f;
        private boolean livenessOnly = false;
        private float[] faceEmbedding;
        private int exceptMotionLivenessType = -1;
        private int motionLivenessStepSize = 2;//0，1，2 3个等级， 用于控制每个动作的幅度要求高低
        private int compareDurationTime = 5000;//连续比对多长时间时候可以终止，单位毫秒，取值范围 [3000,6000]

        private float silentLivenessThreshold = 0.88f;//静默活体阈值

        /**
         * Passed unchanged to the license check at the start of setup.
         */
        private String license = "FaceAISDK";

        private CameraType cameraType = CameraType.SYS_CAMERA;

        /**
         * Off by default, so a frame without a face does not by itself end continuous comparison.
         */
        private boolean stopVerifyNoFaceRealTime = false;

        /**
         * The context is also used to show setup warnings. Setup warns if it is neither an
         * Activity nor an Application.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCompareDurationTime(int val) {
            this.compareDurationTime = val;
            return this;
        }

        /**
         * 当前帧无人脸时候立即停止比对/中止连续比对
         * @param val 是否在无人脸时立即停止比对
         */
        public Builder setStopVerifyNoFaceRealTime(boolean val) {
            this.stopVerifyNoFaceRealTime = val;
            return this;
        }


        /**
         * 设置摄像头类型（外接UVC类型的双目摄像头需要传入）
         */
        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        /**
         * 设置静默活体阈值，默认0.88
         *
         * @param val 建议取值范围 [0.66-0.95]
         */
        public Builder setSilentLivenessThreshold(float val) {
            // Values outside [0.66,0.95] are kept. Setup only shows a warning for them.
            this.silentLivenessThreshold = val;
            return this;
        }

        /**
         * 设置是否只进行活体检测
         *
         * @param livenessOnly 是否只检测活体，默认是false
         */
        public Builder setLivenessOnly(boolean livenessOnly) {
            this.livenessOnly = livenessOnly;
            return this;
        }


        /**
         * 设置活体动作检测类型
         */
        public Builder setLivenessType(MotionLivenessType livenessType) {
            this.livenessType = livenessType;
            return this;
        }

        /**
         * 设置活体检测模式，默认FAST
         */
        public Builder setLivenessDetectionMode(MotionLivenessMode livenessDetectionMode) {
            this.livenessDetectionMode = livenessDetectionMode;
            return this;
        }

        /**
         * 设置哪些动作不检测
         *
         * @param exceptMotionLivenessType 需要跳过不进行的动作，默认-1
         */
        public Builder setExceptMotionLivenessType(int exceptMotionLivenessType) {
            this.exceptMotionLivenessType = exceptMotionLivenessType;
            return this;
        }


        /**
         * 调整活体动作检测力度，0，1，2 3个等级
         */
        public Builder setMotionLivenessStepSize(int motionLivenessStepSize) {
            // A value such as 3 is stored here, and setup later lowers it to 0, not to the default
            // of 2.
            this.motionLivenessStepSize = motionLivenessStepSize;
            return this;
        }

        /**
         * 设置检测超时多久还没有完全人脸检测超时，单位：秒
         */
        public Builder setMotionLivenessTimeOut(int motionLivenessTimeOut) {
            this.motionLivenessTimeOut = motionLivenessTimeOut;
            return this;
        }

        /**
         * 设置人脸检测处理结果回调
         */
        public Builder setProcessCallBack(ProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }

        /**
         * 设置底库人脸特征
         */
        public Builder setFaceEmbedding(float[] faceEmbedding) {
            this.faceEmbedding = faceEmbedding;
            return this;
        }

        /**
         * 设置人脸比对阈值，建议取值范围 [0.75-0.95]
         */
        public Builder setThreshold(float threshold) {
            // A value such as 0.7 is stored and used as is. Setup only shows a warning for it.
            this.threshold = threshold;
            return this;
        }

        /**
         * Builds a new snapshot on each call, so one builder can produce several settings objects.
         */
        public FaceProcessBuilder create() {
            return new FaceProcessBuilder(this);
        }
    }
}
