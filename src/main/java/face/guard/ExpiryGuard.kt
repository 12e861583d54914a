/*
 * Enforces a time-limited SDK lifetime: showExpiryDialog compares the current epoch seconds with a
 * prompt time and an expiry time, then prompts the user and dims the screen, or shows a toast and
 * logs the event. A shared dialogShown flag keeps the prompt to one showing until its button
 * clears the flag. The companion loads the native model keyed by an MD5 of the device summary,
 * reads the debuggable flag and formats the signing certificate's SHA-1.
 */
package face.guard

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import app.device.DeviceInfo
import app.device.EventLog
import com.ai.face.base.FaceCameraActivity
import com.ai.face.base.utils.MyBrightnessUtil
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal abstract class ExpiryGuard {

    fun showExpiryDialog(context: Context, expiryTimestamp: Long, showDialogTimestamp: Long) {
        val updateContent = context.resources.getString(R.string.update_sdk_tips_content)

        // Both timestamps are compared in whole epoch seconds. With showDialogTimestamp 1000 and
        // now 1500, the first call shows the prompt; later calls skip it while dialogShown stays
        // true and only reach the expiry check.
        val currentSeconds = System.currentTimeMillis() / 1000

        if (currentSeconds > showDialogTimestamp && !dialogShown) {
            dialogShown = true
            // An Activity can host a dialog directly; an Application context cannot, so it
            // launches FaceCameraActivity, which needs FLAG_ACTIVITY_NEW_TASK outside an activity.
            when (context) {
                is Activity -> {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.load_model_error_tips_title)
                        .setMessage(R.string.load_model_error_tips_content)
                        .setCancelable(false)
                        .setPositiveButton(" Go ") { dialog, which -> openProjectPage(context, dialog, which) }
                        .show()
                }
                is Application -> {
                    dialogShown = true
                    val intent = Intent(context, FaceCameraActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }
            }
            MyBrightnessUtil.setDarkBrightness(context, true)
            // Returning here keeps the expiry toast from firing in the same call as the prompt.
            return
        }

        if (System.currentTimeMillis() / 1000 > expiryTimestamp) {
            MyBrightnessUtil.setDarkBrightness(context, false)
            Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_SHORT).show()
            EventLog.recordStart("Face", context.resources.getString(R.string.load_model_error_tips_content))
        }
    }

    private fun openProjectPage(context: Context, dialog: DialogInterface, which: Int) {
        // Clearing the flag lets the prompt show again on a later call.
        dialogShown = false
        val uri = Uri.parse("https://vendor.example/releases")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            data = uri
        }
        context.startActivity(intent)
    }

    companion object {

        @JvmField
        var dialogShown = false

        /* 用设备信息的MD5加载模型 */
        fun loadFaceModel(): String {
            val summary = DeviceInfo.getDeviceSummary()
            return FaceAIModelInterface.loadAIModel(md5(summary))
        }

        /* 判断当前的App是否为debug状态 */
        fun isDebuggable(context: Context): Boolean {
            val applicationInfo = context.applicationInfo
            // Infix and binds tighter than !=, so this tests (flags and FLAG_DEBUGGABLE) != 0.
            return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        }

        fun getSignatureSha1(context: Context): String? {
            try {
                val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )

                val sign = packageInfo.signatures!![0].toByteArray()
                val digest = MessageDigest.getInstance("SHA1")
                val messageDigest = digest.digest(sign)
                //把byte转换为string，并将其格式修改
                var resultString = ""
                for (i in messageDigest.indices) {
                    // Masking with 0xFF maps signed bytes to 0 to 255, so -1 prints as FF, not
                    // FFFFFFFF; a single digit gets a leading zero.
                    var temp = Integer.toHexString(messageDigest[i].toInt() and 0xFF).uppercase()
                    if (temp.length == 1) resultString += "0" + temp + ":" else {
                        resultString += "$temp:"
                    }
                }
                // Drops the trailing colon, e.g. bytes 0x0A, 0xFF build "0A:FF:" and return
                // "0A:FF".
                return resultString.substring(0, resultString.length - 1)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return null
        }

        fun md5(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            // Signum 1 reads the digest as a positive number, so toString(16) drops leading zero
            // nibbles, which the loop restores to a fixed 32 hex characters.
            val magnitude = BigInteger(1, md.digest(input.toByteArray()))
            var digest = magnitude.toString(16)
            while (digest.length < 32) {
                digest = '0' + digest
            }
            return digest
        }
    }


}
