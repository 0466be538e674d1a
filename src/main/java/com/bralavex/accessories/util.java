package com.bralavex.accessories;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens. The parse methods take raw accessory values and typed text,
 * so they never throw: text holding no number gives 0.
 */
public class util {

    private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)");

    /**
     * True only on the Android emulator's generic builds.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * The first number in the text, without its fraction: "F32" gives 32, "12.9" gives 12.
     */
    public static int parseInt(String text) {
        return (int) parseNumber(text);
    }

    /**
     * The first number in the text: "1.25" gives 1.25, "abc" gives 0.
     */
    public static float parseFloat(String text) {
        return (float) parseNumber(text);
    }

    private static double parseNumber(String text) {
        Matcher matcher = NUMBER.matcher(text);
        return matcher.find() ? Double.parseDouble(matcher.group()) : 0;
    }
}
