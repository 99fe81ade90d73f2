/*
 * Asks Google Play services to install or update the security provider and reports whether a
 * repairable failure happened. The two overloads differ in how they show that failure: the Context
 * version posts a notification and the Activity version opens the Play services error dialog. Both
 * return true only for a repairable failure. Success and the not-available case both return false.
 * Only the Context version cancels the notification in those cases.
 */
package jp.co.norvemex.wispr.froyo.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.WISPrNotification;

/**
 * SecurityProviderアップデート処理.
 */
public class SecurityProviderUtility {

    private static final String TAG = "==" + SecurityProviderUtility.class.getSimpleName() + "==";

    /**
     * 失敗を通知で知らせる用。
     */
    public static boolean runProviderInstaller(Context ctx) {
        WISPrLog.inPub(TAG, "runProviderInstaller");
        boolean bRet = false;
        try {
            ProviderInstaller.installIfNeeded(ctx);
        } catch (GooglePlayServicesRepairableException e) {
            WISPrLog.e(TAG, "Security provider update failed.", e);
            // 失敗時
            WISPrNotification.notify(ctx, WISPrNotification.getNotificationContent(ctx, WISPrNotification.Notice.SecurityProvaider));
            // true means the update failed in a repairable way. This is the only path that posts
            // the notification.
            bRet = true;
        } catch (GooglePlayServicesNotAvailableException e) {
            // Not-available leaves bRet false, so it is handled like success. The notification is
            // cancelled and false is returned.
            WISPrLog.e(TAG, "Security provider update failed.", e);
        }
        if (bRet) {
            // 失敗時
            WISPrLog.outPub(TAG, "runProviderInstaller : true");
        } else {
            // Removes any notification left by an earlier repairable failure once this run did not
            // hit one.
            WISPrNotification.cancel(ctx, WISPrNotification.Notice.SecurityProvaider);
            WISPrLog.outPub(TAG, "runProviderInstaller : false");
        }
        return bRet;
    }

    /**
     * 失敗をエラーダイアログで知らせる用。
     */
    public static boolean runProviderInstaller(Activity act) {
        WISPrLog.inPub(TAG, "runProviderInstaller");
        boolean bRet = false;
        try {
            ProviderInstaller.installIfNeeded(act);
        } catch (GooglePlayServicesRepairableException e) {
            WISPrLog.e(TAG, "Security provider update failed.", e);
            // 失敗時
            int connectionStatusCode = e.getConnectionStatusCode();
            // Request code 0 is passed with the status code from the exception, so the dialog
            // offers the matching fix.
            GoogleApiAvailability.getInstance().showErrorDialogFragment(act, connectionStatusCode, 0);
            bRet = true;
        } catch (GooglePlayServicesNotAvailableException e) {
            WISPrLog.e(TAG, "Security provider update failed.", e);
        }
        if (bRet) {
            // 失敗時
            WISPrLog.outPub(TAG, "runProviderInstaller : true");
        } else {
            // Unlike the Context overload, this path cancels no notification.
            WISPrLog.outPub(TAG, "runProviderInstaller");
        }
        return bRet;
    }
}
