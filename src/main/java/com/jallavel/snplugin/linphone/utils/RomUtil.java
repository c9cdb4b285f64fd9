/*
 * Three checks compare Build.MANUFACTURER with one fixed maker name each, ignoring case, so "oppo"
 * matches but a longer name does not.
 */
package com.jallavel.snplugin.linphone.utils;

import android.os.Build;

/**
 * ROM checks by Build.MANUFACTURER, in any case.
 */
public class RomUtil {
    public static boolean isMiui() { return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER); }

    public static boolean isEmui() { return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER); }

    public static boolean isOppo() { return "OPPO".equalsIgnoreCase(Build.MANUFACTURER); }
}
