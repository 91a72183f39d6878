/*
 * Gives code without a Context the application context and its string resources.
 */
package cloud.dravenix.speedcntv.util;

import android.content.Context;

import cloud.dravenix.speedcntv.TVApplication;

public class UIUtils {

    public static Context getContext() {
        return TVApplication.getApplication();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }
}
