/*
 * Builds the fixed User-Agent string sent with app-side fetches, embedding the device's Android
 * SDK level.
 */
package de.prisario.ceasy.util;

import android.os.Build;

public class UserAgentProvider {

    /**
     * creates the default user agent string with the app version and the Android SDK level
     * @return user agent string
     */
    public static String userAgent() {
        return "cEasyApp/1191 (Android; " + Build.VERSION.SDK_INT + ") sampleclient/2021.3.3";
    }

}
