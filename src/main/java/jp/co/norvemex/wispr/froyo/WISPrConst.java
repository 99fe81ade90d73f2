/*
 * Holds the app's fixed values in nested groups with no state or behaviour. The groups are
 * shared-preference file and key names, request result codes, network name strings, content and
 * auth type names, priority numbers and a retry interval. Further groups hold broadcast action,
 * permission and result strings, allowed login URL schemes and domains, and permission request
 * codes. Stored data is written under these strings, so changing a key orphans values saved under
 * the old one.
 */
package jp.co.norvemex.wispr.froyo;

/**
 * application config
 *
 */
public final class WISPrConst {
	/**
	 * Application ID. pkg name.
	 */
	public static final class AppParam{
		
		/**
		 * ApplicationID
		 */
		public static final String APP_ID		= "jp.co.norvemex.wispr.froyo";
		
	}
	
	/**
	 * Charset name for places that take a charset as a string.
	 */
	public static final String CODE_UTF8			= "UTF-8";
	public static final String SEARCH_SPOT_URL		= "https://www.carrier-portal.example/mobile/network/wifispot/search/";
	public static final String SCHEME_HTTPS			= "https";
	
	/**
	 * Upper bound for the recently shown home list items.
	 */
	public static final int  MAX_HOME_LIST_ITEM         = 10; 	//Home style lately show list item max number
	
	/**
	 * Zero count standing for no new arrivals.
	 */
	public static final int NO_NEW_ARRIVALS 			= 0;	//new arrivals 0
	
	public static final class Http{

		public static final String FIRST_REQUEST_URI	= "http://w.wifi-check.example/wisprweb/chk.html";
	}
	
	
	/**
	 * Be SoftBankWirelessLan service.
	 * 
	 */
	public static final class SSID{
		/**
		 * Softbank
		 */
		public static final String SOFTBANK_EAP				= "0002softbank";
		/**
		 * Softbank
		 */
		public static final String SOFTBANK_0000			= "0000softbank";		
		/**
		 * Softbank
		 */
		public static final String SOFTBANK					= "0001softbank";		
		/**
		 * mobilepoint
		 */
		public static final String MOBILE_POINT				= "mobilepoint";
		/**
		 * mobilepoint1
		 */
		public static final String MOBILE_POINT_ONE			= "mobilepoint1";
		/**
		 * FON Free Internet
		 */
		public static final String FON_FREE_INTERNET		= "FON_FREE_INTERNET";
		
		
	}

	/**
	 * every Acitivity callService's parameter
	 */
	public static final class CallService{
		/**
		 * CALLER_KEY is the extra key; RECEIVER and UI are the two values telling whether a
		 * broadcast receiver or a screen made the call.
		 */
		public static final String RECEIVER				= "BroadcastReceiver";
		public static final String UI					= "UI";
		public static final String CALLER_KEY			= "caller_key";
	}	
	
	/**
	 * OK is 0, NG is -1 and codes 1 to 4 each name a specific outcome, so callers compare exact
	 * values.
	 */
	public static final class ReqRes{
		/**
		 * http request result OK
		 */
		public static final int OK							= 0;
		/**
		 * http request result NG
		 */
		public static final int NG							= -1;
		/**
		 * http request result WRONG_PASSWORD
		 */
		public static final int WRONG_PASSWORD				= 1;		
		
		/**
		 * http request result ALREADY_AUTHENTICATED
		 */
		public static final int ALREADY_AUTHENTICATED		= 2;
		/**
		 * http request result NOT_FOUND
		 */
		public static final int NOT_FOUND					= 3;
		/**
		 * http request result NOT_LOGINURL_STATUS_OK
		 */
		public static final int NOT_LOGINURL_STATUS_OK		= 4;

	}
	
	
	/**
	 * FILE_NAME is the file WISPrConfirmAgree opens in private mode; it reads PRO_FIRST_BOOT with
	 * default true and KEY_AGREED_PRIVACY_POLICY with default false, and writes SHOW_CONFIRMAGREE
	 * as true on next.
	 */
	public static final class Pref{
		/**
		 * Preference filename
		 */
		public static final String FILE_NAME				= "profile";

		/**
		 * check config spot search dialog display(first time)
		 */
		public static final String CHECK_SPOT_SEARCH_DIALOG = "CHECK_SPOT_SEARCH_DIALOG";
		
		/** プライバシーポリシー同意済みフラグ */
		public static final String KEY_AGREED_PRIVACY_POLICY = "KEY_AGREED_PRIVACY_POLICY";

		public static final String KEY_NEEDS_DISP_PASS_ERR	= "KEY_NEEDS_DISP_PASS_ERR";

		public static final String KEY_NEWS_INFO			= "newsInfo";
		public static final String KEY_NEWS_FAIL_INFO		= "newsFailInfo";		
		public static final String KEY_NEW_ARRIVALS			= "newArrivals";

		public static final String TIME_REQUEST_GET         = "TIME_REQUEST_GET";
		/**
		 * ConfirmAgree.設定画面の表示
		 */
		public static final String SHOW_CONFIRMAGREE        = "SHOW_CONFIRMAGREE";
		
		public static final String MY_APP_VERSION			= "MY_APP_VERSION";

		public static final String NEED_SHOWING_SWS_SETTING	= "NEED_SHOWING_SWS_SETTING";

