/*
 * Stand-in for the DataEye analytics service, which is not rebuilt: reports are logged under the
 * tag "DCAgent".
 */
package com.dataeye;

import android.util.Log;

public class DCAgent {
    public static void reportError(String title, String text) {
        Log.e("DCAgent", title + ": " + text);
    }
}
