/*
 * Holds the Wi-Fi connection details in static volatile fields that other code sets on Android S
 * and later. The static getters read those fields there and ask WifiManager on older versions.
 * Spot setup takes one of two paths. Suggestions are built per known SSID and their outcome
 * recorded in WISPrSuggestionManager. Below Android 10, WifiConfiguration profiles are edited
 * instead: every saved copy of an SSID is removed before a new one is added, and saveConfiguration
 * follows each change. Profiles can also be created from downloaded settings kept under indexed
 * SharedPreferences keys. The scan helpers start scans and look for an SSID in the results.
 */
package jp.co.norvemex.wispr.froyo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.norvemex.wispr.froyo.utils.StatusNetworkSuggestions;

/**
 * Wi-Fi side of the phone: the current connection, network suggestions (Android 10 and later) and
 * saved Wi-Fi profiles (before Android 10).
 */
public class WISPrScan {
	private static final String TAG = "==WISPrScan==";
	/**
	 * Reported as the IP address whenever no address has been set, or after null was set.
	 */
	private static final String DEFAULT_IPv4_ADDRESS = "0.0.0.0";

	// Android S以上でNetworkCallbackから設定される接続情報
	private static volatile WifiInfo s_WifiInfo = null;
	/**
	 * Static, so every WISPrScan instance and the static getters share one value.
	 */
	private static volatile String s_IpAddress = DEFAULT_IPv4_ADDRESS;

	private final Context m_Context;
	private final WifiManager m_WifiManager;

	public WISPrScan(Context context) {
		m_Context = context.getApplicationContext();
		m_WifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
	}

	public static void setWifiInfo(WifiInfo wifiInfo) {
		s_WifiInfo = wifiInfo;
	}

	public static WifiInfo getWifiInfo() {
		return s_WifiInfo;
	}

	public static void setIpAddress(Inet4Address address) {
		s_IpAddress = (address == null) ? DEFAULT_IPv4_ADDRESS : address.getHostAddress();
	}

	public static String getIpAddress() {
		return s_IpAddress;
	}

