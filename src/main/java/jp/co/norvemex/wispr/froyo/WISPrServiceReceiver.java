/*
 * Turns system and app broadcasts into start requests for WISPrService, each tagged with a
 * "WisprServiceStartReason" extra and sent through StartService.startService. onReceive first
 * gates every broadcast on the permission checks, then on the intent and its action, then on
 * WISPrUtility.isOwner and isCertificateModel. Only after that does it dispatch by action. Boot
 * and package-replace broadcasts also run initAppUpdate, which moves the stored spot settings
 * forward according to the app version code saved in preferences. State is shared through the
 * WISPrUser singleton and the "profile" SharedPreferences, which hold login, spot flags, consent
 * flags and the profile-check timing.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WISPrServiceReceiver extends BroadcastReceiver
{
    private static final String TAG = "==WISPr_ServiceReceiver==";

    /**
     * Version-code thresholds compared with the saved previous version and the current one;
     * initAppUpdate uses them as inclusive upper bounds.
     */
    public static final int VERSION_CODE_262 = 262;
    public static final int VERSION_CODE_301 = 301;
    public static final int VERSION_CODE_310 = 310;
    public static final int VERSION_CODE_330 = 330;
    public static final int VERSION_CODE_331 = 331;
    public static final int VERSION_CODE_392 = 392;
    /**
     * Custom actions matched in onReceive; both are handled only when isBuildVersionCodeOverQ is
     * false.
     */
    public static final String ACTION_CONFIG_EAP_ESSID = "jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID";
    public static final String ACTION_PRM_CHANGED = "jp.softbank.mb.pma.action.PRM_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        WISPrLog.inPub(TAG, "onReceive");

        // These flags are read before anything else because the permission gate below runs ahead
        // of the intent and owner checks.
        boolean canContinueApp = WISPrUtility.canContinueAppForPermission(context);
        boolean canWifiManage = WISPrUtility.canWifiManage(context);
        boolean isAgreed = WISPrUser.getInstance(context.getApplicationContext()).isAgreeCheck();
        WISPrUser user = WISPrUser.getInstance(context);
        WISPrLog.d(TAG, "onReceive canContinueAppForPermission = " + canContinueApp + " canWifiManage = " + canWifiManage + " isAgreed = " + isAgreed);
        // nowVer is used twice: to let a package-replace through without permissions, and to
        // decide on boot whether the saved version is older.
        int nowVer = WISPrUtility.getVersion(WISPrUtility.getAppVersionName(context));
        WISPrLog.d(TAG, "nowVer=" + nowVer);

        // On Q or later, a package-replace from current version 310 or above skips the permission
        // gate. It then falls through to the owner check and initAppUpdate even when a permission
        // is missing.
        if (WISPrUtility.isBuildVersionCodeOverQ() && nowVer >= VERSION_CODE_310 &&
            intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            WISPrLog.d(TAG, "skip permission check");
        }
        else if (!canContinueApp || !canWifiManage) {
            // If Wi-Fi can still be managed, only the other permission is missing, so the user is
            // notified. If Wi-Fi cannot be managed, the running service is asked to log off.
            if (isAgreed && WISPrService.isRunningForeground()) {
                if (canWifiManage) {
                    WISPrLog.d(TAG, "onReceive notify permission denied");
                    notifyPermissionDeniedServiceRunning(context);
                    WISPrSuggestionManager.getInstance(context).log(context);
                } else {
                    WISPrLog.d(TAG, "onReceive log off");
                    Intent i = new Intent(context, WISPrService.class);
                    i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
                    StartService.startService(context, i);
                }
            }

            WISPrLog.outPub(TAG, "onReceive permission denied");
            return;
        }

        if(intent == null){
            WISPrLog.outPub(TAG, "onReceive intent == null");
            return;
        }

        String action = intent.getAction();
        WISPrLog.i(TAG, "intent = " + action);
        if (action == null) {
            WISPrLog.outPub(TAG, "onReceive action == null");
            return;
        }

        // only the owner on a certificate model goes on
        if (!WISPrUtility.isOwner(context) || !WISPrUtility.isCertificateModel()) {
            WISPrLog.d(TAG, "Not owner or Not certificate model");
            return;
        }
        // Boot restores auto-login first and then migrates only on an upgrade. For example, saved
        // 331 and current 392 runs initAppUpdate, while equal values skip it.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            BootWisper(context);
            int preAppVer = WISPrUtility.getPrefAppVersionName(context);
            WISPrLog.i(TAG,"get prefAppVersion:"+preAppVer);
            WISPrLog.i(TAG,"get nowAppVersion:"+nowVer);

            if (preAppVer < nowVer) {
                initAppUpdate(context,intent);
            }
        } else if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            // Time changes only matter for the same user: a stored login ID that differs from the
            // phone number stops here, while a null ID goes on.
            String loginId = user.getLoginID();
            if (loginId != null && !WISPrUtility.getTelephoneNumber(context).equals(loginId)) {
                WISPrLog.i(TAG, "Login ID does not match. Thus skip process.");
                return;
            }

            boolean isUse0000SBWifiSpot = user.isUse0000SBWifiSpot();
            WISPrLog.d(TAG, "isUse0000SBWifiSpot : " + isUse0000SBWifiSpot);
            if(!isUse0000SBWifiSpot) {
                WISPrLog.i(TAG, "WISPr is OFF. Thus skip process.");
                return;
            }

            // WISPr使用時のみ
            if(!WISPrHttpReqHelper.m_RetryNow) {
                if (isCheckIntervalTimer(context) && !WISPrUtility.isBuildVersionCodeOverQ()) {
                    Intent in = new Intent(context, WISPrService.class);
                    in.putExtra("WisprServiceStartReason", WISPrService.WSSR_DOWNLOAD_PROFILE);
                    in.putExtra("caller_key", "BroadcastReceiver");
                    StartService.startService(context, in);
                }
            }
        } else if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Unlike boot, a package replace runs initAppUpdate without comparing versions.
            WISPrLog.i(TAG, "replace app");
            initAppUpdate(context,intent);
        } else if( intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
            // The Wi-Fi state is forwarded as WSSR_WifiState, with WIFI_STATE_UNKNOWN when the
            // extra is absent.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            WISPrLog.i(TAG, "WIFI_STATE_CHANGED_ACTION state ="+ state);

            Intent in = new Intent(context, WISPrService.class);
            in.putExtra("WisprServiceStartReason", WISPrService.WSSR_WIFI_STATE_CHANGED);
            in.putExtra("WSSR_WifiState",state);
            StartService.startService(context, in);
        } else if(!WISPrUtility.isBuildVersionCodeOverQ() && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // The detailed state is only used for logging below; the service receives the whole
            // NetworkInfo instead.
            NetworkInfo.DetailedState detailedState =
                    ((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getDetailedState();

            // ログに出力するだけ
            switch (detailedState) {
                case DISCONNECTED: {
                    // DISCONNECTED is logged only when an SSID is still readable and
                    // WISPrService.isValidESSID rejects it.
                    String ssid = WISPrScan.getSSIDWrap(context.getApplicationContext());
                    if(ssid != null && !ssid.isEmpty()) {
                        boolean valid = WISPrService.isValidESSID(ssid, context);
                        if (!valid) {
                            WISPrLog.i(TAG, "***** DISCONNECTED");
                        }
                    }
                    break;
                }
                case CONNECTED:
                    WISPrLog.i(TAG, "***** CONNECTED");
                    break;

                case SCANNING:
                    WISPrLog.i(TAG, "***** SCANNING");
                    break;

                case OBTAINING_IPADDR:
                    WISPrLog.i(TAG, "***** OBTAINING_IPADDR");
                    break;

                case FAILED:
                    WISPrLog.i(TAG, "***** FAILED");
                    break;

                case AUTHENTICATING:
                    WISPrLog.i(TAG, "***** AUTHENTICATING");
                    break;

                case CONNECTING:
                    WISPrLog.i(TAG, "***** CONNECTING");
                    break;

                case DISCONNECTING:
                    WISPrLog.i(TAG, "***** DISCONNECTING");
                    break;

                case IDLE:
                    WISPrLog.i(TAG, "***** IDLE");
                    break;

                case SUSPENDED:
                    WISPrLog.i(TAG, "***** SUSPENDED");
                    break;
            }

            WISPrLog.i(TAG, "@@@@@@@@@@ Notify NETWORK_STATE_CHANGED_ACTION @@@@@@@@@@");
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WISPrLog.i(TAG, "WSSR_RESTART networkInfo =" + networkInfo);

            // Every network state change, whatever its detailed state, restarts the service with
            // the NetworkInfo as WSSR_DetailedState.
            Intent in = new Intent(context, WISPrService.class);
            in.putExtra("WisprServiceStartReason", WISPrService.WSSR_RESTART);
            in.putExtra("WSSR_DetailedState",networkInfo);

            StartService.startService(context, in);
        } else if(!WISPrUtility.isBuildVersionCodeOverQ() && intent.getAction().equals(ACTION_PRM_CHANGED)) {
            // The PRM change is passed on only when the service is not already in the foreground.
            if (!WISPrService.isRunningForeground()) {
                Intent in = new Intent(context, WISPrService.class);
                in.putExtra("WisprServiceStartReason", WISPrService.WSSR_PRM_CHANGED);
                StartService.startService(context, in);
            }
        } else if(!WISPrUtility.isBuildVersionCodeOverQ() && intent.getAction().equals(ACTION_CONFIG_EAP_ESSID)) {
            WISPrLog.i(TAG, ACTION_CONFIG_EAP_ESSID);
            String status = intent.getStringExtra("status");
            WISPrLog.i(TAG, "intent status = " + status);
            // "set" starts the service only when it is not in the foreground, "delete" always
            // starts it, and any other status does nothing.
            if(status.equals("set")) {
                if (!WISPrService.isRunningForeground()) {
                    Intent in = new Intent(context, WISPrService.class);
                    in.putExtra("WisprServiceStartReason", WISPrService.WSSR_WIZARD_SET);
                    StartService.startService(context, in);
                }
            } else if(status.equals("delete")) {
                Intent in = new Intent(context, WISPrService.class);
                in.putExtra("WisprServiceStartReason", WISPrService.WSSR_WIZARD_DELETE);
                StartService.startService(context, in);
            }
        } else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            WISPrLog.i(TAG, "CONNECTIVITY_ACTION");
            Intent in = new Intent(context, WISPrService.class);
            in.putExtra("WisprServiceStartReason", WISPrService.WSSR_CONNECTED_ACTION);
            StartService.startService(context, in);
        } else if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            WISPrLog.i(TAG, "SCAN_RESULTS_AVAILABLE_ACTION");
            Intent in = new Intent(context, WISPrService.class);
            in.putExtra("WisprServiceStartReason", WISPrService.WSSR_SCAN_RESULTS_AVAILABLE);
            StartService.startService(context, in);
        } else if(!WISPrUtility.isBuildVersionCodeOverQ() && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            WISPrLog.i(TAG, "ACTION_SCREEN_ON");
            Intent in = new Intent(context, WISPrService.class);
            in.putExtra("WisprServiceStartReason", WISPrService.WSSR_SCREEN_ON);
            StartService.startService(context, in);
        } else if(!WISPrUtility.isBuildVersionCodeOverQ() && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            WISPrLog.i(TAG, "ACTION_SCREEN_OFF");
            Intent in = new Intent(context, WISPrService.class);
            in.putExtra("WisprServiceStartReason", WISPrService.WSSR_SCREEN_OFF);
            StartService.startService(context, in);
        }else{
            WISPrLog.i(TAG, "nop unknown action[" + action + "]");
        }
    }

    /**
     * Decides the auto-login state at boot. A null or empty login ID leaves the state unchanged. A
     * login ID equal to the phone number with the 0000SB spot in use sets AUTO_LOGIN_ON and starts
     * the service with WSSR_CREATE_SERVICE. Any other login ID sets AUTO_LOGIN_OFF.
     */
    private void BootWisper(Context context)
    {
        WISPrLog.inPri(TAG, "BootWisper");

        try {
            WISPrUser user = WISPrUser.getInstance(context);
            String loginId = user.getLoginID();
            // only when the user has logged in before
            if (null != loginId && !loginId.equals("")){
                String telnumber = WISPrUtility.getTelephoneNumber(context);
                if (loginId.equals(telnumber) && user.isUse0000SBWifiSpot()) {
                    WISPrLog.i(TAG,  "Auto Login ON!!");
                    user.setAutoLoginState(WISPrUser.AUTO_LOGIN_ON);

                    WISPrLog.i(TAG,  "Start WISPrService");
                    Intent in = new Intent(context, WISPrService.class);
                    in.putExtra("WisprServiceStartReason", WISPrService.WSSR_CREATE_SERVICE);
                    in.putExtra("caller_key", "BroadcastReceiver");
                    StartService.startService(context, in);
                } else {
                    WISPrLog.i(TAG,  "Auto Login OFF!!");
                    user.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
                }
            }
        } catch (Exception e) {
            WISPrLog.e(TAG, "BootWisper", e);
        }

        WISPrLog.outPri(TAG, "BootWisper");
    }

    /**
     * Returns true when a profile check is due. No stored Check-Date means one is due right away.
     * A Check-Date without a Check-Interval means none is due. Otherwise the time elapsed since
     * Check-Date is compared with the interval.
     */
    private boolean isCheckIntervalTimer(Context context)
    {
        boolean ret = false;
        SharedPreferences pref = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String downloadInterval = pref.getString("Check-Interval", "");
        String checkDate = pref.getString("Check-Date", "");
        if (checkDate.equals("")){
            ret = true;
            WISPrLog.i(TAG, "isCheckIntervalTimer ret = " + ret);
            return ret;
        } else if (downloadInterval.equals("")) {
            ret = false;
            WISPrLog.i(TAG, "isCheckIntervalTimer invalid interval ret = " + ret);
            return ret;
        }

        long nowmillis=0;
        long checkmillis=0;

        // Both the current time from WISPrUtility.getTimeData and the stored Check-Date are parsed
        // with this one pattern, so both must be written in it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date nowDate = null;
        try {
            nowDate = sdf.parse(WISPrUtility.getTimeData());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        nowmillis = nowDate.getTime();
        Date checkDateDate = null;
        try {
            checkDateDate = sdf.parse(checkDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        checkmillis = checkDateDate.getTime();

        // CHECK INTERVALをミリ秒へ
        long interval = Long.parseLong(downloadInterval);
        // The stored interval is in seconds; "3600" becomes 3,600,000 ms.
        interval *= 1000;

        WISPrLog.i(TAG, "***** download interval*1000=" + interval);

        // Example: with a 3600-second interval and a Check-Date two hours back, 7,200,000 ≥
        // 3,600,000 gives true; thirty minutes back gives false.
        if(nowmillis - checkmillis >= interval){
            ret = true;
        }
        WISPrLog.i(TAG, "isCheckIntervalTimer ret = " + ret);
        return ret;
    }

    /**
     * Posts the PermissionDeniedServiceRunning notice built by WISPrNotification.
     */
    private void notifyPermissionDeniedServiceRunning(Context context)
    {
        WISPrLog.i(TAG,"notifyPermissionDeniedServiceRunning");
        WISPrNotification.notify(context, WISPrNotification.getNotificationContent(
                context, WISPrNotification.Notice.PermissionDeniedServiceRunning));
    }

    /**
     * Moves stored settings forward after boot-time upgrades or package replacement. It clears the
     * bullet-train spot, applies consent notices and, keyed on the saved version code, either
     * rewrites the old spot flags and profiles (saved 331 or below) or re-registers the current
     * spots and restarts the service (above 331). The incoming action only picks the service start
     * reason.
     */
    private void initAppUpdate(Context context, Intent intent) {
        WISPrLog.inPri(TAG, "initAppUpdate");
        // The user data is re-initialized before any flag below is read.
        WISPrUser.getInstance(context).Initialize();
        String action = intent.getAction();

        int prefAppVer = WISPrUtility.getPrefAppVersionName(context);
        WISPrLog.i(TAG,"get prefAppVersion:"+ prefAppVer);
        WISPrUser user = WISPrUser.getInstance(context);

        // ブレットトレインWi-Fiスポット解除
        if (user.isUseBulletTrainWifiSpot()) {
            WISPrLog.i(TAG,"isUseBulletTrainWifiSpot is true");
            // The bullet-train flag is cleared on every OS level, but its profile is deleted only
            // when isBuildVersionCodeOverQ is false.
            user.setBulletTrainWifiSpot(0);

            if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                //--ブレットトレインプロファイル削除
                WISPrLog.i(TAG, "Bullet Train profile delete !");
                WISPrScan wiFiScan = new WISPrScan(context);
                wiFiScan.deleteProfile("mobilepoint1");
            }
        }

        // Any one of the three spot flags causes the 0001 profile to be deleted.
        if (user.isUse0000SBWifiSpot() || user.isUse0001SBWifiSpot() || user.isUseSoftbankWifiSpot()) {
            WISPrLog.i(TAG,"isUse0000SBWifiSpot or isUse0001SBWifiSpot or isUseSoftbankWifiSpot is true");
            WISPrScan wiFiScan = new WISPrScan(context);
            wiFiScan.deleteProfile("0001softbank");
        }

        boolean isAgreePrivacyPolicy = false;
        SharedPreferences sp = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // A missing key counts as not agreed to the privacy policy.
        isAgreePrivacyPolicy = sp.getBoolean("KEY_AGREED_PRIVACY_POLICY", false);

        WISPrLog.i(TAG, "isAgreeCheck : " + user.isAgreeCheck() + ", agreedPrivacyPolicy : " + isAgreePrivacyPolicy + ", prefAppVersion : " + prefAppVer);

        // At most one of the two notices is sent. An agreed user without privacy-policy consent
        // gets the privacy notice. An agreed, consenting user whose saved version is 392 or below
        // gets the re-confirm notice. Both branches set SHOW_CONFIRMAGREE to false.
        if (user.isAgreeCheck() && !isAgreePrivacyPolicy) {
            // プライバシーポリシー未同意者はお知らせ通知を行う
            WISPrNotification.notify(context, WISPrNotification.getNotificationContent(
                    context, WISPrNotification.Notice.VersionUpPrivacyPolicy));
            final SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("SHOW_CONFIRMAGREE" , false);
            editor.apply();
        } else if (user.isAgreeCheck() && prefAppVer <= VERSION_CODE_392) {
            // プライバシーポリシー同意者は再同意確認通知を行う
            WISPrNotification.notify(context, WISPrNotification.getNotificationContent(
                    context, WISPrNotification.Notice.ReConfirmAgree));
            final SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("SHOW_CONFIRMAGREE" , false);
            editor.apply();
        }

        // 旧バージョンからの更新で、同意済みかつ各種Wi-Fiスポットを利用していた場合は再同意を通知する
        if(prefAppVer <= VERSION_CODE_331){

            boolean softbankWifiSpot = false;
            // The saved version picks which stored flag means the old spot was in use: 262 or
            // below the oldest flag, 263–301 the 0001SB flag, 302–331 the 0000SB flag. For
            // example, saved 310 reads isUse0000SBWifiSpot.
            if (prefAppVer <= VERSION_CODE_262) {
                softbankWifiSpot = user.isUseSoftbankWifiSpot();
            } else if (prefAppVer <= VERSION_CODE_301) {
                softbankWifiSpot = user.isUse0001SBWifiSpot();
            } else {
                softbankWifiSpot = user.isUse0000SBWifiSpot();
            }
            boolean bbmobilePointSpot = user.isUseBBMobilePoint();
            boolean fonSpot = user.isUseFonRouterUse();
            boolean isAgreeCheck = user.isAgreeCheck();
            boolean isNotificationEnableUpdate = WISPrNotification.isNotificationEnabledUpdate(context);
            // Any one of the three old spots being in use counts.
            boolean isWISPrWifiSpot = softbankWifiSpot||bbmobilePointSpot||fonSpot;

            WISPrLog.i(TAG,"isAgreeCheck:"+isAgreeCheck);
            WISPrLog.i(TAG,"isNotificationEnableUpdate:"+isNotificationEnableUpdate);
            WISPrLog.i(TAG,"isWISPrWifiSpot:"+isWISPrWifiSpot);
            // The version-up notice needs agreement, update notifications enabled and an old spot;
            // the log-off is sent only if the user is logged in.
            if(isAgreeCheck && isNotificationEnableUpdate  && isWISPrWifiSpot){
                // 再同意通知
                WISPrNotification.notify(context, WISPrNotification.getNotificationContent(
                        context, WISPrNotification.Notice.VersionUpNotification));
                // ログオフ
                if (WISPrService.isLogined(context)) {
                    WISPrLog.i(TAG,"logoff");
                    Intent i = new Intent(context, WISPrService.class);
                    i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
                    StartService.startService(context, i);
                }
            }

            // 0002softbank Wi-Fiスポット追加
            if (prefAppVer <= VERSION_CODE_262) {
                // Only saves from 262 or below get the 0002SB spot switched on, while every save
                // up to 331 has 0000SB forced off.
                user.set0002SBWifiSpot(WISPrUser.AUTO_LOGIN_ON);
            }
            user.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);

            // FONスポットはOFFに戻す
            user.setFonRouterUse(0);

            // The Wi-Fi manager is read here but used only in the non-Q branch.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Android 10とそれ以前の処理振り分け
            if (WISPrUtility.isBuildVersionCodeOverQ()) {
                // On Q and later, spots are registered as network suggestions rather than saved
                // profiles.
                if (user.isUse0002SBWifiSpot()) {
                    WISPrScan wiFiScan = new WISPrScan(context);
                    wiFiScan.addNetworkSuggestionList("0002softbank");
                }
                WISPrScan wiFiScan = new WISPrScan(context);
                if (softbankWifiSpot) {
                    wiFiScan.deleteProfile("0000softbank");
                }
                if (fonSpot) {
                    wiFiScan.deleteProfile("FON_FREE_INTERNET");
                }
            } else {
                // Below O with Wi-Fi off, no profile is deleted or created here; WiFiStateService
                // is started instead.
                if (!WISPrUtility.isBuildVersionCodeOverO() && !wifiManager.isWifiEnabled()) {
                    WISPrLog.i(TAG,"Under Android O and Wi-Fi OFF");

                    WISPrLog.i(TAG,"Wi-Fiサービス起動");
                    StartService.startService(context, new Intent(context, WiFiStateService.class));
                } else {
                    WISPrLog.i(TAG,"Over Android O or Wi-Fi ON");
                    // 0000softbank プロファイル削除
                    WISPrScan wiFiScan = new WISPrScan(context);
                    // Inside this block the saved version is always 331 or below, so only
                    // softbankWifiSpot decides this branch. Creating the 0002 profile needs a save
                    // from 262 or below with the old flag off.
                    if (prefAppVer <= VERSION_CODE_331 && softbankWifiSpot) {
                        wiFiScan.deleteProfile("0000softbank");
                        //--ブレットトレインプロファイル削除
                        wiFiScan.deleteProfile("mobilepoint1");
                    } else if (prefAppVer <= VERSION_CODE_262 && !softbankWifiSpot) {
                        //--"0002softbank"プロファイル作成
                        wiFiScan.create0002SoftBankProfile();
                    }
                    if (bbmobilePointSpot) {
                        // mobilepointプロファイル削除
                        wiFiScan.deleteProfile("mobilepoint");
                    }

                    if (fonSpot) {
                        // FONルータープロファイル削除
                        wiFiScan.deleteProfile("FON_FREE_INTERNET");
                    }
                }
            }

            WISPrLog.i(TAG,"resetSwsIdPassword");
            // ID and password are reset after every migration from 331 or below, whichever
            // branches ran above.
            user.resetSwsIdPassword();
        } else {
            // Saves above 331 are touched only when auto-login is on.
            if (WISPrUser.getInstance(context).isAutoLogin()) {

                if (WISPrUtility.isBuildVersionCodeOverQ()) {
                    // On Q and later, each enabled spot is added back to the suggestion list.
                    boolean isUse0002SB = user.isUse0002SBWifiSpot();
                    boolean isUse0000SB = user.isUse0000SBWifiSpot();

                    WISPrScan wiFiScan = new WISPrScan(context);
                    if (isUse0002SB) {
                        wiFiScan.addNetworkSuggestionList("0002softbank");
                    }
                    if (isUse0000SB) {
                        wiFiScan.addNetworkSuggestionList("0000softbank");
                    }
                }

                // mobilepointプロファイル削除
                if (user.isUseBBMobilePoint()) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // Same Wi-Fi-off rule as above: below O with Wi-Fi off, WiFiStateService is
                    // started instead of deleting the profile.
                    if (!WISPrUtility.isBuildVersionCodeOverO() && !wifiManager.isWifiEnabled()) {
                        WISPrLog.i(TAG,"Under Android O and Wi-Fi OFF");

                        WISPrLog.i(TAG,"Wi-Fiサービス起動");
                        StartService.startService(context, new Intent(context, WiFiStateService.class));
                    } else {
                        //--"mobilepoint"プロファイル削除
                        WISPrScan wiFiScan = new WISPrScan(context);
                        wiFiScan.deleteProfile("mobilepoint");
                    }
                }

                // The reason depends on the triggering action. For example, a package replace
                // gives WSSR_RECREATE_SERVICE, and an action that matches neither case keeps
                // WSSR_NONE.
                int messageId = WISPrService.WSSR_NONE;
                if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                    messageId = WISPrService.WSSR_RECREATE_SERVICE;
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    messageId = WISPrService.WSSR_ACTION_BOOT_COMPLETED;
                }

                // 0000softbank Wi-Fiスポットの場合のみ
                if (user.isUse0000SBWifiSpot()) {
                    Intent in = new Intent(context, WISPrService.class);
                    in.putExtra("WisprServiceStartReason", messageId);
                    in.putExtra("caller_key", "BroadcastReceiver");
                    StartService.startService(context, in);
                }
            }
        }

        // The suggestion state is logged at the end of both migration branches.
        WISPrSuggestionManager.getInstance(context).log(context);

        WISPrLog.outPri(TAG, "initAppUpdate");
    }

}
