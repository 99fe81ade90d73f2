/*
 * Runs a WISPr portal login and logoff through a lazily created single instance that keeps the
 * exchange state in instance fields. login checks permissions and the SSID and builds credentials.
 * It then calls get, which fetches a fixed check page and reads the login URL, message type and
 * response code, and post, which sends the credentials to that login URL and reads the logoff URL.
 * logout later sends a GET to the stored logoff URL, so it only works after a post that stored
 * one; clear resets the URLs, codes and SSID. analyzeData pulls each value from tagged text in the
 * responses, and results are WISPrConst.ReqRes codes.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WISPrReqManager {
	/* Private field */
	private static final String TAG = "==WISPrReqManager==";
	private static final String URL_LOGIN = "LoginURL"; //ログインURL
	private static final String URL_LOGOFF = "LogoffURL"; //ログオフURL
	private static final String PARAM_MSGTYPE = "MessageType"; //メッセージタイプ
	private static final String PARAM_RESCODE = "ResponseCode"; //リスポンスコード
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static WISPrReqManager m_RequestManager = null; //WISPrReqManager
	private WISPrHttpReqHelper m_Helper = null; //リクエストヘルパ
	private WISPrUser m_User = null; //ユーザー情報
	private String m_LoginURL = ""; //ログインURL
	private String m_LogoffURL = ""; //ログオフURL
	private String m_MessageType = ""; //メッセージタイプ
	private String m_ResponseCode = ""; //リスポンスコード
	/**
	 * Body of the latest response; get, post and logout set it, and clear does not reset it.
	 */
	private String m_ResponseText = null; //レスポンス全文
	private String m_SSID = ""; //接続中のSSID
	private String m_UsedAccount = null;

	private ArrayList<ArrayList<String>> settingParamList;

	//実行中フラグ
	private boolean m_isProcess = false;

	//設定ファイルパラメータ
	private String m_SettingFileVer = "";
	private String m_SettingCheckInterval = "";
	private String m_ContentType = "";
	private String m_AppVer = "";

	// 認証結果
	protected static final int WISPR_RESCODE_NO_ERROR = 0; // No Error
	protected static final int WISPR_RESCODE_ACCESS_REJECT = 100; // Access Reject
	protected static final int WISPR_RESCODE_ACCESS_ACCEPT = 50; // Access Accept

	// メッセージタイプ
	protected static final int WISPR_MESSTYPE_INITIAL_REDIRECT = 100;
	protected static final int WISPR_MESSTYPE_AUTH_NOTIFICATION = 120;
	protected static final int WISPR_MESSTYPE_LOGOFF_NOTIFICATION = 130;
	protected static final int WISPR_MESSTYPE_AUTH_POLL = 140;
	protected static final int WISPR_MESSTYPE_ABORT_LOGIN = 150;

	/******************************************************************************
	 * private constructor
	 * 
	 ******************************************************************************/
	private WISPrReqManager() {

	}

	/******************************************************************************
	 * get instance of RequestManager
	 * 
	 ******************************************************************************/
	public static WISPrReqManager getInstance() {
		WISPrLog.inPub(TAG, "getInstance");
		if (m_RequestManager == null) {
			m_RequestManager = new WISPrReqManager();
		}
		WISPrLog.outPub(TAG, "getInstance");
		return m_RequestManager;
	}

	/******************************************************************************
	 * wisprapp login
	 * 
	 ******************************************************************************/
	public int login(String ssid, Context context) {
		// Returns 3 for an SSID that fails WISPrService.isValidESSID. Otherwise it returns the
		// ReqRes code from the permission check, the account lookup, get or post, and any
		// exception gives NG.
		WISPrLog.inPub(TAG, "login");

		// The user must be set first, because getAccountMap reads it.
		m_User = WISPrUser.getInstance(context);

		m_isProcess = true;
		try {
			// 権限パーミッションの許可を得られていれば進める
			boolean canContinueAppForPermission = WISPrUtility.canContinueAppForPermission(context);
			// canWifiManage is only checked when the permission check passes.
			boolean canWifiManage = canContinueAppForPermission && WISPrUtility.canWifiManage(context);
			if (!canContinueAppForPermission || !canWifiManage) {
				WISPrLog.i(TAG, "login canContinueAppForPermission = false");
				m_isProcess = false;
				return WISPrConst.ReqRes.NG;
			}

			//ESSIDのチェック
			//0000softbank, mobilepoint, FON_FREE_INTERNET以外の場合、スキップする
			if (!WISPrService.isValidESSID(ssid, context)) {
				WISPrLog.i(TAG, "SSID is not mobilepoint, FON or FON_FREE_INTERNET.");
				m_isProcess = false;
				return 3;
			}

			// Stored before getAccountMap, which picks the credentials by this SSID.
			m_SSID = ssid;

			WISPrLog.i(TAG, "Request to " + m_SSID);

			//アカウントMAP
			HashMap<String, String> accountMap = this.getAccountMap(context);

			if (accountMap == null) {
				m_isProcess = false;
				return WISPrConst.ReqRes.NG;
			}

			//ヘルパの初期化
			if (m_Helper == null) {
				m_Helper = new WISPrHttpReqHelper(context);
			}

			// GET
			int ret = get();
			if (ret != WISPrConst.ReqRes.OK) {
				// 1回目のGETをして既にログイン完了状態の場合やエラーの場合はここでreturn
				m_isProcess = false;
				return ret;
			}

			//STEP2のPOST
			//値を格納
			m_MessageType = "";
			m_ResponseCode = "";
			m_ResponseText = "";

			// POST
			ret = post(accountMap);

			m_isProcess = false;

			return ret;

		} catch (Exception e) {
			WISPrLog.e(TAG, "login", e);
		}
		m_isProcess = false;
		return WISPrConst.ReqRes.NG;
	}

	/******************************************************************************
	 * wisprapp logout
	 * 
	 ******************************************************************************/
	public int logout(Context context) {
		WISPrLog.inPub(TAG, "logout");
		WISPrHttpReqInfo _httpReqInfo = new WISPrHttpReqInfo();

		// The URL comes from the last successful post; it is empty before any login and after
		// clear.
		m_LogoffURL = getLogoffURL();

		m_isProcess = true;

		if (m_LogoffURL.equals("")) {
			//ログオフURLが空の場合

			WISPrLog.outPub(TAG, "logout LogoffURL is null");
			return WISPrConst.ReqRes.NG;
		}

		//ヘルパの初期化
		if (m_Helper == null) {
			m_Helper = new WISPrHttpReqHelper(context);
		}

		try {
			//ログオフ
			_httpReqInfo = m_Helper.performGet(m_LogoffURL);
			m_ResponseText = _httpReqInfo.getResponseBody();
			m_MessageType = analyzeData(m_ResponseText, PARAM_MSGTYPE);
			m_ResponseCode = analyzeData(m_ResponseText, PARAM_RESCODE);

			if (m_MessageType.equals("") || m_ResponseCode.equals("")) {
				//値が取れなかった場合

				m_isProcess = false;
				WISPrLog.outPub(TAG, "logout cannot get MessageType or ResponseCode");
				return WISPrConst.ReqRes.NG;
			}

			// Example: message type 130 with response code 150 means logged off. Any other pair,
			// or non-numeric text that makes parseInt throw, ends in NG, and every outcome after
			// the request calls clear.
			if (Integer.parseInt(m_MessageType) == WISPR_MESSTYPE_LOGOFF_NOTIFICATION && Integer.parseInt(m_ResponseCode) == WISPR_MESSTYPE_ABORT_LOGIN) {
				//ログオフ完了

				WISPrLog.i(TAG, "END LOGOFF");

				//値をクリア
				clear();

				m_isProcess = false;
				WISPrLog.outPub(TAG, "logout");
				return WISPrConst.ReqRes.OK;
			} else {
				//ログオフ失敗

				WISPrLog.i(TAG, "Logoff failed / MessageType : " + m_MessageType + " / ResponseCode : " + m_ResponseCode);

				//値をクリア
				clear();

				m_isProcess = false;
				WISPrLog.outPub(TAG, "logout failed");
				return WISPrConst.ReqRes.NG;
			}

		} catch (Exception e) {
			//例外

			WISPrLog.e(TAG, "INVALID END LOGOFF", e);

			//値をクリア
			clear();

			m_isProcess = false;
			WISPrLog.outPub(TAG, "logout INVALID END LOGOFF");
			return WISPrConst.ReqRes.NG;
		}
	}

	/******************************************************************************
	 * clear request data
	 * 
	 ******************************************************************************/
	public void clear() {
		// Resets the values read from responses and the SSID; the response body, the user and the
		// helper are kept.
		WISPrLog.inPub(TAG, "clear");
		m_MessageType = ""; //メッセージタイプ
		m_ResponseCode = ""; //リスポンスコード
		m_LoginURL = ""; //ログインURL
		m_LogoffURL = ""; //ログオフURL
		m_SSID = "";
		WISPrLog.outPub(TAG, "clear");
		return;
	}

	/******************************************************************************
	 * getSSID
	 * 
	 ******************************************************************************/
	public String getSSID() {
		return m_SSID;
	}

	/******************************************************************************
	 * getLogoffURL
	 * 
	 ******************************************************************************/
	public String getLogoffURL() {
		return m_LogoffURL;
	}

	/******************************************************************************
	 * get
	 * 
	 ******************************************************************************/
	private int get() {
		WISPrLog.inPri(TAG, "get");

		// Returns OK only when a login URL is present with message type 100 and response code 0;
		// the checks below map the other cases to their codes.
		WISPrHttpReqInfo _httpReqInfo = new WISPrHttpReqInfo();

		try {
			//STEP1のGET
			_httpReqInfo = m_Helper.performGet("http://portal-check.example/wisprweb/chk.html");
			m_ResponseText = _httpReqInfo.getResponseBody();

			if (m_ResponseText == null || m_ResponseText.equals("")) {
				//レスポンステキストが空の場合
				WISPrLog.i(TAG, "GET response text is null");
				WISPrLog.outPri(TAG, "get GET response text is null");
				return WISPrConst.ReqRes.NG;
			}

			//取得した値から、ログインURL、メッセージタイプ、リスポンスコードを取り出す
			m_LoginURL = analyzeData(m_ResponseText, URL_LOGIN);
			// Spaces are stripped only from the URL. Message type and response code are used as
			// read, so stray whitespace makes parseInt throw and the result is NG.
			m_LoginURL = m_LoginURL.replace(" ", "");
			WISPrLog.i(TAG, "LoginURL = " + m_LoginURL);
			m_MessageType = analyzeData(m_ResponseText, PARAM_MSGTYPE);
			WISPrLog.i(TAG, "m_MessageType =： " + m_MessageType);

			m_ResponseCode = analyzeData(m_ResponseText, PARAM_RESCODE);
			WISPrLog.i(TAG, "m_ResponseCode =： " + m_ResponseCode);

			// http responseがステータス200でログインURLが無く、ログイン成功の時は4を返す
			if (isLoginUrlButStatusOk(_httpReqInfo.getStatusCode(), m_LoginURL, m_MessageType, m_ResponseCode)) {
				WISPrLog.i(TAG, "LoginURL not but StatusCode = " + _httpReqInfo.getStatusCode());
				return WISPrConst.ReqRes.NOT_LOGINURL_STATUS_OK;
			}

			// If any of the three values is missing, the helper's authentication state decides
			// between ALREADY_AUTHENTICATED and NG.
			if (m_LoginURL.equals("") || m_MessageType.equals("") || m_ResponseCode.equals("")) {
				//取得した値が1つでも取れなかった場合

				if (m_Helper.isAuthenticated()) {
					//すでに認証されている時は結果は認証済みで終了

					WISPrLog.outPri(TAG, "get ALREADY_AUTHENTICATED");
					return WISPrConst.ReqRes.ALREADY_AUTHENTICATED;
				} else {
					//認証されていない場合は異常終了

					WISPrLog.i(TAG, "cannot get LoginURL or MessageType or ResponseCode from first GET request result");
					WISPrLog.outPri(TAG, "get cannot get LoginURL or MessageType or ResponseCode");
					return WISPrConst.ReqRes.NG;
				}
			}

			WISPrLog.i(TAG, "LoginURL = " + m_LoginURL + " / MessageType = " + m_MessageType + " / m_ResponseCode = " + m_ResponseCode);

			// Example: message type 100 with response code 0 passes; 100 with any other code, or
			// any other type, returns NG.
			if ((Integer.parseInt(m_MessageType) != WISPR_MESSTYPE_INITIAL_REDIRECT) || (Integer.parseInt(m_ResponseCode) != WISPR_RESCODE_NO_ERROR)) {
				WISPrLog.i(TAG, "Login failed / MessageType : " + m_MessageType + " / ResponseCode : " + m_ResponseCode);
				WISPrLog.outPri(TAG, "get MessageType != 100, ResponseCode != 0");
				return WISPrConst.ReqRes.NG;
			}

			WISPrLog.outPri(TAG, "get");
			return WISPrConst.ReqRes.OK;

		} catch (UnsupportedEncodingException e) {
			//既に認証されているとき

			return WISPrConst.ReqRes.ALREADY_AUTHENTICATED;
		} catch (Exception e) {
			//例外が出た場合

			WISPrLog.e(TAG, "INVALID END LOGIN", e);
			WISPrLog.outPri(TAG, "get INVALID END LOGIN");
			return WISPrConst.ReqRes.NG;
		}

	}

	/******************************************************************************
	 * post
	 * 
	 ******************************************************************************/
	private int post(HashMap<String, String> _accountMap) {
		WISPrLog.inPri(TAG, "post");

		WISPrHttpReqInfo _httpReqInfo = new WISPrHttpReqInfo();

		try {
			//STEP2のPOST
			WISPrLog.i(TAG, "performPost");

			// Sends the credentials to the login URL that get stored, so post must run after a
			// successful get.
			_httpReqInfo = m_Helper.performPostAfterIcs(m_LoginURL, _accountMap);

			m_ResponseText = _httpReqInfo.getResponseBody();

			if (m_ResponseText == null || m_ResponseText.equals("")) {
				//レスポンステキストが空の場合

				WISPrLog.outPri(TAG, "post response text is null");
				return WISPrConst.ReqRes.NG;
			}

			//取得した値から、ログオフURL、メッセージタイプ、リスポンスコードを取り出す
			m_LogoffURL = analyzeData(m_ResponseText, URL_LOGOFF);
			m_LogoffURL = m_LogoffURL.replace(" ", "");
			m_MessageType = analyzeData(m_ResponseText, PARAM_MSGTYPE);
			m_ResponseCode = analyzeData(m_ResponseText, PARAM_RESCODE);

			if (m_MessageType.equals("") || m_ResponseCode.equals("")) {
				//取得した値が1つでも取れなかった場合

				WISPrLog.outPri(TAG, "post cannot get MessageType or ResponseCode");
				return WISPrConst.ReqRes.NG;
			} else if (Integer.parseInt(m_MessageType) == WISPR_MESSTYPE_AUTH_POLL || Integer.parseInt(m_MessageType) == WISPR_MESSTYPE_AUTH_NOTIFICATION) {
				if (Integer.parseInt(m_ResponseCode) == WISPR_RESCODE_ACCESS_REJECT) {
					//パスワード間違い

					WISPrLog.i(TAG, "Please retry login / MessageType : " + m_MessageType + " / ResponseCode : " + m_ResponseCode);
					WISPrLog.outPri(TAG, "post WRONG_PASSWORD");
					return WISPrConst.ReqRes.WRONG_PASSWORD;

				}
			}

			// Success needs a logoff URL plus message type 120 or 140 with code 50. Example: 120
			// and 50 with a logoff URL give OK and keep that URL for logout, while 120 with any
			// other code gives NG.
			if (m_LogoffURL.equals("")) {
				//ログオフURLが空だった場合

				WISPrLog.outPri(TAG, "post cannot get LogoffURL");
				return WISPrConst.ReqRes.NG;
			} else if ((Integer.parseInt(m_MessageType) == WISPR_MESSTYPE_AUTH_POLL || Integer.parseInt(m_MessageType) == WISPR_MESSTYPE_AUTH_NOTIFICATION)
					&& Integer.parseInt(m_ResponseCode) == WISPR_RESCODE_ACCESS_ACCEPT) {
				//ログイン成功

			} else {
				//ログイン失敗

				WISPrLog.i(TAG, "Login failed / MessageType : " + m_MessageType + " / ResponseCode : " + m_ResponseCode);
				WISPrLog.outPri(TAG, "post NG");
				return WISPrConst.ReqRes.NG;
			}

		} catch (Exception e) {

			WISPrLog.e(TAG, "INVALID END LOGIN", e);
			WISPrLog.outPri(TAG, "post INVALID END LOGIN");
			return WISPrConst.ReqRes.NG;
		}

		WISPrLog.outPri(TAG, "post");
		return WISPrConst.ReqRes.OK;
	}

	/******************************************************************************
	 * getAccountMap
	 * 
	 ******************************************************************************/
	private HashMap<String, String> getAccountMap(Context context) {
		WISPrLog.inPri(TAG, "getAccountMap");
		//アカウントMAP
		HashMap<String, String> _accountMap = new HashMap<String, String>();
		// The two fixed SSIDs below use the user's credentials only when a login ID exists;
		// otherwise the method returns null, which makes login return NG.
		if (m_SSID.equals("FON_FREE_INTERNET") || m_SSID.equals("0000softbank")) {
			if (m_User.hasSwsLoginId()) {
				_accountMap.put("UserName", m_User.getSwsID());
				_accountMap.put("Password", m_User.getLoginPassword());
				return _accountMap;
			}
		} else {
			//接続プロファイルにwispr認証のSSIDとして登録されていれば使う

			boolean isFind = false;

			// Any other SSID needs a profile entry whose Auth-Type is wispr. The first match ends
			// the scan, and the same user credentials are used without checking for a login ID.
			SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
			int ssidSize = sharedPreferences.getInt("SSID-Count", 0);

			for (int i = 0; i < ssidSize; i++) {

				String ssidPref = "SSID" + String.valueOf(i);
				String ssidName = sharedPreferences.getString(ssidPref, null);

				if (m_SSID.equals(ssidName)) {
					String ssidAuthPref = "Auth-Type" + String.valueOf(i);
					if (sharedPreferences.getString(ssidAuthPref, "none").equals("wispr")) {
						//wispr認証
						isFind = true;
						break;
					}
				}
			}
			if (isFind) {
				_accountMap.put("UserName", m_User.getSwsID());
				_accountMap.put("Password", m_User.getLoginPassword());
				return _accountMap;
			}
		}
		//アカウント情報がない
		return null;
	}

	/******************************************************************************
	 * analyzeData
	 * 
	 ******************************************************************************/
	private String analyzeData(String responseTxt, String getTag) throws Exception {
		//対象のタグで囲まれた文字列を取り出す正規表現の設定
		Pattern tagPattern = Pattern.compile("<" + getTag + ">(.*)<\\/" + getTag + ">", Pattern.DOTALL);
		// The pattern is greedy and DOTALL, so it captures across line breaks from the first
		// opening tag to the last closing tag. Example: "<ResponseCode>50</ResponseCode>" with tag
		// ResponseCode gives "50"; no match gives "", which callers treat as a missing value.
		Matcher tagMatch = tagPattern.matcher(responseTxt);
		//対象のタグで囲まれた文字列があれば
		if (tagMatch.find()) {
			//タグ内の文字列を取り出す
			return tagMatch.group(1);
		} else {
			// 無ければ""を返す
			return "";
		}
	}

	/**
	 * True only for HTTP 200 with an empty login URL, message type 100 and response code 0; if
	 * either code string is empty, both codes stay 0 and the result is false.
	 */
	private boolean isLoginUrlButStatusOk(int statusCode, String loginUrl, String messageType, String responseCode) {
		boolean isSucceed = false;
		int intMessageType = 0;
		int intResponseCode = 0;
		if (!messageType.equals("") && !responseCode.equals("")) {
			intMessageType = Integer.parseInt(m_MessageType);
			intResponseCode = Integer.parseInt(m_ResponseCode);
		}
		// loginのurlが無くstatuscodeが200のLoginSucceedのサイトパターン
		if (statusCode == 200 && loginUrl.equals("") && intMessageType == WISPR_MESSTYPE_INITIAL_REDIRECT && intResponseCode == WISPR_RESCODE_NO_ERROR) {
			WISPrLog.i(TAG, "StatusCode = " + statusCode + " / Not LoginURL / MessageType = " + intMessageType + " / m_ResponseCode = "
					+ intResponseCode);
			isSucceed = true;
		}
		return isSucceed;
	}
}
