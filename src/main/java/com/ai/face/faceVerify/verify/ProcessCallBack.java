/*
 * Every method has an empty body, so a subclass receives only the events it overrides, and the
 * other events are dropped silently.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

/**
 * Verification callbacks; the app overrides what it needs.
 */
public abstract class ProcessCallBack {
    public void onVerifyMatched(boolean isMatched, float similarity, float livenessScore, Bitmap bitmap) {
    }

    public void onProcessTips(int code) {
    }

    public void onLivenessDetected(float livenessScore, Bitmap bitmap) {
    }

    public void onTimeCountDown(float percent) {
    }
}
