/*
 * Opens an ad link in an activity that handles ACTION_VIEW for it, and reports failures as codes
 * instead of exceptions.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens an ad's link.
 */
public final class AdJumpHelper {
    public static final int ERROR_NO_URL = 1;
    public static final int ERROR_NO_ACTIVITY = 2;

    private AdJumpHelper() {
    }

    /**
     * @return 0 when the link was opened, else ERROR_NO_URL or ERROR_NO_ACTIVITY
     */
    public static int jump(Context context, String url) {
        if (TextUtils.isEmpty(url)) return ERROR_NO_URL;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            Logger.log(e);
            return ERROR_NO_ACTIVITY;
        }
    }
}