		public static final String SUGGESTION_LIST			= "SUGGESTION_LIST";

		/**UserSettintPrefence.xmlの利用**/   
		public static final String PRO_USAGE_SETTINGS 		= "USAGE_SETTINGS";
		
		/**profile preference key。**/
		public static final String PRO_FIRST_BOOT           = "FIRST_BOOT";
		public static final String PRO_CHECK_DISP           = "CHECK_DISP";
		public static final String PRO_IS_DISPLAYED         = "IS_DISPLAYED";
		public static final String PRO_DISP_INFO            = "DISP_INFO";
		public static final String PRO_FORCE_DL             = "PRO_FORCE_DL";  //プロファイル強制ダウンロードフラグ
		public static final String PRO_SSID                 = "SSID";          //key
		public static final String PRO_APP_VER_CODE         = "APP_VER_CODE";  //key
		/**
		 * Keys from here to Check-Date use hyphenated, capitalised spellings unlike the
		 * upper-snake keys around them; lookups match exactly, so spelling and case must stay as
		 * written.
		 */
		public static final String PRO_FILE_VERSION         = "File-version";
		public static final String PRO_ENCRYPTION_TYPE      = "Encryption-Type";
		public static final String PRO_AUTH_TYPE            = "Auth-Type";
		public static final String PRO_SSID_COUNT           = "SSID-Count";
		public static final String PRO_START_DATE           = "Start-Date";
		public static final String PRO_END_DATE             = "End-Date";
		public static final String PRO_X_APP_VERSION        = "X-App-Version";
		public static final String PRO_KEY                  = "KEY";
		public static final String PRO_CHECK_INTERVAL       = "Check-Interval";
		public static final String PRO_CHECK_DATE           = "Check-Date";
		public static final String PRO_PERMISSION_DENIED    = "PERMISSION_DENIED";
		public static final String PRO_DEFACT_NOT_FOUND     = "PRO_DEFACT_NOT_FOUND";
		public static final String PRO_LOGINED_BSSID        = "PRO_LOGINED_BSSID";
		public static final String PRO_LOGINED_SSID         = "PRO_LOGINED_SSID";
		public static final String PRO_LOGOFF_URL           = "PRO_LOGOFF_URL";
		public static final String PRO_NOW_LOGIN            = "PRO_NOW_LOGIN";
		public static final String PRO_NOW_LOGOFF           = "PRO_NOW_LOGOFF";
		public static final String PRO_NOW_PROFILE          = "PRO_NOW_PROFILE";
	}
	
	/**
	 * Two content-type strings separating the download case from plain HTML, and two lower-case
	 * auth-type names.
	 */
	public static final class PrefParam{
		/**
		 * Preference key
		 */
		public static final String PRO_DOUNLOAD             = "application/x-softbank-config";
		public static final String PRO_NO_DOUNLOAD          = "text/html";
		public static final String PRO_AUTH_TYPE_NONE       = "none";
		public static final String PRO_AUTH_TYPE_WISPR      = "wispr";
	}
	
	/**
	 * Values are 5, 6, 7, 9 and 15, all distinct, with DOWNLOAD_SETTING highest.
	 */
	public static final class PRIORITY{
		public static final int DOWNLOAD_SETTING 			= 15;
		public static final int MOBILEPOINT 				= 5;
		/**
		 * Softbank
		 */
		public static final int SOFTBANK 					= 6;
		public static final int SOFTBANK_0000 	 			= 7;		
		public static final int SOFTBANK_EAP 	 			= 9;		
		
	}
	
	public static final class RequestRetry {
		/**
		 * 3 × 60 × 1000 = 180,000 milliseconds, i.e. three minutes.
		 */
		public static final long SETTING_INTERVAL = 3 * 60 * 1000;
	}
	
	public static final class Wizard {
		/**
		 * Action and permission share one suffix; a broadcast sent with this action can be limited
		 * to holders of that permission.
		 */
		public static final String EAP_ESSID_SEND_ACTION = "jp.softbank.mb.wispr.action.CONFIG_EAP_ESSID_RESULT";
		public static final String EAP_ESSID_PERMISSION = "jp.softbank.mb.wispr.permission.CONFIG_EAP_ESSID_RESULT";
		
		/**
		 * Extra keys whose values are among the VALUE_ strings below.
		 */
		public static final String KEY_RESULT = "result";
		public static final String KEY_STATUS = "status";
		
		public static final String VALUE_SET = "set";
		/**
		 * OK and NG are upper case while the other values are lower case; comparisons match
		 * exactly.
		 */
		public static final String VALUE_OK = "OK";
		public static final String VALUE_NG = "NG";
		public static final String VALUE_TIMEOUT = "timeout";
		public static final String VALUE_DELETE = "delete";
	}
	
	public static final class LoginURL {
		/**
		 * Scheme list holds only https; domain list holds three entries.
		 */
		public static final String[] SCHEME = {"https"};
		public static final String[] DOMAIN = {"w-lan.jp", "wi2.ne.jp", "fon.com"};
	}

	//パーミッション要求結果の判別用リクエストコード
    public static final int permissionRequestCodeStartUp  = 1;
    /**
     * StartUp uses 1 and SwitchOn 0, so the permission result callback can tell the two requests
     * apart; WISPrConfirmAgree requests with StartUp.
     */
    public static final int permissionRequestCodeSwitchOn = 0;
}
