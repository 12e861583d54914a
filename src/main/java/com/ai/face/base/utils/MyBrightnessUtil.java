/*
 * Wraps window-level screen brightness for an Activity and adds a delayed close that can first
 * send the user to the home screen. The brightness methods act only on the given window's
 * attributes, not on the system brightness setting.
 */
package com.ai.face.base.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

public class MyBrightnessUtil {

    /**
     * 设置亮度
     *
     * @param activity   需要调整亮度的页面
     * @param brightness 屏幕亮度
     */
    public static void setBrightness(Activity activity, float brightness) { // Activity是你需要调整亮度的页面
        // The attributes are read, changed and passed back through setAttributes, which is what
        // makes the window apply the new brightness.
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;   //調整亮度
        window.setAttributes(lp);
    }

    /**
     * 获得亮度
     *
     * @param activity 页面
     * @return 当前窗口的屏幕亮度
     */
    public static float getBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public static void setDarkBrightness(final Context context, final Boolean goHome) {
        // Sets no brightness: the timer only waits about 8 seconds (7987 ms) and does nothing on
        // its one-second ticks.
        new CountDownTimer(7987, 1000) {//约8秒后结束页面，可选回到桌面
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (goHome) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    // NEW_TASK is needed because the context passed in may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                // An Activity is finished and an Application told to terminate; other Context
                // types are left as they are.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                } else if (context instanceof Application) {
                    ((Application) context).onTerminate();
                }


            }
        }.start();
    }
}
