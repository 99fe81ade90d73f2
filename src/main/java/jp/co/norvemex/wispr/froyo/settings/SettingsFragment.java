/*
 * Runs the settings screen where the user turns automatic login for the 0000 and 0002 Wi-Fi
 * networks on or off and opens the ID/password screen, and then carries out each choice.
 * onCreateView runs an update and agreement check and then onCreateStart, which builds a three-row
 * list, registers a receiver for WISPrService login results, checks the account, device and SIM,
 * and routes to the password, agreement or upgrade prompts. A toggle reaches selectSwitchOk, which
 * saves the choice through WISPrUser and creates or removes profiles via WISPrScan. For the 0000
 * network it then runs a chain of notification, Wi-Fi management, permission and credential checks
 * before starting WISPrService. Results from launched screens and permission prompts come back
 * through onActivityResult and onRequestPermissionsResult. State is shared through static switch
 * flags, the "profile" SharedPreferences file and the one dialog tracked in m_AlertDialog.
 */
package jp.co.norvemex.wispr.froyo.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.norvemex.wispr.froyo.BaseFragment;
import jp.co.norvemex.wispr.froyo.BuildType;
import jp.co.norvemex.wispr.froyo.CustomListItem;
import jp.co.norvemex.wispr.froyo.Login;
import jp.co.norvemex.wispr.froyo.R;
import jp.co.norvemex.wispr.froyo.StartService;
import jp.co.norvemex.wispr.froyo.WISPrConfirmAgree;
import jp.co.norvemex.wispr.froyo.WISPrFinishAppDialog;
import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.WISPrMainAdapter;
import jp.co.norvemex.wispr.froyo.WISPrNotification;
import jp.co.norvemex.wispr.froyo.WISPrPolicyParameter;
import jp.co.norvemex.wispr.froyo.WISPrPrecedingMode;
import jp.co.norvemex.wispr.froyo.WISPrScan;
import jp.co.norvemex.wispr.froyo.WISPrService;
import jp.co.norvemex.wispr.froyo.WISPrSuggestionManager;
import jp.co.norvemex.wispr.froyo.WISPrSwsSettingActivity;
import jp.co.norvemex.wispr.froyo.WISPrUser;
import jp.co.norvemex.wispr.froyo.WISPrUtility;
import jp.co.norvemex.wispr.froyo.WiFiStateService;

public class SettingsFragment extends BaseFragment {
    public static final String         TAG = "==Settings==";
    /**
     * Request code for the password-error screen. startLoginWithPermissionCheck also uses it as a
     * permission request code, and onRequestPermissionsResult then goes on to the credential check
     * when it sees this value.
     */
    private static final int      REQCODE_PASSWORD = 0;
    /**
     * Request code for the terms agreement screen launched by AgreeConfirmation. Its result
     * decides whether this screen finishes or sets up the 0002 profile.
     */
    private static final int      REQCODE_CONFIRM_BACK = 2;
    /**
     * Request code for the post-update agreement screen launched by startConfirmAgree. Its result
     * carries the agreement flag and then onCreateStart runs again.
     */
    public static final int REQUEST_UPDATE_CONFIRM_BACK = 4;
    /**
     * Request code for the ID/password screen, whether it is opened from the list row, from
     * startLoginWithSWSIDCheck, or at start-up from onStart or onResume.
     */
    private static final int REQCODE_SWSID = 7;
    /**
     * Dialog kinds for dispAlertDialog. They choose the title, the OK label, whether back can
     * cancel the dialog, and what OK does. ERROR finishes the screen on OK. WARNING and
     * WARNING_WIFI open system settings on OK when isBuildVersionCodeOverQ is true.
     */
    private static final int ALERTDLG_TYPE_ALERT = 1;
    private static final int ALERTDLG_TYPE_INFO = 2;
    private static final int ALERTDLG_TYPE_ERROR = 3;
    private static final int ALERTDLG_TYPE_TO_TERMS = 4;
    private static final int ALERTDLG_TYPE_WARNING = 5;
    private static final int ALERTDLG_TYPE_WARNING_WIFI = 6;
    /**
     * Each row has a position in the list (_NUMBER) and an item id given to CustomListItem (_ID).
     * SetDisplayLayout adds the rows in the order 0002, login ID, 0000, so for every row the two
     * values match: 0, 1 and 2.
     */
    private static final int LOGIN_ID_LIST_NUMBER = 1;
    private static final int LOGIN_ID_LIST_ID = 1;
    private static final int USE_0000SB_LIST_NUMBER = 2;
    private static final int USE_0000SB_LIST_ID = 2;
    private static final int USE_0002SB_LIST_NUMBER = 0;
    private static final int USE_0002SB_LIST_ID = 0;
    /**
     * Result code the agreement screen returns when this screen should stay open. onActivityResult
     * then clears FIRST_BOOT and sets up the 0002 profile.
     */
    public static final int RESULTCODE_CONFIRM_FROM_MENU = 101;
    /**
     * Which network a pending action concerns; held in m_Settings and saved under USAGE_SETTINGS.
     * changeListWISPrItems turns the 0000 switch off for _0000SB and _ALL and leaves it alone for
     * the other two values.
     */
    private static final int USAGE_SETTINGS_NONE = -1;
    private static final int USAGE_SETTINGS_0000SB = 1;
    private static final int USAGE_SETTINGS_0002SB = 4;
    private static final int USAGE_SETTINGS_ALL = 10;
    /**
     * Prefix of the package URI used to open the application details settings screen.
     */
    public static final String PACKAGE_URI = "package:";
    private static final String APP_FINISH_FRAGMENT_TAG = "AppFinishDialogFragment";
    /**
     * Intent extra present on launches from the agreement notification;
     * isCallFromConfirmNotification reads it.
     */
    public static final String CALL_FROM_CONFIRM_AGREE = "CALL_FROM_CONFIRM_AGREE";

    private Login                 m_Login         = null;
    private WISPrUser m_User;
    private AlertDialog          m_AlertDialog;
    /**
     * Static, so it outlives this instance. It is true once the switch flags have been loaded from
     * WISPrUser. Clearing it (in onCreateView, on back press, or when the phone number changes)
     * makes the next SetDisplayLayout reload them.
     */
    private static boolean             m_InitUserData;
    private View                  m_RootView;
    private ListView              m_ListView;
    private WISPrMainAdapter m_LoginAdapter;
    private WifiManager           m_WifiManager;
    /**
     * Creates, suggests and deletes the 0000 and 0002 profiles. It is created again in
     * onCreateView and in initInstance.
     */
    private WISPrScan m_Scan;
    /**
     * The saved 0000 setting captured at the start of selectSwitchOk, used to restore the switch
     * if the toggle is refused.
     */
    private boolean                    SB0000Wifi_old;
    /**
     * Set once an agreement screen has been launched, so onCreateStart does not launch it again in
     * the same instance.
     */
    private boolean                    m_isConfirm  = false;
    /**
     * Static flag set in onPause and read in onResume. When it is set, the switches are resynced
     * with WISPrUser because another screen may have changed the settings.
     */
    private static boolean             m_back_activity;
    /**
     * True until onCreateStart has run. onStart acts only after that, and onResume retries
     * onCreateStart while this is still true.
     */
    private boolean m_isFirstCreate   = true;
    /**
     * Receiver for WisprServiceAction broadcasts. It is non-null only while registered, so
     * onCreateStart registers it at most once and onDestroy unregisters it.
     */
    private LoginResultReceiver   m_Receiver = null;
    /**
     * Static switch states shown in the list. They can differ from the values saved in WISPrUser
     * until a toggle is saved or consistentSwOn resyncs them.
     */
    private static boolean             m_0002SBSwOn;
    private static boolean             m_0000SBSwOn;
    /**
     * True when onCreateView got no saved state. A launch from the agreement notification reopens
     * the agreement screen only on such a fresh start, not after recreation.
     */
    private boolean                    m_IsNULLSavedInstance = true;
    /**
     * Permission requests sent and not yet answered; onRequestPermissionsResult waits until this
     * falls to zero. Example: two requests in a row give 2; the first answer leaves 1 and returns
     * early, and the second answer proceeds.
     */
    private int                        m_PermissionCount = 0;
    /**
     * Static: the network of the latest toggle, either USAGE_SETTINGS_0002SB or _0000SB. Later
     * dialogs and result handlers use it to choose which switch to reset and which profile to log
     * in with.
     */
    private static int                 m_Settings      = USAGE_SETTINGS_NONE;
    /**
     * Set by onStart when the ID screen must be shown and isBuildVersionCodeOverS is true.
     * onResume then launches the screen and clears the flag.
     */
    private boolean                    m_IsLaunch_SwsIdSettings = false;

    /**
     * Builds the three-row list and binds it to the ListView, but only when cnf is null; every
     * call here passes null. Each call replaces the adapter with a new one, so the row state comes
     * from the static flags and WISPrUser, not from the old adapter.
     */
    private void SetDisplayLayout(Configuration cnf) {
        WISPrLog.inPri(TAG, "SetDisplayLayout");

        if (null == cnf) {
            // Loads the switch flags from WISPrUser once after each reset of m_InitUserData.
            // initInstance checks the same flag, so whichever of the two runs first does the load.
            if (!m_InitUserData) {
                m_InitUserData = true;
                SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
                String chk_date = pref.getString("Check-Date", "");
                boolean isFirst = pref.getBoolean("FIRST_BOOT", true);
                WISPrLog.i(TAG, "@@@@@@@@@@ isFirst @@@@@@@@@@ " + isFirst);

                m_0000SBSwOn = m_User.isUse0000SBWifiSpot();
                WISPrLog.i(TAG, "@@@@@@@@@@ m_0000SBSwOn @@@@@@@@@@ " + m_0000SBSwOn);
                m_0002SBSwOn = m_User.isUse0002SBWifiSpot();
                WISPrLog.i(TAG, "@@@@@@@@@@ m_0002SBSwOn @@@@@@@@@@ " + m_0002SBSwOn);
                // First boot means FIRST_BOOT is still true and no Check-Date was stored. In that
                // case the login ID is seeded with the phone number.
                if (isFirst && chk_date.equals("")) {
                    WISPrLog.i(TAG, "@@@@@@@@@@ InitUserData @@@@@@@@@@ First BOOT !!");
                    m_User.setLoginID(WISPrUtility.getTelephoneNumber(m_Context));
                }
            }

            ArrayList<Object> settingsList = new ArrayList<>();

            String[] sbNewloginAndDescList = new String[]{
                    getString(R.string.Switch0002SB),
                    getString(R.string.auto_connect_0002SB_message)
            };

            String[] loginIdAndDescList = new String[]{
                    getString(R.string.input_loginID),
                    getLoginIDContentsMessage()
            };

            String[] sbOldloginAndDescList = new String[]{
                    getString(R.string.Switch0000SB),
                    getString(R.string.auto_connect_0000SB_message)
            };

            // WIFIスポット接続利用設定（0002softbank）
            setListItem(settingsList,
                    USE_0002SB_LIST_ID,
                    sbNewloginAndDescList,
                    1,
                    m_0002SBSwOn,
                    true);

            // ID・パスワードの設定状態
            setListItem(settingsList,
                    LOGIN_ID_LIST_ID,
                    loginIdAndDescList,
                    0,
                    false,
                    true);

            // WIFIスポット接続利用設定（0000softbank）
            setListItem(settingsList,
                    USE_0000SB_LIST_ID,
                    sbOldloginAndDescList,
                    1,
                    m_0000SBSwOn,
                    true);

            // The click listener handles the two switch rows and the login ID row by position.
            m_LoginAdapter = new WISPrMainAdapter(m_Activity, settingsList);
            m_ListView = findViewById(R.id.settingsListView, m_RootView);
            m_ListView.setAdapter(m_LoginAdapter);
            m_ListView.setOnItemClickListener(onItemClickListener);
        }

        WISPrLog.outPri(TAG, "SetDisplayLayout");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WISPrLog.inPub(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        WISPrLog.outPub(TAG, "onCreate");
    }


    /**
     * Undoes an unfinished 0000 toggle. selectSwitchOk sets IS_DISPLAYED true and saves
     * USAGE_SETTINGS as 0000SB; the login chain clears IS_DISPLAYED when it finishes or a dialog
     * is answered. If the screen is recreated while IS_DISPLAYED is still true and the saved usage
     * is 0000SB, the 0000 setting is turned off. Any other saved usage is left unchanged.
     */
    private void prepareConfiguration() {
        WISPrLog.inPri(TAG, "prepareConfiguration");

        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);

        // 設定画面表示中に0000softbankの設定を変更していた場合は未使用に戻す
        if (pref.getBoolean("IS_DISPLAYED", false)) {
            int usage = pref.getInt("USAGE_SETTINGS", USAGE_SETTINGS_NONE);

            switch (usage) {
                case USAGE_SETTINGS_0000SB:
                    WISPrLog.i(TAG, "Change LOGIN_NOUSE_0000softbank");
                    m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
                    break;
                default:
                    WISPrLog.i(TAG, "Not Change Switch");
                    break;
            }

        }

        WISPrLog.outPri(TAG, "prepareConfiguration");
    }

