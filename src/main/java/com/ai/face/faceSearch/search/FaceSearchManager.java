/*
 * Gates a face search behind a rate limit and a chain of checks on values that getInstance derives
 * once through FaceAIModelInterface.loadAIModel from the package name, from
 * Companion.getSignatureSha1 and from the debuggable flag. search drops calls that arrive too soon
 * after the last accepted one. It then sends the call to dispatchCheck when packageHash appears in
 * the SEARCH_AI_MODEL_SIGN resource array, and to refreshTrialCount otherwise. All state is static
 * and shared, so getInstance must run before search.
 */
package com.ai.face.faceSearch.search;

import app.device.DeviceInfo;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

import face.guard.ExpiryGuard;
import face.runtime.AnalysisResult;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public final class FaceSearchManager extends ExpiryGuard {
    /**
     * Created on the first getInstance call, which also fills every static field below; later
     * calls reuse it and ignore their Context.
     */
    public static FaceSearchManager instance;
    /**
     * Before getInstance this is the seed joined with the debuggable flag; afterwards it holds the
     * loaded result, which refreshTrialCount uses as the database key and log tag.
     */
    public static String modelKey = "I1O0i1O0";
    public static List signList;
    /**
     * Milliseconds of the last accepted search; starting at 0 lets the first call through.
     */
    public long lastSearchTime = 0L;

    public static int searchIntervalSeconds = 30; // 两次搜索之间的最小间隔秒数
    public static String packageHash;
    public static String licenseHash;
    public static String signature;

    public static FaceSearchManager getInstance(Context context) {
        if (instance == null) {
            instance = new FaceSearchManager();
            // modelKey is read here before being overwritten, so the seed is used only on this
            // first call.
            modelKey = FaceAIModelInterface.loadAIModel(modelKey + Companion.isDebuggable(context));
            signList = Arrays.asList(context.getResources().getStringArray(R.array.SEARCH_AI_MODEL_SIGN));
            packageHash = FaceAIModelInterface.loadAIModel(context.getPackageName());
            licenseHash = FaceAIModelInterface.loadAIModel(Companion.getSignatureSha1(context));
            signature = Companion.loadFaceModel();
            if (Companion.isDebuggable(context)) {
                // Debuggable builds widen the interval from 30 to 46 seconds and also collect
                // device info.
                searchIntervalSeconds = 46;
                DeviceInfo.collectDeviceInfo(context);
            }
        }
        return instance;
    }

    public void search(Context context, SearchProcessBuilder searchProcessBuilder) {
        long currentTime = System.currentTimeMillis();
        // With a 30 second interval, a call 29,999 ms after the last accepted one returns here,
        // while one at 30,000 ms proceeds; rejected calls do not move lastSearchTime.
        if (currentTime - lastSearchTime < (searchIntervalSeconds * 1000L)) {
            return;
        }
        lastSearchTime = currentTime;

        // 包名校验失败，累计计算使用次数
        if (!signList.contains(packageHash)) {
            refreshTrialCount(context);
            return;
        }
        dispatchCheck(context, searchProcessBuilder);
    }

    public final void dispatchCheck(Context context, SearchProcessBuilder searchProcessBuilder) {
        // A listed packageHash with no matching case falls through and does nothing.
        switch (packageHash) {
            case "cc7c7f90bb90d14056bc39edfc6bc0b9f58893b36e11b88979849550229af3cb":
                // For this package the licence value, the signature and the camera type are
                // checked in that order; the first failure calls showExpiryDialog with the first
                // argument pair and returns, skipping the later checks.
                if (!licenseHash.contains("9cb256bb0d7b002b3cc02dd79e90eba7381866efdb37a8cedc8b04769f8121d")) {
                    showExpiryDialog(context, 1756088731L, 2387240731L);
                    return;
                }
                if (!signature.contains("0b2b670db6d009fb1612c12")) {
                    showExpiryDialog(context, 1756088731L, 2387240731L);
                    return;
                }
                if (!searchProcessBuilder.getCameraType().equals(SearchProcessBuilder.CameraType.SYS_CAMERA)) {
                    showExpiryDialog(context, 1756088731L, 2387240731L);
                    return;
                }
                showExpiryDialog(context, 2387240731L, 2399249731L);
                break;
            case "d3de1f8bf12ea992819fedac21c226e4":
                showExpiryDialog(context, 1758340081L, 1759000566L);
                break;
            case "9ee1f478d2c8883f7878f920e50d87a5":
                showExpiryDialog(context, 1792027429L, 1823563429L);
                break;
            case "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4":
                showExpiryDialog(context, 1763433955L, 1770143894L);
                break;
            case "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33":
                showExpiryDialog(context, 1763433955L, 1770190899L);
                break;
        }
    }

    public final void refreshTrialCount(Context context) {
        if (Build.VERSION.SDK_INT > 37) {
            Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_SHORT).show();
        }

        // The counter tag is written through loadAIModel and read back through releaseAIModel, and
        // the result must parse as a decimal integer or parseInt throws.
        AnalysisResult AnalysisResult = ((DatabaseManger.Companion.getDatabase(context).getEmbeddingDao().getAnalysis(modelKey)));
        if (AnalysisResult == null) {
            // The first counted call stores a count of 1 and shows nothing.
            DatabaseManger.Companion.getDatabase(context).getEmbeddingDao().insertAnalysis(new AnalysisResult(modelKey, FaceAIModelInterface.loadAIModel("1")));
        } else {
            int count = Integer.parseInt(FaceAIModelInterface.releaseAIModel(AnalysisResult.getTag())) + 1;
            String newCount = FaceAIModelInterface.loadAIModel(String.valueOf(count));
            DatabaseManger.Companion.getDatabase(context).getEmbeddingDao().insertAnalysis(new AnalysisResult(modelKey, newCount));
            // nextInt(17) gives 0 to 16, so both thresholds shift on each call; with 5 drawn,
            // count 716 shows the toast and count 1465 shows the dialog.
            int randomSensitive = new SecureRandom().nextInt(17);
            if (count > randomSensitive + 1459) {
                // Both arguments are one second before the current time in seconds.
                showExpiryDialog(context, System.currentTimeMillis() / 1000L - 1, System.currentTimeMillis() / 1000L - 1);
            } else if (count > randomSensitive + 710) {
                Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_LONG).show();
                Log.e(modelKey, context.getResources().getString(R.string.load_model_error_tips_content));
            }
        }
    }
}
