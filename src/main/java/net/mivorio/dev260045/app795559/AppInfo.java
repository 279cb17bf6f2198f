package net.mivorio.dev260045.app795559;

import android.content.Context;

/** The app's name, for share texts. */
final class AppInfo {

    private AppInfo() {
    }

    /** The string id of the app's name. */
    static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /** The name behind a string id from {@link #getAppNameResId}. */
    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