    /**
     * Saves whether a later launch from the service should open the password-error screen. Back
     * press sets it and onCreateStart clears it after showing that screen. commit writes
     * synchronously, so the value is on disk before the task moves to the back.
     */
    private void setDispPassErr (boolean disp_flag) {
        WISPrLog.inPri(TAG, "setDispPassErr needDisp = " + disp_flag);
        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("KEY_NEEDS_DISP_PASS_ERR", disp_flag);
        editor.commit();
        WISPrLog.outPri(TAG, "setDispPassErr");
    }

    /**
     * Reads the flag written by setDispPassErr; false if it was never written.
     */
    private boolean needsDispPassErr () {
        WISPrLog.inPri(TAG, "needsDispPassErr");
        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        boolean isErrDispState = pref.getBoolean("KEY_NEEDS_DISP_PASS_ERR", false);
        WISPrLog.outPri(TAG, "needsDispPassErr isErr=" + isErrDispState);
        return isErrDispState;
    }

    /**
     * Main start-up path, run from onCreateView, onResume, the update agreement result and a
     * permission result. The order matters: the list is built first so later helpers have an
     * adapter, then the receiver is registered, then the account, certificate-model and SIM/number
     * checks run, and only then the service-launch or agreement branch.
     */
    private void onCreateStart() {
        WISPrLog.inPub(TAG, "onCreateStart");
        boolean isCallFromService = false;
        // Cleared here so that onStart's checks, which need a completed start-up, apply from now
        // on.
        m_isFirstCreate = false;

        SetDisplayLayout(null);

        // Registered only for the owner account on a certificate model, and only when not already
        // registered. onDestroy unregisters it under the same owner check.
        if(WISPrUtility.isOwner(m_Context) && WISPrUtility.isCertificateModel() && m_Receiver == null) {
            m_Receiver = new LoginResultReceiver();
            IntentFilter filter = new IntentFilter("WisprServiceAction");
            ContextCompat.registerReceiver(m_Context, m_Receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        initInstance();

        // Both errors use ALERTDLG_TYPE_ERROR, whose OK finishes the screen. Each returns before
        // any login or agreement logic runs.
        if(!WISPrUtility.isOwner(m_Context)) {
            dispAlertDialog(getString(R.string.Error_Account), ALERTDLG_TYPE_ERROR);
            return;
        }

        if(WISPrUtility.isCertificateModel() == false) {
            dispAlertDialog(getString(R.string.Error_NoCertificateModel), ALERTDLG_TYPE_ERROR);
            return;
        }
        CheckTelephoneNumber();

        Intent intent = getIntent();
        if(null != intent) {
            isCallFromService = intent.getBooleanExtra("CALL_FROM_SERVICE", false);
        }

        // サービスからの呼び出しでログイン失敗表示が必要な場合はID・パスワード入力画面を表示
        if(isCallFromService && needsDispPassErr()){
            WISPrLog.i(TAG,"Call From Service.");

            // reset users input data
            setSwsBbOff();
            // Turning the 0000 switch off, clearing the password and resetting the pass-error flag
            // before the launch means a later start from the service does not reopen this screen.
            m_User.setLoginPassword("");
            setDispPassErr(false);

            Intent si = new Intent(getApplicationContext(), WISPrSwsSettingActivity.class);
            si.putExtra("LAUNCH_TYPE", WISPrSwsSettingActivity.LAUNCH_TYPE_PASSERROR);
            si.putExtra("LAUNCH_FACTOR", WISPrSwsSettingActivity.LAUNCH_FACTOR_UNAPPROVE_PASS);
            startActivityForResult(si, REQCODE_PASSWORD);
            // The extra is cleared and the intent put back on the activity so that a later
            // onCreateStart or onStart does not treat this launch as coming from the service
            // again.
            intent.putExtra("CALL_FROM_SERVICE", false);
            m_Activity.setIntent(intent);
        } else {
            // 約款同意状態を確認（未同意か、同意確認の通知から呼ばれた場合は同意画面を表示）
            if(((! m_User.isAgreeCheck()) && (! m_isConfirm)) ||
                    (isCallFromConfirmNotification(intent) && (! m_isConfirm) && m_IsNULLSavedInstance)) {
                // 初回起動
                WISPrLog.i(TAG, "First Boot ");
                //利用規約等
                AgreeConfirmation();
                m_isConfirm = true;
            }
            // The upgrade check runs whether or not the agreement screen was launched; only the
            // service pass-error branch skips it.
            CheckApplicationUpgrade();

        }
        WISPrLog.outPub(TAG, "onCreateStart");
    }

    /**
     * Once the first onCreateStart has run, this either asks for the ID/password screen or
     * rechecks permissions and Wi-Fi management. The ID screen is requested only when all of these
     * hold: terms agreed, no credentials stored, NEED_SHOWING_SWS_SETTING true, the launch not
     * from the service, the login ID empty or equal to the phone number, and permissions allow
     * continuing.
     */
    @Override
    public void onStart() {
        WISPrLog.inPub(TAG, "onStart");
        super.onStart();

        // False only when a non-empty login ID differs from the current phone number; an empty ID
        // counts as the same number.
        boolean isSameTelNo = true;
        if (!m_User.getLoginID().equals(WISPrUtility.getTelephoneNumber(m_Context)) &&
                !m_User.getLoginID().equals(""))
        {
            isSameTelNo = false;
        }

        WISPrLog.d(TAG, "isAgreeCheck : " + m_User.isAgreeCheck() + ", m_isFirstCreate : " + m_isFirstCreate + ", m_User.hasSwsLoginId() : " + m_User.hasSwsLoginId());
        WISPrLog.d(TAG, "CALL_FROM_SERVICE : " + getIntent().getBooleanExtra("CALL_FROM_SERVICE", false) + ", isSameTelNo : " + isSameTelNo + ", canContinueAppForPermission : " + WISPrUtility.canContinueAppForPermission(m_Context));
        if ((m_User.isAgreeCheck()) && (! m_isFirstCreate) && (! m_User.hasSwsLoginId()) && getNeedShowingSwsSetting() &&
                !getIntent().getBooleanExtra("CALL_FROM_SERVICE", false) && isSameTelNo &&
                WISPrUtility.canContinueAppForPermission(m_Context)) {
            // When isBuildVersionCodeOverS is true, the launch is put off until onResume through
            // m_IsLaunch_SwsIdSettings.
            if (WISPrUtility.isBuildVersionCodeOverS()) {
                // onResumeでID設定画面を表示する
                m_IsLaunch_SwsIdSettings = true;
            } else {
                Intent swsIntent = new Intent(getApplicationContext(), WISPrSwsSettingActivity.class);
                swsIntent.putExtra("LAUNCH_TYPE", WISPrSwsSettingActivity.LAUNCH_TYPE_NO_SETTING_ID);
                swsIntent.putExtra("LAUNCH_FACTOR", WISPrSwsSettingActivity.LAUNCH_FACTOR_BOOT_APP);
                startActivityForResult(swsIntent, REQCODE_SWSID);
            }
        } else if ((m_User.isAgreeCheck()) && (! m_isFirstCreate) ) {
            if((m_User.isUse0000SBWifiSpot()) &&
                    (!WISPrUtility.canContinueAppForPermission(getApplicationContext()))){
                // Request code 1 makes onRequestPermissionsResult restart the service instead of
                // running the login chain.
                requestPermissions(1);
            }

            // Without Wi-Fi management permission, both switches are saved off, both profiles are
            // deleted and a running service is told to log off. A non-cancelable warning and a
            // notification follow. When permission is present, that notification is cancelled
            // instead.
            if(!WISPrUtility.canWifiManage(m_Context)){//WIFI設定権限を確認
                set0002softbankOff();
                setSwsBbOff();
                m_Scan.deleteProfile("0002softbank");
                m_Scan.deleteProfile("0000softbank");
                if(WISPrService.isRunningForeground()){//WISPrサービスが起動していれば停止する
                    Intent i = new Intent(m_Context, WISPrService.class);
                    i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
                    StartService.startService(m_Context, i);
                }
                dispAlertDialog(m_Context.getString(R.string.Warning_WifiManage), ALERTDLG_TYPE_WARNING_WIFI);
                WISPrNotification.NotificationContent content = WISPrNotification.getNotificationContent(m_Context, WISPrNotification.Notice.WifiManageDenied);
                WISPrNotification.notify(m_Context, content);
            } else {
                WISPrNotification.cancel(m_Context, WISPrNotification.Notice.WifiManageDenied);
            }
            //パーミッションがあれば、パーミッション関連の通知をキャンセル
            if(WISPrUtility.canContinueAppForPermission(getApplicationContext())){
                WISPrNotification.cancel(m_Context, WISPrNotification.Notice.PermissionDenied);
                WISPrNotification.cancel(m_Context, WISPrNotification.Notice.PermissionDeniedServiceRunning);
            }
        }

        WISPrSuggestionManager.getInstance(m_Context).log(m_Context);

        WISPrLog.outPub(TAG, "onStart");
    }
    /**
     * Registers a back handler that keeps the app alive. It schedules a reload of the switch
     * flags, allows the password-error screen on the next service launch, and moves the task to
     * the back instead of finishing.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //戻るボタンを押した時の処理 (removed with this fragment)
        getActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WISPrLog.inPub(TAG, "handleOnBackPressed");

                m_InitUserData = false;//画面の項目表示データを再読み込みさせる
                setDispPassErr(true); // ログイン失敗時ダイアログ表示可
                moveTaskToBack(true); //タスクをバックグラウンドにする
                WISPrLog.i(TAG, "moveTaskToBack");

                WISPrLog.outPub(TAG, "handleOnBackPressed");
                return;
            }
        });

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Gets the WISPrUser, WifiManager and WISPrScan used by later steps; onCreateView gets them as
     * well.
     */
    private void initInstance() {
        m_User = WISPrUser.getInstance(m_Context);
        m_WifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        m_Scan = new WISPrScan(m_Context);

        if (!m_InitUserData)
        {
            m_InitUserData = true;
            SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
            String chk_date = pref.getString("Check-Date", "");
            boolean isFirst = pref.getBoolean("FIRST_BOOT", true);

            // Unlike the first-boot path in SetDisplayLayout, this one also forces the 0000 flag
            // off and the 0002 flag on.
            if(isFirst && chk_date.equals("")) {
                m_User.setLoginID(WISPrUtility.getTelephoneNumber(m_Context));
                // 初回は0000softbankをOFF、0002softbankをON
                m_0000SBSwOn = false;
                m_0002SBSwOn = true;

            } else {
                m_0000SBSwOn = m_User.isUse0000SBWifiSpot();
                m_0002SBSwOn = m_User.isUse0002SBWifiSpot();
            }
        }
    }

    /**
     * 保存済みのログインIDと端末の電話番号・SIM状態を確認する
     */
    private void CheckTelephoneNumber()
    {
        WISPrLog.inPri(TAG, "CheckTelephoneNumber");

        // An empty ID or the literal text null counts as unset, and then nothing is checked.
        String loginId = m_User.getLoginID();
        if (loginId == null || loginId.equals("") || loginId.equals("null")) {
            // 未設定時は処理しない
            WISPrLog.outPri(TAG, "CheckTelephoneNumber not set LoginID");
            return;
        }
        String number = WISPrUtility.getTelephoneNumber(m_Context);
        // No SIM found: auto login off, the logged-in ESSID cleared, the service logged off or
        // stopped, both profiles deleted, both settings off, and a finish dialog that cannot be
        // dismissed. The static switch flags are not touched here.
        if (!WISPrUtility.isSimCheck(m_Context)) {
            //SIMカードが検出できない場合
            m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
            // ESSIDも初期化する。
            WISPrService.setLoginedESSID("", m_Context);

            stopService();

            deleteProfile(USAGE_SETTINGS_0000SB);
            deleteProfile(USAGE_SETTINGS_0002SB);

            // アプリ終了ダイアログを表示する
            WISPrFinishAppDialog finishAppDialog = new WISPrFinishAppDialog();
            finishAppDialog.show(getParentFragmentManager(), APP_FINISH_FRAGMENT_TAG);
            //画面外でタップしてもダイアログを閉じないようにする
            finishAppDialog.setCancelable(false);

            m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
            m_User.set0002SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
        } else if (!loginId.equals(number) && WISPrUtility.isAllowPhonePermission(m_Context)) {
            //電話番号が変わった場合
            WISPrLog.i(TAG, "CheckTelephoneNumber diffrent tel number");
            // This branch is taken only when phone permission is granted and the stored ID differs
            // from the phone number. Credentials and the login ID are wiped and an alert is shown.
            m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
            // ESSIDも初期化する。
            WISPrService.setLoginedESSID("", m_Context);

            // SwsIDとパスワードの両方を削除する
            m_User.resetSwsIdPassword();
            m_User.setLoginID("");

            stopService();

            deleteProfile(USAGE_SETTINGS_0000SB);
            deleteProfile(USAGE_SETTINGS_0002SB);

            dispAlertDialog(getString(R.string.Error_LoginID), ALERTDLG_TYPE_ALERT);
            m_InitUserData = false;// 画面の項目表示データを再読み込みさせる
            m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
            m_User.set0002SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
            // The list is rebuilt after both settings are saved off and m_InitUserData is cleared.
            // The switches reload as off, and the login ID row shows not set because the
            // credentials were reset.
            SetDisplayLayout(null);
        }

        WISPrLog.outPri(TAG, "CheckTelephoneNumber");
    }

    /**
     * The next step after OK in the notification dialog. With notifications enabled and
     * isBuildVersionCodeOverQ true, the Wi-Fi management check comes next. Without
     * isBuildVersionCodeOverQ, the permission check comes next unless already logged in, in which
     * case only IS_DISPLAYED is cleared. With notifications disabled, a settings dialog is shown
     * instead.
     */
    private void checkNotificationSetting() {
        WISPrLog.inPri(TAG, "checkNotificationSetting");
        if (WISPrNotification.isNotificationEnabled(getApplicationContext())) {
            WISPrLog.i(TAG, "isNotificationEnabled = true");
            if (WISPrUtility.isBuildVersionCodeOverQ()){
                startLoginWithWifiManageCheck();
            } else if (! WISPrService.isLogined(m_Context)) {
                startLoginWithPermissionCheck();
            } else {
                savePrefIsDisplayed(false);
            }
        } else {
            WISPrLog.i(TAG, "isNotificationEnabled = false");
            showNotificationSettingDialog();
        }
        WISPrLog.outPri(TAG, "checkNotificationSetting");
    }

    /**
     * SWSIDに応じたログイン処理を行う
     */
    private void startLoginWithSWSIDCheck() {
        WISPrLog.inPri(TAG, "startLoginWithSWSIDCheck");
        // Only when both ID and password are stored does this save the 0000 setting and start
        // anything. Otherwise the ID screen opens with REQCODE_SWSID and onActivityResult
        // continues from its result.
        if (m_User.hasSwsLoginId()) {//ユーザーIDとパスワード両方の設定有り
            WISPrLog.i(TAG, "input ID/Password");
            if (m_0000SBSwOn) {
                m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_ON);

                // When isBuildVersionCodeOverQ is true, the network is added as a suggestion, but
                // only when the pending action is the 0000 toggle.
                if(WISPrUtility.isBuildVersionCodeOverQ() && m_Settings == USAGE_SETTINGS_0000SB){
                    m_Scan.addNetworkSuggestionList("0000softbank"); //API29以上のときに0000SBのプロファイルを登録
                }
                savePrefIsDisplayed(false);
            } else {
                m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
            }

            // Direct login (create profile, connect, send the service login request) is used only
            // when isBuildVersionCodeOverQ is false and Wi-Fi is on. Otherwise the service is only
            // started with WSSR_CREATE_SERVICE. Example: with Wi-Fi off and the Q check false, the
            // start request is sent and then wifiStateChangeOn turns Wi-Fi on.
            if(m_0000SBSwOn){
                if(!WISPrUtility.isBuildVersionCodeOverQ() && m_WifiManager.isWifiEnabled() ){
                    startLogin(m_Settings);
                } else {
                    sendStarRequest();
                }
            }
            if(!WISPrUtility.isBuildVersionCodeOverQ()){
                wifiStateChangeOn();
            }
            WISPrSuggestionManager.getInstance(m_Context).log(m_Context);
        } else {
            WISPrLog.i(TAG, "not set ID/Password");
            Intent intent = new Intent(getApplicationContext(), WISPrSwsSettingActivity.class);
            intent.putExtra("LAUNCH_TYPE", WISPrSwsSettingActivity.LAUNCH_TYPE_NO_SETTING_ID);
            intent.putExtra("LAUNCH_FACTOR", WISPrSwsSettingActivity.LAUNCH_FACTOR_WISPR_ON);
            startActivityForResult(intent, REQCODE_SWSID);
        }

        WISPrLog.outPri(TAG, "startLoginWithSWSIDCheck");
    }

    /**
     * Starts WISPrService with WSSR_CREATE_SERVICE and leaves connecting and login to the service.
     */
    private void sendStarRequest() {
        WISPrLog.inPri(TAG, "sendStarRequest");
        Intent intent = new Intent(m_Context, WISPrService.class);
        intent.putExtra("WisprServiceStartReason", WISPrService.WSSR_CREATE_SERVICE);
        StartService.startService(m_Context, intent);
        WISPrLog.outPri(TAG, "sendStarRequest");
    }
    /**
     * Turns Wi-Fi on if it is off, retrying once when the first setWifiEnabled returns false. The
     * result is only logged.
     */
    private void wifiStateChangeOn() {
        WISPrLog.inPri(TAG, "wifiStateChangeOn");

        if (!m_WifiManager.isWifiEnabled()) {
            boolean wifi_up = m_WifiManager.setWifiEnabled(true);
            if (!wifi_up) {// retry
                wifi_up = m_WifiManager.setWifiEnabled(true);
            }

            WISPrLog.i(TAG,"setWifiEnabled=" + wifi_up);
        }

        WISPrLog.outPri(TAG,"wifiStateChangeOn");
    }

    /**
     * @brief 通知確認ダイアログを表示
     */
    private void showNotificationDialog(final int settings) {
        WISPrLog.inPri(TAG, "showNotificationDialog");
        // OK continues the login chain through checkNotificationSetting. Cancel clears
        // IS_DISPLAYED and turns the switch for settings back off. The dialog cannot be cancelled,
        // so one of the two buttons must be chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
        builder.setMessage(m_Context.getString(R.string.MsgShowNotification));

        // OKの処理を登録
        builder.setPositiveButton(m_Context.getString(R.string.dl_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WISPrLog.i(TAG, "showNotificationDialog ok click");
                checkNotificationSetting();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(m_Context.getString(R.string.dl_cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WISPrLog.i(TAG, "showNotificationDialog cancel click");
                savePrefIsDisplayed(false);
                dialog.dismiss();
                changeListWISPrItems(settings);
                WISPrSuggestionManager.getInstance(m_Context).log(m_Context);

            }
        });

        builder.setCancelable(false);
        // Any dialog showing in m_AlertDialog is dismissed first, so at most one tracked dialog is
        // up; the new dialog replaces the reference.
        if (null != m_AlertDialog && m_AlertDialog.isShowing()) {
            m_AlertDialog.dismiss();
        }
        m_AlertDialog = builder.create();
        m_AlertDialog.show();

        WISPrLog.outPri(TAG, "showNotificationDialog");
    }

    /**
     * Shown when permissions are still missing and WISPrUtility says a rationale is needed, or
     * when the ID screen reports RESULT_PERMISSION_NEVER_DENIED. Both buttons clear IS_DISPLAYED
     * and reset the switch for m_Settings, so the toggle counts as not done; the positive one also
     * opens the application details settings. When isBuildVersionCodeOverQ is true there is no
     * negative button, and the dialog cannot be cancelled.
     */
    private void showRequestPermissionRationaleDialog() {
        WISPrLog.inPri(TAG, "showRequestPermissionRationaleDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);

        builder.setTitle(m_Context.getString(R.string.settingerr));

        if(WISPrUtility.isBuildVersionCodeOverQ()){
            builder.setMessage(m_Context.getString(R.string.MsgSettingPermissions_ForOverQ));
        } else {
            builder.setMessage(m_Context.getString(R.string.MsgSettingPermissions));
        }
        // OKの処理を登録
        builder.setPositiveButton(m_Context.getString(R.string.dl_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WISPrLog.i(TAG, "set permissions");
                // 設定画面表示の設定
                savePrefIsDisplayed(false);
                // WISPr項目の未設定状態の設定
                changeListWISPrItems(m_Settings);

                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse(PACKAGE_URI + m_Context.getPackageName()));
                startActivity(intent);
                dialog.dismiss();
                WISPrSuggestionManager.getInstance(m_Context).log(m_Context);

            }
        });
        // OSがAndroid10以降は「設定しない」ボタン非表示
        if(!WISPrUtility.isBuildVersionCodeOverQ()){
            builder.setNegativeButton(m_Context.getString(R.string.dl_not_set), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WISPrLog.i(TAG, "not set permissions");
                    savePrefIsDisplayed(false);
                    changeListWISPrItems(m_Settings);
                    dialog.dismiss();
                }
            });
        }
        builder.setCancelable(false);

