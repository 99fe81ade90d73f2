package jp.co.norvemex.wispr.froyo;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvemex.wispr.froyo.ApCollect.WifiApCollectUtil;
import jp.co.norvemex.wispr.froyo.utils.SecurityProviderUtility;

/**
 * Implements Runnable so the service itself is the task posted to m_DisConHandler for the periodic
 * disconnect check; posting `this` starts a round and removeCallbacks(this) in onDestroy stops it.
 */
public class WISPrService extends Service implements Runnable {

    /**
     * Guards the keep-alive alarm so NAT_KeepAliveTimerStart schedules it once and
     * NAT_KeepAliveTimerStop only cancels when it was scheduled; it is per instance, so a new
     * service instance starts with false.
     */
    private boolean m_bNATTimer = false;
    /**
     * Set by startForeground on O and later and cleared in onDestroy; the static
     * isRunningForeground reads it through m_Service.
     */
    private boolean m_IsRunningForeground = false;

    private static final String TAG="==WISPrService==";
    private static final String TAG_ConnReceiver = "==ConnectionReceiver==";
    private static final String TAG_WifiEventReceiver = "==WifiEventReceiver==";
    private static final String TAG_ScanResultService = "==ScanResultService==";

    private static final String CONNECT_TYPE_WIFI = "WIFI";

    /**
     * 180000 ms, that is 180 s; used both as the alarm delay added to elapsedRealtime and as the
     * "interval" extra handed to the receiver.
     */
    public static final int NAT_INTERVAL_TIMER = 180000;          // タイマー間隔 (180秒)

    public static final String ACTION = "WisprServiceAction";
    /**
     * Values of the WISPR_SERVICE_START_REASON extra. Several share a number (CREATE_SERVICE and
     * SERVICE_CREATE are 1; RECREATE_SERVICE, START_LOGINED and CHECK_PROFILE_DOWNLOAD are 2;
     * START_LOGIN and START_SERVICE are 3), so the switch in onStartCommand runs the same case for
     * every alias of one value.
     */
    public static final int WSSR_NONE           =  0;
    public static final int WSSR_CREATE_SERVICE =  1;
    public static final int WSSR_SERVICE_CREATE =  1;
    public static final int WSSR_RECREATE_SERVICE =  2;
    public static final int WSSR_START_LOGIN    =  3;
    public static final int WSSR_START_LOGINED  =  2;
    public static final int WSSR_START_SERVICE  =  3;
    public static final int WSSR_START_LOGOFF   =  4;
    public static final int WSSR_DOWNLOAD_PROFILE = 5;
    public static final int WSSR_FORCE_DOWNLOAD    = 1234;
    public static final int WSSR_RESTART        =  6;
    public static final int WSSR_DEFACTNETWORK_INIT =  7;
    public static final int WSSR_PRM_CHANGED    =  8;
    public static final int WSSR_CHECK_PROFILE_DOWNLOAD = 2;

    public static final int WSSR_WIZARD_SET = 10;
    public static final int WSSR_WIZARD_DELETE = 11;
    public static final int WSSR_ACTION_BOOT_COMPLETED = 13;
    public static final int WSSR_PERMISSION_DENIED = 18;

    /**
     * Extra key holding the WifiManager state int; ReceiveWifiStateChangedAction falls back to
     * WIFI_STATE_UNKNOWN when it is absent, which only logs.
     */
    public static final String WSSR_WIFI_STATE = "WSSR_WifiState";
    public static final int WSSR_WIFI_STATE_CHANGED = 20;
    public static final int WSSR_CONNECTED_ACTION = 21;
    public static final int WSSR_SCREEN_ON = 22;
    public static final int WSSR_SCREEN_OFF = 23;
    public static final int WSSR_SCAN_RESULTS_AVAILABLE = 24;
    public static final int WSSR_STOP_SERVICE = 25;
    /**
     * Extra key for a NetworkInfo parcelable that the WSSR_RESTART case passes to
     * ReceiveNetworkStateChangedAction before Q.
     */
    public static final String WSSR_DETAILSTATE = "WSSR_DetailedState";

    /**
     * Request codes for PendingIntent.getBroadcast; start and stop of the keep-alive alarm must
     * use the same code so that the cancel matches the scheduled alarm.
     */
    public static final int TIMER_ID_NATKEEPALIVE = 1000;
    public static final int TIMER_ID_PROFILE = 1001;

    /**
     * Delay in ms between disconnect checks; run() posts itself again with this delay while the
     * DisconCheck preference stays true.
     */
    private static final int DISCONNECT_CHECK_TIMER = 5000;         // 5秒毎にDisconnectの判定
    private static final int DISCONNECT_CHECK_COUNT = 2;            // Disconnectの回数

    // 退避APが連続で見つからなかった回数の上限
    private static final int DEFACT_NOT_FOUND_COUNT = 2;

    /**
     * Key of the start-reason extra; a missing extra yields WSSR_NONE (0), which lands in the
     * default case and does nothing but set m_ReInit.
     */
    public static final String WISPR_SERVICE_START_REASON = "WisprServiceStartReason";

    /**
     * On S and later, WISPrScan.getIpAddress() equal to this string is read by run() as "no IPv4
     * address yet", which counts as disconnected.
     */
    private static final String DEFAULT_IPv4_ADDRESS = "0.0.0.0";

    public static final String WISPR_PROFILE_FORCE_DOWNLOAD = "WisprForceDownLoad";
    /**
     * Extra read by WSSR_START_LOGOFF; WSSR_DELETE_PROFILE_ALL or WSSR_DELETE_PROFILE_0000SB pick
     * the SSID list checked and the profile deleted, and any other value (0 by default) deletes
     * nothing.
     */
    public static final String WISPR_PROFILE_DELETE = "WisprProfileDelete";
    public static final int WSSR_DELETE_PROFILE_ALL = 2222;
    public static final int WSSR_DELETE_PROFILE_0000SB = 3333;

    //Start Wisprログイン Activity インターフェース
    public static final String EX_LOGIN_RESULTS = "WSA_EX_LOGINRESULTS";  // ログイン結果のパラメータ名
    /**
     * Values sent under EX_LOGIN_RESULTS with the ACTION broadcast; login() sends EX_LOGIN_START
     * first and then EX_LOGIN_SUCCESS_SB or EX_LOGIN_FAILED on the same Intent object.
     */
    public static final int EX_LOGIN_SUCCESS_SB = 0;                  // ログイン成功 SBWIFI
    public static final int EX_LOGIN_WRONG_PASSWORD = 2;               // パスワードエラー
    public static final int EX_LOGIN_FAILED = 3;                       // ログイン失敗
    public static final int EX_LOGIN_START = 5;                        // ログイン開始

    public static final int CONFIRM_AGREE_NOTIFICATION = 1;

    /**
     * Static so the static helpers (EnableNetwork, networkIsConnected) can reach them; they are
     * null until onCreate sets them, and ConnectedAction and requestNetworkForOverS fetch m_CM
     * again.
     */
    private static WifiManager m_WifiManager;
    private static ConnectivityManager m_CM;
    private static Context m_Context;

    /**
     * Network id saved by DisableNetwork and consumed by EnableNetwork; -1 means nothing is
     * waiting to be re-enabled, and EnableNetwork resets it to -1 after use.
     */
    private static int m_NetID = -1;

    /**
     * One lock per shared flag or preference group: force-download flag, logged-in ESSID/BSSID
     * preferences, network enable/disable, now-login flag and now-profile flag.
     */
    private static final Object m_MutexForceDL = new Object();
    private static final Object m_MutexLogined = new Object();
    private static final Object m_MutexNetwork = new Object();      // Network排他制御
    private static final Object m_MutexNowLogin = new Object();     // ログイン中排他制御
    private static final Object m_MutexNowProfile = new Object();

    /**
     * BOTH_ESSID and SBWIFI_ESSID hold the same single SSID; isValidESSID chooses between them by
     * switch state or delete kind, so the fixed match is the same SSID in both cases.
     */
    private static final String[] BOTH_ESSID = {"0000softbank"};

    private static final String[] SBWIFI_ESSID = {"0000softbank"};

    private static final String[] SBWIFI_ESSID_PLUS_EAP = {"0002softbank"};

    private static final String[] ENCRYPT_ESSID = {"0002softbank"};

    private WISPrUser m_User;
    private WISPrReqManager m_RequestManager;
    private Timer m_Timer;
    /**
     * Bound to the main looper in onCreate, so run() executes on the main thread even when login()
     * posts it from the login worker thread.
     */
    private static Handler m_DisConHandler;
    /**
     * Set to this in onCreate and to null first thing in onDestroy; getInstance, isServiceRunning,
     * isRunningForeground and EnableNetwork read it.
     */
    private static WISPrService m_Service = null;
    /**
     * Becomes true when the spot switch is found off in StartLogoff or logoff, and onCreate resets
     * it; while true, run(), internalLogoff, the FAILED state and the logoff thread call stopSelf,
     * and onStartCommand stops at once when auto login is also off.
     */
    public static boolean m_IsLogOff = false;
    /**
     * Set by WSSR_START_LOGIN before Q; while true, networkIsConnected skips its
     * active-network-is-Wi-Fi test.
     */
    private static boolean m_bForceDL = false;
    /**
     * Guarded by m_MutexNowLogin; setNowLogin's test-and-set lets only one login or logoff worker
     * thread do its work at a time.
     */
    private boolean m_bNowLogin = false;
    private boolean m_bNowProfile = false;
    /**
     * Built when the login notification starts in setNotification and reused by NotifiTask, which
     * only swaps its icon before posting it again.
     */
    private WISPrNotification.NotificationContent m_NotificationContent = null;
    private static boolean m_TimerR = false;
    private static boolean m_TimerF = false;
    /**
     * m_NotifiCount is the animation frame 0..6 and m_NotifiFlag says the login animation is
     * active; NotifiTask cancels itself once the flag is false.
     */
    private int m_NotifiCount = 0;
    private boolean m_NotifiFlag = false;
    /**
     * Wi-Fi enabled state captured at WSSR_WIZARD_SET and restored when the wizard fails, is
     * deleted or times out.
     */
    private static boolean m_WifiState = false;
    private WISPrScan m_Scan = null;
    /**
     * Set by StartLogin when it had to switch Wi-Fi on; WIFI_STATE_ENABLED then calls StartLogin
     * again, and WIFI_STATE_DISABLED clears it.
     */
    private boolean m_StartLogin = false;
    private WISPrDefactNetworkDatabase m_DefactNetworkDatabase = null;

    /**
     * Non-null while the AP connect timeout runs; m_bConnectTimeout is set when it fires and makes
     * the CONNECTED paths skip ReceiveWifiConnected for that AP.
     */
    private Timer m_ApConnectTimer = null;
    /**
     * Non-null while the portal auth timeout runs inside login(); m_bAuthTimeout set by its expiry
     * forces the login result to NG.
     */
    private Timer m_WisprAuthTimer = null;
    private boolean m_bConnectTimeout = false;
    private boolean m_bAuthTimeout = false;
    /**
     * Counts scan results in a row that held no BSSID from m_DefactNetworkDatabase;
     * activeScanTimerStop resets it to 0.
     */
    private int m_DefactNotFound = 0;
    /**
     * m_ActiveScanTimer repeats active scans while the screen is on; a non-null m_NotScanTimer
     * marks a no-scan period and the scan paths skip work until it fires.
     */
    private Timer m_ActiveScanTimer = null;
    private Timer m_NotScanTimer = null;
    private WISPrScanResultCallback m_WISPrScanResultCallback = null;
    /**
     * Start time written by getStirngCurrentTime and read then zeroed by getElapsedTime; the AP
     * connect and auth timer logs share it.
     */
    private long m_CurrentTimeMillis = 0;
    /**
     * Non-null while a wizard setup waits for a connection; a connect to another SSID cancels it
     * and reports OK, and its expiry reports timeout.
     */
    private Timer m_ProWifiTimer = null;
    /**
     * False until the first onStartCommand finishes, which lets only the first WSSR_RESTART after
     * creation resume a pending disconnect check.
     */
    private boolean m_ReInit = false;
    /**
     * Set by StartWifiStateWatchReceiver the first time it runs; WSSR_RESTART uses it to tell a
     * fresh instance from one that already watches Wi-Fi.
     */
    private boolean m_InitService = false;

    /**
     * Filled by getWizardESSID and createWizardProfile; the value map is keyed by SSID and looked
     * up by the list's positions, where 0 means open hidden profile, 1 EAP profile and 2 skip.
     */
    private ArrayList<String> m_WizEssidList = null;
    private HashMap<String, Integer> m_WizValueList = null;

    /**
     * Non-null while the Wi-Fi NetworkCallback of requestNetwork is registered; unregisterNetwork
     * clears it so the next connect can register again.
     */
    private NetworkConnectData m_NetworkConnectDataCallBack = null;

