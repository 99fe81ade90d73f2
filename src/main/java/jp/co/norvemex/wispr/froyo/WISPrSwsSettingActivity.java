/*
 * Obtains an SWS ID and password over the network and reports the outcome to the launching
 * activity through result codes. onCreate reads the launch type and launch factor from the intent,
 * shows an error dialog for the password cases, and then either starts a request at once (boot
 * launch) or waits for the button. requestGettingSwsId allows at most one request per 60 seconds,
 * using a timestamp kept in the "profile" preferences, then registers the listener on
 * WISPrNetworkManager and arms a timeout. The listener's onSuccess and onFailed and the timeout
 * runnable each clear m_IsSetting and close the progress dialog; the failure paths also reset the
 * stored ID and password, the 0000 setting and the running service. Permissions are checked before
 * each request and checked again in onRequestPermissionsResult.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

import jp.co.norvemex.wispr.froyo.ApCollect.WifiApCollectUtil;
import jp.co.norvemex.wispr.froyo.utils.SecurityProviderUtility;

public class WISPrSwsSettingActivity extends WISPrBaseActivity {
    /**
     * Intent extra keys read in onCreate; a caller sets them to choose the messages shown, what
     * starts automatically and which result code is returned.
     */
    public static final String LAUNCH_TYPE = "LAUNCH_TYPE";
    public static final String LAUNCH_FACTOR = "LAUNCH_FACTOR";

    /**
     * Values for LAUNCH_TYPE. A missing extra is read as LAUNCH_TYPE_NO_SETTING_ID. PASSERROR and
     * NOPASS each show an error dialog on creation and change the result codes chosen on success,
     * failure and back.
     */
    public static final int LAUNCH_TYPE_NORMAL = 0;
    public static final int LAUNCH_TYPE_NO_SETTING_ID = 1;
    public static final int LAUNCH_TYPE_PASSERROR = 2;
    public static final int LAUNCH_TYPE_NOPASS = 3;

    /**
     * Values for LAUNCH_FACTOR. A missing extra is read as LAUNCH_FACTOR_BOOT_APP, which starts a
     * request without a button press.
     */
    public static final int LAUNCH_FACTOR_BOOT_APP = 0;
    public static final int LAUNCH_FACTOR_WISPR_ON = 1;
    public static final int LAUNCH_FACTOR_PUSH_LIST = 2;
    public static final int LAUNCH_FACTOR_UNAPPROVE_PASS = 3;

    /**
     * Codes passed to setResult for the caller. RESULT_DIALOG_DISP is used in the PASSERROR cases,
     * and for NOPASS when the user presses back.
     */
    public static final int RESULT_NO_SETTING_ID_NORMAL = 0;
    public static final int RESULT_PUSH_LIST_NORMAL = 1;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_NO_SETTING_ID_CANCEL = 3;
    public static final int RESULT_DIALOG_DISP = 4;
    public static final int RESULT_UNAPPROVE_PASS_CANCEL = 5;
    public static final int RESULT_PERMISSION_NEVER_DENIED = 6;
    public static final int RESULT_PERMISSION_DENIED = 7;

    private static final int REQCODE_PERMISSION = 0;

    private static final String TAG = "==" + WISPrSwsSettingActivity.class.getSimpleName() + "==";
    /**
     * 60,000 ms. It is both the minimum gap between two requests and the time allowed for one
     * request before m_TimeoutRunnable declares failure.
     */
    private static final int CANNOT_REQUEST_TIME = 60 * 1000;
    private static final String FRAGMENT_TAG = "SwsIdGetFragment";
    private Context m_Context;
    private Activity m_Activity;
    private Button m_SwsSettingButton;
    private WISPrNetworkManager m_NetworkManager;
    private WISPrNetworkManager.GetTaskInterface m_GetTaskInterface;
    private WISPrUser m_User;
    private int m_LaunchType;
    /**
     * Static, so the reference outlives this activity instance. onResume and dismissDialog read
     * it, and a later instance may find a fragment created by an earlier one.
     */
    private static SwsIdGetFragment m_DialogFragment;
    private Handler m_Handler = new Handler();
    /**
     * Deferred form of the request, posted by requestGettingSwsId when the last request was under
     * a minute ago. It repeats the instant branch (store time, set listener, request network, arm
     * timeout) and also disables the button.
     */
    private final Runnable m_Runnable = new Runnable() {
        @Override
        public void run() {
            WISPrLog.inPub(TAG, "run()");
            setEnabledSwsSettingButton(false);
            Calendar cal = Calendar.getInstance();
            setTimeGetRequest(cal.getTimeInMillis());
            m_NetworkManager.setListener(m_GetTaskInterface);
            m_NetworkManager.requestNetwork();
            m_TimeoutHandler.postDelayed(m_TimeoutRunnable, CANNOT_REQUEST_TIME);
            WISPrLog.outPub(TAG, "run()");
        }
    };
    private Handler m_TimeoutHandler = new Handler();
    /**
     * Runs if neither onSuccess nor onFailed arrives within CANNOT_REQUEST_TIME. It mirrors
     * onFailed, and additionally drops a still-pending deferred request and restores the manager's
     * default network.
     */
    private final Runnable m_TimeoutRunnable = new Runnable() {
        public void run() {
            WISPrLog.inPub(TAG, "timeout run()");
            // Must be cleared before showSwsProgressDialog(false), because dismissDialog leaves
            // the dialog open while m_IsSetting is true.
            m_IsSetting = false;
            m_Handler.removeCallbacks(m_Runnable);
            m_NetworkManager.resetDefaultNetwork();
            m_NetworkManager.setListener(null);
            setEnabledSwsSettingButton(true);
            showSwsProgressDialog(false);
            showFailedSettingIdDialog(m_Context);
            m_User.resetSwsIdPassword();
            resetWisprSettings();
            stopService();

            Intent intent = new Intent();
            if (m_LaunchType == LAUNCH_TYPE_PASSERROR) {
                setResult(RESULT_DIALOG_DISP);
            } else {
                setResult(RESULT_FAILED, intent);
            }
            WISPrLog.outPub(TAG, "timeout run()");
        }
    };
    /**
     * True from the moment a request starts until success, failure or timeout. While it is true,
     * dismissDialog and onResume keep the progress dialog on screen.
     */
    private boolean m_IsSetting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WISPrLog.inPub(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sws_setting);

        m_Context = this;
        m_Activity = this;
        m_SwsSettingButton = this.findViewById(R.id.btn_sws);
        m_NetworkManager = new WISPrNetworkManager(m_Context);
        m_GetTaskInterface = createListener();
        m_User = WISPrUser.getInstance(this);

        Intent currentIntent = getIntent();
        // Without the extra, the type is LAUNCH_TYPE_NO_SETTING_ID, so success then returns
        // RESULT_NO_SETTING_ID_NORMAL.
        m_LaunchType = currentIntent.getIntExtra(LAUNCH_TYPE, LAUNCH_TYPE_NO_SETTING_ID);
        WISPrLog.i(TAG, "m_LaunchType is " + m_LaunchType);
        if (m_LaunchType == WISPrSwsSettingActivity.LAUNCH_TYPE_PASSERROR) {
            String msg = WISPrUtility.setStringResLineFeed(getBaseContext(), R.string.MsgLoginWrongLoginID);
            dispAlertDialog(msg);
        } else if (m_LaunchType == WISPrSwsSettingActivity.LAUNCH_TYPE_NOPASS) {
            String error_msg = WISPrUtility.setStringResLineFeed(getBaseContext(), R.string.Error_Password);
            dispAlertDialog(error_msg);
        }

        m_SwsSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WISPrLog.d(TAG, "click SWS ID settting button");
                // The login ID is refreshed from the device phone number on every button press,
                // before the permission check.
                m_User.setLoginID(WISPrUtility.getTelephoneNumber(m_Context));
                // 端末のOSバージョンが5.0未満 且つ、接続機種ではないことを確認
                if (!(WISPrUtility.isBuildVersionCodeOverL()) && !(WISPrUtility.isUseConscryptModel(Build.MODEL))) {
                    if (SecurityProviderUtility.runProviderInstaller(m_Activity)) {
                        WISPrLog.i(TAG, "It will be skipped because the security provider update failed.");
                        return;
                    }
                }

                // Three outcomes. With the permissions in place the request starts. If the
                // rationale check returns true, the activity finishes with
                // RESULT_PERMISSION_NEVER_DENIED. Otherwise a permission request is made, and
                // onRequestPermissionsResult continues the flow.
                if (WISPrUtility.canContinueAppForPermission(m_Context)) {
                    m_IsSetting = true;
                    setEnabledSwsSettingButton(false);
                    showSwsProgressDialog(true);
                    requestGettingSwsId();
                } else if (WISPrUtility.shouldShowRequestPermissionRationale(WISPrSwsSettingActivity.this)) {
                    Intent intent = new Intent();
                    setResult(RESULT_PERMISSION_NEVER_DENIED, intent);
                    finish();
                } else {
                    requestPermissions(REQCODE_PERMISSION);
                }
            }
        });
        int launchFactor = getIntent().getIntExtra(LAUNCH_FACTOR, LAUNCH_FACTOR_BOOT_APP);
        WISPrLog.i(TAG, "launchFactor is " + launchFactor);
        // Only BOOT_APP starts a request automatically, and it skips the permission check that the
        // button performs. The other factors just enable the button, and UNAPPROVE_PASS also
        // clears the stored ID and password first. Unknown values leave the button in its layout
        // state.
        switch (launchFactor) {
            case LAUNCH_FACTOR_BOOT_APP:
                // 端末のOSバージョンが5.0未満 且つ、接続機種ではないことを確認
                if (!(WISPrUtility.isBuildVersionCodeOverL()) && !(WISPrUtility.isUseConscryptModel(Build.MODEL))) {
                    if (SecurityProviderUtility.runProviderInstaller(m_Activity)) {
                        WISPrLog.i(TAG, "It will be skipped because the security provider update failed.");
                        // Returning here leaves onCreate before the closing log, and no request is
                        // started.
                        return;
                    }
                }
                m_IsSetting = true;
                m_User.setLoginID(WISPrUtility.getTelephoneNumber(m_Context));
                setEnabledSwsSettingButton(false);
                showSwsProgressDialog(true);
                requestGettingSwsId();
                break;
            case LAUNCH_FACTOR_WISPR_ON:
            case LAUNCH_FACTOR_PUSH_LIST:
                setEnabledSwsSettingButton(true);
                break;
            case LAUNCH_FACTOR_UNAPPROVE_PASS:
                m_User.resetSwsIdPassword();
                setEnabledSwsSettingButton(true);
                break;
            default:
                break;
        }
        WISPrLog.outPub(TAG, "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();

        WISPrLog.inPub(TAG, "onResume");
        // On Android M and later, prompts the user to enable GPS whenever the activity resumes
        // with GPS off.
        if (WISPrUtility.isBuildVersionCodeOverM()) {
            // 位置探索に向けてＧＰＳが有効であることを促すダイアログを表示する必要があるか判定する
            if (!WifiApCollectUtil.isGpsSetting(this)) {
                WifiApCollectUtil.showGpsSettingDialog(this, this);
            }
        }
        // Closes a progress dialog left showing, for example by an earlier instance, unless a
        // request is in flight.
        if (m_DialogFragment != null) {
            // まだ表示中の場合は一旦非表示に
            if (m_DialogFragment.isShowing()) {
                if (!m_IsSetting) {
                    m_DialogFragment.dismiss();
                }
            }
        }
        WISPrLog.outPub(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WISPrLog.inPub(TAG, "onDestroy");
        // Removes pending timeout and deferred-request callbacks and detaches the listener, so
        // that no result touches this activity after destruction.
        m_TimeoutHandler.removeCallbacks(m_TimeoutRunnable);
        m_Handler.removeCallbacks(m_Runnable);
        m_Handler = null;
        m_NetworkManager.setListener(null);
        WISPrLog.outPub(TAG, "onDestroy");
    }

    private WISPrNetworkManager.GetTaskInterface createListener() {
        return new WISPrNetworkManager.GetTaskInterface() {
            @Override
            public void onSuccess(String id, String password) {
                WISPrLog.inPub(TAG, "onSuccess");
                m_IsSetting = false;
                m_User.setSwsID(id);
                m_User.setLoginPassword(password);
                m_TimeoutHandler.removeCallbacks(m_TimeoutRunnable);
                showSwsProgressDialog(false);

                Intent intent = new Intent();
                if (m_LaunchType == LAUNCH_TYPE_NO_SETTING_ID) {
                    setResult(RESULT_NO_SETTING_ID_NORMAL, intent);
                } else if (m_LaunchType == LAUNCH_TYPE_PASSERROR) {
                    setResult(RESULT_DIALOG_DISP);
                } else {
                    setResult(RESULT_PUSH_LIST_NORMAL, intent);
                }
                finish();
                WISPrLog.outPub(TAG, "onSuccess");
            }

            @Override
            public void onFailed() {
                WISPrLog.inPub(TAG, "onFailed");
                m_IsSetting = false;
                m_User.resetSwsIdPassword();
                m_TimeoutHandler.removeCallbacks(m_TimeoutRunnable);
                showSwsProgressDialog(false);
                setEnabledSwsSettingButton(true);
                showFailedSettingIdDialog(m_Context);
                resetWisprSettings();
                stopService();

                Intent intent = new Intent();
                if (m_LaunchType == LAUNCH_TYPE_PASSERROR) {
                    setResult(RESULT_DIALOG_DISP);
                } else {
                    setResult(RESULT_FAILED, intent);
                }
                WISPrLog.outPub(TAG, "onFailed");
            }
        };
    }

    private void showFailedSettingIdDialog(Context context) {
        WISPrLog.inPri(TAG, "showFailedSettingIdDialog");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(context.getString(R.string.sws_id_setting_failed));
        dialogBuilder.setPositiveButton(context.getString(R.string.sws_id_setting_dialog_ok), null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
        WISPrLog.outPri(TAG, "showFailedSettingIdDialog");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        WISPrLog.inPub(TAG, "dispatchKeyEvent event = " + event.toString());
        // Reacts only on key release. The result is set before super.dispatchKeyEvent passes the
        // back key on to the default handling.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent();
                if (m_LaunchType == WISPrSwsSettingActivity.LAUNCH_TYPE_PASSERROR || m_LaunchType == WISPrSwsSettingActivity.LAUNCH_TYPE_NOPASS) {
                    setResult(RESULT_DIALOG_DISP, intent);
                } else {
                    setResult(RESULT_NO_SETTING_ID_CANCEL, intent);
                }
            }
        }
        WISPrLog.outPub(TAG, "dispatchKeyEvent");
        return super.dispatchKeyEvent(event);
    }

    private void showSwsProgressDialog(boolean isEnabled) {
        WISPrLog.inPri(TAG, "showSwsProgressDialog isEnabled = " + isEnabled);
        if (isEnabled) {
            showDialog();
        } else {
            dismissDialog();
        }
        WISPrLog.outPri(TAG, "showSwsProgressDialog");
    }

    private void showDialog() {
        WISPrLog.inPri(TAG, "showDialog");
        // A new fragment is created on each show and replaces the static reference. Only the
        // latest one can later be dismissed through it.
        m_DialogFragment = new SwsIdGetFragment();
        m_DialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG);
        WISPrLog.outPri(TAG, "showDialog");
    }

    private void dismissDialog() {
        WISPrLog.inPri(TAG, "dismissDialog");
        if (m_DialogFragment != null) {
            if (m_DialogFragment.isShowing()) {
                if (!m_IsSetting) {
                    m_DialogFragment.dismiss();
                }
            }
        }
        WISPrLog.outPri(TAG, "dismissDialog");
    }

    private void requestGettingSwsId() {
        WISPrLog.inPri(TAG, "requestGettingSwsId");
        // Throttle example: if the last request was stored 20,000 ms ago, timeDiff is 20,000 ≤
        // 60,000, so m_Runnable is posted after 40,000 ms. A stored 0 means no earlier request, so
        // the request is sent at once.
        Calendar cal = Calendar.getInstance();
        long previousTime = getTimeGetRequest();
        long timeDiff = cal.getTimeInMillis() - previousTime;
        if (previousTime != 0 && timeDiff <= CANNOT_REQUEST_TIME) {
            WISPrLog.d(TAG, "Post Delayed Request");
            m_Handler.postDelayed(m_Runnable, (CANNOT_REQUEST_TIME - timeDiff));
        } else {
            WISPrLog.d(TAG, "Instant Request");
            // The send time is recorded before the request, so a retry within the next minute is
            // deferred even if this attempt fails quickly.
            setTimeGetRequest(cal.getTimeInMillis());
            m_NetworkManager.setListener(m_GetTaskInterface);
            m_NetworkManager.requestNetwork();
            m_TimeoutHandler.postDelayed(m_TimeoutRunnable, CANNOT_REQUEST_TIME);
        }
        WISPrLog.outPri(TAG, "requestGettingSwsId");
    }

    private long getTimeGetRequest() {
        WISPrLog.inPri(TAG, "getTimeGetRequest");
        // Reads "TIME_REQUEST_GET" from the private "profile" file. The value is 0 when it has
        // never been written.
        SharedPreferences preferencesReader = getSharedPreferences("profile", MODE_PRIVATE);
        long requestedTime = preferencesReader.getLong("TIME_REQUEST_GET", 0);
        WISPrLog.outPri(TAG, "getTimeGetRequest time = "+ requestedTime);
        return requestedTime;
    }

    private void setTimeGetRequest(long requestedTime) {
        WISPrLog.inPri(TAG, "setTimeGetRequest time = " + requestedTime);
        SharedPreferences savedPreferences = m_Context.getSharedPreferences("profile", MODE_PRIVATE);
        SharedPreferences.Editor editPre = savedPreferences.edit();
        editPre.putLong("TIME_REQUEST_GET", requestedTime);
        // commit writes synchronously, so the timestamp is stored before the network request that
        // follows.
        editPre.commit();
        WISPrLog.outPri(TAG, "setTimeGetRequest");
    }

    /**
     * The button's enabled state and background colour always change together.
     */
    private void setEnabledSwsSettingButton(boolean isEnabled) {
        WISPrLog.inPri(TAG, "setEnabledSwsSettingButton");
        if (isEnabled) {
            m_SwsSettingButton.setEnabled(true);
            m_SwsSettingButton.setBackgroundResource(R.color.button_sws_enabled);
        } else {
            m_SwsSettingButton.setEnabled(false);
            m_SwsSettingButton.setBackgroundResource(R.color.button_sws_disenabled);
        }
        WISPrLog.outPri(TAG, "setEnabledSwsSettingButton");
    }

    private void dispAlertDialog(String message) {
        WISPrLog.inPri(TAG, "dispAlertDialog");
        AlertDialog.Builder ald = new AlertDialog.Builder(this);
        ald.setTitle(this.getString(R.string.settingerr));
        ald.setMessage(message);
        DialogInterface.OnClickListener okBtnListnr = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WISPrLog.i(TAG, "dispAlertDialog OK!");
            }
        };
        ald.setPositiveButton("OK", okBtnListnr);
        // Cancelable, and the OK listener only logs, so dismissing this dialog has no further
        // effect on the flow.
        ald.setCancelable(true);
        ald.create().show();
        WISPrLog.outPri(TAG, "dispAlertDialog");
    }

    /**
     * Overload of the platform method. requestCode is passed through to
     * Activity.requestPermissions and returned in onRequestPermissionsResult.
     */
    private void requestPermissions(int requestCode) {
        WISPrLog.inPri(TAG, "requestPermissions requestCode = " + requestCode);
        String[] neededPermissions = WISPrUtility.getPermissionArray(getApplicationContext());
        // Nothing is left to request. On Android R and later, the activity finishes with
        // RESULT_PERMISSION_DENIED when "always allow" location access is missing; otherwise the
        // method does nothing.
        if (neededPermissions == null || neededPermissions.length <= 0) {
            if (WISPrUtility.isBuildVersionCodeOverR()) {
                if (!WISPrUtility.isAlwaysAllowLocation(m_Context)) {
                    WISPrLog.i(TAG, "not have permissions Allways allow location");
                    Intent intentPermissionDenied = new Intent();
                    setResult(RESULT_PERMISSION_DENIED, intentPermissionDenied);
                    finish();
                }
            }
        } else {
            if (WISPrUtility.isBuildVersionCodeOverM()) {
                // Marshmallow+ 処理
                requestPermissions(neededPermissions, requestCode);
            }
        }
        WISPrLog.outPri(TAG, "requestPermissions");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        WISPrLog.inPub(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        m_User.setLoginID(WISPrUtility.getTelephoneNumber(m_Context));
        if (WISPrUtility.canContinueAppForPermission(m_Context)) {
            m_IsSetting = true;
            setEnabledSwsSettingButton(false);
            showSwsProgressDialog(true);
            requestGettingSwsId();
        } else {
            Intent intentPermissionDenied = new Intent();
            setResult(RESULT_PERMISSION_DENIED, intentPermissionDenied);
            finish();
        }
        WISPrLog.outPub(TAG, "onRequestPermissionsResult");
    }

    // 0000設定をON→OFFにして在圏Spotを削除する
    private void resetWisprSettings() {
        // Used by both onFailed and the timeout, so a failed ID fetch always leaves the 0000
        // auto-login off.
        WISPrLog.inPri(TAG, "resetWisprSettings");
        if (m_User.isUse0000SBWifiSpot()) {
            m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
            new WISPrScan(m_Context).deleteProfile("0000softbank");
        }
        WISPrLog.outPri(TAG, "resetWisprSettings");
    }

    /**
     * Differs from Activity.stopService(Intent), which the second branch calls directly. When
     * logged in, the service is started again with the logoff reason rather than stopped outright.
     * When not logged in, a running service is stopped.
     */
    private void stopService() {
        WISPrLog.inPri(TAG, "stopService");
        if (WISPrService.isLogined(m_Context)) {
            // ログオン→サービス停止
            WISPrLog.i(TAG, "logoff");
            Intent wisprService = new Intent(m_Context, WISPrService.class);
            wisprService.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
            StartService.startService(m_Context, wisprService);
        } else if (WISPrService.isServiceRunning()) {
            // サービスが起動中→サービス停止
            WISPrLog.i(TAG, "stop WISPrService");
            Intent serviceStop = new Intent(m_Context, WISPrService.class);
            stopService(serviceStop);
        }
        WISPrLog.inPri(TAG, "stopService");
    }
}