        if (null != m_AlertDialog && m_AlertDialog.isShowing()) {
            m_AlertDialog.dismiss();
        }
        m_AlertDialog = builder.create();
        m_AlertDialog.show();

        WISPrLog.outPri(TAG, "showRequestPermissionRationaleDialog");
    }

    /**
     * Shown when notifications are disabled. Either button ends the toggle by clearing
     * IS_DISPLAYED and resetting the switch for m_Settings. The positive one also opens the
     * application details settings, where notifications can be enabled before toggling again.
     */
    private void showNotificationSettingDialog() {
        WISPrLog.inPri(TAG, "showNotificationSettingDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);

        builder.setTitle(getString(R.string.settingerr));
        if(WISPrUtility.isBuildVersionCodeOverQ()){
            builder.setMessage(getString(R.string.Warning_NotificationSettingsOFF_ForOverQ));
        } else {
            builder.setMessage(getString(R.string.Warning_NotificationSettingsOFF));
        }

        // OKの処理を登録
        builder.setPositiveButton(getString(R.string.dl_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WISPrLog.i(TAG, "set showing dialog");
                savePrefIsDisplayed(false);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse(PACKAGE_URI + m_Context.getPackageName()));
                startActivity(intent);
                changeListWISPrItems(m_Settings);
                WISPrSuggestionManager.getInstance(m_Context).log(m_Context);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(m_Context.getString(R.string.dl_not_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WISPrLog.i(TAG, "not set showing dialog");
                savePrefIsDisplayed(false);
                changeListWISPrItems(m_Settings);
                WISPrSuggestionManager.getInstance(m_Context).log(m_Context);
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        if (null != m_AlertDialog && m_AlertDialog.isShowing()) {
            m_AlertDialog.dismiss();
        }
        m_AlertDialog = builder.create();
        m_AlertDialog.show();

        WISPrLog.outPri(TAG, "showNotificationSettingDialog");
    }

    /**
     * With the needed permissions present, this goes on to startLoginWithSWSIDCheck. Otherwise it
     * shows the rationale dialog when WISPrUtility says so, or asks the system with
     * REQCODE_PASSWORD so that onRequestPermissionsResult resumes the chain.
     */
    private void startLoginWithPermissionCheck() {
        WISPrLog.inPri(TAG, "startLoginWithPermissionCheck");

        if (!WISPrUtility.canContinueAppForPermission(m_Context)) {
            if(WISPrUtility.shouldShowRequestPermissionRationale(m_Activity)){
                WISPrLog.i(TAG, "not have permissions tel or location with checking");
                showRequestPermissionRationaleDialog();
            } else {
                WISPrLog.i(TAG, "not have permissions tel or location without checking");
                requestPermissions(REQCODE_PASSWORD);
            }
        } else {
            WISPrLog.i(TAG, "have permissions tel and location");
            startLoginWithSWSIDCheck();
        }
        WISPrLog.outPri(TAG, "startLoginWithPermissionCheck");
    }

    /**
     * Without Wi-Fi management permission the chain stops. A warning with a settings button
     * appears, a running service is told to log off, the 0000 switch is reset, the 0002 profile is
     * removed if it was in use, and 0002 is saved off.
     */
    private void startLoginWithWifiManageCheck() {
        WISPrLog.inPri(TAG, "startLoginWithWifiManageCheck");

        if(WISPrUtility.canWifiManage(m_Context)){
            startLoginWithPermissionCheck();
        } else {
            dispAlertDialog(m_Context.getString(R.string.Warning_WifiManage), ALERTDLG_TYPE_WARNING_WIFI);
            if(WISPrService.isRunningForeground()){
                WISPrLog.d(TAG, "stop Service");
                Intent i = new Intent(m_Context, WISPrService.class);
                i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
                StartService.startService(m_Context, i);
            }
            changeListWISPrItems(USAGE_SETTINGS_ALL);
            // The saved 0002 setting is checked before set0002softbankOff saves it off, so the
            // profile is deleted only if it was in use.
            if(m_User.isUse0002SBWifiSpot())
            {
                m_Scan.deleteProfile("0002softbank");
            }

            set0002softbankOff();
        }

        WISPrSuggestionManager.getInstance(m_Context).log(m_Context);

        WISPrLog.outPri(TAG, "startLoginWithWifiManageCheck");
    }

    /**
     * UsageSettings(USAGE_SETTINGS)を使用してWISPr項目の
     * i.   リストアダプターのselectedの設定
     * ii.  ユーザの使用状態の設定
     * を行う
     * @param settings WISPrのWiFiプロファイル
     */
    private void changeListWISPrItems(int settings) {
        WISPrLog.inPri(TAG, "changeListWISPrItems settings = " + settings);
        // Example: settings 10 (ALL) and 1 (0000SB) both turn 0000 off in the flag, in WISPrUser
        // and on screen. Settings 4 (0002SB) and -1 (NONE) change nothing, so a cancelled 0002
        // action leaves that switch as the user toggled it.
        switch (settings) {
            case USAGE_SETTINGS_0000SB:
                m_0000SBSwOn = false;//0000SBWiFiのスイッチOFF
                m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
                changeListItemSelected(USE_0000SB_LIST_ID, false, USE_0000SB_LIST_NUMBER);
                break;
            case USAGE_SETTINGS_0002SB:
                break;
            case USAGE_SETTINGS_NONE:
                break;
            case USAGE_SETTINGS_ALL:
                m_0000SBSwOn = false;//0000SBWiFiのスイッチOFF
                m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
                changeListItemSelected(USE_0000SB_LIST_ID, false, USE_0000SB_LIST_NUMBER);
                break;
        }

        WISPrLog.outPri(TAG, "changeListWISPrItems settings");
    }

    /**
     * ユーザが変更したトグルの状態を保存する(0002softbank / 0000softbank)
     * @param id ID（USAGE_SETTINGS_LIST）
     * @param toggleOn ON/OFF
     */
    public void selectSwitchOk(int id, boolean toggleOn) {
        WISPrLog.inPri(TAG, "selectSwitchOk " + id + " isSelected:" + toggleOn);

        // Captured before anything changes, so a refused 0000 toggle can be put back.
        SB0000Wifi_old = m_User.isUse0000SBWifiSpot();

        // 0 when isBuildVersionCodeOverO is false and Wi-Fi is off, or when
        // isBuildVersionCodeOverQ is true; 1 otherwise. At 1, profiles are created or deleted here
        // directly. At 0, the WiFiStateService is started on older builds, and suggestions are
        // used when the Q check holds. Example: with Wi-Fi on and the Q check false, the value is
        // 1.
        int isUseWISPrScan = (((!WISPrUtility.isBuildVersionCodeOverO()) && (!m_WifiManager.isWifiEnabled())) || (WISPrUtility.isBuildVersionCodeOverQ()) ) ? 0 : 1;

        // Without a built list, for example while the update agreement screen is open, the toggle
        // is ignored.
        if (m_LoginAdapter == null) {
            return;
        }

        // Marks a toggle as in progress; prepareConfiguration undoes a 0000 toggle left in this
        // state. The 0002 branch clears the mark at once, so only a 0000 toggle can be reverted
        // that way.
        savePrefIsDisplayed(true);

        switch (id) {
            case USE_0002SB_LIST_ID://WIFIスポット接続利用設定
                savePrefIsDisplayed(false);
                m_0002SBSwOn = toggleOn;
                m_Settings = USAGE_SETTINGS_0002SB;
                // The new 0002 state is saved first and then read back into isUseOn, which decides
                // the profile action.
                select0002SBSwitchOkSaveConfig();
                boolean isUseOn = m_User.isUse0002SBWifiSpot();

                // When isBuildVersionCodeOverQ is true and Wi-Fi management is not allowed, the
                // toggle is undone the same way startLoginWithWifiManageCheck does it: both
                // switches off and the 0002 profile removed.
                if((WISPrUtility.isBuildVersionCodeOverQ()) && (!WISPrUtility.canWifiManage(m_Context))){
                    dispAlertDialog(m_Context.getString(R.string.Warning_WifiManage), ALERTDLG_TYPE_WARNING_WIFI);
                    if(WISPrService.isRunningForeground()){
                        WISPrLog.d(TAG, "stop Service");
                        Intent i = new Intent(m_Context, WISPrService.class);
                        i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
                        StartService.startService(m_Context, i);
                    }
                    changeListWISPrItems(USAGE_SETTINGS_ALL);
                    if(m_User.isUse0002SBWifiSpot())
                    {
                        m_Scan.deleteProfile("0002softbank");
                    }
                    set0002softbankOff();
                }
                else if((WISPrUtility.isBuildVersionCodeOverQ()) && isUseOn){
                    WISPrLog.d(TAG, "add network info of 0002softbank to suggestion.");
                    m_Scan.addNetworkSuggestionList("0002softbank");
                } else if((WISPrUtility.isBuildVersionCodeOverQ()) && !isUseOn){
                    WISPrLog.d(TAG, "remove network info of 0002softbank from suggestion.");
                    m_Scan.deleteProfile("0002softbank");
                } else if (isUseOn && (isUseWISPrScan != 0)) {
                    WISPrLog.d(TAG, "createProfile USAGE_SETTINGS_0002SB");
                    m_Scan.create0002SoftBankProfile();//0002softbankプロファイル登録
                } else if ((!isUseOn) && (isUseWISPrScan != 0)) {
                    WISPrLog.d(TAG, "deleteProfile USAGE_SETTINGS_0002SB");
                    deleteProfile(USAGE_SETTINGS_0002SB);//作成済みの0002softbankプロファイル削除
                } else {
                    startWifiStateService();
                }

                WISPrSuggestionManager.getInstance(m_Context).log(m_Context);

                break;

            case USE_0000SB_LIST_ID://WIFIスポット0000設定
                m_0000SBSwOn = toggleOn;
                m_Settings = USAGE_SETTINGS_0000SB;
                // USAGE_SETTINGS is saved as 0000SB and IS_DISPLAYED stays true until the login
                // chain finishes, so prepareConfiguration can undo an interrupted ON.
                saveUsageSettings(USAGE_SETTINGS_0000SB);

                if (selectSwsSwitchOkCheck()) {
                    // Turning 0000 off asks the service to log off and drop the 0000 profile. The
                    // profile is also deleted here when isUseWISPrScan is 1, or WiFiStateService
                    // is started when isBuildVersionCodeOverQ is false.
                    if(!m_0000SBSwOn){
                        // WISPrサービスを停止
                        Intent i = new Intent(m_Context, WISPrService.class);
                        i.putExtra("WisprProfileDelete", WISPrService.WSSR_DELETE_PROFILE_0000SB);
                        i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
                        StartService.startService(m_Context, i);
                        if (isUseWISPrScan != 0) {
                            deleteProfile(USAGE_SETTINGS_0000SB);//0000SBプロファイル削除
                        } else if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                            startWifiStateService();
                        }
                        WISPrSuggestionManager.getInstance(m_Context).log(m_Context);
                    }
                    // Saves the new 0000 state and auto-login state, then compares them with the
                    // live login state to log in or out.
                    select0001SBSwitchOkSaveConfig();
                    do0001SBSwitchLogIN_LogOff(SB0000Wifi_old);
                } else {
                    m_0000SBSwOn = SB0000Wifi_old;
                    changeListItemSelected(USE_0000SB_LIST_ID, m_0000SBSwOn, USE_0000SB_LIST_NUMBER);
                }
                break;
        }

        WISPrLog.outPri(TAG, "selectSwitchOk");
    }

    /**
     * Returns true, so selectSwitchOk takes the save-and-login path for the 0000 switch.
     */
    private boolean selectSwsSwitchOkCheck() {
        WISPrLog.inPri(TAG, "selectSwsSwitchOkCheck");

        WISPrLog.outPri(TAG, "selectSwsSwitchOkCheck");
        return true;
    }

    /**
     * Saves the 0000 switch flag. The login ID is reset to the phone number, the 0000 setting and
     * auto-login state are set to match the flag, and FIRST_BOOT is cleared.
     */
    private void select0001SBSwitchOkSaveConfig() {
        WISPrLog.inPri(TAG, "select0001SBSwitchOkSaveConfig");

        m_User.setLoginID(WISPrUtility.getTelephoneNumber(m_Context));
        if (m_0000SBSwOn) {
            m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_ON);
        } else {
            m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
        }

        // 対象APを設定できない場合はWfsモードを解除する
        if (((WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE)
                || (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID))
                && (!WISPrPrecedingMode.setTargetAccessPointWrap(WISPrPrecedingMode.getWisprESSID(m_Context)))){
            // In PRECEDENCE or HYBRID mode the target access point is set from getWisprESSID; if
            // that fails, the mode falls back to BASIC.
            WISPrPolicyParameter.setWfsMode(WISPrPolicyParameter.WFS_MODE.BASIC);
        }

        if (m_0000SBSwOn) {
            m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_ON);//自動ログインを有効にする
        } else {
            m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);//自動ログインを無効にする
        }

        // FirstConnect
        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Clearing FIRST_BOOT stops SetDisplayLayout and initInstance from treating later starts
        // as first boot, and enables the SIM-change check in onResume.
        editor.putBoolean("FIRST_BOOT", false);
        editor.commit();

        WISPrLog.outPri(TAG, "select0001SBSwitchOkSaveConfig");
    }

    /**
     * Saves the 0002 switch flag to WISPrUser and clears FIRST_BOOT. Unlike the 0000 version, it
     * leaves the login ID, auto login and mode alone.
     */
    private void select0002SBSwitchOkSaveConfig() {
        WISPrLog.inPri(TAG, "select0002SBSwitchOkSaveConfig");

        if (m_0002SBSwOn) {
            m_User.set0002SBWifiSpot(WISPrUser.AUTO_LOGIN_ON);
        } else {
            m_User.set0002SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
        }

        // FirstConnect
        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("FIRST_BOOT", false);
        editor.commit();

        WISPrLog.outPri(TAG, "select0002SBSwitchOkSaveConfig");
    }

    /**
     * Acts on the 0000 setting just saved, reading the live value rather than the argument. Not
     * logged in: if on, sets the force flag and starts the login chain; if off, deletes the 0000
     * profile. Logged in on an ESSID that isValidESSID accepts for 0000: if off, logs off and
     * deletes the profile. Logged in on any other ESSID: nothing happens.
     */
    private void do0001SBSwitchLogIN_LogOff(boolean Before0000SB) {
        boolean isLatestUse0000SBWifiSpot = m_User.isUse0000SBWifiSpot();
        boolean isValidESSID = WISPrService.isValidESSID(WISPrScan.getSSIDWrap(getApplicationContext()), m_Context, WISPrService.WSSR_DELETE_PROFILE_0000SB);

        if (!WISPrService.isLogined(m_Context)) {
            //未ログイン状態のケース
            WISPrLog.inPri(TAG, "do0001SBSwitchLogIN_LogOff case 1");
            if(isLatestUse0000SBWifiSpot){
                WISPrService.setForceDL(true);

                // The checks go from the newest build tier down. When isBuildVersionCodeOverO
                // holds, the chain starts at the notification dialog; otherwise
                // isBuildVersionCodeOverM starts it at the permission check; otherwise it goes
                // straight to the credential check.
                if (WISPrUtility.isBuildVersionCodeOverO()) {
                    showNotificationDialog(m_Settings);
                }else if (WISPrUtility.isBuildVersionCodeOverM()){
                    startLoginWithPermissionCheck();
                }else {
                    startLoginWithSWSIDCheck();
                }
            } else {
                deleteProfile(USAGE_SETTINGS_0000SB);
            }
        } else if (isValidESSID){
            WISPrLog.inPri(TAG, "do0000SB_0001SBSwitchLogIN_LogOff case 2");
            //ログイン済みかつ接続中のAPが有効な場合、OFFならログオフ
            if( !isLatestUse0000SBWifiSpot ){
                StartLogoff(WISPrService.WSSR_DELETE_PROFILE_0000SB);
            }
        }

    }

    /**
     * Sets the service's force flag, then runs login.
     */
    private void startLogin(int settings) {
        WISPrLog.inPri(TAG, "startLogin settings = " + settings);
        WISPrService.setForceDL(true);
        WISPrLog.i(TAG, "startLogin ========== ForceDL = true ==========");
        login(settings);

        WISPrLog.outPri(TAG, "startLogin");
    }

    /**
     * Order: the service runs its WSSR_DEFACTNETWORK_INIT step, the profile for settings is
     * written, a connection is tried, and the service is asked to start login whatever the
     * connection result was.
     */
    private void login(int settings) {
        WISPrLog.inPri(TAG, "login settings = " + settings);

        InitDefactNetWork();

        createProfile(settings);

        WISPrLog.d(TAG, "login connectProfile " + settings);
        connectProfile(settings);
        sendStartLoginRequest();

        WISPrLog.outPri(TAG, "login");
    }

    /**
     * ログオフの発行
     */
    private void StartLogoff(int id) {
        WISPrLog.inPri(TAG, "StartLogoff");

        // id tells the service which profile to drop along with the logoff, for example
        // WSSR_DELETE_PROFILE_0000SB or WSSR_DELETE_PROFILE_ALL.
        Intent i = new Intent(m_Context, WISPrService.class);
        i.putExtra("caller_key", "UI");
        i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
        i.putExtra("WisprProfileDelete", id);
        StartService.startService(m_Context, i);

        WISPrLog.outPri(TAG, "StartLogoff");
    }

    /**
     * Commercial builds open WISPrConfirmAgree; other builds open a debug agreement activity by
     * component name inside this package. firstBoot is added only when no agreement date is
     * stored. The result returns under REQCODE_CONFIRM_BACK.
     */
    private void AgreeConfirmation() {
        WISPrLog.inPri(TAG, "AgreeConfirmation");
        Intent intent;
        if (BuildType.IS_COMMERCIAL) {
            intent = new Intent(m_Context, WISPrConfirmAgree.class);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(m_Context.getPackageName(), m_Context.getPackageName()
                    + ".debug.WISPrConfirmAgreeDebug"));
        }
        if (m_User.getAgreeDay() == null || m_User.getAgreeDay().equals("")) {
            intent.putExtra("firstBoot", true);
        }
        startActivityForResult(intent, REQCODE_CONFIRM_BACK);

        WISPrLog.outPri(TAG, "AgreeConfirmation");
    }

    /**
     * アプリバージョンアップの確認を行う
     */
    private void CheckApplicationUpgrade() {
        WISPrLog.inPri(TAG, "CheckApplicationUpgrade");

        WISPrLog.i(TAG, "古い Version " + WISPrUtility.getPrefAppVersionName(getApplicationContext()));

        // Skipped entirely when the policy update mask is ON.
        if (WISPrPolicyParameter.getWfsUpdateMask() == WISPrPolicyParameter.WFS_UPDATE_MASK.ON) {
            WISPrLog.outPri(TAG, "CheckApplicationUpgrade");
            return;
        }

        // プロファイル書き込み中なら待つ
        if (m_User.isWriteProfile()) {
            // Waits at most two 3-second sleeps, 6 seconds in total, on the calling thread (the UI
            // thread in every call here) for a profile write to finish. It continues after that
            // even if the write is still going on.
            SystemClock.sleep(3000);
            if (m_User.isWriteProfile()) {
                SystemClock.sleep(3000);
            }
        }

        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        String newVer = pref.getString("X-App-Version", "");
        WISPrLog.i(TAG, "newVer:" + newVer);
        // nowVer stays empty if the package lookup fails, and is passed to getVersion in that
        // state.
        String nowVer = "";
        try {
            nowVer = WISPrUtility.getPackageInfo(m_Context, m_Context.getPackageName(), 0).versionName;
            WISPrLog.i(TAG, "nowVer:" + nowVer);
        } catch (PackageManager.NameNotFoundException e) {
            WISPrLog.e(TAG, "onCreate", e);
        }
        // The prompt needs all of these: a stored server version, isVerUpDisplay false, an
        // installed version lower than the stored one, and isLoginVerUp not yet set. Example: if
        // getVersion gives 310 for the installed version and 320 for the stored one, the dialog
        // appears once and isLoginVerUp is set so it does not repeat.
        if ((!newVer.equals("")) && (!m_User.isVerUpDisplay())) {
            int nApp = WISPrUtility.getVersion(newVer);
            int nNow = WISPrUtility.getVersion(nowVer);
            WISPrLog.i(TAG, "nNow:" + nNow);
            WISPrLog.i(TAG, "nApp:" + nApp);
            if ((nNow < nApp) && (!m_User.isLoginVerUp())) {

                m_User.setLoginVerUp(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
                builder.setTitle(R.string.label_version_up_title);
                builder.setMessage(R.string.dl_msg_version_up);
                // OKの処理を登録
                builder.setPositiveButton(R.string.dl_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the store page. If no app handles the market scheme, the error
                            // is only logged; either way the display flag is then cleared.
                            Uri uri = Uri.parse("market://details?id=jp.co.norvemex.wispr.froyo");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        } catch (ActivityNotFoundException e) {
                            WISPrLog.e(TAG, "CheckApplicationUpgrade", e);
                        }
                        m_User.setVerUpDisplay(false);
                    }
                });
                // NOの処理を登録
                builder.setNegativeButton(R.string.dl_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_User.setVerUpDisplay(false);
                    }
                });

                builder.show();
            }
        }

        WISPrLog.outPri(TAG, "CheckApplicationUpgrade");
    }

    /**
     * Opens the agreement screen in update mode (firstBoot false, updateBoot true). When it
     * returns with data, onActivityResult runs onCreateStart again; without data, the screen
     * finishes.
     */
    private void startConfirmAgree() {
        WISPrLog.inPri(TAG, "startConfirmAgree");

        Intent i = new Intent(m_Context, WISPrConfirmAgree.class);
        i.putExtra("firstBoot", false);
        i.putExtra("updateBoot", true);
        startActivityForResult(i, REQUEST_UPDATE_CONFIRM_BACK);
        m_isConfirm = true;

        WISPrLog.outPri(TAG, "startConfirmAgree");
    }

    /**
     * Type of the dialog last built by dispAlertDialog. The OK listener reads this field, not its
     * own argument, so it reflects the latest call.
     */
    int gType = 0;

    /**
     * AlertDialog表示ルーチン
     *
     * @param message 表示するメッセージ
     * @param nType ダイアログ種別
     */
    private void dispAlertDialog(final String message, int nType) {
        WISPrLog.inPri(TAG, "dispAlertDialog");
        gType = nType;
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
        WISPrLog.i(TAG,"nType:"+nType+" Message:"+message);
        // ALERTDLG_TYPE_WARNING gets no title; every other type sets its own.
        if (nType == ALERTDLG_TYPE_ALERT) {
            builder.setTitle(getString(R.string.settingerr));
        } else if (nType == ALERTDLG_TYPE_INFO) {
            builder.setTitle(getString(R.string.information));
        } else if (nType == ALERTDLG_TYPE_ERROR) {
            builder.setTitle(getString(R.string.error));
        } else if (nType == ALERTDLG_TYPE_TO_TERMS) {
            builder.setTitle(getString(R.string.label_use_check_title));
        } else if (nType == ALERTDLG_TYPE_WARNING_WIFI) {
            builder.setTitle(getString(R.string.wifi_manage_title));
        }
        builder.setMessage(message);

        // OKの処理を登録
        String ok = m_Context.getString(R.string.dl_ok_button);
        // When isBuildVersionCodeOverQ is true, the two warning types label OK with the settings
        // text, since OK then opens settings.
        if(WISPrUtility.isBuildVersionCodeOverQ() && ((nType == ALERTDLG_TYPE_WARNING) || (nType == ALERTDLG_TYPE_WARNING_WIFI))){
            ok = m_Context.getString(R.string.dl_set);
        }
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WISPrLog.i(TAG, "dispAlertDialog OK!");

                // ERROR finishes the screen. When isBuildVersionCodeOverQ is true, WARNING opens
                // the application details settings and WARNING_WIFI the general settings, both
                // after clearing IS_DISPLAYED. Other types only close.
                if (gType == ALERTDLG_TYPE_ERROR) {
                    finish();
                } else if(WISPrUtility.isBuildVersionCodeOverQ()){
                    if (gType == ALERTDLG_TYPE_WARNING) {
                        // アプリ詳細設定画面を表示
                        savePrefIsDisplayed(false);

                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse(PACKAGE_URI + m_Context.getPackageName()));
                        startActivity(intent);
                    }else if(gType == ALERTDLG_TYPE_WARNING_WIFI){
                        // 設定画面を表示
                        savePrefIsDisplayed(false);
                        Intent intent = new Intent("android.settings.SETTINGS");
                        startActivity(intent);
                    }
                }
                WISPrSuggestionManager.getInstance(m_Context).log(m_Context);
            }
        });
        // The three types whose OK leads somewhere cannot be dismissed with back or an outside
        // tap.
        if (nType == ALERTDLG_TYPE_ERROR || nType == ALERTDLG_TYPE_WARNING || nType == ALERTDLG_TYPE_WARNING_WIFI) {
            builder.setCancelable(false);
        } else {
            builder.setCancelable(true);
        }
        if (null != m_AlertDialog && m_AlertDialog.isShowing()) {
            m_AlertDialog.dismiss();
        }
        m_AlertDialog = builder.create();
        m_AlertDialog.show();

        WISPrLog.outPri(TAG, "dispAlertDialog");

    }

    /**
     * @brief WiFi接続profile作成
     *
     * @param settings WISPr settings(USAGE_SETTINGS)
     */
    private void createProfile(int settings) {
        WISPrLog.inPri(TAG, "createProfile settings = " + settings);

        // A 0002 profile is written only when isEapSimDev is true; other values are logged and
        // ignored.
        switch (settings) {
            case USAGE_SETTINGS_0000SB:
                m_Scan.setProfile("0000softbank");
                break;
            // 0002softbank ログイン
            case USAGE_SETTINGS_0002SB:
                if (WISPrUtility.isEapSimDev()) {
                    m_Scan.setProfile("0002softbank");
                } else {
                    WISPrLog.inPri(TAG, "connectProfile invalid settings:" + settings);
                }
                break;
            default:
                WISPrLog.inPri(TAG, "connectProfile invalid settings:" + settings);
                break;
        }

        WISPrLog.outPri(TAG, "createProfile");
    }

    /**
     * @brief WiFi接続profileで接続
     *
     * 0002softbankで接続できない場合は0000softbankで接続を試みる
     *
     * @param settings WISPr WiFi settings
     * @return 接続成功:true
     */
    private boolean connectProfile(int settings) {
        WISPrLog.inPri(TAG, "connectProfile settings = " + settings);

        String ssid = null;
        boolean result = false;

        // Maps settings to an SSID. 0002 without isEapSimDev, and any other value, leave it null,
        // and the method then returns false without trying.
        switch (settings) {
            case USAGE_SETTINGS_0000SB:
                ssid = "0000softbank";
                break;
            // 0002softbank
            case USAGE_SETTINGS_0002SB:
                if (WISPrUtility.isEapSimDev()) {
                    ssid = "0002softbank";
                }
                break;
            default:
                ssid = null;
                WISPrLog.d(TAG, "connectProfile invalid settings = " + settings);
                break;
        }

        if (null != ssid) {
            result = connectProfile(ssid);
            // 0002softbank -> 0000softbank
            if (!result && "0002softbank".equals(ssid)) {
                // A failed 0002 connection falls back to 0000. Example: settings 4 with
                // isEapSimDev true and no 0002 access point found tries 0000 and returns that
                // result.
                result = connectProfile("0000softbank");
            }
        }

        WISPrLog.outPri(TAG, "connectProfile settings = " + settings + " result = " + result);
        return result;
    }

    /**
     * @brief WiFi接続profileで接続
     *
     * @param ssid connecting SSID
     * @return 接続成功:true
     */
    private boolean connectProfile(String ssid) {
        WISPrLog.inPri(TAG, "connectProfile essid = " + ssid);

        // Connects only if a scan finds the SSID; otherwise returns false.
        boolean isFound = m_Scan.findAP(ssid);
        WISPrLog.d(TAG, "connectProfile " + ssid + " isFound"  + " = " + isFound);
        boolean result = false;
        if (isFound) {
            result = m_Scan.connectNetwork(ssid);
        }
        WISPrLog.outPri(TAG, "connectProfile essid:" + ssid + " result = " + result);
        return result;
    }

    /**
     * Marks the request as coming from the UI and asks the service to start login.
     */
    private void sendStartLoginRequest() {
        WISPrLog.inPri(TAG, "sendStartLoginRequest");

        Intent i = new Intent(m_Context, WISPrService.class);
        i.putExtra("caller_key", "UI");
        i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGIN);
        StartService.startService(m_Context, i);

        WISPrLog.outPri(TAG, "sendStartLoginRequest");
    }

    /**
     * Asks the service, marked as coming from the UI, to run its WSSR_DEFACTNETWORK_INIT step
     * before profiles are written.
     */
    private void InitDefactNetWork() {
        Intent intent = new Intent(m_Context, WISPrService.class);
        intent.putExtra("caller_key", "UI");
        intent.putExtra("WisprServiceStartReason", WISPrService.WSSR_DEFACTNETWORK_INIT);
        StartService.startService(m_Context, intent);
    }

    /**
     * Started instead of direct profile work: when isUseWISPrScan is 0 and the Q check is false,
     * or when Wi-Fi is off after the agreement result.
     */
    private void startWifiStateService() {
        WISPrLog.i(TAG, "Wi-Fiサービス起動");
        Intent intent = new Intent(m_Context, WiFiStateService.class);
        StartService.startService(m_Context, intent);
    }

    /**
     * Mirrors createProfile: the 0002 profile is deleted only when isEapSimDev is true, and other
     * values do nothing.
     */
    private void deleteProfile(int settings) {
        WISPrLog.inPri(TAG, "deleteProfile " + settings);

        switch (settings) {
            case USAGE_SETTINGS_0000SB:
                m_Scan.deleteProfile("0000softbank");
                break;
            // 0002softbank
            case USAGE_SETTINGS_0002SB:
                if (WISPrUtility.isEapSimDev()) {
                    m_Scan.deleteProfile("0002softbank");
                }
                break;
            default:
                break;
        }
        WISPrLog.outPri(TAG, "deleteProfile");
    }

    /**
     * Continues the flows started with startActivityForResult, dispatching on the request code.
     * Results for other codes are only logged.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        super.onActivityResult(reqCode, resultCode, intent);
        WISPrLog.inPub(TAG, "onActivityResult,  reqCode : " + reqCode + ", resultCode : " + resultCode);

        if (reqCode == REQCODE_PASSWORD) {

            WISPrLog.i(TAG, "REQCODE_PASSWORD");
            // Any return from the password screen clears NEED_SHOWING_SWS_SETTING, so onStart does
            // not open the ID screen again straight away; onPause sets it back.
            setNeedShowingSwsSetting(false);

            displayEnteredPassWord();//画面表示切り替え
            // Without both ID and password, the 0000 setting and auto login are turned off.
            if (!m_User.hasSwsLoginId()) {
                m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
                m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
            }
            if (resultCode == WISPrSwsSettingActivity.RESULT_DIALOG_DISP) {
                Toast.makeText(m_Context, R.string.ToastPasswordErrorClear, Toast.LENGTH_LONG).show();
            }

            // The branches below need result data; a null intent skips them.
            if (intent != null) {
                // ログイン操作をキャンセルした場合
                if (resultCode == WISPrSwsSettingActivity.RESULT_UNAPPROVE_PASS_CANCEL) {
                    WISPrLog.i(TAG, m_Settings + " cancel");
                    changeListWISPrItems(m_Settings);//設定初期化
                    savePrefIsDisplayed(false);
                }

                else if (m_0000SBSwOn && (!WISPrService.isRunningForeground())) {
                    // Login starts only when the 0000 switch is on and the service is not already
                    // in the foreground.
                    WISPrLog.i(TAG, "start login");
                    savePrefIsDisplayed(false);

                    //ログイン試行
                    if(!WISPrUtility.isBuildVersionCodeOverQ() && m_WifiManager.isWifiEnabled()){
                        startLogin(m_Settings);
                    }else{
                        sendStarRequest();
                    }
                    if(!WISPrUtility.isBuildVersionCodeOverQ()){
                        wifiStateChangeOn();
                    }
                }

            }

            WISPrSuggestionManager.getInstance(m_Context).log(m_Context);

        } else if (reqCode == REQCODE_SWSID) {
            WISPrLog.i(TAG, "REQCODE_SWSID");
            setNeedShowingSwsSetting(false);

            // When isBuildVersionCodeOverQ is true, the 0000 setting is saved on and, for a 0000
            // toggle, added as a suggestion before the service starts. Otherwise login runs
            // directly when Wi-Fi is on, the service is started when it is off, and Wi-Fi is then
            // turned on.
            if (resultCode == WISPrSwsSettingActivity.RESULT_NO_SETTING_ID_NORMAL) {
                WISPrLog.i(TAG, "RESULT_NO_SETTING_ID_NORMAL");
                if (m_0000SBSwOn && (!WISPrService.isRunningForeground())) {
                    WISPrLog.i(TAG, "start login");
                    savePrefIsDisplayed(false);
                    if(!WISPrUtility.isBuildVersionCodeOverQ()){
                        if(m_WifiManager.isWifiEnabled()){
                            startLogin(m_Settings);//ログイン
                        }else{
                            sendStarRequest();
                        }
                        wifiStateChangeOn();
                    }else{
                        m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_ON);
                        if(m_Settings == USAGE_SETTINGS_0000SB){
                            m_Scan.addNetworkSuggestionList("0000softbank"); //API29以上のときに0000SBのプロファイルを登録
                        }
                        sendStarRequest();
                    }

                }
            } else if (resultCode == WISPrSwsSettingActivity.RESULT_PUSH_LIST_NORMAL) {
                WISPrLog.i(TAG, "RESULT_PUSH_LIST_NORMAL");
                showSuccessSettingIdDialog(m_Context);
            } else if(resultCode == WISPrSwsSettingActivity.RESULT_NO_SETTING_ID_CANCEL && !m_User.hasSwsLoginId()){
                WISPrLog.i(TAG, "RESULT_NO_SETTING_ID_CANCEL or RESULT_PUSH_LIST_CANCEL");
                StartLogoff(WISPrService.WSSR_DELETE_PROFILE_ALL);
                changeListWISPrItems(USAGE_SETTINGS_ALL);
            // ユーザがパーミッションを設定していなかった場合
            } else if (resultCode == WISPrSwsSettingActivity.RESULT_PERMISSION_NEVER_DENIED || resultCode == WISPrSwsSettingActivity.RESULT_PERMISSION_DENIED) {
                WISPrLog.i(TAG, "not have permissions tel or location");
                savePrefIsDisplayed(false);

                // NEVER_DENIED shows the rationale dialog, which leads to app settings; DENIED
                // shows a warning. In both cases the 0000 switch is reset, its profile deleted if
                // unused, the ESSID and credentials cleared, and the service logged off.
                if (resultCode == WISPrSwsSettingActivity.RESULT_PERMISSION_NEVER_DENIED) {
                    showRequestPermissionRationaleDialog();
                } else if (resultCode == WISPrSwsSettingActivity.RESULT_PERMISSION_DENIED) {
                    if(WISPrUtility.isBuildVersionCodeOverQ()){
                        dispAlertDialog(m_Context.getString(R.string.Warning_CannotUseApp_ForOverQ), ALERTDLG_TYPE_WARNING);
                    } else {
                        dispAlertDialog(m_Context.getString(R.string.Warning_CannotUseApp), ALERTDLG_TYPE_WARNING);
                    }
                }

                changeListWISPrItems(USAGE_SETTINGS_ALL);
                deleteProfileForWISPrSettings();
                WISPrService.setLoginedESSID("", m_Context);
                m_User.resetSwsIdPassword();

                // パーミッションOFF時に通信サービスを停止する。
                Intent i = new Intent(m_Context, WISPrService.class);
                i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
                StartService.startService(m_Context, i);
            }

            // The ID row text is refreshed for every REQCODE_SWSID result.
            displaySwsSetting();

        } else if (reqCode == REQCODE_CONFIRM_BACK) {
            WISPrLog.i(TAG, "REQCODE_CONFIRM_BACK");
            // Coming back from the agreement screen re-enables the ID screen prompt in onStart.
            setNeedShowingSwsSetting(true);

            // RESULT_OK finishes and sends the task to the back. RESULTCODE_CONFIRM_FROM_MENU
            // keeps the screen and sets up 0002. Any other result finishes.
            if (resultCode == Activity.RESULT_OK) {
                WISPrLog.i(TAG, "resultCode == RESULT_OK");
                finish();
                moveTaskToBack(true);
            } else if (resultCode == RESULTCODE_CONFIRM_FROM_MENU) {
                WISPrLog.i(TAG, "resultCode == RESULTCODE_CONFIRM_FROM_MENU");

                SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("FIRST_BOOT", false);
                edit.commit();

                // Sets up 0002 the same way the 0002 toggle does: a suggestion when the Q check
                // holds, WiFiStateService when the O check is false and Wi-Fi is off, and
                // otherwise a direct profile.
                if(WISPrUtility.isBuildVersionCodeOverQ()){
                    m_Scan.addNetworkSuggestionList("0002softbank");
                }
                else if((!WISPrUtility.isBuildVersionCodeOverO()) && (!m_WifiManager.isWifiEnabled())){
                    startWifiStateService();
                }else{
                    WISPrLog.d(TAG, "createProfile USAGE_SETTINGS_0002SB");
                    m_Scan.create0002SoftBankProfile();//0002softbankプロファイル登録
                }
            } else {
                finish();
            }
        } else if (reqCode == REQUEST_UPDATE_CONFIRM_BACK) {
            setNeedShowingSwsSetting(true);
            if (intent != null) {
                // The agreement screen returns a boolean array under key.checkConfigStatus; its
                // first element is the agreement state. That state is saved before onCreateStart
                // runs again.
                boolean[] flg = intent.getExtras().getBooleanArray("key.checkConfigStatus");
                boolean swsIsAgree = flg[0];
                WISPrLog.i(TAG, "swsIsAgree:" + swsIsAgree);
                saveConfigIsAgree(swsIsAgree);

                onCreateStart();
            } else {
                finish();
            }
        }

        WISPrLog.outPub(TAG, "onActivityResult");
    }


    /***********************************************************
     *      アダプタ関連
     ***********************************************************/
    /**
     * リストアイテムの設定
     * @param list リスト
     * @param id アイテムのID
     * @param loginAndDescList { タイトル , 説明行 }
     * @param type アイテムの種別
     * @param isSelected チェックボックスの状態
     * @param isEnable 選択可能かどうか
     */
    private void setListItem(ArrayList<Object> list, int id, String[] loginAndDescList, int type, boolean isSelected, boolean isEnable) {
        // loginAndDescList must hold at least two entries: the title, then the description.
        list.add(new CustomListItem(id, loginAndDescList[0], loginAndDescList[1], type, isSelected, isEnable));
    }

    /**
     * リストアイテムの選択状態を変更する
     * @param id Id
     * @param isSelected 選択状態
     * @param listIndex リストインデックス
     */
    private void changeListItemSelected(int id, boolean isSelected, int listIndex) {
        WISPrLog.inPri(TAG, "changeListItemSelected");
        if (m_LoginAdapter != null) {
            WISPrLog.i(TAG, "LoginAdapter != null");
            // The item is found by id and updated. getView then rebinds the existing child view at
            // listIndex, so the switch shows the change without replacing the adapter.
            CustomListItem item = (CustomListItem) m_LoginAdapter.getItemFromId(id);
            item.setSelected(isSelected);
            if (m_ListView != null) {
                WISPrLog.i(TAG, "listView != null");
                View view = m_ListView.getChildAt(listIndex);
                m_ListView.getAdapter().getView(listIndex, view, m_ListView);
            }
        }
        WISPrLog.outPri(TAG, "changeListItemSelected");
    }

    /**
     * Rows are handled by position: the two switch rows toggle their Switch view, and the login ID
     * row opens the ID screen with REQCODE_SWSID.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            switch (position) {
                case USE_0002SB_LIST_NUMBER:
                case USE_0000SB_LIST_NUMBER:
                    Switch _switch = v.findViewById(R.id.configSwitch);
                    _switch.toggle();
                    break;
                case LOGIN_ID_LIST_NUMBER://IDとパスワードの設定画面を表示
                    Intent intent = new Intent(getApplicationContext(), WISPrSwsSettingActivity.class);
                    intent.putExtra("LAUNCH_TYPE", WISPrSwsSettingActivity.LAUNCH_TYPE_NORMAL);
                    intent.putExtra("LAUNCH_FACTOR", WISPrSwsSettingActivity.LAUNCH_FACTOR_PUSH_LIST);
                    startActivityForResult(intent, REQCODE_SWSID);
                    break;
            }
        }
    };

    /**
     * パスワード入力後の表示の設定
     */
    public void displayEnteredPassWord() {
        WISPrLog.inPri(TAG, "displayEnteredPassWord");

        if (m_LoginAdapter != null) {
            // Sets the login ID row text to set or not set, then rebinds that row in place.
            // Without an adapter it only logs.
            String contentsMessage = getLoginIDContentsMessage();

            CustomListItem item = (CustomListItem) m_LoginAdapter.getItemFromId(LOGIN_ID_LIST_ID);
            item.setContents(contentsMessage);

            View view = m_ListView.getChildAt(LOGIN_ID_LIST_NUMBER);
            m_ListView.getAdapter().getView(LOGIN_ID_LIST_NUMBER, view, m_ListView);
        } else {
            WISPrLog.d(TAG, "displayEnteredPassWord LoginAdapter is null.");
        }

        WISPrLog.outPri(TAG, "displayEnteredPassWord");
    }

    // ID・パスワード設定状態の表示を更新する
    private void displaySwsSetting(){
        WISPrLog.inPri(TAG, "displaySwsSetting");

        // Same refresh as displayEnteredPassWord, used after ID screen results and on return to
        // this screen in onResume.
        if (m_LoginAdapter != null) {
            String contentsMessage = getLoginIDContentsMessage();

            CustomListItem item = (CustomListItem) m_LoginAdapter.getItemFromId(LOGIN_ID_LIST_ID);
            item.setContents(contentsMessage);

            View view = m_ListView.getChildAt(LOGIN_ID_LIST_NUMBER);
            m_ListView.getAdapter().getView(LOGIN_ID_LIST_NUMBER, view, m_ListView);
        } else {
            WISPrLog.d(TAG, "displaySwsSetting LoginAdapter is null.");
        }

        WISPrLog.outPri(TAG, "displaySwsSetting");
    }

    /**
     * Picks the set or not-set text from hasSwsLoginId.
     */
    private String getLoginIDContentsMessage(){
        WISPrLog.inPri(TAG, "getLoginIDContentsMessage");

        String contentsMessage;
        if (m_User.hasSwsLoginId()) {
            contentsMessage = getString(R.string.loginID_set);
        } else {
            contentsMessage = getString(R.string.loginID_not_set);
        }

        WISPrLog.outPri(TAG, "getLoginIDContentsMessage contentsMessage = " + contentsMessage);
        return contentsMessage;
    }

    /**
     * 約款同意の保存
     * @param swsIsAgree 同意状態
     */
    private void saveConfigIsAgree(boolean swsIsAgree) {

        WISPrLog.inPub(TAG, "saveConfigIsAgree");
        // A false value leaves the stored agreement unchanged. A true value records the current
        // time only if no date exists, so the first agreement date is kept.
        if (swsIsAgree) {
            //同意日時が未設定の場合は現在時刻を記録
            if (m_User.getAgreeDay() == null || m_User.getAgreeDay().equals(""))
                m_User.setAgreeDay(WISPrUtility.getCurrentTime("yyyyMMddHHmmss"));
            m_User.setAgreeCheck(WISPrUser.CHECK_AGREE);
        }
        WISPrLog.outPub(TAG, "saveConfigIsAgree");
    }

    /***********************************************************
     *      SWS 連携関連
     ***********************************************************/

    /**
     * 0000softbankのリスト項目を未選択にして設定を保存する
     */
    private void setSwsBbOff() {
        // Works only once the list exists. It clears the flag and the row item, then saves through
        // select0001SBSwitchOkSaveConfig, which also resets the login ID to the phone number and
        // turns auto login off. The row view is not rebound here; the receiver calls
        // changeListItemSelected afterwards for that.
        if (m_LoginAdapter != null) {
            m_0000SBSwOn = false;
            CustomListItem item = (CustomListItem) m_LoginAdapter.getItemFromId(USE_0000SB_LIST_ID);
            item.setSelected(false);

            select0001SBSwitchOkSaveConfig();
        } else {
            WISPrLog.d(TAG, "setSwsBbOff nop LoginAdapter is null.");
        }
    }

    private void set0002softbankOff() {
        WISPrLog.inPri(TAG, "set0002softbankOff()");

        // Same as setSwsBbOff, but for 0002, saving through select0002SBSwitchOkSaveConfig.
        if (m_LoginAdapter != null) {
            m_0002SBSwOn = false;
            CustomListItem item = (CustomListItem) m_LoginAdapter.getItemFromId(USE_0002SB_LIST_ID);
            item.setSelected(false);

            select0002SBSwitchOkSaveConfig();
        } else {
            WISPrLog.d(TAG, "set0002softbankOff LoginAdapter is null.");
        }

        WISPrLog.outPri(TAG, "set0002softbankOff()");
    }


    /**
     * @brief パーミッションリクエスト
     *
     * 要求するパーミッションがない場合、位置情報の常時許可がなければ警告を表示する
     */
    private void requestPermissions(int permissionKinds) {
        WISPrLog.inPri(TAG, "requestPermissions requestCode = " + permissionKinds);

        // permissionKinds is passed as the request code; onRequestPermissionsResult handles
        // REQCODE_PASSWORD and 1 differently.
        String[] permissions = WISPrUtility.getPermissionArray(getApplicationContext());
        if(permissions != null && permissions.length > 0){

            // The counter goes up only when a request is actually sent.
            if (WISPrUtility.isBuildVersionCodeOverM()) {
                m_PermissionCount++;
                requestPermissions(permissions, permissionKinds);
            }
        } else {
            // With nothing left to ask, builds where isBuildVersionCodeOverR holds still need
            // always-allow location. Without it, the same cleanup as for a denied permission runs.
            if (WISPrUtility.isBuildVersionCodeOverR() && !WISPrUtility.isAlwaysAllowLocation(m_Context)){
                WISPrLog.i(TAG, "not have permissions Allways allow location");
                savePrefIsDisplayed(false);
                dispAlertDialog(m_Context.getString(R.string.Warning_CannotUseApp_ForOverQ), ALERTDLG_TYPE_WARNING);

                // WISPr項目の未設定状態の設定
                changeListWISPrItems(USAGE_SETTINGS_ALL);
                // プロファイルの削除
                deleteProfileForWISPrSettings();

                WISPrService.setLoginedESSID("", m_Context);
            }
        }

        WISPrLog.outPri(TAG, "requestPermissions m_PermissionCount = " + m_PermissionCount);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        WISPrLog.inPub(TAG,"onRequestPermissionsResult requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WISPrLog.i(TAG, "onRequestPermissionsResult hasPermission = " + m_HasPermission);

        // Each answer lowers the counter, and processing waits for the last one. The result arrays
        // are not read; only canContinueAppForPermission decides.
        m_PermissionCount--;
        WISPrLog.d(TAG,"m_PermissionCount = " + m_PermissionCount);
        // 未応答のリクエストが残っていれば待つ
        if (m_PermissionCount > 0) {
            return;
        }

        if(WISPrUtility.canContinueAppForPermission(m_Context))
        {
            WISPrLog.i(TAG, "have permissions tel or location");
            // REQCODE_PASSWORD came from the login chain: the login ID is seeded with the phone
            // number if empty, then the credential check runs. Code 1 came from onStart and
            // restarts the service when the 0000 switch is on.
            if (requestCode == REQCODE_PASSWORD) {
                WISPrLog.i(TAG,"m_User.getLoginID().isEmpty() = " + m_User.getLoginID().isEmpty());
                if (m_User.getLoginID().isEmpty()) {
                    m_User.setLoginID(WISPrUtility.getTelephoneNumber(m_Context));
                }
                startLoginWithSWSIDCheck();

            } else if (requestCode == 1 && m_0000SBSwOn) {
                Intent i = new Intent(m_Context, WISPrService.class);
                i.putExtra("WisprServiceStartReason", WISPrService.WSSR_RESTART);
                StartService.startService(m_Context, i);
            }
        } else {
            // Denied: IS_DISPLAYED is cleared, a warning is shown, the 0000 switch is reset, an
            // unused 0000 profile is removed and the logged-in ESSID is cleared.
            WISPrLog.i(TAG, "not have permissions tel or location");
            savePrefIsDisplayed(false);

            if(WISPrUtility.isBuildVersionCodeOverQ()){
                dispAlertDialog(m_Context.getString(R.string.Warning_CannotUseApp_ForOverQ), ALERTDLG_TYPE_WARNING);
            } else {
                dispAlertDialog(m_Context.getString(R.string.Warning_CannotUseApp), ALERTDLG_TYPE_WARNING);
            }

            // WISPr項目の未設定状態の設定
            changeListWISPrItems(USAGE_SETTINGS_ALL);
            // プロファイルの削除
            deleteProfileForWISPrSettings();

            WISPrService.setLoginedESSID("", m_Context);
        }
        // When m_HasPermission is set, the app version is stored and onCreateStart runs again.
        if(m_HasPermission){
            WISPrUtility.setPrefAppVersionName(getApplicationContext());
            onCreateStart();
        }

        WISPrLog.outPub(TAG,"onRequestPermissionsResult");

    }

    private boolean isCallFromConfirmNotification(Intent intent) {
        // False for a null intent or when the extra is missing.
        return ((intent != null) && intent.getBooleanExtra(CALL_FROM_CONFIRM_AGREE, false));
    }

    /**
     * Writes IS_DISPLAYED, which prepareConfiguration reads to detect an unfinished toggle; commit
     * makes the write synchronous.
     */
    private void savePrefIsDisplayed(boolean isDisplayed) {
        WISPrLog.inPri(TAG,"savePrefIsDisplayed");

        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("IS_DISPLAYED", isDisplayed);
        edit.commit();

        WISPrLog.outPri(TAG,"savePrefIsDisplayed");
    }

    /**
     * Writes USAGE_SETTINGS, which prepareConfiguration reads together with IS_DISPLAYED.
     */
    private void saveUsageSettings(int usage) {
        WISPrLog.inPri(TAG, "saveUsageSettings");

        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("USAGE_SETTINGS", usage);
        edit.commit();

        WISPrLog.outPri(TAG, "saveUsageSettings");
    }

    /**
     * WISPr項目のプロファイル削除
     */
    private void deleteProfileForWISPrSettings() {
        WISPrLog.inPri(TAG, "deleteProfileForWISPrSettings");
        // Deletes the 0000 profile only when the saved setting is off, so callers turn the setting
        // off first.
        if(m_User.isUse0000SBWifiSpot() == false){
            m_Scan.deleteProfile("0000softbank");
        }
        WISPrLog.outPri(TAG, "deleteProfileForWISPrSettings");
    }

    /**
     * スイッチ状態をユーザ設定に合わせる
     */
    private void consistentSwOn(){
        WISPrLog.inPri(TAG, "consistentSwOn");
        // Makes the static flags match WISPrUser; onResume then updates the rows to match.
        m_0002SBSwOn = m_User.isUse0002SBWifiSpot();
        m_0000SBSwOn = m_User.isUse0000SBWifiSpot();
        WISPrLog.outPri(TAG, "consistentSwOn");
    }

    /**
     * ID設定画面を表示する必要があるかを取得する
     */
    private boolean getNeedShowingSwsSetting() {
        WISPrLog.inPri(TAG, "getNeedShowingSwsSetting");

        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        // Defaults to true when never written, so the first qualifying onStart shows the ID
        // screen.
        boolean rtVal = pref.getBoolean("NEED_SHOWING_SWS_SETTING", true);

        WISPrLog.outPri(TAG, "getNeedShowingSwsSetting needShowing = " + rtVal);
        return rtVal;
    }

    /**
     * Cleared after an ID or password screen result; set after an agreement result and in onPause.
     */
    private void setNeedShowingSwsSetting(boolean needShowing) {
        WISPrLog.inPri(TAG, "setNeedShowingSwsSetting needShowing = " + needShowing);

        SharedPreferences pref = m_Context.getSharedPreferences("profile", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("NEED_SHOWING_SWS_SETTING", needShowing);
        edit.commit();

        WISPrLog.outPri(TAG, "setNeedShowingSwsSetting");
    }

    /**
     * Shown when the ID screen opened from the list returns normally. It is built and shown
     * directly, so it is not tracked in m_AlertDialog and other dialogs do not dismiss it.
     */
    private void showSuccessSettingIdDialog(Context context) {
        WISPrLog.inPri(TAG, "showSuccessSettingIdDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.sws_id_setting_success));
        builder.setPositiveButton(context.getString(R.string.sws_id_setting_dialog_ok), null);
        builder.setCancelable(false);
        builder.show();

        WISPrLog.outPri(TAG, "showSuccessSettingIdDialog");
    }

    /**
     * Logged in: the service is asked to log off. Not logged in but running: the service is
     * stopped directly. Otherwise nothing happens.
     */
    private void stopService() {
        WISPrLog.inPri(TAG, "stopService");
        if (WISPrService.isLogined(m_Context)) {
            WISPrLog.i(TAG, "logoff");
            Intent i = new Intent(m_Context, WISPrService.class);
            i.putExtra("WisprServiceStartReason", WISPrService.WSSR_START_LOGOFF);
            StartService.startService(m_Context, i);
        } else if (WISPrService.isServiceRunning()) {
            WISPrLog.i(TAG, "stop WISPrService");
            stopService(new Intent(m_Context, WISPrService.class));
        }
        WISPrLog.outPri(TAG, "stopService");
    }

    /**
     * @brief SIM が変わったかを判定する
     *
     * @return SIM が変わっていれば true
     */
    private boolean isChangedSim() {
        WISPrLog.inPri(TAG, "isChangedSim");

        // Mirrors the two checks in CheckTelephoneNumber, so that onResume runs onCreateStart
        // again, where CheckTelephoneNumber does the cleanup. Example: a login ID equal to the
        // phone number with a SIM present gives false.
        String loginId = WISPrUser.getInstance(m_Context).getLoginID();
        String telNumber = WISPrUtility.getTelephoneNumber(m_Context);
        boolean isChangedSim = false;
        // SIM カードが取得できない場合は 変更ありとする
        if (!WISPrUtility.isSimCheck(m_Context)) {
            isChangedSim = true;
        }
        // 電話の権限があり、UserID が電話番号と異なれば 変更ありとする
        else if (!loginId.isEmpty() && WISPrUtility.isAllowPhonePermission(m_Context) && !loginId.equals(telNumber)) {
            isChangedSim = true;
        }

        WISPrLog.outPri(TAG, "isChangedSim result = " + isChangedSim);
        return isChangedSim;
    }

    /**
     * Inflates the layout, refreshes the shared helpers and resets the static flags. It then runs
     * the update check and either the update agreement screen or onCreateStart. Until
     * onCreateStart runs there is no list adapter, so the adapter-dependent helpers do nothing.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        WISPrLog.inPub(TAG, "onCreateView");

        m_RootView = inflater.inflate(R.layout.fragment_settings, container, false);

        m_IsNULLSavedInstance = (savedInstanceState == null);
        m_Scan = new WISPrScan(m_Context);
        m_WifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        m_User = WISPrUser.getInstance(m_Context);
        // Reset so a new view reloads the switch flags and does not treat its first onResume as a
        // return from another screen.
        m_back_activity = false;
        m_InitUserData = false;

        //check after(or at a time) APP_update
        String nowVer = WISPrUtility.getAppVersionName(m_Context);
        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);

        int nNow = WISPrUtility.getVersion(nowVer);
        // When the stored numeric version is below the installed one: if the stored value is at
        // most 230, SHOW_CONFIRMAGREE is cleared; then the stored version is updated, so this runs
        // once per update.
        if (WISPrUtility.getPrefAppVersionName(getApplicationContext()) < nNow) {
            if (WISPrUtility.getPrefAppVersionName(getApplicationContext()) <= 230) {
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("SHOW_CONFIRMAGREE", false);
                edit.commit();
            }
            WISPrUtility.setPrefAppVersionName(getApplicationContext());
        }
        boolean agree_update = pref.getBoolean("SHOW_CONFIRMAGREE", false);

        prepareConfiguration();

        // 同意済みでアップデート後の同意確認が未表示なら同意画面を表示する
        if (!agree_update && m_User.isAgreeCheck()) {
            startConfirmAgree();
        } else {
            onCreateStart();
        }

        WISPrLog.outPub(TAG, "onCreateView");

        return m_RootView;
    }

    @Override
    public void onResume() {
        WISPrLog.inPub(TAG, "onResume");
        super.onResume();
        SharedPreferences pref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        boolean isFirstBoot = pref.getBoolean("FIRST_BOOT", true);
        // onCreateStart runs again in two cases: everything needed is granted but start-up has not
        // completed yet, or FIRST_BOOT is false and isChangedSim reports a SIM or number change.
        if ((WISPrUtility.canContinueAppForPermission(getApplicationContext()) &&
                WISPrUtility.canWifiManage(m_Context) && m_User.isAgreeCheck() &&
                m_isFirstCreate) || (!isFirstBoot && isChangedSim()))
        {
            onCreateStart();
        }
        // 他画面から戻ってきたときは表示をユーザ設定に合わせる
        if(m_back_activity == true) {
            consistentSwOn();
            changeListItemSelected(USE_0000SB_LIST_ID, m_User.isUse0000SBWifiSpot(), USE_0000SB_LIST_NUMBER);
            changeListItemSelected(USE_0002SB_LIST_ID, m_User.isUse0002SBWifiSpot(), USE_0002SB_LIST_NUMBER);
            displaySwsSetting();
        }
        m_back_activity = false;

        // Performs the ID screen launch that onStart put off, if the need flag is still set; the
        // request flag is cleared either way.
        if(m_IsLaunch_SwsIdSettings && getNeedShowingSwsSetting()) {
            WISPrLog.d(TAG, "NeedShowing WISPrSwsSettingActivity");
            Intent intent = new Intent(getApplicationContext(), WISPrSwsSettingActivity.class);
            intent.putExtra("LAUNCH_TYPE", WISPrSwsSettingActivity.LAUNCH_TYPE_NO_SETTING_ID);
            intent.putExtra("LAUNCH_FACTOR", WISPrSwsSettingActivity.LAUNCH_FACTOR_BOOT_APP);
            startActivityForResult(intent, REQCODE_SWSID);
        }
        m_IsLaunch_SwsIdSettings = false;
        WISPrLog.outPub(TAG, "onResume");
    }

    @Override
    public void onAttach(Context context) {
        WISPrLog.inPub(TAG, "onAttach");
        super.onAttach(context);

        WISPrLog.outPub(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        WISPrLog.inPub(TAG, "onDetach");
        super.onDetach();
        WISPrLog.outPub(TAG, "onDetach");
    }

    @Override
    public void onPause() {
        WISPrLog.inPub(TAG, "onPause");
        super.onPause();
        // Marks that the screen was left, so onResume resyncs the switches.
        m_back_activity = true;

        setNeedShowingSwsSetting(true);//WISPrSwsSettingActivity表示フラグをON
        WISPrLog.outPub(TAG, "onPause");
    }

    @Override
    public void onStop() {
        WISPrLog.inPub(TAG, "onStop");
        super.onStop();
        WISPrLog.outPub(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        WISPrLog.inPub(TAG, "onDestroy");
        // Unregisters under the same owner check used for registration, and clears the field so it
        // is never unregistered twice.
        if(WISPrUtility.isOwner(getContext())) {
            if(m_Receiver != null){
                m_Context.unregisterReceiver(m_Receiver);
                m_Receiver = null;
            }
        }
        super.onDestroy();
        WISPrLog.outPub(TAG, "onDestroy");
    }



    /**
     * Handles login results from WISPrService while registered; a missing result extra counts as
     * EX_LOGIN_FAILED.
     */
    private class LoginResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WISPrLog.inPub(TAG, "LoginResultReceiver:onReceive");

            if (intent.getAction().equals("WisprServiceAction")) {
                int loginResult = intent.getIntExtra("WSA_EX_LOGINRESULTS", WISPrService.EX_LOGIN_FAILED);
                switch(loginResult) {
                    case WISPrService.EX_LOGIN_SUCCESS_SB:
                        Toast.makeText(m_Context, R.string.MsgLoginSuccess, Toast.LENGTH_LONG).show();
                        break;

                    case WISPrService.EX_LOGIN_WRONG_PASSWORD:
                        // 認証失敗時はID・パスワードをリセットして入力画面を表示
                        displayEnteredPassWord();
                        setSwsBbOff();//0000SBのスイッチOFF
                        // The service is stopped directly if it is in the foreground, then the
                        // 0000 row is redrawn as off. When isBuildVersionCodeOverQ is true, the
                        // 0000 profile is removed, since setSwsBbOff has already saved the setting
                        // off.
                        if (WISPrService.isRunningForeground()) {
                            WISPrLog.i(TAG, "stop WISPrService");
                            Intent i = new Intent(m_Context, WISPrService.class);
                            stopService(i);
                        }
                        changeListItemSelected(USE_0000SB_LIST_ID, false, USE_0000SB_LIST_NUMBER);
                        if(WISPrUtility.isBuildVersionCodeOverQ()){
                            deleteProfileForWISPrSettings();
                        }
                        m_User.resetSwsIdPassword();

                        // Credentials are reset before the password screen opens; its result
                        // returns under REQCODE_PASSWORD.
                        Intent si = new Intent(getApplicationContext(), WISPrSwsSettingActivity.class);
                        si.putExtra("LAUNCH_TYPE", WISPrSwsSettingActivity.LAUNCH_TYPE_PASSERROR);
                        si.putExtra("LAUNCH_FACTOR", WISPrSwsSettingActivity.LAUNCH_FACTOR_UNAPPROVE_PASS);
                        startActivityForResult(si, REQCODE_PASSWORD);

                        break;

                    case WISPrService.EX_LOGIN_FAILED:
                        dispAlertDialog(getString(R.string.MsgLoginFailed), ALERTDLG_TYPE_INFO);
                        break;

                    default:
                        break;
                }
                WISPrLog.i(TAG, " WISPrService.ACTION");

            }
            WISPrLog.i(TAG, " Other ACTION" + intent.getAction());
            WISPrLog.outPub(TAG, "onReceive");
        }
    }



}
