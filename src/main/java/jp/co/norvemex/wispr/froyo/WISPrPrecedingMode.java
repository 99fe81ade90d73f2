/*
 * Wraps a set of WISPr session calls that, below Android Lollipop, are made by reflection on a
 * class loaded by name, and on Lollipop and later simply report success without calling anything.
 * startWisprSessionWrap and stopWisprSessionWrap set the shared static login flag that getLogin
 * reads. getWisprESSID lists the SSIDs marked for WISPr login in the user settings and the
 * "profile" preferences. gethostAddress turns a URL's host into the packed int that
 * requestRouteToHostWrap expects.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WISPrPrecedingMode {
	private final static String TAG = "==WISPrPrecedingMode==";
	private final static String CLASS_WISPRCONTROL = "jp.softbank.mb.android.apc.WisprControl";
	private final static String METHOD_SETTARGETACCESSPOINT = "setTargetAccessPoint";
	private final static String METHOD_STARTWISPRSESSION = "startWisprSession";
	private final static String METHOD_REQUESTROUTETOHOST = "requestRouteToHost";
	private final static String METHOD_STOPWISPRSESSION = "stopWisprSession";
	/**
	 * Static login flag shared by every caller. It is set to the start call's result and reset to
	 * false by any stop call, whatever the stop call returns.
	 */
	private static boolean m_login = false;

	/**
	 * Returns the reflected call's Boolean result; any reflective failure is printed and leaves
	 * the result false.
	 */
	public static boolean setTargetAccessPointWrap(String[] setTargetAccessPointStrings) {
		WISPrLog.inPub(TAG, "setTargetAccessPointWrap()");
		boolean ret = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// 無条件にtrueをセットして無条件に返す
				ret = true;
			} else {
				// A new instance is created through the no-argument constructor on each call;
				// nothing is cached between wrapper calls.
				Object obj = Class.forName(CLASS_WISPRCONTROL).newInstance();
				// The method is looked up by its exact parameter type String[]. The array is
				// wrapped in an Object[] so that invoke passes it as one argument instead of
				// spreading its elements as separate arguments.
				java.lang.reflect.Method method = obj.getClass().getMethod(METHOD_SETTARGETACCESSPOINT, new Class[] { String[].class });
				ret = ((Boolean) method.invoke(obj, new Object[] { setTargetAccessPointStrings })).booleanValue();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		WISPrLog.outPub(TAG, "setTargetAccessPointWrap() ret = " + ret);
		return ret;
	}

	public static boolean startWisprSessionWrap() {
		WISPrLog.inPub(TAG, "startWisprSessionWrap()");
		boolean ret = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// 無条件にtrueをセットして無条件に返す
				ret = true;
			} else {
				Object obj = Class.forName(CLASS_WISPRCONTROL).newInstance();
				java.lang.reflect.Method method = obj.getClass().getMethod(METHOD_STARTWISPRSESSION);
				ret = ((Boolean) method.invoke(obj)).booleanValue();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// The login flag follows the result, so a failure or any caught exception leaves it false;
		// on Lollipop and later it always becomes true.
		m_login = ret;
		WISPrLog.i(TAG, "startWisprSessionWrap() m_login is " + m_login);
		WISPrLog.outPub(TAG, "startWisprSessionWrap() ret = " + ret);
		return ret;
	}

	public static boolean requestRouteToHostWrap(int hostAddress) {
		WISPrLog.inPub(TAG, "requestRouteToHostWrap() hostAddress = " + hostAddress);
		boolean ret = false;
		// Zero is what gethostAddress returns when the URL is malformed or the host cannot be
		// resolved, so it is rejected here before any call is made.
		if (0 == hostAddress) {
			return false;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// 無条件にtrueをセットして無条件に返す
				ret = true;
			} else {
				Object obj = Class.forName(CLASS_WISPRCONTROL).newInstance();
				java.lang.reflect.Method method = obj.getClass().getMethod(METHOD_REQUESTROUTETOHOST, new Class[] { int.class });
				// The int is autoboxed to Integer, which reflection unboxes again to match the
				// int.class parameter.
				ret = ((Boolean) method.invoke(obj, new Object[] { hostAddress })).booleanValue();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		WISPrLog.outPub(TAG, "requestRouteToHostWrap() ret = " + ret);
		return ret;
	}

	public static boolean stopWisprSessionWrap(boolean state) {
		WISPrLog.inPub(TAG, "stopWisprSessionWrap() result = " + state);
		boolean ret = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// 無条件にtrueをセットして無条件に返す
				ret = true;
			} else {
				Object obj = Class.forName(CLASS_WISPRCONTROL).newInstance();
				java.lang.reflect.Method method = obj.getClass().getMethod(METHOD_STOPWISPRSESSION, new Class[] { boolean.class });
				ret = ((Boolean) method.invoke(obj, new Object[] { state })).booleanValue();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// The logged-out state is set even when the stop call fails or throws inside reflection.
		m_login = false;
		WISPrLog.i(TAG, "startWisprSessionWrap() m_login is false");
		WISPrLog.outPub(TAG, "stopWisprSessionWrap() ret = " + ret);
		return ret;
	}

	//ログイン中かのフラグ
	public static boolean getLogin() {
		return m_login;
	}

	/**
	 * Returns an empty array when the fixed SSID is not enabled and the profile holds no WISPr
	 * entries; duplicates are not removed.
	 */
	public static String[] getWisprESSID(Context context) {
		WISPrLog.inPub(TAG, "getWisprESSID()");

		ArrayList<String> retList = new ArrayList<String>();

		//0000softbank
		WISPrUser user = WISPrUser.getInstance(context);
		if (user.isUse0000SBWifiSpot()) {
			retList.add("0000softbank");
		}

		//接続プロファイル
		SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		// Profile entries are stored under indexed keys SSID0, Auth-Type0, SSID1 and so on, with
		// their count under SSID-Count; a missing count means zero entries.
		int ssidSize = sharedPreferences.getInt("SSID-Count", 0);

		for (int i = 0; i < ssidSize; i++) {
			String ssidPref = "SSID" + String.valueOf(i);
			String ssidName = sharedPreferences.getString(ssidPref, null);
			WISPrLog.i(TAG, "ssidName is " + ssidName);

			String ssidAuthPref = "Auth-Type" + String.valueOf(i);
			// A missing Auth-Type key defaults to "none", so that entry is skipped; a missing SSID
			// key whose type is wispr adds null to the list.
			if (sharedPreferences.getString(ssidAuthPref, "none").equals("wispr")) {
				//wispr認証のSSIDのみ追加
				retList.add(ssidName);
			}

		}

		int listSize = retList.size();

		String[] ret = new String[listSize];
		//List<String>をString[]に
		for (int i = 0; i < retList.size(); i++) {
			ret[i] = retList.get(i);
			WISPrLog.i(TAG, "ret[i] is " + ret[i]);
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < listSize; i++) {
			sb.append(String.format("[%s]", ret[i]));
		}
		WISPrLog.i(TAG, "ESSID = " + sb.toString());

		WISPrLog.outPub(TAG, "getWisprESSID()");
		return ret;
	}

	/**
	 * Returns 0 when the URL is malformed or the host cannot be resolved, which
	 * requestRouteToHostWrap then rejects.
	 */
	public static int gethostAddress(String targetURL) {
		WISPrLog.inPub(TAG, "gethostAddress() url = " + targetURL);
		int ret = 0;
		try {
			URL url = new URL(targetURL);

			// getByName resolves the host name, doing a lookup if needed; a resolution failure is
			// caught below and leaves the result 0.
			InetAddress address = InetAddress.getByName(url.getHost());
			WISPrLog.d(TAG, "address = " + address.toString());

			byte[] addrBytes = address.getAddress();
			WISPrLog.d(TAG, "addrBytes[3] = " + addrBytes[3]);
			WISPrLog.d(TAG, "addrBytes[2] = " + addrBytes[2]);
			WISPrLog.d(TAG, "addrBytes[1] = " + addrBytes[1]);
			WISPrLog.d(TAG, "addrBytes[0] = " + addrBytes[0]);

			ret = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		WISPrLog.outPub(TAG, "gethostAddress() ret = " + ret);
		return ret;
	}
}
