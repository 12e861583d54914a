// Stand-in for the maker's native licence library (com.ndk.face), which cannot be had here.
// loadAIModel encodes reversibly as the hex of the UTF-8 bytes (null gives ""), releaseAIModel
// decodes it, and checkLicense always refuses: no key is made and no check is passed.
package com.ndk.face;

import java.nio.charset.StandardCharsets;

public final class FaceAIModelInterface {

    private FaceAIModelInterface() {
    }

    public static String loadAIModel(String value) {
        if (value == null) return "";
        StringBuilder hex = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static String releaseAIModel(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean checkLicense(String key) {
        return false;
    }
}
