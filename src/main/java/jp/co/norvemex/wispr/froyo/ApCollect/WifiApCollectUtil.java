/*
 * Decides whether location is usable and, when it is not, asks the user to turn it on.
 * isGpsSetting treats location as on when either the GPS or the network provider is enabled.
 * getAllowedGPS applies that check only from Android 8.1 (O_MR1) up and treats older devices as
 * always allowed. showGpsSettingDialog shows a dialog that can only be closed with a button. OK
 * opens the system location settings. Cancel runs the permission-denied path on Android 6.0 or
 * later and otherwise just finishes the activity, so both buttons end the calling activity.
 */
package jp.co.norvemex.wispr.froyo.ApCollect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import jp.co.norvemex.wispr.froyo.R;
import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.WISPrNotification;
import jp.co.norvemex.wispr.froyo.WISPrUtility;

/**
 * AP収集機能のUser Interfaceクラス<BR>
 * 
 *
 */
public class WifiApCollectUtil {
/********************************************************************
 *
 *                               定数定義
 *
 ********************************************************************/
    private static final String TAG = "==WifiApCollectUtil==";

/********************************************************************
 *
 *                        パブリックメソッド
 *
 ********************************************************************/
    /**
     * GPS設定有効/無効を判定する<BR>
     * 
     * @param context コンテキスト
     * 
     * @return GPSが有効ならtrue無効ならfalse
     */
    public static boolean isGpsSetting(Context context) {
        LocationManager gpsMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isEnableGps = true;
        // Returns false only when both providers are off, so GPS off with network location on
        // still yields true.
        if(!gpsMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && !gpsMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            isEnableGps = false;        
        }
        WISPrLog.d(TAG, "isGpsSetting:" + isEnableGps);
        return isEnableGps;
    }
    
    /**
     * GPS設定有効/無効ダイアログの表示を行う<BR>
     * 
     * @param context コンテキスト
     */
    public static void showGpsSettingDialog(final Context context, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.dl_msg_gps_setting));

        builder.setPositiveButton(
                context.getString(R.string.dl_ok_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // NEW_TASK lets startActivity run from a context that is not an Activity,
                        // such as the application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        
                        // The caller is finished right after the settings screen is launched, so
                        // it does not resume whatever the user picks there.
                        activity.finish();                        
                    }
                });
        builder.setNegativeButton(
                context.getString(R.string.dl_cancel_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Android6.0以降はサービス起動
                        if (WISPrUtility.isBuildVersionCodeOverM()){
                            WISPrLog.i(TAG,activity + " Finish GPS not allowed");
                            
                            // サービス起動
                            WISPrUtility.startServiceForPermissionDenied(context);
                            
                            // GPS関連権限未許可の通知を除去する
                            WISPrUtility.finishNotificationGPS(context);
                            
                            // 通知の送信
                            WISPrNotification.NotificationContent contentsGps = WISPrNotification.getNotificationContentForGPS(context, WISPrNotification.Notice.PermissionDenied);
                            WISPrNotification.notify(context, contentsGps);
                            
                            // finishAffinity can throw IllegalStateException, which is caught and
                            // only logged so the click handler does not crash.
                            try {
                                activity.setResult(Activity.RESULT_CANCELED);
                                ActivityCompat.finishAffinity(activity);
                            } catch(IllegalStateException e) {
                                WISPrLog.i(TAG,"exception finishAffinity " + e);
                            }
                        }
                        else {
                            activity.finish();
                        }
                    }
                });
        // Back presses and outside taps are ignored, so the dialog always ends through one of the
        // two buttons.
        builder.setCancelable(false);
        builder.show();     
    }

    /**
     * デバイスバージョンによる位置情報の許可可能フラグを取得する<BR>
     * 
     * @param context コンテキスト
     * @return Boolean 許可可能ならtrue 不可能ならfalse
     */
    public static boolean getAllowedGPS(Context context) {
        boolean allowed = false;
        // Android 8.1以上の場合は、GPSを有効必須にする
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O_MR1) {
            allowed = true;
        } else {
            allowed = isGpsSetting(context);
        }
        return allowed;
    }       
}