	/**
	 * WifiInfo.getSSID()が付ける前後のダブルクォートを取り除く
	 */
	public static String deleteDoubleQuot(String ssid) {
		// The length check keeps a lone quote from being counted as both the opening and the
		// closing one. For example, "\"0000softbank\"" becomes 0000softbank, while "\"" and null
		// come back unchanged.
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * On S and later, this returns whatever setWifiInfo stored last, which is null until it has
	 * been set. Older versions query WifiManager directly.
	 */
	private static WifiInfo currentWifiInfo(Context context) {
		if (WISPrUtility.isBuildVersionCodeOverS()) {
			return s_WifiInfo;
		}
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	/**
	 * 接続中のSSID（クォートなし）。未接続・不明の場合は""
	 */
	public static String getSSIDWrap(Context context) {
		WifiInfo info = currentWifiInfo(context);
		String ssid = (info == null) ? null : info.getSSID();
		// WifiManager reports WifiManager.UNKNOWN_SSID when the SSID is not available. That case,
		// like no info at all, becomes "".
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return "";
		}
		return deleteDoubleQuot(ssid);
	}

	public static String getBSSID(Context context) {
		WifiInfo info = currentWifiInfo(context);
		// Null when no WifiInfo is available, unlike getSSIDWrap, which returns "".
		return (info == null) ? null : info.getBSSID();
	}

	/* ---------------------------------------------------------------------------------------
	 * Android Q以上: Network Suggestion
	 * ------------------------------------------------------------------------------------- */

	public WifiNetworkSuggestion getNetworkInfo0000softbank() {
		// ログインはアプリが行うため、接続後にWIFI_NETWORK_SUGGESTION_POST_CONNECTIONを受け取る
		return new WifiNetworkSuggestion.Builder()
				.setSsid(WISPrConst.SSID.SOFTBANK_0000)
				.setIsAppInteractionRequired(true)
				.build();
	}

	/**
	 * Suggestion for the EAP SSID, using WPA2-Enterprise with the EAP method set to SIM.
	 */
	public WifiNetworkSuggestion getNetworkInfo0002softbank() {
		WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
		return new WifiNetworkSuggestion.Builder()
				.setSsid(WISPrConst.SSID.SOFTBANK_EAP)
				.setWpa2EnterpriseConfig(enterpriseConfig)
				.build();
	}

	/**
	 * Open-network suggestion with no app interaction flag.
	 */
	public WifiNetworkSuggestion getNetworkInfoFON() {
		return new WifiNetworkSuggestion.Builder()
				.setSsid(WISPrConst.SSID.FON_FREE_INTERNET)
				.build();
	}

	/**
	 * Only the three known SSIDs map to a suggestion. Any other SSID gets null, which makes the
	 * add and remove paths do nothing for it.
	 */
	private WifiNetworkSuggestion getNetworkInfo(String ssid) {
		switch (ssid) {
			case WISPrConst.SSID.SOFTBANK_0000:
				return getNetworkInfo0000softbank();
			case WISPrConst.SSID.SOFTBANK_EAP:
				return getNetworkInfo0002softbank();
			case WISPrConst.SSID.FON_FREE_INTERNET:
				return getNetworkInfoFON();
			default:
				return null;
		}
	}

	public void addNetworkSuggestionList(String ssid) {
		WISPrLog.inPub(TAG, "addNetworkSuggestionList " + ssid);
		WifiNetworkSuggestion suggestion = getNetworkInfo(ssid);
		if (suggestion != null) {
			// The integer returned by addNetworkSuggestions is wrapped by
			// StatusNetworkSuggestions.get before it is checked.
			StatusNetworkSuggestions status = StatusNetworkSuggestions.get(
					m_WifiManager.addNetworkSuggestions(Collections.singletonList(suggestion)));
			WISPrLog.i(TAG, "addNetworkSuggestions " + ssid + " status = " + status);
			// A duplicate also counts, since the suggestion is in place either way. Only these two
			// statuses record the SSID as added.
			if (status == StatusNetworkSuggestions.SUCCESS || status == StatusNetworkSuggestions.ERROR_ADD_DUPLICATE) {
				WISPrSuggestionManager.getInstance(m_Context).save(m_Context, ssid, true);
			}
		}
		WISPrLog.outPub(TAG, "addNetworkSuggestionList");
	}

	/**
	 * Android Q以上はSuggestionを、それ以前は保存済みの同じSSIDのプロファイルを全て削除する
	 */
	public void deleteProfile(String ssid) {
		WISPrLog.inPub(TAG, "deleteProfile " + ssid);
		if (WISPrUtility.isBuildVersionCodeOverQ()) {
			// The removal is built from a freshly made suggestion with the same settings as the
			// one that was added.
			WifiNetworkSuggestion suggestion = getNetworkInfo(ssid);
			if (suggestion != null) {
				StatusNetworkSuggestions status = StatusNetworkSuggestions.get(
						m_WifiManager.removeNetworkSuggestions(Collections.singletonList(suggestion)));
				WISPrLog.i(TAG, "removeNetworkSuggestions " + ssid + " status = " + status);
				// The SSID is recorded as not added whatever removeNetworkSuggestions returned.
				WISPrSuggestionManager.getInstance(m_Context).save(m_Context, ssid, false);
			}
		} else {
			// Removes every saved profile with this SSID, not only the first one.
			removeConfiguredNetworks(ssid);
		}
		WISPrLog.outPub(TAG, "deleteProfile");
	}

	/* ---------------------------------------------------------------------------------------
	 * Android Q未満: 保存済みWi-Fiプロファイル
	 * ------------------------------------------------------------------------------------- */

	private static String quote(String ssid) {
		// WifiConfiguration.SSID holds the name inside double quotes, so comparisons and new
		// profiles use this quoted form.
		return "\"" + ssid + "\"";
	}

	private List<WifiConfiguration> getConfiguredNetworks() {
		List<WifiConfiguration> list = m_WifiManager.getConfiguredNetworks();
		// A null list from WifiManager becomes an empty list, so the loops below need no null
		// check.
		return (list == null) ? new ArrayList<WifiConfiguration>() : list;
	}

	private WifiConfiguration findConfiguredNetwork(String ssid) {
		for (WifiConfiguration config : getConfiguredNetworks()) {
			// Returns the first saved profile whose quoted SSID matches, for example
			// "\"0000softbank\"".
			if (quote(ssid).equals(config.SSID)) {
				return config;
			}
		}
		return null;
	}

	private void removeConfiguredNetworks(String ssid) {
		boolean removed = false;
		for (WifiConfiguration config : getConfiguredNetworks()) {
			if (quote(ssid).equals(config.SSID)) {
				// Any single successful removal makes removed true, even if other removals failed.
				removed |= m_WifiManager.removeNetwork(config.networkId);
			}
		}
		if (removed) {
			// The configuration is saved only when at least one profile was actually removed.
			m_WifiManager.saveConfiguration();
		}
		WISPrLog.i(TAG, "removeConfiguredNetworks " + ssid + " removed = " + removed);
	}

	public boolean profileExists(String ssid) {
		return findConfiguredNetwork(ssid) != null;
	}

	private void setPriority(WifiConfiguration config, String ssid) {
		// Android O以降は優先順位の設定が廃止された
		if (!WISPrUtility.isBuildVersionCodeOverO()) {
			// Below O, the priority comes from WISPrPolicyParameter for this SSID. On O and later,
			// the field is left untouched.
			config.priority = WISPrPolicyParameter.getWfsProfPriority(ssid);
		}
	}

	private void addProfile(WifiConfiguration config) {
		// addNetwork returns -1 on failure. The id is stored back into the config, which
		// enableNetwork then uses.
		config.networkId = m_WifiManager.addNetwork(config);
		WISPrLog.i(TAG, "addNetwork " + config.SSID + " networkId = " + config.networkId);
		// A failed add skips both enabling and saving.
		if (config.networkId != -1) {
			enableNetwork(config);
			m_WifiManager.saveConfiguration();
		}
	}

	/**
	 * 0000softbankはOPEN、0002softbankはEAP-SIMのプロファイルを作り直す
	 */
	public void setProfile(String ssid) {
		WISPrLog.inPub(TAG, "setProfile " + ssid);
		// The old copies are removed first, so repeated calls leave one profile for the SSID
		// instead of piling up duplicates.
		removeConfiguredNetworks(ssid);
		WifiConfiguration config;
		// Only the EAP SSID gets an EAP-SIM profile. Every other SSID gets an open profile with
		// key management NONE.
		if (WISPrConst.SSID.SOFTBANK_EAP.equals(ssid)) {
			config = createEAPprofile(ssid);
		} else {
			config = new WifiConfiguration();
			config.SSID = quote(ssid);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			setPriority(config, ssid);
		}
		addProfile(config);
		WISPrLog.outPub(TAG, "setProfile");
	}

	public void checkProfile(String ssid) {
		// A new profile is created only when no saved profile with this SSID exists. An existing
		// one is left as it is.
		if (!profileExists(ssid)) {
			setProfile(ssid);
		}
	}

	public void create0002SoftBankProfile() {
		setProfile(WISPrConst.SSID.SOFTBANK_EAP);
	}

	/**
	 * EAP-SIMのプロファイルを生成する（addNetworkは呼び出し側）
	 */
	public WifiConfiguration createEAPprofile(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quote(ssid);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
		setPriority(config, ssid);
		return config;
	}

	public boolean enableNetwork(WifiConfiguration config) {
		// Passing false enables this network without disabling the others.
		boolean ret = m_WifiManager.enableNetwork(config.networkId, false);
		WISPrLog.i(TAG, "enableNetwork " + config.SSID + " = " + ret);
		return ret;
	}

	public void deleteWizardProfile(String ssid) {
		removeConfiguredNetworks(ssid);
	}

	/**
	 * ダウンロード済みの接続設定（profile）を [SSID, Auth-Type, Encryption-Type, KEY, Start-Date, End-Date] の一覧で返す
	 */
	public ArrayList<ArrayList<String>> getProSettingData() {
		// Entry i is stored under each key with i appended, for example PRO_SSID0 and PRO_SSID1
		// when PRO_SSID_COUNT is 2. A missing key yields "".
		SharedPreferences pref = m_Context.getSharedPreferences(WISPrConst.Pref.FILE_NAME, Context.MODE_PRIVATE);
		ArrayList<ArrayList<String>> data = new ArrayList<>();
		int count = pref.getInt(WISPrConst.Pref.PRO_SSID_COUNT, 0);
		// This order fixes the columns createProfile reads: 0 is the SSID, 1 the auth type, 2 the
		// encryption type and 3 the key.
		String[] keys = {WISPrConst.Pref.PRO_SSID, WISPrConst.Pref.PRO_AUTH_TYPE, WISPrConst.Pref.PRO_ENCRYPTION_TYPE,
				WISPrConst.Pref.PRO_KEY, WISPrConst.Pref.PRO_START_DATE, WISPrConst.Pref.PRO_END_DATE};
		for (int i = 0; i < count; i++) {
			ArrayList<String> entry = new ArrayList<>();
			for (String key : keys) {
				entry.add(pref.getString(key + i, ""));
			}
			data.add(entry);
		}
		return data;
	}

	/**
	 * 指定の認証種別の接続設定からプロファイルを登録する
	 */
	public void createProfile(ArrayList<ArrayList<String>> data, Context context, String authType) {
		WISPrLog.inPub(TAG, "createProfile " + authType);
		for (ArrayList<String> entry : data) {
			String ssid = entry.get(0);
			// Skips entries with an empty SSID, entries for another auth type, and SSIDs that
			// already have a saved profile.
			if (ssid.equals("") || !authType.equals(entry.get(1)) || profileExists(ssid)) {
				continue;
			}
			String encryption = entry.get(2);
			String key = entry.get(3);
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = quote(ssid);
			// Any encryption type starting with "WPA", such as "WPA2", becomes a quoted pre-shared
			// key. Only an exact "WEP" uses WEP key slot 0. Anything else becomes an open network.
			if (encryption.startsWith("WPA")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				config.preSharedKey = quote(key);
			} else if (encryption.equals("WEP")) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.wepKeys[0] = quote(key);
				config.wepTxKeyIndex = 0;
			} else {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			setPriority(config, ssid);
			addProfile(config);
		}
		WISPrLog.outPub(TAG, "createProfile");
	}

	/**
	 * 保存済みプロファイルの優先順位をポリシーパラメータに合わせる（Android O未満のみ）
	 */
	public void UpdateProfilePriority(boolean force) {
		WISPrLog.inPub(TAG, "UpdateProfilePriority " + force);
		// Only below O, and only for the two SoftBank SSIDs. Other saved profiles are never
		// changed here.
		if (!WISPrUtility.isBuildVersionCodeOverO()) {
			boolean updated = false;
			for (WifiConfiguration config : getConfiguredNetworks()) {
				String ssid = deleteDoubleQuot(config.SSID);
				if (WISPrConst.SSID.SOFTBANK_0000.equals(ssid) || WISPrConst.SSID.SOFTBANK_EAP.equals(ssid)) {
					int priority = WISPrPolicyParameter.getWfsProfPriority(ssid);
					// With force false, a profile is updated only when its priority differs from
					// the policy value. With force true, it is always rewritten.
					if (force || config.priority != priority) {
						config.priority = priority;
						// updateNetwork returns -1 on failure. One success is enough to trigger
						// the save below.
						updated |= (m_WifiManager.updateNetwork(config) != -1);
					}
				}
			}
			if (updated) {
				m_WifiManager.saveConfiguration();
			}
		}
		WISPrLog.outPub(TAG, "UpdateProfilePriority");
	}

	/**
	 * アクティブスキャン（startScanActiveが無い場合は通常のスキャン）
	 */
	public boolean startActive() {
		boolean ret = false;

		try {
			// Tries startScanActive by reflection and uses startScan only when that method does
			// not exist. Any other reflection failure returns false without scanning.
			Method m = m_WifiManager.getClass().getMethod("startScanActive");
			if (m != null) {
				// The reflective call returns an Object, which is unboxed as the scan result.
				ret = (Boolean) m.invoke(m_WifiManager);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			ret = m_WifiManager.startScan();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean execute() {
		// Plain scan request with no reflection. The boolean is WifiManager's acceptance of the
		// request.
		boolean ret = m_WifiManager.startScan();
		WISPrLog.i(TAG, "startScan = " + ret);
		return ret;
	}

	public boolean findAP(String ssid) {
		List<ScanResult> results = null;
		// Scan results are read only when the permission check passes. Otherwise results stays
		// null and the method returns false.
		if (WISPrUtility.hasPermissionPerVersion(m_Context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			results = m_WifiManager.getScanResults();
		}
		if (results != null) {
			for (ScanResult result : results) {
				// ScanResult.SSID is compared as is, without the quotes that saved profiles use.
				if (ssid.equals(result.SSID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 保存済みプロファイルを有効にして接続する
	 */
	public boolean connectNetwork(String ssid) {
		WifiConfiguration config = findConfiguredNetwork(ssid);
		boolean ret = false;
		if (config != null) {
			// Passing true disables the other networks. reconnect runs only if enableNetwork
			// succeeded, and both must return true for the result to be true.
			ret = m_WifiManager.enableNetwork(config.networkId, true) && m_WifiManager.reconnect();
		}
		WISPrLog.i(TAG, "connectNetwork " + ssid + " = " + ret);
		return ret;
	}
}
