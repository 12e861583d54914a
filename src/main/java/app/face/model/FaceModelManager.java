/*
 * Guards the face-analysis model at runtime. getInstance builds one shared instance and fills
 * static fields with transformed values of the package name, signing SHA-1, a model hash and a
 * record key, plus a list of allowed signatures read from resources. checkModel is then called
 * repeatedly and throttles itself through lastCheckTime. It then runs the per-package checks in
 * verifySign, or counts loads in a database through updateDB. getInstance must run first, because
 * checkModel and verifySign read the static fields it sets; showExpiryDialog comes from
 * ExpiryGuard.
 */
package app.face.model;

import app.device.DeviceInfo;
import face.guard.ExpiryGuard;
import face.runtime.AnalysisResult;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 算法对象管理类，防篡改
 *
 */
public final class FaceModelManager extends ExpiryGuard {

    /**
     * Stays null until the first getInstance call; every later call returns this same object and
     * ignores its arguments.
     */
    public static FaceModelManager instance = null;

    /**
     * Holds the loadAIModel output of the package name. checkModel looks it up in allowedSigns and
     * verifySign switches on it, and a switch on a null String throws, so getInstance must have
     * run first.
     */
    public static String packageName;

    /**
     * Holds the loadAIModel output of Companion.getSignatureSha1; verifySign only tests whether it
     * contains given substrings.
     */
    public static String modelSign;

    /**
     * Holds Companion.loadFaceModel output as is, without the loadAIModel step the other fields
     * get.
     */
    public static String modelHash;


    /**
     * Minimum gap between two checkModel passes; getInstance raises it to 39 when
     * paths.isDebuggable(context) returns true.
     */
    public static int checkIntervalMinutes = 25;
    /**
     * Filled only during the first getInstance call, so isSkip on later calls changes nothing.
     * addAll keeps duplicates, which is harmless because the list is only read with contains.
     */
    public static final List allowedSigns = new ArrayList<>();


    /**
     * Seed value; getInstance replaces it with the loadAIModel result of this seed plus the
     * isDebuggable flag, and updateDB uses that result as its record key.
     */
    public static String modelKey = "Lili0loO0";



    /**
     * 单例，算法对象管理，防篡改
     *
     * @param context 应用上下文
     * @param isSkip  为true时同时加入基础模型和搜索接口的签名
     */
    public static FaceModelManager getInstance(Context context, boolean isSkip) {
        // The whole setup runs once; a later call with another context or isSkip value skips it.
        if (instance == null) {
            instance = new FaceModelManager();
            Companion paths = Companion;
            //拼接检查结果后生成模型记录的键
            modelKey = FaceAIModelInterface.loadAIModel(modelKey + paths.isDebuggable(context));
            // Adds two extra arrays ahead of the verify array; the order only affects list order,
            // since checkModel tests membership over the whole list.
            if (isSkip) {
                //搜索接口
                allowedSigns.addAll(Arrays.asList(context.getResources().getStringArray(R.array.base_model_md5_key)));
                allowedSigns.addAll(Arrays.asList(context.getResources().getStringArray(R.array.SEARCH_AI_MODEL_SIGN)));
            }
            //比对接口
            allowedSigns.addAll(Arrays.asList(context.getResources().getStringArray(R.array.VERIFY_AI_MODEL_SIGN)));
            packageName = FaceAIModelInterface.loadAIModel(context.getPackageName());
            modelSign = FaceAIModelInterface.loadAIModel(paths.getSignatureSha1(context));
            // modelHash is stored untransformed, so the hash substrings in verifySign are matched
            // against raw loadFaceModel output.
            String apkHash = paths.loadFaceModel();
            modelHash = apkHash;
            // isDebuggable is asked twice; both the key and this branch depend on its answer
            // at this moment.
            if (paths.isDebuggable(context)) {
                // At 39 minutes the throttle in checkModel becomes 39 * 60 * 1000 = 2,340,000 ms
                // instead of 1,500,000 ms.
                checkIntervalMinutes = 39;
                DeviceInfo.collectDeviceInfo(context);
            }
        }
        return instance;
    }


