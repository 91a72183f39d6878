package cloud.dravenix.speedcntv.util;

import android.content.Context;

public class FileUtils {

    /**
     * The app's own cache folder.
     */
    public static String getInnerCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