    /**
     * Sets the static manager fields and m_Service before registering receivers, because the
     * receivers, callbacks and static helpers read them. The logged-in ESSID/BSSID are cleared so
     * a restarted process does not trust a login held by an earlier instance.
     */
    @Override
    public void onCreate() {
        WISPrLog.inPub(TAG, "onCreate");

        super.onCreate();

        m_IsLogOff    = false;

        // Main-looper handler so the disconnect check runs on the main thread no matter which
        // thread posts it.
        m_DisConHandler = new Handler(Looper.getMainLooper());
        m_User       = WISPrUser.getInstance(this);
        m_CM         = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        m_WifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        m_RequestManager =  WISPrReqManager.getInstance();

        m_Scan       = new WISPrScan(this);

        m_Service    = this;
        m_Context    = getApplicationContext();
        m_ReInit     = false;

        // ログイン済ESSID/BSSIDのクリア
        setLoginedBSSID("");
        setLoginedESSID("",this);

        // Registered on every OS level; before Q, StartWifiStateWatchReceiver later registers the
        // same object again with Wi-Fi state and connectivity actions.
        registerWISPrServiceReceiver();

        // From Q, logins start from the suggestion post-connection broadcast, so its receiver is
        // needed from creation.
        if (WISPrUtility.isBuildVersionCodeOverQ()) {
            registerConnectionReceiver();
        }

        // From S, WifiInfo and the IPv4 address are read from the cache this callback fills, and
        // run() and ReceiveWifiConnected depend on it.
        if (WISPrUtility.isBuildVersionCodeOverS()) {
            requestNetworkForOverS();
        }

        WISPrLog.i(TAG, "onCreate 1");

        //Android Q以上は使用しない
        if (!WISPrUtility.isBuildVersionCodeOverQ()) {
            // パラメータ取得
            WISPrPolicyParameter.updateParameter(this);

            // プロファイル更新
            m_Scan.UpdateProfilePriority(true);
        }

        WISPrLog.i(TAG, "onCreate 2");

        // 実接続確認（ScanResult)
        m_WISPrScanResultCallback = new ScanResultService();

        //DefactNetworkDB
        m_DefactNetworkDatabase = WISPrDefactNetworkDatabase.getInstance(this);

        // Only BLACKLIST and PRECEDENCE act inside; HYBRID passes the outer test but not the inner
        // one, so it starts no scan here.
        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
            //退避接続モード中
            if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                    WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) {
                // When entries survived from an earlier run and Wi-Fi is on, an active scan lets
                // ScanResultService check whether those BSSIDs are still around.
                m_DefactNetworkDatabase.createTableIfNotExit();
                if (m_DefactNetworkDatabase.getCount() > 0) {
                    if (m_WifiManager.isWifiEnabled()) {
                        m_Scan.startActive();
                    }
                }
            }
        }

        WISPrLog.i(TAG, "onCreate 3");

        //事前認証モード中
        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
            //wisprセッション開始
            if (!WISPrPrecedingMode.setTargetAccessPointWrap(WISPrPrecedingMode.getWisprESSID(this))) {
                // Falling back to BASIC changes every later mode check in the service, including
                // the timers in login() and the CONNECTING path.
                WISPrPolicyParameter.setWfsMode(WISPrPolicyParameter.WFS_MODE.BASIC);
            }
        }

        WISPrLog.outPub(TAG, "onCreate");
    }

    /**
     * StartLogin、Logoff、WifiStateWatch等の起動要求の処理を行う。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        WISPrLog.inPub(TAG, "onStartCommand");

        super.onStartCommand(intent, flags, startId);

        // A null intent comes from the system restarting this sticky service, so it is handled as
        // WSSR_RESTART.
        int startReason = 0;
        if (intent == null) {
            WISPrLog.i(TAG, "onStartCommand intent is null " + m_ReInit + " " + getDisconCheck());
            startReason = WSSR_RESTART;
        } else {
            startReason = intent.getIntExtra(WISPR_SERVICE_START_REASON, WSSR_NONE);
        }

        WISPrLog.i(TAG, "onStartCommand startReason = " + startReason);

        // A user logoff with auto login off stops the service, and START_NOT_STICKY keeps the
        // system from restarting it.
        if (!m_User.isAutoLogin() && m_IsLogOff == true) {
            WISPrLog.d(TAG, "stop service");
            stopSelf();

            return START_NOT_STICKY;
        }

        //Location権限とWifi設定権限を確認
        Context appContext = getApplicationContext();
        // Permission gate: the service only reaches the start-reason switch when the per-version
        // permissions and Wi-Fi management are both granted.
        boolean hasPermissionPerVersion = WISPrUtility.canContinueAppForPermission(appContext);
        boolean canWifiManage = WISPrUtility.canWifiManage(appContext);
        boolean allowedGPS = WifiApCollectUtil.getAllowedGPS(appContext);
        boolean prefPermissionStatus = getPrefPermissionStatus();
        WISPrLog.i(TAG,
                "onStartCommand hasPermissionPerVersion = " + hasPermissionPerVersion
                        + " canWifiManage = " + canWifiManage
                        + " prefPermissionStatus = " + prefPermissionStatus
        );
        // Foreground mode starts in both branches so the service can keep running; without
        // location it also shows a notice and stops when the spot switch is off.
        if (hasPermissionPerVersion && canWifiManage) {
            if (!allowedGPS) {
                //位置情報に関して権限未設定のため通知領域に通知を表示
                WISPrNotification.notify(appContext,
                        WISPrNotification.getNotificationContentForGPS(appContext,
                                WISPrNotification.Notice.PermissionDenied));
                startForeground();

                if (!m_User.isUse0000SBWifiSpot()) {
                    WISPrLog.d(TAG, "stopService");
                    unregisterWISPrServiceReceiver();
                    stopSelf();
                }

            } else {
                //位置情報に関して許可済の場合は通知を解除
                WISPrNotification.cancel(this, WISPrNotification.Notice.PermissionDenied);
                startForeground();

                // Records that permissions were granted, so a later loss can be told from a first
                // start: only a true value leads to logoffIfPermissionDenied in the else branch.
                if (prefPermissionStatus == false) {
                    setPrefPermissionStatus(true);
                }
            }
        } else {
            //権限の設定がなかった場合は通知
            if (prefPermissionStatus == true) {
                //Service起動中のため通知を表示
                logoffIfPermissionDenied();

                //suggestion,spec.xmlを更新
                if (!canWifiManage) {
                    // Without Wi-Fi management the 0002 switch is turned off and its profile
                    // deleted, since the service can no longer manage it.
                    m_User.set0002SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
                    m_Scan.deleteProfile("0002softbank");
                }
                WISPrSuggestionManager suggestionManager = WISPrSuggestionManager.getInstance(appContext);
                suggestionManager.log(appContext);
            }

            WISPrLog.outPub(TAG, "onStartCommand return PhonePermissionDenied");
            // Returns STICKY without running the switch, so the service stays alive but handles no
            // request until permissions return.
            return START_STICKY;
        }


        try {
            switch(startReason) {
                // サービス起動要求
                case WSSR_CREATE_SERVICE:
                    WISPrLog.i(TAG, "WSSR_CREATE_SERVICE");

                    // From Q the spot is offered as a network suggestion when its switch is on,
                    // instead of a saved profile; the suggestion manager only logs its state here.
                    if (WISPrUtility.isBuildVersionCodeOverQ()) {
                        //suggestionを設定する。
                        if (m_User.isUse0000SBWifiSpot()) {
                            m_Scan.addNetworkSuggestionList("0000softbank");
                        }
                        WISPrSuggestionManager suggestionManager = WISPrSuggestionManager.getInstance(m_Context);
                        suggestionManager.log(m_Context);

                    } else {
                        // Before Q, receivers must be registered before checkProfile so the events
                        // that follow the profile change are seen.
                        StartWifiStateWatchReceiver(this, false);

                        // プロファイル設定
                        checkProfile();
                    }

                    break;

                // サービス再起動要求
                case WSSR_RECREATE_SERVICE:
                    WISPrLog.i(TAG, "WSSR_RECREATE_SERVICE");

                    //Certificate対応モデルかチェック
                    if (WISPrUtility.isCertificateModel()) {
                        if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                            StartWifiStateWatchReceiver(this, true);
                        }
                        WISPrLog.i(TAG, "OLD Version " + (WISPrUtility.getPrefAppVersionName(getApplicationContext())));
                    } else {
                        WISPrLog.i(TAG, "WSSR_RECREATE_SERVICE Certificate non-support model");
                        clearDataForFinish();
                    }

                    break;

                // Wi-Fi 接続要求（ログイン）
                case WSSR_START_LOGIN:
                    WISPrLog.i(TAG, "WSSR_START_LOGIN");

                    String nowESSID = WISPrScan.getSSIDWrap(m_Context);
                    // From Q, only registers the network callback (through instantlyLogin) when
                    // nobody is logged in and the current SSID is the SBWIFI_ESSID network; the
                    // login itself starts in onAvailable.
                    if (WISPrUtility.isBuildVersionCodeOverQ()) {
                        //まだログインしていない＆0000softbankに接続中の場合はログインする。
                        if (!m_User.isLogin() && nowESSID.equals("0000softbank")) {
                            instantlyLogin();
                        }

                    } else {
                        // Before Q, the login is not run here: StartLogin only switches Wi-Fi on
                        // if needed, and the connect events that follow start doLogin.
                        setForceDL(true);

                        WISPrLog.i(TAG, "========== ForceDL = true ==========");

                        StartLogin();
                    }

                    break;

                // Wi-Fi 切断要求（ログオフ）
                case WSSR_START_LOGOFF:
                    WISPrLog.i(TAG, "WSSR_START_LOGOFF");

                    // stopSelf only asks the system to stop later, so StartLogoff below still runs
                    // in this call.
                    if (WISPrUtility.isBuildVersionCodeOverQ()
                            && !WISPrUtility.canWifiManage(m_Context)
                            && !isLogined(m_Context)) {
                        stopSelf();
                    }

                    StartLogoff(intent.getIntExtra(WISPR_PROFILE_DELETE,0));

                    break;

                // プロファイルダウンロード要求
                case WSSR_DOWNLOAD_PROFILE:
                    // Only logs; there is no download step in this case.
                    WISPrLog.i(TAG, "WSSR_DOWNLOAD_PROFILE");

                    break;

                // サービス再起動要求
                case WSSR_RESTART:
                    WISPrLog.i(TAG, "@@@@@@@@@@ Receive WSSR_RESTART @@@@@@@@@@");

                    // A fresh instance (m_InitService false) registers the Wi-Fi watch before Q;
                    // an instance that already watches re-registers the job scheduler on N to P
                    // and replays the NetworkInfo from the intent.
                    if (m_InitService == false) {

                        if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                            StartWifiStateWatchReceiver(this, false);
                        }
                    } else {
                        //JobSchedulerはAndroid N以上かつQ未満のみ登録
                        if (WISPrUtility.isBuildVersionCodeOverN()) {
                            if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                                WISPrJobScheduler.Register(this);
                            }
                        }

                        if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                            NetworkInfo networkInfo = intent.getParcelableExtra(WSSR_DETAILSTATE);
                            WISPrLog.i(TAG, "WSSR_RESTART networkInfo =" + networkInfo);
                            ReceiveNetworkStateChangedAction(networkInfo);
                        }
                    }

                    // Only on the first command after creation: if the persisted DisconCheck flag
                    // says a check was running, a new 5000 ms round is posted so monitoring
                    // resumes after a process restart.
                    if (m_ReInit == false) {
                        if (getDisconCheck()) {
                            m_DisConHandler.postDelayed(this, DISCONNECT_CHECK_TIMER);

                            setDisconCheck(true);
                        }
                    }

                    break;

                // 退避接続初期化
                case WSSR_DEFACTNETWORK_INIT:
                    WISPrLog.i(TAG, "WSSR_DEFACTNETWORK_INIT");

                    //退避接続モード
                    if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                        userConnectInit();
                    }

                    break;

                // パラメータ変更通知
                case WSSR_PRM_CHANGED:
                    WISPrLog.i(TAG, "WSSR_PRM_CHANGED");

                    // The mode is read before updateParameter so a switch from any non-BASIC mode
                    // to BASIC can be spotted and the blacklist, database and scan timers cleared.
                    int beforeMode = WISPrPolicyParameter.getWfsMode();
                    // パラメータ取得
                    WISPrPolicyParameter.updateParameter(this);

                    //退避接続モードからの切替
                    if (!(beforeMode == WISPrPolicyParameter.WFS_MODE.BASIC) &&
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BASIC) {
                        userConnectInit();
                    }

                    if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                        // プロファイル更新
                        m_Scan.UpdateProfilePriority(true);
                    }

                    // PRECEDENCE and HYBRID need a target AP for the session; setting null stops
                    // the session in other modes.
                    if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                        //wisprセッション開始
                        if (!WISPrPrecedingMode.setTargetAccessPointWrap(WISPrPrecedingMode.getWisprESSID(this))) {
                            WISPrPolicyParameter.setWfsMode(WISPrPolicyParameter.WFS_MODE.BASIC);
                        }
                    } else {
                        //wisprセッション停止
                        WISPrPrecedingMode.setTargetAccessPointWrap(null);
                    }

                    break;

                // SSID Wizard からの起動
                case WSSR_WIZARD_SET:
                    WISPrLog.i(TAG, "WSSR_WIZARD_SET");
                    // Wizard results are broadcast with "status" and "result" extras and a
                    // receiver permission, so only holders of that permission get them.
                    Intent resultIntent = new Intent("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT");

                    try {
                        WISPrLog.i(TAG, "value set set");
                        WISPrLog.i(TAG, "Save Wi-Fi state");
                        // The Wi-Fi state is saved before the wizard may switch Wi-Fi on, so each
                        // exit path can put it back with m_WifiState.
                        m_WifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (m_WifiManager.isWifiEnabled()) {
                            m_WifiState = true;
                        } else {
                            m_WifiState = false;
                        }
                        // Clearing both lists first keeps the catch block from deleting profiles
                        // left from an earlier wizard run.
                        m_WizEssidList = null;
                        m_WizValueList = null;
                        // No wizard SSIDs configured: report NG, restore Wi-Fi, put the normal
                        // spot profile back and stop here.
                        if(!getWizardESSID()){
                            resultIntent.putExtra("status", "set");
                            resultIntent.putExtra("result", "NG");
                            sendBroadcast(resultIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");
                            m_WifiManager.setWifiEnabled(m_WifiState);
                            WISPrLog.i(TAG,"apsw tag error sendBroadcast NG Intent");
                            createWISPrProfile();
                            return START_STICKY;
                        }
                        String currentESSID = null;
                        WifiInfo nowwifiInfo;
                        // From S the current SSID comes from the cached callback WifiInfo, which
                        // is null when no Wi-Fi is connected.
                        if (WISPrUtility.isBuildVersionCodeOverS()) {
                            nowwifiInfo = WISPrScan.getWifiInfo();
                        } else {
                            nowwifiInfo = m_WifiManager.getConnectionInfo();
                        }
                        if (nowwifiInfo != null) {
                            currentESSID = WISPrScan.deleteDoubleQuot(nowwifiInfo.getSSID());
                        }
                        WISPrLog.i(TAG, "nowESSID is " + currentESSID);

                        // 既に設定済のプロファイルがあるか確認
                        boolean hasWISPrProfile = checkWISPrProfile();

                        // 既に0000softbank以外に接続されている場合は何もせずに終了
                        if (sendConnectedAPintent(currentESSID)) {
                            // sendConnectedAPintent has already broadcast OK, so the wizard ends
                            // without creating profiles or a timer.
                            WISPrLog.i(TAG, "already connected Wi-Fi return");
                            return START_STICKY;
                        }

                        // Wi-Fi is switched on so the new wizard profiles can connect.
                        if (!m_WifiManager.isWifiEnabled()) {
                            WISPrLog.i(TAG, "Wi-Fi ON !!");
                            m_WifiManager.setWifiEnabled(true);
                        }
                        //既に設定済のプロファイルがある場合は削除処理
                        if (hasWISPrProfile) {
                            // Existing spot profiles are deleted so the wizard profiles are the
                            // ones the device joins; the 0002 profile is only touched on EAP-SIM
                            // devices.
                            WISPrLog.i(TAG, "WISPr SSID Profile Found");
                            WISPrLog.i(TAG, "WISPr profile delete");
                            m_Scan.deleteProfile("0000softbank");
                            m_Scan.deleteProfile("0001softbank");

                            if (WISPrUtility.isEapSimDev()) {
                                m_Scan.deleteProfile("0002softbank");
                            }
                        } else {
                            WISPrLog.i(TAG, "WISPr SSID Profile Not Found");
                            WISPrLog.i(TAG, "do not delete profile");
                        }
                        // Profiles first, then the timeout; a connect to an SSID other than the
                        // SBWIFI_ESSID network cancels the timer and reports OK from
                        // ConnectedAction or onNetworkCallback.
                        createWizardProfile();
                        WizardTimerStart();
                        break;
                    } catch (Exception e) {
                        // Any failure reports NG and undoes the setup: stops the wizard timer,
                        // deletes wizard profiles already listed, restores Wi-Fi and re-creates
                        // the normal spot profile.
                        Intent errorIntent = new Intent("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT");
                        errorIntent.putExtra("status", "set");
                        errorIntent.putExtra("result", "NG");
                        sendBroadcast(errorIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");

                        if (m_ProWifiTimer != null) {
                            WISPrLog.i(TAG_WifiEventReceiver, "m_ProWifiTimer != null timer stop !");
                            m_ProWifiTimer.cancel();
                            m_ProWifiTimer = null;
                        }
                        if (m_WizEssidList != null && m_WizValueList != null) {
                            WISPrLog.i(TAG, "WSSR_WIZARD_SET wizessidlist and wizvaluelist not null");
                            if (m_WizEssidList.size() > 0 && m_WizValueList.size() > 0) {
                                WISPrLog.i(TAG, "WSSR_WIZARD_SET wizessidlist and wizvaluelist > 0 start delete profile");
                                deleteWizProfile(m_WizEssidList, m_WizValueList);
                            }
                        }
                        m_WifiManager.setWifiEnabled(m_WifiState);
                        createWISPrProfile();
                        WISPrLog.i(TAG, "exception sendBroadcast NG Intent");
                        return START_STICKY;
                    }

                // SSID Wizard 戻し処理
                case WSSR_WIZARD_DELETE:
                    WISPrLog.i(TAG, "WSSR_WIZARD_DELETE");
                    Intent deleteResultIntent = new Intent("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT");

                    try {
                        WISPrLog.i(TAG, "value set delete");
                        WISPrLog.i(TAG, "start delete wizard profile");
                        // Deletion needs both lists from the last WSSR_WIZARD_SET of this
                        // instance; with either missing only Wi-Fi state is restored and OK is
                        // still sent.
                        if (m_WizEssidList != null && m_WizValueList != null) {
                            WISPrLog.i(TAG, "WSSR_WIZARD_DELETE wizessidlist and wizvaluelist not null");
                            if (m_WizEssidList.size() > 0 && m_WizValueList.size() > 0) {
                                WISPrLog.i(TAG, "WSSR_WIZARD_DELETE wizessidlist and wizvaluelist > 0 start delete profile");
                                deleteWizProfile(m_WizEssidList, m_WizValueList);
                            }
                        }
                        m_WifiManager.setWifiEnabled(m_WifiState);
                        deleteResultIntent.putExtra("status", "delete");
                        deleteResultIntent.putExtra("result", "OK");
                        sendBroadcast(deleteResultIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");
                        break;
                    } catch (Exception e) {
                        WISPrLog.i(TAG, "exception WSSR_WIZARD_DELETE NG Intent " + e);
                        deleteResultIntent.putExtra("status", "delete");
                        deleteResultIntent.putExtra("result", "NG");
                        sendBroadcast(deleteResultIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");
                        break;
                    }

                // Reached after boot; asks for agreement if not given, then stops early when
                // permissions are missing.
                case WSSR_ACTION_BOOT_COMPLETED:
                    WISPrLog.i(TAG, "WSSR_BOOT_COMPLETED");

                    if (!m_User.isAgreeCheck()) {
                        WISPrUtility.confirmAgreeNotification(this);
                    }

                    if (logoffIfPermissionDenied()){
                        WISPrLog.outPub(TAG, "onStartCommand WSSR_BOOT_COMPLETED return PhonePermissionDenied");
                        return START_STICKY;
                    }

                    break;
                case WSSR_WIFI_STATE_CHANGED:
                    WISPrLog.i(TAG, "WSSR_WIFI_STATE_CHANGED");

                    ReceiveWifiStateChangedAction(intent);

                    break;

                case WSSR_CONNECTED_ACTION:
                    WISPrLog.i(TAG, "WSSR_CONNECTED_ACTION");

                    // The connectivity broadcast is only acted on below N; N and later start
                    // logins from the network callbacks.
                    boolean bLogin = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
                    WISPrLog.i(TAG_WifiEventReceiver,
                            "CONNECTIVITY_ACTION: " + (bLogin ? "run" : "not run"));

                    if (bLogin) {
                        ConnectedAction(TAG_WifiEventReceiver, this);
                    }

                    break;

                case WSSR_SCREEN_ON:

                    WISPrLog.i(TAG, "WSSR_SCREEN_ON");

                    ReceiveScreenOn();

                    break;

                case WSSR_SCREEN_OFF:

                    WISPrLog.i(TAG, "WSSR_SCREEN_OFF");

                    ReceiveScreenOff();

                    break;

                case WSSR_SCAN_RESULTS_AVAILABLE:
                    WISPrLog.i(TAG, "WSSR_SCAN_RESULTS_AVAILABLE");

                    // Before Q the scan results feed the blacklist check; from Q the case only
                    // logs.
                    if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                        ReceiveScanResult();
                    }

                    break;

                default :
                    break;
            }
        } catch (Exception ex) {
            // An exception in any case is logged and the method still sets m_ReInit and returns
            // STICKY.
            WISPrLog.e(TAG, "onStartCommand Error", ex);
        }

        // Marks that the first command is done, so later WSSR_RESTART commands do not post another
        // disconnect check.
        m_ReInit = true;

        WISPrLog.outPub(TAG, "onStartCommand");

        return START_STICKY;
    }

    /**
     * Looks for a saved WifiConfiguration of the SBWIFI_ESSID network; saved SSIDs carry double
     * quotes, so the name is wrapped in quotes before comparing. A null configured-network list
     * returns false.
     */
    private boolean checkWISPrProfile() {
        boolean findProfile = false;
        WISPrLog.i(TAG, "check Exist profile start");
        // 既に登録済のプロファイルがあるか確認
        List<WifiConfiguration> configuredNetworks = m_WifiManager.getConfiguredNetworks();

        ArrayList<String> apspotSsid = new ArrayList<String>();
        apspotSsid.add("0000softbank");

        if (configuredNetworks != null) {
            WISPrLog.i(TAG, "configuredNetworks != null");
            for (int index = 0; index < apspotSsid.size(); index++) {
                WISPrLog.i(TAG, "index");
                for (WifiConfiguration configuration : configuredNetworks) {
                    WISPrLog.i(TAG, "configuration");
                    if (configuration.SSID.equals("\"" + apspotSsid.get(index) + "\"")) {
                        findProfile = true;
                        WISPrLog.i(TAG, "check Exist WISPr profile ssid is " + apspotSsid.get(index));
                        // break leaves only the inner loop; the outer loop has one entry, so the
                        // search still ends.
                        break;
                    }
                }
            }
        } else {
            WISPrLog.i(TAG, "configuredNetworks = null");
        }
        return findProfile;
    }

    /**
     * True only when the active network is connected Wi-Fi with a known SSID other than the
     * SBWIFI_ESSID network; in that case the OK result is broadcast here as a side effect.
     */
    private boolean sendConnectedAPintent(String nowESSID) {
        boolean already_connected = false;
        NetworkInfo networkInfo = m_CM.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (m_CM.getActiveNetworkInfo().isConnected()) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {// WiFi接続中
                    // 接続中APのSSIDが0000softbank以外の場合はOKを通知
                    if (nowESSID != null && !"0000softbank".equals(nowESSID)) {
                        Intent resultIntent = new Intent("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT");
                        resultIntent.putExtra("status", "set");
                        resultIntent.putExtra("result", "OK");
                        sendBroadcast(resultIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");
                        already_connected = true;
                    }
                } else {
                    // Wi-Fi以外
                    WISPrLog.i(TAG_WifiEventReceiver, "not connect Wi-Fi now !!");
                }
            }
        } else {
            WISPrLog.i(TAG_WifiEventReceiver, "networkInfo is null!!");
        }
        return already_connected;
    }

    /**
     * Fills m_WizEssidList from the policy parameters as a side effect; createWizardProfile
     * indexes that list, so this must run first. Returns false for a null or empty list.
     */
    private boolean getWizardESSID() {
        boolean hasEssid = false;
        m_WizEssidList = WISPrPolicyParameter.getWizEssidName();

        if (m_WizEssidList != null && m_WizEssidList.size() > 0) {
            for (int i = 0; i < m_WizEssidList.size(); i++) {
                WISPrLog.i(TAG, "WizEssid " + i + " essid =" + m_WizEssidList.get(i));
            }
            hasEssid = true;
        }else{
            WISPrLog.i(TAG,"apsw tag SSID List is 0 can not create profile.");
        }
        return hasEssid;
    }

    /**
     * Walks positions 0..map size-1, takes the SSID at that position and looks up its value.
     * Example: list [A,B] with map {A:0,B:1} gives a hidden open profile for A and an EAP profile
     * for B on EAP-SIM devices; value 2 creates nothing.
     */
    private void createWizardProfile(){
        m_WizValueList = WISPrPolicyParameter.getWizEssidValue();
        WISPrLog.i(TAG, "start createWizardProfile");
        for (int i = 0; i < m_WizValueList.size(); i++) {
            WISPrLog.i(TAG, "wizvaluelist " + i + " essid =" + m_WizEssidList.get(i) + " value = " + m_WizValueList.get(m_WizEssidList.get(i)));

            // value=2の場合スキップする
            if (m_WizValueList.get(m_WizEssidList.get(i)) == 2) {
                WISPrLog.i(TAG, "wizvaluelist " + i + " essid =" + m_WizEssidList.get(i) + " value is 2 ! not create " + m_WizEssidList.get(i) + "Profile");
            } else {
                // value=0の場合はOPENプロファイルを作成する
                if (m_WizValueList.get(m_WizEssidList.get(i)) == 0) {
                    // Open hidden profile: hiddenSSID makes the device probe for the SSID, and
                    // KeyMgmt.NONE means no key.
                    WifiConfiguration AP_config = new WifiConfiguration();
                    AP_config.hiddenSSID = true;                                      // 不可視（ステルス）設定
                    AP_config.SSID = '"' + m_WizEssidList.get(i) + '"';            // SSID

                    // priority is only set below O; from O the field is left alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WISPrLog.i(TAG, "not changing " + m_WizEssidList.get(i) + " priority for deprecated");
                    } else {
                        AP_config.priority = 15;// 優先順位
                        WISPrLog.i(TAG, "changing " + m_WizEssidList.get(i) + " priority = " + AP_config.priority);
                    }
                    AP_config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);// 認証はOPEN
                    AP_config.status = 2;
                    AP_config.networkId = 0; // WiFiConfiguration.networkId
                    // addNetwork returns the new id or -1; only a successful id goes on to update,
                    // enable and save.
                    AP_config.networkId = m_WifiManager.addNetwork(AP_config);
                    WISPrLog.i(TAG, "createWizardProfile addNetwork ret = " + AP_config.networkId);
                    if (AP_config.networkId != -1) {
                        int updateRet = m_WifiManager.updateNetwork(AP_config);
                        WISPrLog.i(TAG, "createWizardProfile updateNetwork = " + updateRet);
                        m_Scan.enableNetwork(AP_config);

                        boolean saveRet = m_WifiManager.saveConfiguration();
                        WISPrLog.i(TAG, "createWizardProfile saveConfiguration = " + saveRet);
                    }
                }

                if (m_WizValueList.get(m_WizEssidList.get(i)) == 1) {
                    // （EAP-SIMプロファイル設定）
                    if (WISPrUtility.isEapSimDev()) {
                        // The EAP profile comes from WISPrScan; addNetwork is tried once and then
                        // up to twice more, three attempts in all, stopping at the first id of 0
                        // or more.
                        WifiConfiguration EAP_config = m_Scan.createEAPprofile(m_WizEssidList.get(i));

                        EAP_config.networkId = 0; // WiFiConfiguration.networkId
                        EAP_config.networkId = m_WifiManager.addNetwork(EAP_config);
                        WISPrLog.i(TAG, "createWizardProfile Eap addNetwork = " + EAP_config.networkId);
                        if (EAP_config.networkId < 0) {
                            WISPrLog.i(TAG, "createWizardProfile Eap addNetwork retry start !!");

                            for (int j = 0; j < 2; j++) {
                                EAP_config.networkId = m_WifiManager.addNetwork(EAP_config);
                                WISPrLog.i(TAG, "createWizardProfile Eap addNetwork retry configuration.networkId = " + EAP_config.networkId);

                                if (EAP_config.networkId >= 0) {
                                    WISPrLog.i(TAG, "get networkId");
                                    break;
                                }
                            }
                        }

                        if (EAP_config.networkId != -1) {
                            int updateRet = m_WifiManager.updateNetwork(EAP_config);
                            WISPrLog.i(TAG, "createWizardProfile Eap updateNetwork = " + updateRet);
                            m_Scan.enableNetwork(EAP_config);

                            boolean saveRet = m_WifiManager.saveConfiguration();
                            WISPrLog.i(TAG, "createWizardProfile saveConfiguration = " + saveRet);
                        }
                    }else{
                        WISPrLog.i(TAG, "apc_dev not found,do not create profile !");
                    }
                }
            }
        }
    }

    /**
     * Reads the timeout in seconds; a negative value means no timer, and the wizard then waits for
     * WSSR_WIZARD_DELETE or a connection. Example: 120 gives a one-shot task after 120000 ms.
     */
    private void WizardTimerStart(){
        // 設定されているタイムアウト時間を取得（秒）
        int time = WISPrPolicyParameter.getWizTimer();
        WISPrLog.i(TAG, "WizardTimer set:" + time + "second");
        WISPrLog.i(TAG, "time = " + time);
        // タイムアウト時間の取得失敗の場合はタイマー未設定。
        if(time >= 0) {
            m_ProWifiTimer = new Timer();
            WISPrLog.i(TAG, "m_ProWifiTimer " + m_ProWifiTimer);

            // タイマーセット
            m_ProWifiTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Runs on the Timer's thread: reports timeout, deletes the wizard profiles,
                    // restores Wi-Fi and re-creates the normal spot profile.
                    WISPrLog.i(TAG, "m_ProWifiTimer End ! Timeout !");

                    // タイムアウトでtimeout Broadcastを発行する
                    Intent resultIntent = new Intent("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT");
                    resultIntent.putExtra("status", "set");
                    resultIntent.putExtra("result", "timeout");
                    sendBroadcast(resultIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");

                    // Cleared before cleanup so later connect events no longer see a pending
                    // wizard.
                    m_ProWifiTimer = null;
                    if (m_WizEssidList != null && m_WizValueList != null) {
                        WISPrLog.i(TAG, "WizardTimerStart wizessidlist and wizvaluelist not null");
                        if (m_WizEssidList.size() > 0 && m_WizValueList.size() > 0) {
                            WISPrLog.i(TAG, "WizardTimerStart wizessidlist and wizvaluelist > 0 start delete profile");
                            deleteWizProfile(m_WizEssidList, m_WizValueList);
                        }
                    }

                    // Wi-Fi設定回復
                    m_WifiManager.setWifiEnabled(m_WifiState);

                    createWISPrProfile();

                }
            }, time * 1000);
        }

    }

    /**
     * Restores the normal spot setup after a wizard run. From Q suggestions are used, so nothing
     * is done; with the spot switch on the profile is checked and Wi-Fi reassociated, and with it
     * off the wizard profiles are deleted instead.
     */
    private void createWISPrProfile(){
        WISPrLog.i(TAG, "createWISPrProfile");
        //Android Q以上はスポット接続にSuggestionを使用するため未使用
        if (WISPrUtility.isBuildVersionCodeOverQ()) {
            WISPrLog.i(TAG, "OS version is Q or higher then return.");
            return;
        }
        // WISPr（0000softbank）への接続設定をON（Wifi再接続）
        if (m_User.isUse0000SBWifiSpot()) {
            // プロファイル作成
            WISPrLog.i(TAG, "start create WISPr profile");
            if (m_User.isUse0000SBWifiSpot()) {
                WISPrLog.i(TAG, "isUseSoftbankWifiSpot() == true");
                m_Scan.checkProfile("0000softbank");
            }
            // reassociate makes the device pick a network again with the restored profile list.
            m_WifiManager.reassociate();
        } else if (!m_User.isUse0000SBWifiSpot()) {
            WISPrLog.i(TAG, "createWISPrProfile delete WIZARD profile because WISPr OFF");
            if (m_WizEssidList != null && m_WizValueList != null) {
                WISPrLog.i(TAG, "createWISPrProfile wizessidlist and wizvaluelist not null");
                if (m_WizEssidList.size() > 0 && m_WizValueList.size() > 0) {
                    WISPrLog.i(TAG, "createWISPrProfile wizessidlist and wizvaluelist > 0 start delete profile");
                    deleteWizProfile(m_WizEssidList, m_WizValueList);
                }
            }
        }
    }

    /**
     * Deletes the wizard profiles by position using the same list-and-map pairing as
     * createWizardProfile; value 2 entries are left, since none was created for them.
     */
    private void deleteWizProfile(ArrayList<String> list, HashMap<String, Integer> map){
        WISPrLog.i(TAG, "deleteWizProfile");
        for (int i = 0; i < map.size(); i++) {
            WISPrLog.i(TAG, "start deleteprofile ssid is " + list.get(i));
            if (map.get(list.get(i)) == 2) {
                WISPrLog.i(TAG, "do not delete WIZARD profile because value is 2 ssid is " + list.get(i));
            } else {
                m_Scan.deleteWizardProfile(list.get(i));
                WISPrLog.i(TAG, "delete profile " + list.get(i));
            }
        }
    }

    /**
     * サービス終了
     */
    @Override
    public void onDestroy() {

        WISPrLog.inPub(TAG, "onDestroy");
        // Cleared first so static callers see the service as stopped while the teardown below
        // runs.
        m_Service = null;
        // The disconnect check ends with this service; the next login posts it again.
        m_DisConHandler.removeCallbacks(this);
        setDisconCheck(false);
        activeScanTimerStop();
        // Drops the Wi-Fi callback and the process network binding; from S the second callback
        // registered in onCreate is removed too.
        unregisterNetwork();

        if (WISPrUtility.isBuildVersionCodeOverS()) {
            WISPrLog.d(TAG, "unregister OverS NetworkCallback");
            if (m_CM != null) {
                m_CM.unregisterNetworkCallback(mNetworkCallbackForOverS);
            }
        }

        // The keep-alive alarm and the logged-in state belong to this instance and are cleared so
        // a new instance starts from nothing logged in.
        NAT_KeepAliveTimerStop();
        setLoginedBSSID("");
        setLoginedESSID("", this);

        unregisterWISPrServiceReceiver();

        if (WISPrUtility.isBuildVersionCodeOverQ()) {
            unregisterConnectionReceiver();
        }
        // The job scheduler entry is removed on N and later, matching the registration made in
        // WSSR_RESTART.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WISPrJobScheduler.Unregister();
        }

        // From O the foreground notification is removed together with the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WISPrLog.d(TAG, "onDestroy stopForeground");
            stopForeground(true);
            m_IsRunningForeground = false;
        }

        super.onDestroy();

        WISPrLog.outPub(TAG, "onDestroy");
    }

    /**
     * Serviceインスタンスの取得
     */
    public static WISPrService getInstance() {
        // Returns the running instance or null when no instance exists.
        return m_Service;
    }

    /**
     * Serviceが起動中であるかを取得する。
     */
    public static boolean isServiceRunning () {
        // Running means an instance has been created and not yet destroyed.
        boolean ret = false;
        if (m_Service != null) {
            ret = true;
        }

        WISPrLog.i(TAG, "isServiceRunning = " + ret);
        return ret;
    }

    /**
     * False when no instance exists; otherwise the flag set by startForeground.
     */
    public static boolean isRunningForeground() {
        boolean ret = false;
        if (m_Service != null) {
            ret = m_Service.m_IsRunningForeground;
        }

        WISPrLog.i(TAG, "isServiceRunningForeground = " + ret);
        return ret;
    }

    /**
     * Called only below N from WSSR_CONNECTED_ACTION. For a connected Wi-Fi it ends a pending
     * wizard, then runs the login path chosen by WFS mode; for other networks it only re-registers
     * profiles when nobody is logged in.
     */
    public void ConnectedAction(String tag, Context context) {
        m_CM = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        if (m_CM == null) {
            return;
        }
        WISPrLog.inPub(tag, "ConnectedAction");
        try {
            NetworkInfo networkInfo = m_CM.getActiveNetworkInfo();
            if (m_CM.getActiveNetworkInfo().isConnected()) {
                WISPrLog.i(tag, "ConnectedAction connected");
                if (networkInfo != null) {
                    int type = networkInfo.getType();
                    WISPrLog.i(tag, "ConnectedAction connect = " + networkInfo.getTypeName());
                    String nowESSID = WISPrScan.getSSIDWrap(context);
                    if (type == ConnectivityManager.TYPE_WIFI) {

                        // When the Lollipop network control applies, the login comes from the
                        // NetworkCallback instead, so this path stops here.
                        if (isAfterLollipopNetworkControl()) {
                            WISPrLog.outPub(tag, "ConnectedAction Do nothing here, after the Lollipop.");
                            return;
                        }

                        //0000softbankへの接続時はWizardのタイマー処理は行わない
                        if (!"0000softbank".equals(nowESSID)) {
                            // A pending wizard means the device joined one of the wizard SSIDs:
                            // report OK and restore the normal spot profile.
                            if (m_ProWifiTimer != null) {
                                WISPrLog.i(tag, "m_ProWifiTimer != null");
                                m_ProWifiTimer.cancel();
                                m_ProWifiTimer = null;
                                Intent resultIntent = new Intent("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT");
                                resultIntent.putExtra("status", "set");
                                resultIntent.putExtra("result", "OK");
                                sendBroadcast(resultIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");
                                WISPrLog.i(tag, "send OK intent to WIZARD !!");

                                createWISPrProfile();

                            } else {
                                WISPrLog.i(tag, "m_ProWifiTimer is null");
                            }
                        }

                        // BLACKLIST: the AP connected in time, so the connect timeout is cancelled
                        // with its elapsed time logged, and login runs unless the timeout already
                        // fired for this AP.
                        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST) {
                            if (m_ApConnectTimer != null) {
                                m_ApConnectTimer.cancel();
                                m_ApConnectTimer = null;
                                WISPrLog.write_wispr_apc("Wi-Fi AP Connect Timer Cancel");
                                WISPrLog.write_ap_timer("0," + getElapsedTime() + "\n");
                            }

                            if (m_bConnectTimeout == false) {
                                ReceiveWifiConnected();
                            }
                        } else if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                            // 接続中APのSSID
                            WISPrLog.i(tag, "connected ESSID = " + nowESSID);
                            // PRECEDENCE and HYBRID skip the login for managed SSIDs in this path
                            // and only start it for other SSIDs.
                            if (isValidESSID(nowESSID, context)) {
                                WISPrLog.i(tag, "For the A mode, Where I do not authenticate.");
                            } else {
                                ReceiveWifiConnected();
                            }
                        } else {
                            ReceiveWifiConnected();
                        }

                    } else {
                        // Wi-Fi以外
                        WISPrLog.i(tag, "ConnectedAction not connected Wi-Fi. wfsMode = " + WISPrPolicyParameter.getWfsMode());
                        // Non-Wi-Fi active network: profiles are re-registered so the spot can be
                        // joined later.
                        if (isLogined(context) == false) {
                            checkProfile();
                        }
                    }
                }
            } else {
                if (networkInfo != null) {
                    networkInfo.getType();
                    WISPrLog.i(tag, "ConnectedAction disconnect = " + networkInfo.getTypeName());
                }
            }
        } catch (Exception e) {
            WISPrLog.e(tag, "ConnectedAction", e);
        }

        WISPrLog.outPub(tag, "ConnectedAction");

    }

    /**
     * 切断チェック（DISCONNECT_CHECK_TIMER毎に実行）
     */
    @Override
    public void run() {
        WISPrLog.inPub(TAG, "run");

        // Only runs while the persisted DisconCheck flag is true. Example: a disconnect calls
        // logoff, which sets the flag false, the round still posts itself once more, and the next
        // run sees false and ends the loop.
        if(getDisconCheck()){
            // The current SSID, BSSID and IP decide among three cases: disconnected, logged in to
            // another AP, or still on the logged-in AP.
            WifiInfo wifiInfo;
            if (WISPrUtility.isBuildVersionCodeOverS()) {
                wifiInfo = WISPrScan.getWifiInfo();
            } else {
                wifiInfo = m_WifiManager.getConnectionInfo();
            }

            String bssid = null;
            String ssid = null;
            boolean needLogoff;

            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
                ssid = WISPrScan.getSSIDWrap(this);
            }

            if (WISPrUtility.isBuildVersionCodeOverS()) {
                needLogoff = WISPrScan.getIpAddress().equals(DEFAULT_IPv4_ADDRESS);
            } else {
                needLogoff = wifiInfo != null ? wifiInfo.getIpAddress() == 0 : false;
            }

            // Missing BSSID or SSID, empty SSID or no IP counts as disconnected.
            if((bssid == null) || (ssid == null) || ssid.equals("") || needLogoff){
                // disconnect
                WISPrLog.i(TAG, "run case 1"
                        + (((ssid == null) || ssid.equals("")) ? " ssid:null" : "")
                        + ((bssid == null || needLogoff) ? " bssid:null" : ""));

                // logoff(false, 0) clears the login state without disconnecting or deleting
                // profiles, since the link is already gone.
                logoff(false, 0);

                checkProfile();

                if (m_IsLogOff == true) {
                    WISPrLog.i(TAG, "stop service");
                    stopSelf();
                }
            } else {
                // Connected but not logged in: nothing to compare, the loop keeps waiting.
                if(isLogined(this) == false){
                    // Loginされるまで何もしない
                    WISPrLog.i(TAG, "run case 2");

                }else{
                    // Same ESSID and BSSID as stored at login means the device is still on the
                    // authenticated AP.
                    if(getLoginedESSID(this).equals(ssid) && getLoginedBSSID().equals(bssid)){
                        WISPrLog.i(TAG, "run case 4");
                    }else{
                        // 別APへの接続
                        WISPrLog.i(TAG, "run case 3");

                        // ログイン済を解除
                        setLoginedESSID("",this);

                        // Roamed to another AP or SSID: the old login is cleared and a new login
                        // thread is started for the current AP.
                        logoff(false, 0);
                        checkProfile();
                        doLogin();

                        if (m_IsLogOff == true) {
                            WISPrLog.i(TAG, "stop service");
                            stopSelf();
                        }
                    }
                }
            }

            // Re-posted at the end of each round in which the flag was true at the start.
            m_DisConHandler.postDelayed(this, DISCONNECT_CHECK_TIMER);
        }

        WISPrLog.outPub(TAG, "run");
     }

    /**
     * ブロードキャストレシーバのセットアップ
     */
    private void StartWifiStateWatchReceiver(Context context, boolean recreate) {
        // Registers the Wi-Fi state and connectivity watch once per instance; m_InitService blocks
        // a second registration, and the receiver object is created first when missing.
        WISPrLog.inPri(TAG, "StartWifiStateWatchReceiver " + m_InitService);

        if (m_InitService == false) {

            m_InitService = true;

            if (m_WisprServiceReceiver == null) {
                registerWISPrServiceReceiver();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);


            WISPrLog.d(TAG, "StartWifiStateWatchReceiver register WISPrServiceReceiver");
            registerReceiver(m_WisprServiceReceiver, intentFilter);
            m_isRegisterReceiver = true;

        }
        WISPrLog.outPri(TAG, "StartWifiStateWatchReceiver");
    }

    /**
     * ログインの処理
     */
    private void StartLogin() {
        // Clears the stored login first so the next connect is treated as a fresh login. When
        // Wi-Fi is off it only switches it on, and WIFI_STATE_ENABLED calls StartLogin again
        // through m_StartLogin.
        WISPrLog.inPri(TAG, "StartLogin");

        setLoginedBSSID("");
        setLoginedESSID("",this);

        if (!m_WifiManager.isWifiEnabled()) {
            m_StartLogin = true;
            boolean setret = m_WifiManager.setWifiEnabled(true);

            WISPrLog.i(TAG, "StartLogin setWifiEnabled=" + setret);
            // A false result from setWifiEnabled leads to one more try; its result is only logged.
            if (!setret) {
                boolean setretwifi = m_WifiManager.setWifiEnabled(true);
                WISPrLog.i(TAG, "StartLogin setWifiEnabled=" + setretwifi);
            }

            WISPrLog.outPri(TAG, "StartLogin Wifi Off");
            return ;
        }
        WISPrLog.outPri(TAG, "StartLogin");
    }

    /**
     * ログオフの処理
     * @param delProfile
     */
    private void StartLogoff(int delProfile) {
        // Chooses between a server logoff and an internal one. Example: delProfile 0 makes the
        // three-argument isValidESSID return false, so internalLogoff runs;
        // WSSR_DELETE_PROFILE_ALL on the SBWIFI_ESSID network with a logoff URL goes to doLogoff.
        WISPrLog.inPri(TAG, "StartLogoff delProfile = " + delProfile);
        String ssid = WISPrScan.getSSIDWrap(getApplicationContext());
        boolean needLogoff = isValidESSID(ssid, this, delProfile);

        // With the spot switch off the logoff is final: m_IsLogOff lets later steps stop the
        // service, and the main receiver is unregistered.
        if (!m_User.isUse0000SBWifiSpot()) {
            WISPrLog.i(TAG, "All WISPr switches OFF");
            m_IsLogOff = true;

            //スイッチオフだったら終わり
            unregisterWISPrServiceReceiver();
        }

        WISPrLog.i(TAG, "StartLogoff needLogoff = " + needLogoff);
        //ログオフURLがなければ内部の切断処理へ
        if (needLogoff && !m_RequestManager.getLogoffURL().equals("")) {
            WISPrLog.i(TAG, "StartLogoff case 1");

            doLogoff(delProfile);
        } else {
            WISPrLog.i(TAG, "StartLogoff case 2");
            internalLogoff(delProfile);
        }
        WISPrLog.outPri(TAG, "StartLogoff");
    }

    /**
     * 端末内部の状態を元に戻す
     * @param delProfile
     */
    private void internalLogoff(int delProfile){
        // Undoes the login on the device without asking the portal: clears the request data,
        // stored ESSID/BSSID and the DisconCheck flag, and turns auto login off when this is a
        // final logoff.
        WISPrLog.inPri(TAG, "internalLogoff");

        String ssid = WISPrScan.getSSIDWrap(getApplicationContext());
        // needLogoff is decided the same way as in StartLogoff, so only the SSIDs of the chosen
        // delete list are disconnected.
        boolean needLogoff = isValidESSID(ssid, this, delProfile);

        m_RequestManager.clear();           // ログイン情報ファイルクリア
        setLoginedBSSID("");
        setLoginedESSID("",this);

        setDisconCheck(false);

        if (m_IsLogOff) {
            WISPrLog.d(TAG, "Auto Login State OFF");
            m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
        }

        //Androidバージョン確認。
        if(!WISPrUtility.isBuildVersionCodeOverQ()){
            //切断
            if(needLogoff){
                disassociate();
            }
        }

        // Below O with Wi-Fi off WiFiStateService is started, and the profile deletion in the else
        // branch does not happen on that path.
        if (!WISPrUtility.isBuildVersionCodeOverO() && m_WifiManager.isWifiEnabled() == false) {
            WISPrLog.i(TAG, "Wi-Fiサービス起動");

            Intent intent = new Intent(this, WiFiStateService.class);
            StartService.startService(this, intent);
        } else {
            if (delProfile == WSSR_DELETE_PROFILE_ALL || delProfile == WSSR_DELETE_PROFILE_0000SB) {
                m_Scan.deleteProfile("0000softbank");
            }
        }

        // Before Q the profile check and reassociate make the device join a network again after
        // the disconnect above.
        if(!WISPrUtility.isBuildVersionCodeOverQ()){
            checkProfile();
        }

        if(!WISPrUtility.isBuildVersionCodeOverQ()){
            if(needLogoff){
                m_WifiManager.reassociate();
            }
        }
        if (m_IsLogOff == true) {
            WISPrLog.d(TAG, "stop service");
            stopSelf();
        }

        // The suggestion manager only logs its state here.
        WISPrSuggestionManager suggestionManager = WISPrSuggestionManager.getInstance(m_Context);
        suggestionManager.log(m_Context);

        WISPrLog.outPri(TAG, "internalLogoff");
    }

    // "android.net.wifi.WIFI_STATE_CHANGED" の受信処理
    private void ReceiveWifiStateChangedAction(Intent intent) {
        // Handles Wi-Fi on and off. Turning off logs off any login or login in progress and, in
        // the WFS modes, clears the blacklist and timers; turning on re-registers profiles and
        // either resumes a StartLogin or re-enables the network saved by DisableNetwork.
        WISPrLog.inPri(TAG_WifiEventReceiver, "ReceiveWifiStateChangedAction");

        int wifiState = intent.getIntExtra(WSSR_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                WISPrLog.i(TAG_WifiEventReceiver, "WIFI_STATE_DISABLED");

                m_StartLogin = false;

                // StartLogoff(0) uses delete kind 0, so it logs off internally without deleting
                // profiles.
                if (isLogined(this) || isNowLogin()) {
                    // ログオフでネットワークを解放させる
                    StartLogoff(0);
                }
                if(WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                    wifiStateOff();
                }
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                WISPrLog.i(TAG_WifiEventReceiver, "WIFI_STATE_ENABLING");
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                WISPrLog.i(TAG_WifiEventReceiver, "WIFI_STATE_ENABLED");

                // プロファイル登録
                checkProfile();

                // m_StartLogin was set when StartLogin had to switch Wi-Fi on; it is cleared
                // before calling StartLogin again.
                if (m_StartLogin) {
                    m_StartLogin = false;

                    StartLogin();

                } else {
                    EnableNetwork(this);
                }

                break;
            case WifiManager.WIFI_STATE_DISABLING:
                WISPrLog.i(TAG_WifiEventReceiver, "WIFI_STATE_DISABLING");


                break;
            default:
                WISPrLog.i(TAG_WifiEventReceiver, "WIFI_STATE_UNKNOWN");
                break;
        }

        WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveWifiStateChangedAction");
    }

    // "android.net.conn.CONNECTIVITY_CHANGE" の受信処理
    private void ReceiveNetworkStateChangedAction(NetworkInfo networkInfo) {

        // Handles connectivity changes before Q. The coarse State drives the WFS connect timeout
        // and login, and the DetailedState (second switch) drives re-enable and failure handling.
        WISPrLog.i(TAG_WifiEventReceiver, "network: " + networkInfo.getTypeName() + " wifi: " + WISPrScan.getSSIDWrap(m_Context));

        NetworkInfo.State networkState = networkInfo.getState();
        switch(networkState){
            case CONNECTING:
                WISPrLog.i(TAG_WifiEventReceiver, "State CONNECTING");
               // CONNECTING in the WFS modes on a managed SSID with a known BSSID: a blacklisted
               // BSSID is handled right away, and any other BSSID gets a connect timeout.
               if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                    String connectingBSSID = WISPrScan.getBSSID(m_Context);
                    String connectingESSID = WISPrScan.getSSIDWrap(this);

                    WISPrLog.i(TAG_WifiEventReceiver, "CONNECTING BSSID = " + connectingBSSID);
                    WISPrLog.i(TAG_WifiEventReceiver, "CONNECTING ESSID = " + connectingESSID);
                    if (isValidESSID(connectingESSID, this) && connectingBSSID!= null) {
                        // A new connect attempt clears the previous AP's timeout flag.
                        m_bConnectTimeout = false;

                        // 退避接続モードで退避済のAPの場合
                        if ((WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE)
                                && m_DefactNetworkDatabase.isAlreadyAddSsid(connectingBSSID)) {
                            // A BSSID already in the database: when its entry is flagged for
                            // deletion the ESSID's entries go; otherwise the profile is deleted,
                            // the ESSID flagged and a no-scan period started.
                            if (m_DefactNetworkDatabase.isBssidToDeleteEssid(connectingBSSID)) {
                                m_DefactNetworkDatabase.deleteBssidForEssid(connectingESSID);
                            } else {
                                m_Scan.deleteProfile(connectingESSID);
                                m_DefactNetworkDatabase.setEssidDeleteFlag(connectingESSID);
                                // Seconds of the no-scan period for this ESSID. Example: 600 gives
                                // a one-shot timer of 600000 ms whose only job is to set
                                // m_NotScanTimer back to null.
                                int notscantime = getNotScanTime(connectingESSID);
                                if (notscantime > 0) {
                                    notScanTimerStop();
                                    m_NotScanTimer = new Timer();
                                    m_NotScanTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            WISPrLog.i(TAG_WifiEventReceiver, "Not ActiveScan Timer End");
                                            m_NotScanTimer = null;
                                        }
                                    }, notscantime * 1000);
                                    WISPrLog.i(TAG_WifiEventReceiver, "Not ActiveScan Timer Start");
                                }
                            }
                            break;
                        }

                        // Only one connect timeout at a time; a value of 0 or less for this SSID
                        // means no timer.
                        if (m_ApConnectTimer == null) {
                            int time = getAPConnectTime(connectingESSID);
                            WISPrLog.i(TAG, "get AP Connect Time = " + time);
                            if (time > 0) {
                                m_ApConnectTimer = new Timer();
                                WISPrLog.write_wispr_apc("Wi-Fi AP Connect Timer Start : " + time + "sec");
                                // The start line of the timing log records time, ESSID, BSSID and
                                // RSSI, and the cancel or timeout path appends the elapsed time.
                                if (WISPrUtility.isBuildVersionCodeOverS()) {
                                    WifiInfo nowwifiInfo = WISPrScan.getWifiInfo();
                                    if (nowwifiInfo != null) {
                                        WISPrLog.write_ap_timer(getStirngCurrentTime() + "," + connectingESSID + "," + connectingBSSID + "," + nowwifiInfo.getRssi() + ",");
                                    } else {
                                        WISPrLog.write_ap_timer(getStirngCurrentTime() + "," + connectingESSID + "," + connectingBSSID + ",null,");
                                    }
                                } else {
                                    WISPrLog.write_ap_timer(getStirngCurrentTime() + "," + connectingESSID + "," + connectingBSSID + "," + m_WifiManager.getConnectionInfo().getRssi() + ",");

                                }
                                m_ApConnectTimer.schedule(new TimerTask() {
                                    public void run() {
                                        WISPrLog.i(TAG, "Wi-Fi AP Connected Timeout SSID:" + connectingESSID + " BSSID:" + connectingBSSID);

                                        WISPrLog.write_wispr_apc("Wi-Fi AP Connect Timer Timeout");
                                        WISPrLog.write_ap_timer("Timeout," + getElapsedTime() + "\n");

                                        // On expiry the AP counts as failed: the flag stops a
                                        // later CONNECTED from logging in, the BSSID is
                                        // blacklisted and the device disconnects and reassociates.
                                        m_bConnectTimeout = true;

                                        setDefactNetwork(connectingBSSID, connectingESSID);
                                        disassociate();
                                        m_WifiManager.reassociate();

                                        m_ApConnectTimer = null;
                                    }
                                }, time * 1000);
                            }
                        }
                    } else {
                        WISPrLog.i(TAG_WifiEventReceiver, "Not WISPr Management AP Connecting");
                    }
                }
                break;

            case CONNECTED:
                WISPrLog.i(TAG_WifiEventReceiver, "State CONNECTED");

                // With the Lollipop control the login comes from the NetworkCallback registered
                // here; otherwise the WFS modes cancel the connect timer and log in unless it
                // fired.
                if (isAfterLollipopNetworkControl()) {
                    requestNetwork();
                }
                else {

                    WISPrLog.i(TAG, "WISPrPolicyParameter.getWfsMode() : " + WISPrPolicyParameter.getWfsMode());
                    if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST) {
                        // 接続中APのSSID
                        String nowESSID = WISPrScan.getSSIDWrap(this);
                        WISPrLog.i(TAG_WifiEventReceiver, "CONNECTED ESSID = " + nowESSID);

                        if (isValidESSID(nowESSID, this)) {
                            if (m_ApConnectTimer != null) {
                                m_ApConnectTimer.cancel();
                                m_ApConnectTimer = null;

                                WISPrLog.write_wispr_apc("Wi-Fi AP Connect Timer Cancel");
                                WISPrLog.write_ap_timer("0," + getElapsedTime() + "\n");
                            }
                            if (m_bConnectTimeout == false) {
                                ReceiveWifiConnected();
                            }
                        }
                    }
                }
                break;

            case DISCONNECTING:
                WISPrLog.i(TAG_WifiEventReceiver, "State DISCONNECTING");
                break;

            case DISCONNECTED:
                WISPrLog.i(TAG_WifiEventReceiver, "State DISCONNECTED");

                // DISCONNECTED ends both the connect and the auth timeout, with the reason logged
                // in the timing files.
                if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                    if (m_ApConnectTimer != null) {
                        m_ApConnectTimer.cancel();
                        m_ApConnectTimer = null;

                        WISPrLog.write_wispr_apc("Wi-Fi AP Connect Timer Cancel");
                        WISPrLog.write_ap_timer("Disconnected," + getElapsedTime() + "\n");
                    }
                    if (m_WisprAuthTimer != null) {
                        m_WisprAuthTimer.cancel();
                        m_WisprAuthTimer = null;

                        WISPrLog.write_wispr_apc("Auth Timer stop");
                        WISPrLog.write_wispr_timer("Disconnected," + getElapsedTime() + "\n");
                    }
                }
                break;

            case SUSPENDED:
                WISPrLog.i(TAG_WifiEventReceiver, "State SUSPENDED");
                break;

            case UNKNOWN:
                WISPrLog.i(TAG_WifiEventReceiver, "State UNKNOWN");
                break;
        }

        // Only logs each DetailedState; the switch below does the handling.
        NetworkInfo.DetailedState newState = networkInfo.getDetailedState();
        switch (newState) {
            case AUTHENTICATING:
                WISPrLog.i(TAG_WifiEventReceiver, "AUTHENTICATING");
                break;

            case CONNECTED:
                WISPrLog.i(TAG_WifiEventReceiver, "CONNECTED");
                break;

            case CONNECTING:
                WISPrLog.i(TAG_WifiEventReceiver, "CONNECTING");
                break;

            case DISCONNECTING:
                WISPrLog.i(TAG_WifiEventReceiver, "DISCONNECTING");
                break;

            case DISCONNECTED:
                WISPrLog.i(TAG_WifiEventReceiver, "DISCONNECTED");
                break;

            case FAILED:
                WISPrLog.i(TAG_WifiEventReceiver, "FAILED");
                break;

            case IDLE:
                WISPrLog.i(TAG_WifiEventReceiver, "IDLE");
                break;

            case OBTAINING_IPADDR:
                WISPrLog.i(TAG_WifiEventReceiver, "OBTAINING_IPADDR");
                break;

            case SCANNING:
                WISPrLog.i(TAG_WifiEventReceiver, "SCANNING");
                break;

            case SUSPENDED:
                WISPrLog.i(TAG_WifiEventReceiver, "SUSPENDED");
                break;
        }

        // Logと状態処理を分離
        switch (newState) {
            case AUTHENTICATING:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState AUTHENTICATING");

                break;
            case CONNECTED:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState CONNECTED");

                break;

            case CONNECTING:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState CONNECTING");

                break;

            case DISCONNECTING:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState DISCONNECTING");

                break;

            case DISCONNECTED:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState DISCONNECTED");

                // After a disconnect the profiles are re-registered unless a login is stored, and
                // the network saved by DisableNetwork is re-enabled.
                if (!(isLogined(this))) {
                    checkProfile();
                }

                EnableNetwork(this);

                break;

            case FAILED:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState FAILED");

                // FAILED clears the login state, re-registers profiles and starts a scan; the
                // service stops when the logoff is final.
                logoff(false, 0);

                checkProfile();

                WISPrLog.i(TAG, "execute");
                m_Scan.execute();

                if (m_IsLogOff == true) {
                    WISPrLog.i(TAG, "stop service");
                    stopSelf();
                }

                break;

            case IDLE:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState IDLE");

                break;

            case OBTAINING_IPADDR:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState OBTAINING_IPADDR");

                break;

            case SCANNING:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState SCANNING");

                break;

            case SUSPENDED:
                WISPrLog.i(TAG_WifiEventReceiver, "DetailedState SUSPENDED");

                break;
        }


        WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveNetworkStateChangedAction");
    }

    /**
     * Android version 5（Lollipop）以降のネットワーク制御に準拠するか否か。
     */
    private boolean isAfterLollipopNetworkControl() {
        // True only on Lollipop and later when the current SSID is managed and the mode is not
        // PRECEDENCE; in that case the NetworkCallback path handles the login.
        WISPrLog.inPri(TAG, "isAfterLollipopNetworkControl");
        int version = android.os.Build.VERSION.SDK_INT;

        if (version < Build.VERSION_CODES.LOLLIPOP) {
            WISPrLog.outPri(TAG, "isAfterLollipopNetworkControl Not SDK false");
            return false;
        }

        String ssid = WISPrScan.getSSIDWrap(getApplicationContext());
        if (!isValidESSID(ssid, this)) {
            WISPrLog.outPri(TAG, "isAfterLollipopNetworkControl Not isValidESSID false");
            return false;
        }

        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) {
            WISPrLog.outPri(TAG, "isAfterLollipopNetworkControl Not wfsmode false");
            return false;
        }

        WISPrLog.outPri(TAG, "isAfterLollipopNetworkControl true");

        return true;
    }

    void requestNetwork() {
        WISPrLog.inPri(TAG, "requestNetwork");

        // Registers the Wi-Fi-with-internet callback once; later calls do nothing until
        // unregisterNetwork clears the field, which onLost does.
        if (m_NetworkConnectDataCallBack == null) {
            WISPrLog.i(TAG, "m_NetworkConnectDataCallBack == null");
            m_NetworkConnectDataCallBack = new NetworkConnectData();
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (WISPrUtility.isBuildVersionCodeOverL()) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                NetworkRequest request = builder.build();

                WISPrLog.i(TAG, "Execute registerNetworkCallback.");
                cm.registerNetworkCallback(request, m_NetworkConnectDataCallBack);
            }
        }

        WISPrLog.outPri(TAG, "requestNetwork");
    }

    private void unregisterNetwork() {
        WISPrLog.inPri(TAG, "unregisterNetwork");

        // Nothing is registered, so there is nothing to undo.
        if (m_NetworkConnectDataCallBack == null) {
            WISPrLog.i(TAG, "m_NetworkConnectDataCallBack == null");
            return;
        }

        if (WISPrUtility.isBuildVersionCodeOverL()) {
            WISPrLog.i(TAG, "Execute unregisterNetworkCallback.");
            // The process network binding set in onAvailable is removed before the callback goes,
            // so later traffic follows the default network.
            ConnectivityManager.setProcessDefaultNetwork(null);

            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(m_NetworkConnectDataCallBack);
        }

        m_NetworkConnectDataCallBack = null;

        WISPrLog.outPri(TAG, "unregisterNetwork");
    }

    /**
     * Callback for requestNetwork; onAvailable binds the process to the Wi-Fi network so the
     * portal requests that follow go over Wi-Fi, and onLost unregisters itself.
     */
    class NetworkConnectData extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            WISPrLog.inPub(TAG, "NetworkCallback onAvailable");

            // Tells the S-and-later callback in requestNetworkForOverS that the next capabilities
            // change should start the login.
            mIsPassedOnAvailable = true;
            if (WISPrUtility.isBuildVersionCodeOverM()) {
                //プロセスをネットワークにバインド
                m_CM.bindProcessToNetwork(network);

            } else {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }

            // Before S the SSID is available at once; from S it arrives later in
            // onCapabilitiesChanged of the other callback, which calls onNetworkCallback.
            if (!WISPrUtility.isBuildVersionCodeOverS()) {
                String nowESSID = WISPrScan.getSSIDWrap(getApplicationContext());
                onNetworkCallback(nowESSID);
            }

            WISPrLog.outPub(TAG, "NetworkCallback onAvailable");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            WISPrLog.inPub(TAG, "NetworkCallback onCapabilitiesChanged");


            WISPrLog.outPub(TAG, "NetworkCallback onCapabilitiesChanged");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            WISPrLog.inPub(TAG, "NetworkCallback onLinkPropertiesChanged");


            WISPrLog.outPub(TAG, "NetworkCallback onLinkPropertiesChanged");
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            WISPrLog.inPub(TAG, "NetworkCallback onLosing");


            WISPrLog.outPub(TAG, "NetworkCallback onLosing");
        }

        @Override
        public void onLost(Network network) {
            WISPrLog.inPub(TAG, "NetworkCallback onLost");

            // Unregisters so the next connect can register a fresh callback.
            unregisterNetwork();

            WISPrLog.outPub(TAG, "NetworkCallback onLost");
        }
    }



    /**
     * Common handler once the Wi-Fi network is available: ends a pending wizard when the SSID is
     * not the SBWIFI_ESSID network, then starts the login unless a BLACKLIST connect timeout
     * already fired.
     */
    private void onNetworkCallback(String nowESSID) {
        WISPrLog.inPri(TAG, "onNetworkCallback : " + nowESSID);

        // wizard向け処理（0000softbank以外に接続した場合）
        if (!"0000softbank".equals(nowESSID)) {
            if (m_ProWifiTimer != null) {
                WISPrLog.i(TAG, "m_ProWifiTimer != null");
                m_ProWifiTimer.cancel();
                m_ProWifiTimer = null;
                Intent resultIntent = new Intent("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT");
                resultIntent.putExtra("status", "set");
                resultIntent.putExtra("result", "OK");
                sendBroadcast(resultIntent, "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT");
                WISPrLog.i(TAG, "send OK intent to WIZARD !!");

                createWISPrProfile();

            } else {
                WISPrLog.i(TAG, "m_ProWifiTimer is null");
            }
        }

        WISPrLog.outPri(TAG, "onNetworkCallback");

        // Same BLACKLIST handling as ConnectedAction: cancel the connect timer with its elapsed
        // time logged, and skip login if the AP already timed out.
        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST) {
            if (m_ApConnectTimer != null) {
                m_ApConnectTimer.cancel();
                m_ApConnectTimer = null;

                WISPrLog.write_wispr_apc("Wi-Fi AP Connect Timer Cancel");
                WISPrLog.write_ap_timer("0," + getElapsedTime() + "\n");
            }

            if (m_bConnectTimeout == false) {
                ReceiveWifiConnected();
            }
        } else {
            ReceiveWifiConnected();
        }
    }

    /**
     * Handoff flag between NetworkConnectData.onAvailable and the S-and-later
     * onCapabilitiesChanged, so that one availability leads to one onNetworkCallback.
     */
    private boolean mIsPassedOnAvailable = false;

    // Wi-Fi接続時の処理
    private void ReceiveWifiConnected() {
        // Entry for a Wi-Fi connect: checks permissions and the login ID, reads the SSID, and
        // either starts the login or, for an unmanaged SSID, updates profile priority and
        // re-enables the saved network.
        WISPrLog.inPri(TAG_WifiEventReceiver, "ReceiveWifiConnected");

        if (logoffIfPermissionDenied()){
            WISPrLog.outPri(TAG, "ReceiveWifiConnected return PhonePermissionDenied");
            return;
        }

        // The login ID check runs before any login thread starts.
        WISPrUtility.checkLoginID(this);  // ログインユーザIDチェック
        String ssid = null;
        WifiInfo wifiInfo;
        if (WISPrUtility.isBuildVersionCodeOverS()) {
            wifiInfo = WISPrScan.getWifiInfo();
        } else {
            wifiInfo = m_WifiManager.getConnectionInfo();
        }
        if (wifiInfo != null) {
            // 接続中APのSSID
            ssid = WISPrScan.getSSIDWrap(getApplicationContext());

            WISPrLog.i(TAG_WifiEventReceiver, "ReceiveWifiConnected CONNECTED SSID = " + ssid);
            if (WISPrUtility.isBuildVersionCodeOverS()) {
                WISPrLog.i(TAG_WifiEventReceiver, "ReceiveWifiConnected CONNECTED IPADDR Android OverS= " + WISPrScan.getIpAddress());
            } else {
                WISPrLog.i(TAG_WifiEventReceiver, "ReceiveWifiConnected CONNECTED IPADDR = " + wifiInfo.getIpAddress());
            }
        }

        // An empty or missing SSID means there is nothing to log in to; only the saved network is
        // re-enabled.
        if (ssid == null || ssid.equals("")) {
            WISPrLog.i(TAG_WifiEventReceiver, "SSID == null");
            WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveWifiConnected not SSID == null");

            EnableNetwork(this);

            return;
        }

        //ログイン処理に移行
        doLogin();

        // Other APs besides the 0002 network update the profile priorities and stop here.
        if ((!(isValidESSID(ssid, this))) && !"0002softbank".equals(ssid)) // 別APに接続した場合
        {  //プロファイルの優先順位を更新する
            m_Scan.UpdateProfilePriority(false);

            EnableNetwork(this);

            WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveWifiConnected Connect other AP");

            return;
        }

        // doLogin is reached here as well as before the SSID check; a second worker finds the
        // now-login flag set by the first and does nothing, and a stored login skips the thread
        // altogether.
        doLogin();

        WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveWifiConnected");
    }

    /**
     * スクリーンオン時の処理
     */
    private void ReceiveScreenOn() {
        // In BLACKLIST or PRECEDENCE mode with blacklisted entries and Wi-Fi on, scans once now,
        // outside a no-scan period, and then on a repeating timer while the screen stays on.
        WISPrLog.inPri(TAG_WifiEventReceiver, "ReceiveScreenOn");

        // 退避接続モード判定
        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) {
            //DBにデータ追加されていた場合アクティブスキャン開始
            if (m_DefactNetworkDatabase.getCount() > 0) {
                if (m_WifiManager.isWifiEnabled()) {
                    //一定時間スキャンしないモード中はスキャン処理を行わない
                    if (m_NotScanTimer == null) {
                        m_Scan.startActive();
                    } else {
                        WISPrLog.i(TAG_WifiEventReceiver, "Not Scan Period!");
                    }
                    // The interval is in seconds. Example: 30 gives a first run after 30000 ms and
                    // then every 30000 ms; 0 or less starts no timer.
                    int time = WISPrPolicyParameter.getWfsScanInterval();
                    WISPrLog.i(TAG_WifiEventReceiver, "get ActiveScan Interval Time = " + time);
                    time = time * 1000;
                    if (time > 0) {
                        m_ActiveScanTimer = new Timer();
                        m_ActiveScanTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (m_NotScanTimer == null) {
                                    // Each repeat scans only while the active network is Wi-Fi and
                                    // no no-scan period is running.
                                    if (isConnectedWifi(WISPrService.this)) {
                                        m_Scan.startActive();
                                    } else {
                                        WISPrLog.i(TAG_WifiEventReceiver, "Not Wifi Connected Skip ActiveScan");
                                    }
                                } else {
                                    WISPrLog.i(TAG_WifiEventReceiver, "Not Scan Period!");
                                }
                            }
                        }, time, time);
                    }
                }
            }
        }

        WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveScreenOn");
    }

    private void ReceiveScreenOff() {
        // Stops the active-scan timer on screen off, which also resets the not-found count.
        WISPrLog.inPri(TAG_WifiEventReceiver, "ReceiveScreenOff");

        // 退避接続モード判定
        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) {
            //アクティブスキャンタイマーをキャンセル
            activeScanTimerStop();
        }

        WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveScreenOff");
    }

    /**
     * スキャン結果受信時の処理
     */
    private void ReceiveScanResult() {
        // Results are only read with coarse location granted; without it the list stays null and
        // the callback is not called.
        WISPrLog.inPri(TAG_WifiEventReceiver, "ReceiveScanResult");

        // 退避接続モード判定
        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) {
            //ScanResultServiceに送る
            if (m_WISPrScanResultCallback != null) {
                List<ScanResult> result = null;
                if (WISPrUtility.hasPermissionPerVersion(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    WISPrLog.i(TAG, "ReceiveScanResult hasPermissionPerVersion = true");
                    result = m_WifiManager.getScanResults();
                }
                if (result != null) {
                    m_WISPrScanResultCallback.onScanResultReceived(result);
                }
            }
        }

        WISPrLog.outPri(TAG_WifiEventReceiver, "ReceiveScanResult");
    }

    /**
     * ログインスレッドを起動。
     */
    private void doLogin() {

        // Starts the login on a worker thread. Exits first on missing permission, a failed
        // security provider update before Lollipop, or an empty password, and only starts the
        // thread when auto login is on and nothing is stored as logged in.
        WISPrLog.inPri(TAG, "doLogin");
        if (logoffIfPermissionDenied()){
            WISPrLog.outPri(TAG, "doLogin return PhonePermissionDenied");
            return;
        }

        //セキュリティプロバイダーのアップデートに失敗した場合はログインしない
        if (!WISPrUtility.isBuildVersionCodeOverL() && !WISPrUtility.isUseConscryptModel(Build.MODEL)) {
            // A true result means the provider update failed, so no login is tried on that device.
            boolean isUpdateFaild = SecurityProviderUtility.runProviderInstaller(m_Context);
            if (isUpdateFaild == true) {
                WISPrLog.i(TAG, "It will be skipped because the security provider update failed.");
                return;
            }
        }

        final String password = m_User.getLoginPassword();
        final boolean bLogined = isLogined(this);
        final boolean bNowLogin = isNowLogin();

        WISPrLog.i(TAG_WifiEventReceiver, "PassWord:" + ((password == null || password.equals("")) ? "(none)" : "****"));

        if ((password == null) || (password.equals("")))
        {
            WISPrLog.outPri(TAG, "doLogin 1");
            return;
        }

        // Loginチェック
        WISPrLog.i(TAG_WifiEventReceiver, "m_User.isAutoLogin() " + m_User.isAutoLogin());
        WISPrLog.i(TAG_WifiEventReceiver, "Logined " + bLogined);
        WISPrLog.i(TAG_WifiEventReceiver, "NowLogin " + bNowLogin);
        if (m_User.isAutoLogin() && bLogined == false)
        {
            Thread loginThread = new Thread() {
                public void run() {
                    // setNowLogin returns the old flag; false means this thread took the flag and
                    // may run login, true means another login or logoff worker is already running.
                    if (setNowLogin(true) == false) {
                        try
                        {
                            login();

                        } catch (Exception ex) {
                            WISPrLog.e(TAG, "loginThread Error", ex);
                        }
                        // Released after login returns or throws, so the next thread can run.
                        setNowLogin(false);
                    }
                }
            };
            loginThread.start();
        }
        else {
            WISPrLog.i(TAG, "Do not execute login.");
        }

        WISPrLog.outPri(TAG, "doLogin 2");
    }

    /**
     * ログオフ処理を行うスレッドを起動。
     */
    private void doLogoff(int delProfile) {
        // Before Lollipop a failed provider update falls back to internalLogoff; otherwise a
        // worker sends the portal logout and then the internal logoff, but only when a login is
        // stored.
        boolean bLogined = isLogined(this);
        WISPrLog.inPri(TAG, "doLogoff logined=" + bLogined);

        //セキュリティプロバイダーのアップデートに失敗した場合は内部のログオフのみ行う
        if (!WISPrUtility.isBuildVersionCodeOverL() && !WISPrUtility.isUseConscryptModel(Build.MODEL)) {
            boolean isUpdateFaild = SecurityProviderUtility.runProviderInstaller(m_Context);
            if (isUpdateFaild == true) {
                WISPrLog.i(TAG, "It will be skipped because the security provider update failed.");
                internalLogoff(delProfile);
                return;
            }
        }

        if (bLogined) {

            // Uses the same now-login flag as the login thread, so logout and login never run at
            // the same time.
            Thread logoffThread = new Thread() {
                public void run() {

                    if (setNowLogin(true) == false) {
                        try {
                            m_RequestManager.logout(WISPrService.this);
                            // logoff runs whether or not logout succeeded, so the local state is
                            // cleared in both cases.
                            logoff(true, delProfile); // success or not

                            if (m_IsLogOff == true) {
                                WISPrLog.i(TAG, "stop service");
                                stopSelf();
                            }

                        } catch (Exception ex) {
                            WISPrLog.e(TAG, "logoffThread Error", ex);
                        }

                        setNowLogin(false);
                    }
                }
            };
            logoffThread.start();
        }

        WISPrLog.outPri(TAG, "doLogoff");
    }

    /**
     * ログイン処理
     */
    private void login() {

        // The same Intent carries the start broadcast and the final result; putExtra overwrites
        // the value under EX_LOGIN_RESULTS.
        final Intent info = new Intent(ACTION);
        info.putExtra(EX_LOGIN_RESULTS, EX_LOGIN_START);  // ログイン中
        sendBroadcast(info);

        try {

            WISPrLog.inPri(TAG, "loginThread");
            // BSSID and SSID are read once at the start and used for timers, blacklist entries and
            // the stored login, even if the device roams meanwhile.
            String nowBSSID = WISPrScan.getBSSID(getApplicationContext());
            String nowESSID = WISPrScan.getSSIDWrap(getApplicationContext());

            // Unmanaged SSIDs do no login; before Q a scan starts instead.
            if (isValidESSID(nowESSID, this)) {
                WISPrLog.inPri(TAG, "login case 1");

                // The stored login is cleared during the attempt, so isLogined is false until the
                // success path stores the new one.
                setLoginedBSSID("");
                setLoginedESSID("", this);

                setNotification(true);

                // In the WFS modes an auth timeout covers the portal exchange; a value of 0 or
                // less for this SSID means no timer.
                if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                    WISPrLog.i(TAG, "Auth Timer start = " + m_WisprAuthTimer);
                    if (m_WisprAuthTimer == null) {
                        m_bAuthTimeout = false;

                        int time = getWisprAuthTime(nowESSID);
                        if (time > 0) {
                            m_WisprAuthTimer = new Timer();
                            WISPrLog.write_wispr_apc("Auth Timer start:" + time + "second");

                            int rssi = 0;

                            if (WISPrUtility.isBuildVersionCodeOverS()) {
                                WifiInfo nowwifiInfo = WISPrScan.getWifiInfo();
                                if (nowwifiInfo != null) {
                                    rssi = nowwifiInfo.getRssi();
                                }
                            } else {
                                rssi = m_WifiManager.getConnectionInfo().getRssi();
                            }

                            WISPrLog.write_wispr_timer(getStirngCurrentTime() + "," + nowESSID + "," + nowBSSID + "," + rssi + ",");
                            m_WisprAuthTimer.schedule(new TimerTask() {
                                public void run() {
                                    WISPrLog.i(TAG, "Auth Timeout SSID = " + nowESSID);

                                    WISPrLog.write_wispr_apc("Auth Timer Timeout");
                                    WISPrLog.write_wispr_timer("Timeout," + getElapsedTime() + "\n");

                                    // On expiry the AP is disconnected, marked as timed out and
                                    // its BSSID blacklisted; the flag makes the result below NG
                                    // even if the request succeeds later.
                                    m_WisprAuthTimer = null;
                                    disassociate();

                                    m_bAuthTimeout = true;

                                    setDefactNetwork(nowBSSID, nowESSID);
                                }
                            }, time * 1000);
                        }
                    }
                }

                int loginret = 1;
                boolean ret = true;

                //事前認証モード中はwisprセッションを開始する
                if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                    // PRECEDENCE and HYBRID need a session before the request; a failed start
                    // gives NG without contacting the portal.
                    ret = WISPrPrecedingMode.startWisprSessionWrap();
                }

                if (ret == true) {
                    loginret = m_RequestManager.login(nowESSID, getApplicationContext());
                } else {
                    loginret = WISPrConst.ReqRes.NG;
                }

                WISPrLog.i(TAG, "loginResult = " + loginret);

                // The auth timer is cancelled once the request returns, with its elapsed time
                // logged; a timer that already fired overrides the result with NG.
                if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                    if (m_WisprAuthTimer != null) {
                        m_WisprAuthTimer.cancel();
                        m_WisprAuthTimer = null;

                        WISPrLog.write_wispr_apc("Auth Timer stop");
                        WISPrLog.write_wispr_timer("0," + getElapsedTime() + "\n");
                    }
                    if (m_bAuthTimeout) {
                        loginret = WISPrConst.ReqRes.NG;
                    }
                }

                WISPrLog.i(TAG, "loginThread step 1 = " + loginret);

                setNotification(false);

                // Three results count as success: OK, ALREADY_AUTHENTICATED and
                // NOT_LOGINURL_STATUS_OK.
                if (loginret == WISPrConst.ReqRes.OK || loginret == WISPrConst.ReqRes.ALREADY_AUTHENTICATED || loginret == WISPrConst.ReqRes.NOT_LOGINURL_STATUS_OK) // success
                {

                    // Tells the system the bound Wi-Fi now has connectivity after the portal
                    // login.
                    if (isAfterLollipopNetworkControl() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        evaluateConnectingToWifiIfAfterMarshmallow();
                    }
                    WISPrLog.i(TAG, "loginThread step 2");

                    // login runs on a worker thread, so the Toast is posted to the main looper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WISPrService.this.getApplicationContext(), getString(R.string.ToastLoginSuccess), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    //事前認証モード中はセッションを停止する
                    if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                        // The session is stopped with true on success, then this worker thread
                        // waits 2000 ms before starting the checks below.
                        WISPrPrecedingMode.stopWisprSessionWrap(true);

                        WISPrLog.i(TAG, "Start sleep");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {

                        }
                        WISPrLog.i(TAG, "End sleep");
                    }

                    // Starts the 5000 ms disconnect loop if it is not running; the post goes to
                    // the main-thread handler.
                    if (getDisconCheck() == false) {
                        WISPrLog.i(TAG, "Set Timer DISCONNECT_CHECK_TIMER");
                        m_DisConHandler.postDelayed(this, DISCONNECT_CHECK_TIMER);

                        setDisconCheck(true);
                    }

                    WISPrLog.i(TAG, "loginThread step 3");

                    NAT_KeepAliveTimerStart();

                    // Loginできれば接続されていると判断
                    setLoginedBSSID(nowBSSID);
                    // Stored last, so isLogined turns true only after the timers are set; run()
                    // compares the current AP against these values.
                    setLoginedESSID(nowESSID, this);

                    info.putExtra(EX_LOGIN_RESULTS, EX_LOGIN_SUCCESS_SB);  // ログイン成功
                    sendBroadcast(info);

                    WISPrLog.i(TAG, "loginThread step 4");

                } else if (loginret == WISPrConst.ReqRes.WRONG_PASSWORD) // Loginエラー
                {
                    // Wrong password: the receiver goes, the stored password and the spot profile
                    // are removed, the login data cleared, and the Login screen opened before the
                    // service stops.
                    unregisterWISPrServiceReceiver();

                    if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                        WISPrPrecedingMode.stopWisprSessionWrap(false);
                    }
                    m_User.setLoginPassword("");  // パスワード初期化

                    m_Scan.deleteProfile("0000softbank");

                    if (WISPrUtility.isBuildVersionCodeOverQ()) {
                        disassociate();
                        m_WifiManager.reassociate();
                    }

                    m_RequestManager.clear();        // ログイン情報ファイルクリア
                    setLoginedBSSID("");
                    setLoginedESSID("", this);

                    // The flag tells the Login screen to show the password error; commit writes it
                    // before the activity starts.
                    SharedPreferences pref = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    //ログイン画面を開く時に、パスワードエラーを表示するflag
                    editor.putBoolean("KEY_NEEDS_DISP_PASS_ERR", true);

                    editor.commit();
                    Intent loginIntent = new Intent(getApplicationContext(), Login.class);
                    // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
                    // reuses an open Login screen.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.putExtra("CALL_FROM_SERVICE", true);

                    startActivity(loginIntent);

                    stopSelf();
                } else if (loginret == WISPrConst.ReqRes.NG) {
                    // ログイン失敗・切断
                    if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE ||
                            WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
                        // If the session had started it is released; if it never started the
                        // target AP is set again, and a failure drops the mode to BASIC.
                        if (ret) {
                            //ログイン失敗なので、セッション解放する。
                            WISPrPrecedingMode.stopWisprSessionWrap(false);
                        } else {
                            //セッション開始に失敗したため、対象APを再設定する。
                            if (WISPrPrecedingMode.setTargetAccessPointWrap(WISPrPrecedingMode.getWisprESSID(this)) == false) {
                                WISPrPolicyParameter.setWfsMode(WISPrPolicyParameter.WFS_MODE.BASIC);
                            }
                        }
                    }

                    if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                        //切断して、再接続を行う。
                        disassociate();
                        // Before Q the failed AP is blacklisted between the disconnect and the
                        // reassociate, so the device tries another AP.
                        setDefactNetwork(nowBSSID, nowESSID);
                        m_WifiManager.reassociate();
                    }

                    m_RequestManager.clear();
                    setLoginedBSSID("");
                    setLoginedESSID("", this);

                    // Failure clears the stored login and request data before broadcasting
                    // EX_LOGIN_FAILED.
                    info.putExtra(EX_LOGIN_RESULTS, EX_LOGIN_FAILED);  // ログイン失敗
                    sendBroadcast(info);
                }
            } else if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                // Before Q an unmanaged SSID leads to a scan so the device can look for a managed
                // one.
                WISPrLog.i(TAG, "login case 2");
                m_Scan.execute();
            }
        } catch (Exception ex) {
            WISPrLog.e(TAG, "loginThread Error", ex);
        }

        // Runs on every path, including after an exception, so the login animation ends.
        setNotification(false);

        // Before Q the network saved by DisableNetwork is re-enabled after every attempt.
        if (!WISPrUtility.isBuildVersionCodeOverQ()) {
            EnableNetwork(this);
        }

        WISPrLog.outPri(TAG, "loginThread");
    }


    /**
     * ログオフ処理
     *
     * @param needLogoff
     */
    private void logoff(boolean needLogoff, int delProfile) {

        // Clears the login on the device. needLogoff false (from run and FAILED) only resets
        // state; true (after a portal logout) also disconnects, may delete the spot profile, and
        // re-registers profiles.
        WISPrLog.inPri(TAG, "logoffThread");
        NAT_KeepAliveTimerStop();

        // With the spot switch off, auto login is turned off and the logoff becomes final.
        if (!m_User.isUse0000SBWifiSpot()) {
            m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);

            m_IsLogOff = true;
        }

        m_RequestManager.clear();        // ログイン情報ファイルクリア
        setLoginedBSSID("");
        setLoginedESSID("", this);

        // Clearing DisconCheck ends the run() loop after its next round.
        setDisconCheck(false);

        // 切断
        if (needLogoff) {
            disassociate();
        }

        if (needLogoff) {
            // 再設定
            if ((delProfile == WSSR_DELETE_PROFILE_ALL) || (delProfile == WSSR_DELETE_PROFILE_0000SB)) {
                m_Scan.deleteProfile("0000softbank");
            }
            checkProfile();
        }

        WISPrLog.outPri(TAG, "logoffThread");
    }

    /**
     * Schedules a one-shot alarm to WISPrNATKeepAliveTimerReceiver. Example: elapsedRealtime
     * 1,000,000 gives a trigger at 1,180,000 ms.
     */
    private void NAT_KeepAliveTimerStart() {

        WISPrLog.inPri(TAG, "NAT_KeepAliveTimerStart");

        if (!m_bNATTimer) {

            m_bNATTimer = true;
            long triggerAtMillis = NAT_INTERVAL_TIMER + SystemClock.elapsedRealtime();

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, WISPrNATKeepAliveTimerReceiver.class);
            intent.putExtra("interval", NAT_INTERVAL_TIMER);

            // FLAG_CANCEL_CURRENT replaces any pending alarm intent with the same request code, so
            // a new start does not leave an old one behind.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                    TIMER_ID_NATKEEPALIVE,
                    intent,
                    WISPrUtility.addFlagForOverS(PendingIntent.FLAG_CANCEL_CURRENT));


            // From M setAndAllowWhileIdle lets the alarm fire while the device is idle; older
            // versions use set.
            if (!WISPrUtility.isBuildVersionCodeOverM()) {
                WISPrLog.i(TAG, "NAT_KeepAliveTimer set:" + NAT_INTERVAL_TIMER + " interval:" + NAT_INTERVAL_TIMER);
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                WISPrLog.i(TAG, "NAT_KeepAliveTimer setAndAllowWhileIdle:" + NAT_INTERVAL_TIMER + " interval:" + NAT_INTERVAL_TIMER);
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
            }
        }

        WISPrLog.outPri(TAG, "NAT_KeepAliveTimerStart");
    }

    private void NAT_KeepAliveTimerStop() {

        WISPrLog.inPri(TAG, "NAT_KeepAliveTimerStop");

        // The cancel PendingIntent must match the scheduled one in component and request code;
        // extras take no part in the match, so the "interval" extra is not needed here.
        if (m_bNATTimer) {
            m_bNATTimer = false;

            WISPrLog.i(TAG, "NAT_KeepAliveTimer unset");
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), WISPrNATKeepAliveTimerReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                    TIMER_ID_NATKEEPALIVE,
                    intent,
                    WISPrUtility.addFlagForOverS(0));

            am.cancel(pendingIntent);
        }

        WISPrLog.outPri(TAG, "NAT_KeepAliveTimerStop");
    }


    /**
     * アクセスポイントの切断の実施
     */
    private boolean disassociate() {

        // Disconnects from the current AP through WifiManager and returns its result.
        WISPrLog.inPri(TAG, "disassociate");

        boolean ret = m_WifiManager.disconnect();
        WISPrLog.outPri(TAG, "disassociate " + ret);
        return ret;
    }

    /**
     * 接続中のネットワークを無効化する
     */
    public static boolean DisableNetwork(Context context) {
        // Saves the current network id in m_NetID under m_MutexNetwork, then disables it;
        // EnableNetwork later re-enables the same id.
        synchronized (m_MutexNetwork)
        {
            WISPrLog.inPri(TAG, "DisableNetwork");


            WifiInfo info;

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            info = wifiManager.getConnectionInfo();

            if (info != null) {
                m_NetID = info.getNetworkId();
            }

            boolean ret = wifiManager.disableNetwork(m_NetID);
            WISPrLog.outPri(TAG, "DisableNetwork " + ret);
            return ret;
        }
    }


    /**
     * Set true in StartWifiStateWatchReceiver and false on unregister.
     */
    private boolean m_isRegisterReceiver = false;
    /**
     * Created and registered in registerWISPrServiceReceiver; StartWifiStateWatchReceiver
     * registers it again with more actions before Q.
     */
    WISPrServiceReceiver m_WisprServiceReceiver = null;

    /**
     * Registers once; the null check keeps a second call from registering another receiver.
     */
    private void registerWISPrServiceReceiver() {
        if (m_WisprServiceReceiver == null) {
            m_WisprServiceReceiver = new WISPrServiceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction("jp.softbank.mb.pma.action.PRM_CHANGED");
            //wizard
            filter.addAction("jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID");
            // スキャンの終了を検知できる
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            WISPrLog.d(TAG, "registerWISPrServiceReceiver WISPrServiceReceiver");
            // From Android 14 a receiver for non-system actions must declare whether it is
            // exported; RECEIVER_EXPORTED lets the parameter-change and wizard broadcasts from
            // other apps arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(m_WisprServiceReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(m_WisprServiceReceiver, filter);
            }
        }
    }

    private void unregisterWISPrServiceReceiver() {
        // Unregisters and drops the object so that a later registration creates a new receiver.
        if (m_WisprServiceReceiver != null) {
            WISPrLog.d(TAG, "unregisterReceiver WISPrServiceReceiver");
            unregisterReceiver(m_WisprServiceReceiver);
            m_isRegisterReceiver = false;
            m_WisprServiceReceiver = null;
        }
    }

    /**
     * Binding is not offered; returning null makes bindService callers get no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        WISPrLog.inPub(TAG, "onBind");
        WISPrLog.outPub(TAG, "onBind");

        return null;
    }

    /**
     * Decides whether the blacklisted BSSIDs are still in range. Example: one scan with no listed
     * BSSID sets the count to 1 and scans again; a second gives 2, which clears the blacklist and
     * stops the scan timer.
     */
    private class ScanResultService implements WISPrScanResultCallback {

        @Override
        public void onScanResultReceived(List<ScanResult> AP_RecvScanResult) {
            WISPrLog.inPri(TAG_ScanResultService, "onScanResultReceived");

            //退避接続モードかつDBにデータがある場合に処理する
            if ((WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                    WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE)
                    && m_DefactNetworkDatabase.getCount() > 0) {
                int ActiveScanning_flag = 0;
                //一定時間スキャンしないモード中でない場合処理する
                if (m_NotScanTimer == null) {
                    // break after the first listed BSSID keeps the flag at 0 or 1, so the test
                    // below only checks for a hit.
                    for (int i = 0; i < AP_RecvScanResult.size(); i++) {
                        ScanResult results_info = AP_RecvScanResult.get(i);

                        WISPrLog.i(TAG_ScanResultService, "ScnaResult ESSID = " + results_info.SSID + "  BSSID = " + results_info.BSSID);

                        // DBに登録したBSSIDがあるか
                        if (m_DefactNetworkDatabase.isAlreadyAddSsid(results_info.BSSID)) {
                            ActiveScanning_flag++;
                            break;
                        }
                    }

                    if (ActiveScanning_flag != 1) {
                        m_DefactNotFound++;
                        WISPrLog.i(TAG_ScanResultService, "Scan Defact AP Notfound count = " + m_DefactNotFound);
                        if (m_DefactNotFound >= DEFACT_NOT_FOUND_COUNT) {
                            //2回連続で対象のBSSIDがない場合は、全削除＆スキャンをやめる
                            initBlackList();
                            activeScanTimerStop();
                        } else {
                            // A single miss is not enough; another active scan is started to
                            // confirm it.
                            m_Scan.startActive();
                        }
                    } else {
                        // Any hit resets the miss count, so misses must come in a row to clear the
                        // list.
                        m_DefactNotFound = 0;
                    }

                } else {
                    WISPrLog.i(TAG_ScanResultService, "Not Scan Period!");
                }
            }
            WISPrLog.outPub(TAG_ScanResultService, "onScanResultReceived");
        }
    }




    // Android S以上のみ使用
    private ConnectivityManager.NetworkCallback mNetworkCallbackForOverS;
    /**
     * From S, keeps a Wi-Fi request whose callbacks fill WISPrScan's WifiInfo and IPv4 cache.
     * FLAG_INCLUDE_LOCATION_INFO asks for the SSID and BSSID in the transport info instead of
     * redacted values.
     */
    private void requestNetworkForOverS() {
        WISPrLog.inPri(TAG, "requestNetworkForOverS");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        m_CM = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        mNetworkCallbackForOverS = new ConnectivityManager.NetworkCallback(
                ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities networkCapabilities
            ) {
                WISPrLog.inPub(TAG, "requestNetworkForOverS onCapabilitiesChanged");
                // The transport info of a Wi-Fi network is a WifiInfo; it is cached for run,
                // ReceiveWifiConnected and the wizard path.
                WifiInfo wifiInfo = (WifiInfo)networkCapabilities.getTransportInfo();
                WISPrScan.setWifiInfo(wifiInfo);

                // Only the first capabilities change after onAvailable starts the login; the flag
                // is cleared so later changes only refresh the cache.
                if (mIsPassedOnAvailable) {
                    mIsPassedOnAvailable = false;

                    String ssid = WISPrScan.deleteDoubleQuot(wifiInfo.getSSID());
                    onNetworkCallback(ssid);
                }

                WISPrLog.outPub(TAG, "requestNetworkForOverS onCapabilitiesChanged");
            }

            @Override
            public void onLinkPropertiesChanged(
                    Network network,
                    LinkProperties linkProperties
            ) {
                WISPrLog.inPub(TAG, "requestNetworkForOverS onLinkPropertiesChanged:" + linkProperties.toString());
                List<LinkAddress> linkAdressList = linkProperties.getLinkAddresses();
                for (LinkAddress linkAddress: linkAdressList) {
                    WISPrLog.d(TAG, "linkAdress:" + linkAddress);
                    // Only IPv4 addresses are cached; with several, the last one in the list wins.
                    if (linkAddress.getAddress() instanceof Inet4Address) {
                        Inet4Address inet4Address = (Inet4Address) linkAddress.getAddress();
                        WISPrLog.d(TAG, "IPv4 Address:" + inet4Address);
                        WISPrScan.setIpAddress(inet4Address);
                    }
                }

                WISPrLog.outPub(TAG, "requestNetworkForOverS onLinkPropertiesChanged:");
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                WISPrLog.inPub(TAG, "requestNetworkForOverS onLost");
                //切断時にnull設定
                WISPrScan.setWifiInfo(null);
                WISPrLog.outPub(TAG, "requestNetworkForOverS onLost");
            }
        };
        // requestNetwork keeps the request for the life of the service; onDestroy unregisters it.
        m_CM.requestNetwork(builder.build(), mNetworkCallbackForOverS);

        WISPrLog.outPri(TAG, "requestNetworkForOverS");
    }

    /**
     * Re-enables the network id saved by DisableNetwork by looking it up in the configured list
     * and enabling it through the running instance's WISPrScan. The id is reset to -1 either way,
     * and ret is never changed, so callers get false.
     */
    public static boolean EnableNetwork(Context context) {
        boolean ret = false;
        synchronized (m_MutexNetwork) {
            WISPrLog.inPri(TAG, "EnableNetwork " + m_NetID);

            if (m_NetID != -1) {
                List<WifiConfiguration> wifiConfigList = m_WifiManager.getConfiguredNetworks();

                WifiConfiguration wifiConfig = null;
                for (WifiConfiguration config : wifiConfigList) {
                    if (config.networkId == m_NetID) {
                        wifiConfig = config;
                    }
                }
                if (wifiConfig != null) {
                    m_Service.m_Scan.enableNetwork(wifiConfig);
                }
                m_NetID = -1;
            }
            WISPrLog.outPri(TAG, "EnableNetwork " + ret);
        }
        return ret;
    }

    /**
     * Returns true when an SSID is known, except that without a forced download a non-Wi-Fi active
     * network gives false. The isValidESSID and active-network checks below only log.
     */
    public static boolean networkIsConnected(Context context) {
        WISPrLog.inPri(TAG, "networkIsConnected");

        boolean isConnected = false;

        String nowESSID = WISPrScan.getSSIDWrap(context);

        if (nowESSID != null && !nowESSID.equals("")) {
            isConnected = true;
        }

        if (isValidESSID(nowESSID, context)) {
            WISPrLog.i(TAG, "networkIsConnected isValidESSID");
        }

        //強制ダウンロード中でなく、Wi-Fi接続中でない場合は未接続
        if ((!WISPrService.isForceDL()) && (isConnectedWifi(context) == false)) {
            WISPrLog.outPri(TAG, "networkIsConnected is not ConnectedWifi");
            return false;
        }
        NetworkInfo activeNetworkInfo = m_CM.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            WISPrLog.i(TAG, "networkIsConnected getActiveNetworkInfo().isConnected() true");
        }

        WISPrLog.outPri(TAG, "networkIsConnected " + isConnected);

        return isConnected;

    }

    /**
     * Runs every 300 ms while the login animation is on and shows frames 1 to 6 in turn; after
     * frame 6 the count goes back to 0, so the seventh tick shows frame 1, a full cycle of 1800
     * ms.
     */
    private class NotifiTask extends TimerTask {

        public void run() {

            // Notificationのアイコン切り替え
            if (m_NotifiFlag == true) {

                // The animation ends on its own once a login is stored or no login is running.
                if (isLogined(WISPrService.this) || !isNowLogin()){
                    cancel();

                    m_NotifiFlag = false;
                    m_NotifiCount = 0;
                    WISPrNotification.cancel(WISPrService.this, WISPrNotification.Notice.Login);
                    return;
                }

                int icon = 0;
                m_NotifiCount++;
                if (m_NotifiCount == 1) {
                    icon = R.drawable.icon_loading1;
                } else if (m_NotifiCount == 2) {
                    icon = R.drawable.icon_loading2;
                } else if (m_NotifiCount == 3) {
                    icon = R.drawable.icon_loading3;
                } else if (m_NotifiCount == 4) {
                    icon = R.drawable.icon_loading4;
                } else if (m_NotifiCount == 5) {
                    icon = R.drawable.icon_loading5;
                } else if (m_NotifiCount == 6) {
                    m_NotifiCount = 0;
                    icon = R.drawable.icon_loading6;
                }

                if (icon != 0) {
                    m_NotificationContent.setIcon(icon);

                    WISPrNotification.notify(WISPrService.this, m_NotificationContent);
                }
            } else {

                m_NotifiFlag = false;
                m_NotifiCount = 0;
                WISPrNotification.cancel(WISPrService.this, WISPrNotification.Notice.Login);

                cancel();
            }
        }
    }

    /**
     * Starts or stops the login animation; from Lollipop, and in PRECEDENCE or HYBRID mode, it
     * returns without showing anything.
     */
    private void setNotification(boolean status) {

        WISPrLog.inPri(TAG, "setNotification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 以降のバージョンでは不要
            WISPrLog.i(TAG, "After the Lollipop, I will not notice.");
            WISPrLog.outPri(TAG, "setNotification");
            return;
        }

        if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE
                || WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID) {
            WISPrLog.i(TAG, "For the Precedence mode, I will not notice.");
            return;
        }

        if (status) {
            // A running animation is not restarted, which keeps a second Timer from being created.
            if (m_NotifiFlag == true) {
                WISPrLog.inPri(TAG, "setNotification Already Moved");
                return;
            }
            m_NotifiFlag = true;
            m_NotifiCount = 0;

            m_NotificationContent = WISPrNotification.getNotificationContent(this, WISPrNotification.Notice.Login);

            WISPrNotification.notify(this, m_NotificationContent);

            m_Timer = new Timer(false);

            // Non-daemon Timer firing at once and then every 300 ms; NotifiTask cancels itself
            // when m_NotifiFlag goes false.
            m_Timer.schedule(new NotifiTask(), 0L, 300L);
        } else {
            m_NotifiFlag = false;
            // Notificationの消去
            WISPrNotification.cancel(this, WISPrNotification.Notice.Login);
        }

        WISPrLog.outPri(TAG, "setNotification");
    }

    /**
     * Shows or clears the version-up notification, only for the owner user and only when the
     * update mask is not ON.
     */
    private void setNotificationDL(boolean status) {
        WISPrLog.inPri(TAG, "setNotificationDL");

        if (!WISPrUtility.isOwner(this)) {
            WISPrLog.outPri(TAG, "setNotificationDL isOwner == false");
            return;
        }

        if (WISPrPolicyParameter.getWfsUpdateMask() == WISPrPolicyParameter.WFS_UPDATE_MASK.ON) {
            WISPrLog.outPri(TAG, "setNotificationDL");
            return;
        }

        if (status) {
            WISPrNotification.notify(this,
                    WISPrNotification.getNotificationContent(this, WISPrNotification.Notice.VersionUp));
        } else {
            // Notificationを消す
            WISPrNotification.cancel(this, WISPrNotification.Notice.VersionUp);
        }

        WISPrLog.outPri(TAG, "setNotificationDL");
    }

    /**
     * アプリで使用している権限が許可されていない場合に通知します。
     */
    private void sendPermissionDeniedNotification() {
        WISPrLog.inPri(TAG, "sendPermissionDeniedNotification");

        WISPrNotification.notify(this,
                WISPrNotification.getNotificationContent(this, WISPrNotification.Notice.PermissionDenied));

        WISPrLog.outPri(TAG, "sendPermissionDeniedNotification");
    }

    /**
     * アクティブネットワークがWi-Fiの場合にtrueを返す。
     */
    public static boolean isConnectedWifi(Context context) {
        // Compares the active network's type name with "WIFI"; no active network gives false.
        WISPrLog.inPub(TAG, "isConnectedWifi");

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo(); // 現アクティブネットワークのインスタンスを返す
        if (networkInfo == null) {
            WISPrLog.outPub(TAG, "isConnectedWifi networkInfo null");
            return false;
        }

        WISPrLog.outPub(TAG, "isConnectedWifi " + networkInfo.getTypeName());
        return networkInfo.getTypeName().equals(CONNECT_TYPE_WIFI);
    }

    /**
     * 有効なESSIDかどうか判定します。
     *
     * @param ssid
     * @return true = SoftBank接続可 false = SoftBank以外
     */
    public static boolean isValidESSID(String ssid, Context context) {

        // First checks the fixed SSID list, then the SSIDs saved in the "profile" preferences
        // whose auth type is "wispr". Example: SSID-Count 2 with SSID1 equal to the given name and
        // Auth-Type1 "wispr" returns true.
        WISPrLog.inPub(TAG, "isValidESSID " + ssid);

        if (ssid == null || ssid == "") {
            WISPrLog.outPub(TAG, "isValidESSID ssid == null");

            return false;
        }

        String[] array = new String[0];

        WISPrUser user = WISPrUser.getInstance(context);

        // With the spot switch on the list is SBWIFI_ESSID; otherwise it stays empty and
        // BOTH_ESSID is used below.
        if (user.isUse0000SBWifiSpot()) {
            WISPrLog.i(TAG, "SBWIFI_ESSID");
            String[] tmp = new String[array.length + SBWIFI_ESSID.length];
            System.arraycopy(array, 0, tmp, 0, array.length);
            System.arraycopy(SBWIFI_ESSID, 0, tmp, 0, SBWIFI_ESSID.length);
            array = tmp;
        }

        if (array.length == 0) {
            WISPrLog.i(TAG, "UNKNOWN");
            array = BOTH_ESSID;
        }
        for (int i = 0; i < array.length; i++) {
            WISPrLog.i(TAG, "isValidESSID LIST [" + i + "]" + array[i]);
        }
        for (Object compare : Arrays.asList(array))
        {
            if (ssid.equals(compare)) {
                WISPrLog.outPub(TAG, "isValidESSID OK1a");
                return true;
            }
        }

        // Preference entries are indexed SSID0, SSID1, ... up to SSID-Count minus 1; a missing
        // Auth-Type counts as "none", which never matches.
        SharedPreferences pref = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int count = pref.getInt("SSID-Count", 0);
        String[] value = new String[count];
        for (int i = 0; i < count; i++) {
            value[i] = pref.getString("SSID" + String.valueOf(i), null);
            String authType = pref.getString("Auth-Type" + String.valueOf(i), "none");
            if (ssid.equals(value[i]) && authType.equals("wispr")) {
                WISPrLog.outPub(TAG, "isValidESSID OK1b");
                return true;
            }
        }

        WISPrLog.outPub(TAG, "isValidESSID NG1");

        return false;
    }

    /**
     * プロファイル削除種別に応じたESSIDチェック
     */
    public static boolean isValidESSID(String ssid, Context context, int delProfile) {
        // Same checks as the two-argument form, but the list comes from the delete kind; any other
        // delete kind returns false without reading the preferences.
        WISPrLog.inPub(TAG, "isValidESSID " + ssid + " " + delProfile);

        if (ssid == null || ssid == "") {
            WISPrLog.outPub(TAG, "isValidESSID ssid == null");
            return false;
        }

        String[] list;

        if (delProfile == WSSR_DELETE_PROFILE_ALL) {
            WISPrLog.i(TAG, "BOTH_ESSID");
            list = BOTH_ESSID;
        } else if (delProfile == WSSR_DELETE_PROFILE_0000SB) {
            WISPrLog.i(TAG, "SBWIFI_ESSID");
            list = SBWIFI_ESSID;
        } else {
            WISPrLog.outPub(TAG, "UNKNOWN");
            return false;
        }

        for (Object compare : Arrays.asList(list))
        {
            if (ssid.equals(compare)) {
                WISPrLog.outPub(TAG, "isValidESSID OK2a");
                return true;
            }
        }

        SharedPreferences pref = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int count = pref.getInt("SSID-Count", 0);
        String[] value = new String[count];
        for (int i = 0; i < count; i++) {
            value[i] = pref.getString("SSID" + String.valueOf(i), null);
            String authType = pref.getString("Auth-Type" + String.valueOf(i), "none");
            if (ssid.equals(value[i]) && authType.equals("wispr")) {
                WISPrLog.outPub(TAG, "isValidESSID OK2b");
                return true;
            }
        }

        WISPrLog.outPub(TAG, "isValidESSID NG2");
        return false;
    }


    /**
     * プロファイル設定処理
     */
    private void checkProfile() {
        // Re-registers the spot profiles before Q when auto login is on. The SBWIFI_ESSID profile
        // is skipped in BLACKLIST or PRECEDENCE mode while its ESSID is in the database; the 0002
        // profile is only added on EAP-SIM devices, in any mode.
        WISPrLog.inPri(TAG, "checkProfile");

        //Android Q以上はスポットの接続をSuggestionで設定するため未使用
        if (WISPrUtility.isBuildVersionCodeOverQ()) {
            WISPrLog.i(TAG, "OS version is Q or higher then return.");
            return;
        }

        // プロファイル登録要否設定
        if (m_User.isAutoLogin()) {
            WISPrLog.d(TAG, "isAutoLogin ok");

            if (m_User.isUse0000SBWifiSpot()) {
                WISPrLog.d(TAG, "isUse0000SBWifiSpot ok");

                if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) {
                    // 退避NWに登録されたSSIDの場合はProfileを登録しない
                    if (!(m_DefactNetworkDatabase.isAddEssid("0000softbank"))) {
                        m_Scan.checkProfile("0000softbank");
                    }
                } else {
                    m_Scan.checkProfile("0000softbank");
                }
            }

            if (m_User.isUse0002SBWifiSpot()) {
                WISPrLog.d(TAG, "isUse0002SBWifiSpot ok");

                if (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.BLACKLIST ||
                        WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) {
                    if (WISPrUtility.isEapSimDev()) {
                        m_Scan.checkProfile("0002softbank");
                    }
                } else {
                    if (WISPrUtility.isEapSimDev()) {
                        m_Scan.checkProfile("0002softbank");
                    }
                }
            }
        }
        WISPrLog.outPri(TAG, "checkProfile");
    }

    /**
     * The disconnect-check flag is kept in preferences so it survives a process restart; absence
     * reads as false.
     */
    private boolean getDisconCheck() {
        SharedPreferences pref = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        return pref.getBoolean("DisconCheck", false);
    }

    /**
     * commit writes synchronously, so run() on the main thread sees the new value at its next
     * check.
     */
    private void setDisconCheck(boolean status) {
        SharedPreferences pref = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("DisconCheck", status);
        editor.commit();
    }

    private static boolean isForceDL() {
        return m_bForceDL;
    }

    /**
     * A login counts as stored when the saved ESSID is not empty.
     */
    public static boolean isLogined(Context context) {
        String loginedESSID = getLoginedESSID(context);
        if ("".equals(loginedESSID)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isNowLogin() {
        synchronized (m_MutexNowLogin) {
            return m_bNowLogin;
        }
    }

    public boolean isNowProfile() {
        synchronized (m_MutexNowProfile) {
            return m_bNowProfile;
        }
    }

    /**
     * Reads and writes of the logged-in ESSID/BSSID hold m_MutexLogined, so a writer's commit is
     * not read half way by another thread.
     */
    private static String getLoginedESSID(Context context) {
        String loginedESSID;

        SharedPreferences pref = context.getSharedPreferences("profile", Context.MODE_PRIVATE);

        synchronized (m_MutexLogined) {
            loginedESSID = pref.getString("PRO_LOGINED_SSID", "");
        }
        return loginedESSID;
    }

    public static void setLoginedESSID(String loginedESSID, Context context) {
        SharedPreferences pref = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        synchronized (m_MutexLogined) {
            editor.putString("PRO_LOGINED_SSID", loginedESSID);
            editor.commit();
        }
    }

    private String getLoginedBSSID() {
        String loginedBSSID;

        SharedPreferences pref = this.getSharedPreferences("profile", Context.MODE_PRIVATE);

        synchronized (m_MutexLogined) {
            loginedBSSID = pref.getString("PRO_LOGINED_BSSID", "");
        }
        return loginedBSSID;
    }

    private void setLoginedBSSID(String loginedBSSID) {
        SharedPreferences pref = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        synchronized (m_MutexLogined) {
            editor.putString("PRO_LOGINED_BSSID", loginedBSSID);
            editor.commit();
        }
    }

    /**
     * Returns the previous value, like setNowLogin.
     */
    public static boolean setForceDL(boolean status) {
        synchronized (m_MutexForceDL) {
            boolean forceDL = m_bForceDL;
            m_bForceDL = status;
            return forceDL;
        }
    }

    /**
     * Test-and-set: stores the new value and returns the old one, both under the lock, so only one
     * thread sees false when two set true at once.
     */
    private boolean setNowLogin(boolean status) {
        synchronized (m_MutexNowLogin) {
            boolean bNowLogin = m_bNowLogin;
            m_bNowLogin = status;
            return bNowLogin;
        }
    }

    public boolean setNowProfile(boolean status) {
        synchronized (m_MutexNowProfile) {
            boolean bProfile = m_bNowProfile;
            m_bNowProfile = status;
            return bProfile;
        }
    }

    /**
     * Calls WifiManager's addToBlacklist through reflection; when the first call returns true it
     * is called once more and that result is returned. A missing method or a failed call leaves
     * false.
     */
    private boolean setBlackList(String bssid) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        boolean ret = false;
        Method method;
        try {
            method = wifiManager.getClass().getMethod("addToBlacklist", String.class);
            if (method != null) {
                ret = (Boolean) method.invoke(wifiManager, bssid);
                WISPrLog.i(TAG, "addToBlacklist() first ret = " + ret);
                if (ret) {
                    ret = (Boolean) method.invoke(wifiManager, bssid);
                    WISPrLog.i(TAG, "addToBlacklist() second ret = " + ret);
                }
            }
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            //例外発生時は何もしない
        }
        WISPrLog.i(TAG, "addToBlacklist() call bssid = " + bssid + " ret = " + ret);
        return ret;
    }

    /**
     * Calls clearBlacklist through reflection; failures leave false and skip the log line.
     */
    private boolean clearBlackList() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        boolean ret = false;
        Method method;
        try {
            method = wifiManager.getClass().getMethod("clearBlacklist");
            if (method != null) {
                ret = (Boolean) method.invoke(wifiManager);

                WISPrLog.write_wispr_apc("Clear Blacklist");
            }
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            //例外発生時は何もしない
        }
        WISPrLog.i(TAG, "clearBlacklist() call ret = " + ret);
        return ret;
    }

    /**
     * Adds the BSSID to the platform blacklist and the database. When the database is at the
     * policy maximum it is wiped first, so with a maximum of 5 and 5 entries the list restarts
     * with just this one.
     */
    private void setDefactNetwork(String bssid, String essid) {
        if (m_DefactNetworkDatabase.getCount() >= WISPrPolicyParameter.getWfsBlackListMax()) {
            initBlackList();
        }
        setBlackList(bssid);
        m_DefactNetworkDatabase.setSsid(bssid, essid);
        WISPrLog.write_wispr_apc("<------------------");
        WISPrLog.write_wispr_apc("Set Blacklist");
        WISPrLog.write_wispr_apc("ESSID:" + essid + " BSSID:" + bssid);
        WISPrLog.write_wispr_apc("------------------>");
    }

    private void initBlackList() {
        //ブラックリスト消去
        //DB全削除
        //プロファイルを再登録
        //reassociate

        clearBlackList();
        // The database is cleared and the spot profiles registered again, since the CONNECTING
        // path may have deleted them for blacklisted APs.
        m_DefactNetworkDatabase.allDelete();

        if (m_User.isUse0000SBWifiSpot()) {
            m_Scan.setProfile("0000softbank");
        }

        if (m_User.isUse0002SBWifiSpot() && WISPrUtility.isEapSimDev()) {
            m_Scan.setProfile("0002softbank");
        }

        // Saved profile settings are re-created with auth type "wispr" before the reassociate.
        ArrayList<ArrayList<String>> proSettingData = m_Scan.getProSettingData();
        m_Scan.createProfile(proSettingData, this, "wispr");

        m_WifiManager.reassociate();
    }

    private int getAPConnectTime(String ssid) {
        int ret = WISPrPolicyParameter.getWfsApTimeout(ssid);
        WISPrLog.i(TAG, "getAPConnectTime() ssid = " + ssid + " ret = " + ret);
        return ret;
    }

    private int getWisprAuthTime(String ssid) {
        int ret = WISPrPolicyParameter.getWfsWisprTimeout(ssid);
        WISPrLog.i(TAG, "getWisprAuthTime() ssid = " + ssid + " ret = " + ret);
        return ret;
    }

    private int getNotScanTime(String ssid) {
        int ret = WISPrPolicyParameter.getWfsApcKeep(ssid);
        WISPrLog.i(TAG, "getNotScanTime() ssid = " + ssid + " ret = " + ret);
        return ret;
    }

    /**
     * Wi-Fi off clears the blacklist, the database and both scan timers, so nothing carries over
     * to the next Wi-Fi session.
     */
    private void wifiStateOff() {
        clearBlackList();
        m_DefactNetworkDatabase.allDelete();

        activeScanTimerStop();
        notScanTimerStop();
    }

    private void activeScanTimerStop() {
        if (m_ActiveScanTimer != null) {
            m_ActiveScanTimer.cancel();
            m_ActiveScanTimer = null;
            WISPrLog.i(TAG, "ActiveScan Timer stop");
        }
        // Reset even when no timer was running, so the miss count starts from 0 again.
        m_DefactNotFound = 0;
    }

    private void notScanTimerStop() {
        if (m_NotScanTimer != null) {
            m_NotScanTimer.cancel();
            m_NotScanTimer = null;
            WISPrLog.i(TAG, "Not Scan Timer stop");
        }
    }

    private void userConnectInit() {
        //BLACKLIST消去
        //全DB消去
        //アクティブスキャン停止
        //スキャンしないタイマー停止
        clearBlackList();
        m_DefactNetworkDatabase.allDelete();

        activeScanTimerStop();
        notScanTimerStop();
    }

    /**
     * Gives the start time for the timing logs and saves it for getElapsedTime; commercial builds
     * return an empty string and save nothing.
     */
    private String getStirngCurrentTime() {
        if (BuildType.IS_COMMERCIAL) {
            return "";
        }

        m_CurrentTimeMillis = System.currentTimeMillis();

        //ミリ秒をDateに変換
        Date date = new Date(m_CurrentTimeMillis);

        //SimpleDateFormatを通して、日時文字列に変換
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d,H:m:s");
        // The format holds a comma between date and time, so the log line gets separate date and
        // time fields.
        return sdf.format(date);
    }

    /**
     * Milliseconds since the last getStirngCurrentTime, for example 3500 when a timer is cancelled
     * 3.5 s after starting; the saved start is then cleared. Commercial builds return 0.
     */
    private long getElapsedTime() {
        if (BuildType.IS_COMMERCIAL) {
            return 0;
        }

        long millisTime = System.currentTimeMillis() - m_CurrentTimeMillis;
        m_CurrentTimeMillis = 0;
        return millisTime;
    }

    /**
     * 自機端末がマシュマロ以上のバージョンの場合、自機器のWi-Fi接続状態を評価する。
     */
    private void evaluateConnectingToWifiIfAfterMarshmallow() {
        WISPrLog.inPri(TAG, "evaluateConnectingToWifiIfAfterMarshmallow");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses the network the process was bound to in onAvailable; without a binding nothing
            // is reported.
            Network boundNetwork = m_CM.getBoundNetworkForProcess();
            if (boundNetwork != null) {
                m_CM.reportNetworkConnectivity(boundNetwork, true);

                // Before Q the extra info of that network is also logged.
                if (!WISPrUtility.isBuildVersionCodeOverQ()) {
                    NetworkInfo evaluatedNetworkInfo = m_CM.getNetworkInfo(boundNetwork);
                    String evaluatedExtraInfo = evaluatedNetworkInfo.getExtraInfo();
                    WISPrLog.i(TAG, "Evaluated Network is " + evaluatedExtraInfo);
                }
            }
        }
        WISPrLog.outPri(TAG, "evaluateConnectingToWifiIfAfterMarshmallow");
    }

    /**
     * ログオフと保持中のデータのクリアだけしてShutdownを促す。
     */
    private void clearDataForFinish() {

        // Turns auto login and the spot switch off before StartLogoff, so StartLogoff treats it as
        // a final logoff, unregisters the receiver and deletes all profiles.
        WISPrLog.inPri(TAG, "clearDataForFinish");
        //フラグをクリアする
        m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
        // ソフトバンクWifi接続をクリアする
        m_User.set0000SBWifiSpot(WISPrUser.AUTO_LOGIN_OFF);
        //プロファイルを削除する
        StartLogoff(WSSR_DELETE_PROFILE_ALL);
        //切断
        if(!WISPrUtility.isBuildVersionCodeOverQ()){
            // Before Q the device is also disconnected, and the stored login is cleared again
            // afterwards.
            disassociate();
        }
        //ログインクリア
        m_RequestManager.clear();        // ログイン情報ファイルクリア

        setLoginedBSSID("");
        setLoginedESSID("",this);

        WISPrLog.outPri(TAG, "clearDataForFinish");

    }

    private void setPrefPermissionStatus(boolean status) {
        WISPrUtility.setPrefPermissionStatus(this, status);
    }

    private boolean getPrefPermissionStatus() {
        return WISPrUtility.getPrefPermissionStatus(this);
    }


    /**
     * From O the service must show a notification to run in the foreground; from Android 14 a
     * foreground service type is also required, here the special-use type.
     */
    private void startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_IsRunningForeground = true;

            WISPrNotification.Channel channel = WISPrNotification.Channel.Notice;
            WISPrNotification.createNotificationChannel(this, channel);

            Notification notification = WISPrNotification.createForegroundServiceNotification(this, channel);
            WISPrLog.d(TAG, "startForeground");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(WISPrNotification.WISP_RUNNING_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(WISPrNotification.WISP_RUNNING_SERVICE_ID, notification);
            }
        }
    }

    /**
     * Wi-Fi 権限がない、位置情報権限がない場合、ログオフします。
     * @return ログオフをした場合はtrue、しなかった場合falseを返す。
     */
    private boolean logoffIfPermissionDenied() {
        // Logs off and clears data when either permission is missing. The stored permission status
        // is read before it is set false, so the location notice only appears when permission had
        // been granted before.
        WISPrLog.inPri(TAG, "logoffIfPermissionDenied");

        Context appContext = getApplicationContext();

        boolean hasPermissionPerVersion = WISPrUtility.canContinueAppForPermission(appContext);
        boolean canWifiManage = WISPrUtility.canWifiManage(m_Context);
        boolean prefPermissionStatus = getPrefPermissionStatus();
        boolean isLogoffed = false;

        if (!hasPermissionPerVersion || !canWifiManage) {
            WISPrLog.i(TAG, "logoffIfPermissionDenied permission denied is not turned on, do logoff");
            setPrefPermissionStatus(false);
            clearDataForFinish();

            // Missing location with an earlier grant shows the location notice; otherwise a
            // missing Wi-Fi permission shows its own notice.
            if (!hasPermissionPerVersion && prefPermissionStatus) {
                //位置情報権限の未設定による通知
                sendPermissionDeniedNotification();
            } else if (!canWifiManage) {
                //Wi-Fi 権限の通知
                WISPrNotification.notify(this,
                        WISPrNotification.getNotificationContent(this, WISPrNotification.Notice.WifiManageDenied));
            }

            isLogoffed = true;
        }

        WISPrLog.inPri(TAG, "logoffIfPermissionDenied = " + isLogoffed);
        return isLogoffed;
    }

    //Android Q以上のみ登録
    //suggestionを用いて接続した後、ログインを行う
    private static final String ACTION_SUGGESTION_POST_CONNECTION =
            "android.net.wifi.action.WIFI_NETWORK_SUGGESTION_POST_CONNECTION";
    /**
     * Registered on Q and later in onCreate and removed in onDestroy; a non-null field means it is
     * registered.
     */
    private ConnectionReceiver m_ConnectionReceiver = null;

    private void registerConnectionReceiver() {
        WISPrLog.inPri(TAG, "registerConnectionReceiver");

        if (m_ConnectionReceiver == null) {
            m_ConnectionReceiver = new ConnectionReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_SUGGESTION_POST_CONNECTION);
            WISPrLog.i(TAG, "regist ConnectionReceiver");
            registerReceiver(m_ConnectionReceiver, intentFilter);
        }
        WISPrLog.outPri(TAG, "registerConnectionReceiver");
    }

    private void unregisterConnectionReceiver() {
        WISPrLog.inPri(TAG, "unregisterConnectionReceiver");

        if (m_ConnectionReceiver != null) {
            WISPrLog.d(TAG, "unregist ConnectionReceiver");
            unregisterReceiver(m_ConnectionReceiver);
            m_ConnectionReceiver = null;
        }

        WISPrLog.outPri(TAG, "unregisterConnectionReceiver");

    }

    /**
     * The post-connection broadcast means the device joined a suggested network, so requestNetwork
     * is called and its onAvailable starts the login.
     */
    public class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WISPrLog.inPub(TAG_ConnReceiver, "onReceive() intent.getAction() = " + intent.getAction());

            if (intent.getAction().equals(ACTION_SUGGESTION_POST_CONNECTION)) {
                //suggestionでの接続に成功したため、NetworkCallbackを実行させる
                requestNetwork();

            } else {
                WISPrLog.outPub(TAG_ConnReceiver, "cannot login");
                return;
            }
            WISPrLog.outPub(TAG_ConnReceiver, "onReceive()");
        }
    }

    /**
     * Registers the Wi-Fi callback when the Lollipop network control applies; the login then
     * starts in onAvailable, and nothing happens otherwise.
     */
    private void instantlyLogin() {
        WISPrLog.inPri(TAG, "instantlyLogin");

        if (isAfterLollipopNetworkControl()) {
            requestNetwork();
        }
        WISPrLog.outPri(TAG, "instantlyLogin");

    }

}
