/*
 * Reads build properties from android.os.Build and the hex SHA-1 of the app's signing certificate.
 * collectDeviceInfo calls the summary, the simulator check on DeviceFingerprint.instance, the
 * signature hash and each Build getter in turn.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

import app.checks.DeviceFingerprint;

public abstract class DeviceInfo {


    public static void collectDeviceInfo(Context context){
        getDeviceSummary();
        DeviceFingerprint.instance.isSimulator();
        getSignatureSha1(context);
        getFingerprint();
        getBrand();
        getModel();
        getOsVersion();
    }
    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }
    public static String getDeviceSummary() {
        // Joins release, model and brand with '*', e.g. release 13, model M1 and brand B give
        // 13*M1*B.
        return Build.VERSION.RELEASE + "*" + Build.MODEL + "*" + Build.BRAND;
    }

    /**
     * Hashes the first signing certificate with SHA-1 and returns it as uppercase hex byte pairs
     * joined by colons; any exception, including a package with no signatures, is printed and the
     * method returns null.
     */
    public static String getSignatureSha1(Context context) {
        try {
            Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            Signature sig = sigs[0];
            byte[] cert = sig.toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuilder hexString = new StringBuilder();
            for (byte b : publicKey) {
                // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes FF rather than
                // FFFFFFFF; single digits get a leading 0, so 10 becomes 0A.
                String appendString = Integer.toHexString(0xFF & b).toUpperCase(Locale.US);
                if (appendString.length() == 1) hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            // Drops the trailing colon, e.g. 0A:FF: becomes 0A:FF; a SHA-1 digest is never empty,
            // so there is always one to drop.
            return result.substring(0, result.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    public static String getModel() {
        return Build.MODEL;
    }
    public static String getBrand() {
        return Build.BRAND;
    }

}
