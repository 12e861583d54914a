package com.ai.face.base.baseImage;

import android.graphics.Bitmap;

/**
 * Base-image capture callbacks; the app overrides what it needs.
 */
public abstract class BaseImageCallBack {
    public void onProcessTips(int code) {
    }

    /**
     * liveScore comes with the captured face. For a face held steady, BaseImageDisposeTest expects
     * it above 0.8.
     */
    public void onCompleted(Bitmap bitmap, float liveScore) {
    }
}
