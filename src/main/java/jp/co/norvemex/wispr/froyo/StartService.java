/*
 * Starts a service with the call the running platform allows: plain startService() when called
 * from an Activity or on releases before Android 8.0, otherwise startForegroundService().
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class StartService {
    private static final String TAG = "==StartService==";

    public static void startService(Context context, Intent intent) {
        WISPrLog.inPub(TAG, "startService() intent = " + intent);
        if (context instanceof Activity) {
            WISPrLog.d(TAG, "startService() startService from Activity intent = " + intent);
            context.startService(intent);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                WISPrLog.d(TAG, "startService() startService intent = " + intent);
                context.startService(intent);
            }else{
                WISPrLog.d(TAG, "startService() startForegroundService intent = " + intent);
                // A service started this way must call startForeground() soon after it starts, or
                // the system stops it and reports an error.
                context.startForegroundService(intent);
            }
        }
        WISPrLog.outPub(TAG, "startService()");
    }
}
