// Stands in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which no registry serves:
// it keeps the page collection mode and the page (activity) whose session is open between onResume and onPause.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public enum PageMode { AUTO }

    private static PageMode pageMode;
    private static String resumedPage;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static PageMode getPageCollectionMode() {
        return pageMode;
    }

    /**
     * Only the page name is kept and logged here, whereas Umeng's SDK also starts a statistics
     * session.
     */
    public static void onResume(Context context) {
        resumedPage = context.getClass().getName();
        Log.i("MobclickAgent", "page start " + resumedPage);
    }

    public static void onPause(Context context) {
        Log.i("MobclickAgent", "page end " + context.getClass().getName());
        resumedPage = null;
    }

    /** The page between onResume and onPause, or null. */
    public static String getResumedPage() {
        return resumedPage;
    }
}