    //记录加载次数，超过上限后提示或限制
    private void updateDB(Context context) {
        // The load count is stored as a loadAIModel-encoded string under modelKey and decoded with
        // releaseAIModel. The first call only inserts an encoded "1" and returns with no toast or
        // dialog.
        DatabaseManger.Companion db = DatabaseManger.Companion;
        AnalysisResult record = db.getDatabase(context).getEmbeddingDao().getAnalysis(modelKey);
        if (record == null) {
            db.getDatabase(context).getEmbeddingDao().insertAnalysis(new AnalysisResult(modelKey, FaceAIModelInterface.loadAIModel("1")));
            return;
        }
        // parseInt throws NumberFormatException if the decoded tag is not a number. The count
        // tested below is the value before the increment: a stored 9 writes 10 and then compares
        // 9.
        int count = Integer.parseInt(FaceAIModelInterface.releaseAIModel(record.getTag()));
        String next = FaceAIModelInterface.loadAIModel(String.valueOf(count + 1));
        // The new count is written before the limit checks, so it advances even on calls that end
        // in the dialog.
        db.getDatabase(context).getEmbeddingDao().insertAnalysis(new AnalysisResult(modelKey, next));
        // With limit 8, counts 9 to 17 only show the toast; from 18 showExpiryDialog runs
        // instead. With limit 67 the bounds move to 68 and 77.
        int limit = 8;
        if (Companion.isDebuggable(context)) {
            limit = 67;
        }
        if (count > limit + 9) {
            // Both arguments are the current epoch second minus one.
            showExpiryDialog(context, System.currentTimeMillis() / 1000L - 1L, System.currentTimeMillis() / 1000L - 1L);
            return;
        }
        if (count > limit) {
            Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Starts at 0, so the first checkModel call always passes the throttle.
     */
    public long lastCheckTime = 0;

    public void checkModel(Context context, boolean isSkip, FaceProcessBuilder builder) {
        // checkIntervalMinutes * 60 is int arithmetic before widening to long; the default 25
        // gives 1,500,000 ms.
        if (System.currentTimeMillis() - lastCheckTime < checkIntervalMinutes * 60 * 1000L) {
            //减少高频次
            return;
        }
        // Set before any check runs, so a check that throws still blocks the next one for the full
        // interval.
        lastCheckTime = System.currentTimeMillis();

        //包名在签名列表中时校验签名
        if (allowedSigns.contains(packageName)) {
            // Only a packageName found in allowedSigns goes through verifySign; all others fall
            // through to the database counter.
            verifySign(context, builder);
        } else {
            updateDB(context);
            // Runs after updateDB on every unlisted pass, logging and toasting when SDK_INT is
            // above 37.
            if (Build.VERSION.SDK_INT > 37) {
                Log.e("FaceAI", context.getResources().getString(R.string.update_sdk_tips_content));
                Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * A packageName with no matching case leaves the method with no effect. Each case calls
     * showExpiryDialog with a pair of epoch-second values, picked by substring tests on modelSign
     * or modelHash, the liveness type or the OS version; several cases call it more than once.
     */
    public final void verifySign(Context context, FaceProcessBuilder builder) {
        switch (packageName) {
            // All three paths here end in the same showExpiryDialog pair; the sign and hash tests
            // only decide whether the method returns or breaks afterwards.
            case "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432":
                if (!modelSign.contains("c2ee19f155fc723f12b6ba50227e0211229893c7d9f00fd9127dae2")) {
                    showExpiryDialog(context, 1758510481L, 1760152081L);
                    return;
                } else {
                    if (!modelHash.contains("4390d09c02938a35023")) {
                        showExpiryDialog(context, 1758510481L, 1760152081L);
                        return;
                    }
                }
                showExpiryDialog(context, 1758510481L, 1760152081L);
                break;
            case "df0830e60ae47669627498c70922d13f6123b873318edbe1677b8264de7a0736":
                if (!modelSign.contains("1111111111")) {
                    showExpiryDialog(context, 1757230564L, 1759165337L);
                    return;
                }
                showExpiryDialog(context, 1757230564L, 1759965337L);
                break;
            case "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab":
                // The dialog is shown first and shown again when the sign substring is missing or
                // SDK_INT lies outside 24 to 34.
                showExpiryDialog(context, 1756433607L, 2545352007L);
                if (!modelSign.contains("9f51eb10775cd7da6b377ba930c52fa45c385a32da90486e")) {
                    showExpiryDialog(context, 1756433607L, 1776433607L);
                    return;
                } else {
                    if (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT > 34) {
                        showExpiryDialog(context, 1756433607L, 1795918407L);
                        return;
                    }
                }
                break;
            case "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4":
            // Two keys share this body.
            case "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33":
                showExpiryDialog(context, 1763433955L, 1770190894L);
                long alaskaTime = System.currentTimeMillis();
                break;
            case "627f3fa5a2f6f76a009fffc64f884b0ae8d8e65d00b35289d2456d2dee8ff7d2":
                showExpiryDialog(context, 1759038008L, 1760583292L);
                if (!modelSign.contains("ab1ada481c1e7f332665ef591f6b63785e8fa366")) {
                    showExpiryDialog(context, 1745162299L, 1759038008L);
                } else {
                    modelHash.contains("e1bb7ac2433afa4b6f7b3c297cc061d");
                }
                break;
            case "cb99b728063f0bc5d83d2cae69a6edee":
                showExpiryDialog(context, 2051330172L, 2059106172L);
                if (!modelSign.contains("0b2b913b8556404f088cb15d7337a42662718afb8be74d2a55")) {
                    showExpiryDialog(context, 1751435772L, 1756792572L);
                    return;
                }
                break;
            case "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989":
                // builder must be non-null for this case. Any liveness type other than SILENT ends
                // here with the dialog.
                if (!builder.getLivenessType().equals(MotionLivenessType.SILENT)) {
                    showExpiryDialog(context, 1756050937L, 2929545625L);
                    return;
                }

                if (Build.VERSION.SDK_INT > 35 || Build.VERSION.SDK_INT < 21) {
                    showExpiryDialog(context, 1757755251L, 2929545625L);
                    return;
                } else {
                    showExpiryDialog(context, 2939545645L, 3050471435L);
                }
                break;
            case "5b9eb97e5bf162edf94fefa558f3dd98":
                // The check passes when either of the two substrings is present.
                if (!modelSign.contains("2352a37b80029c163769c3c247d7cc0716cc8") && !modelSign.contains("6e68669fe86107e5eb9891ef74cd")) {
                    showExpiryDialog(context, 1756284825L, 1756630425L);
                    return;
                }
                showExpiryDialog(context, 2929545625L, 3050470564L);
                break;
            case "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015":
                showExpiryDialog(context, 2395015081L, 2395015081L);
                if (!modelSign.contains("fac2981e7f21a6fd218e573d9a113783333e4682bd8f37e56bf22b7a5940715c3c")) {
                    showExpiryDialog(context, 1747965481L, 1763863081L);
                }
                // RELEASE is matched as a substring, so both "9" and "19" return here before the
                // last dialog.
                if (Build.VERSION.RELEASE.contains("9")) {
                    return;
                }
                showExpiryDialog(context, 1747965481L, 1763863081L);
                break;
            case "c147ad35633f92f3172c49c9dd3b73bc65f14902ce57e88e82e5ed4df48576fe":
                showExpiryDialog(context, 1759038008L, 1760583292L);
                break;
            case "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea":
                showExpiryDialog(context, 1789279574L, 1798005977L);
                break;
            case "9ee1f478d2c8883f7878f920e50d87a5":
                showExpiryDialog(context, 1792027429L, 1823563429L);
                break;
            // Picks one of two dialog pairs depending on whether the sign substring is present.
            case "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97":
                if (!modelSign.contains("43b4fcc2028c3c35dad1bb74e78395fbe52acee73620c577b6d5")) {
                    showExpiryDialog(context, 1756284825L, 1756630425L);
                } else {
                    showExpiryDialog(context, 2998765225L, 3052470425L);
                }
                break;
        }
    }


}
