/*
 * Shows a diagnostic screen for the current Wi-Fi link: ESSID, BSSID, RSSI, channel and IP
 * address, plus the BSSIDs stored in WISPrDefactNetworkDatabase. onCreate decides whether the
 * device is on Wi-Fi with an ESSID accepted by WISPrService.isValidESSID and passes that flag to
 * addView. addView builds one TextView per value and appends them to layout_top. RSSI is refreshed
 * every second by a Timer whose task posts to a main-thread Handler, while the channel is filled
 * in later by m_Receiver when scan results arrive. onDestroy cancels the timer and unregisters the
 * receiver, so both paths through onCreate register m_Receiver first.
 */
package jp.co.norvemex.wispr.froyo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvemex.wispr.froyo.ApCollect.WifiApCollectUtil;

public class WISPrDebugDisplay extends WISPrBaseActivity
{
	private static final String	TAG			= "==WISPrDebugDisplay==";

	/**
	 * Fetched from the application context; read on the pre-S RSSI and IP paths and by m_Receiver
	 * for scan results.
	 */
	private WifiManager			m_WifiManager		= null;
	/**
	 * Written from m_Receiver once a scan result for the connected BSSID arrives, so it may stay
	 * blank until then.
	 */
	private TextView			m_TextCh			= null;
	private TextView			m_TextRssi		= null;
	/**
	 * Created only when addView is told the device is connected; otherwise it stays null, which is
	 * why onDestroy checks it.
	 */
	private Timer				m_RssiTimer		= null;
	/**
	 * Maps a centre frequency in MHz, as carried in ScanResult.frequency, to its channel number,
	 * e.g. 2437 to 6. The instance initializer below fills it, and a frequency not listed gives
	 * null from get.
	 */
	private HashMap<Integer, Integer>	chMap				= new HashMap<Integer, Integer>();

	private static final int	PADDING_LEFT		= 10;
	private static final int	PADDING_TOP		= 20;
	private static final float	FONT_SIZE			= 22;

	{
		// BG
		chMap.put(2412, 1);
		// Channels 1 to 13 sit 5 MHz apart, so channel = (freq - 2407) / 5, e.g. (2412 - 2407) / 5
		// = 1.
		chMap.put(2417, 2);
		chMap.put(2422, 3);
		chMap.put(2427, 4);
		chMap.put(2432, 5);
		chMap.put(2437, 6);
		chMap.put(2442, 7);
		chMap.put(2447, 8);
		chMap.put(2452, 9);
		chMap.put(2457, 10);
		chMap.put(2462, 11);
		chMap.put(2467, 12);
		chMap.put(2472, 13);
		// Channel 14 is off the 5 MHz grid: (2484 - 2407) / 5 would not give 14.
		chMap.put(2484, 14);
		// N/AC
		chMap.put(5170, 34);
		// The 5 GHz entries follow channel = (freq - 5000) / 5, e.g. 5180 gives 36 and 5825 gives
		// 165.
		chMap.put(5180, 36);
		chMap.put(5190, 38);
		chMap.put(5200, 40);
		chMap.put(5210, 42);
		chMap.put(5220, 44);
		chMap.put(5230, 46);
		chMap.put(5240, 48);
		chMap.put(5260, 52);
		chMap.put(5280, 56);
		chMap.put(5300, 60);
		chMap.put(5320, 64);
		chMap.put(5500, 100);
		chMap.put(5520, 104);
		chMap.put(5540, 108);
		chMap.put(5560, 112);
		chMap.put(5580, 116);
		chMap.put(5600, 120);
		chMap.put(5620, 124);
		chMap.put(5640, 128);
		chMap.put(5660, 132);
		chMap.put(5680, 136);
		chMap.put(5700, 140);
		chMap.put(5745, 149);
		chMap.put(5765, 153);
		chMap.put(5785, 157);
		chMap.put(5805, 161);
		chMap.put(5825, 165);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so any use of WISPrBaseActivity.TAG during the base
		// onCreate already sees this screen's tag.
		WISPrBaseActivity.TAG = TAG;

		super.onCreate(savedInstanceState);

		// The receiver is registered even on this path because onDestroy always calls
		// unregisterReceiver, which throws IllegalArgumentException for a receiver that was never
		// registered.
		if(BuildType.IS_COMMERCIAL){
			// リリースの場合はディスプレイ表示をさせずに終了
			IntentFilter	filter	= new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			registerReceiverAllVersion(filter);

			finish();
			return;
		}

		// 画面セット
		setContentView(R.layout.debug);


		// WifiManager オブジェクト取得
		m_WifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		ConnectivityManager	connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isAccP = false;
		String	curSSID = WISPrScan.getSSIDWrap(getApplicationContext());

		// Q and later read the active network's NetworkCapabilities. Older versions fall back to
		// NetworkInfo and also require isConnected. Both paths require a valid ESSID before the
		// rows show live values.
		if(WISPrUtility.isBuildVersionCodeOverQ()) {
			// ネットワーク取得
			NetworkCapabilities	net = connManager.getNetworkCapabilities(
				connManager.getActiveNetwork());

			if(net!=null && net.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				&& WISPrService.isValidESSID(curSSID,this)) {
				isAccP = true;
			}
		}else {
			NetworkInfo	net = connManager.getActiveNetworkInfo();
			if (net != null && net.getType() == ConnectivityManager.TYPE_WIFI && net.isConnected()
				&& WISPrService.isValidESSID(curSSID,this)) {
				isAccP = true;
			}
		}

		// From here on every row either shows live data or a "-" placeholder, depending on isAccP.
		addView(isAccP,curSSID);
	}

	@Override
	public void onResume() {
		String tag = "==WISPrDebugDisplay==";
		WISPrLog.inPub(tag, "onResume");
		super.onResume();
		// Without the permissions the app needs, it asks for them, which is only possible from API
		// 23. Once they are granted, it shows a dialog on M and later when
		// WifiApCollectUtil.isGpsSetting reports false.
		if(!WISPrUtility.canContinueAppForPermission(getApplicationContext())){
			// パーミッションはない
			String[]	permissionArray = WISPrUtility.getPermissionArray(getApplicationContext());
			if(permissionArray != null && permissionArray.length > 0) {
				// パーミッションが必要
				WISPrLog.i(tag, " permissionArray is not null ");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// The request code 1 is passed through to the permission result callback.
					requestPermissions(permissionArray,1);
				}
			}
		}else {
			if(WISPrUtility.isBuildVersionCodeOverM()){
				if(! WifiApCollectUtil.isGpsSetting(this)){
					WifiApCollectUtil.showGpsSettingDialog(this, this);
				}
			}
		}
		WISPrLog.outPub(tag, "onResume");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (m_RssiTimer != null) {
			m_RssiTimer.cancel();
		}
		// Matches the registration made either in addView or on the commercial path of onCreate.
		unregisterReceiver(m_Receiver);
	}

	/************************************************************************/
	/*																*/
	/*						システム処理									*/
	/*																*/
	/************************************************************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/************************************************************************/
	/*																*/
	/*						内部処理										*/
	/*																*/
	/************************************************************************/

	/********************** 以下、debugView関連 ********************************/
	private void setViewParam(TextView tv)
	{
		tv.setTextColor(getResources().getColor(R.color.text));
		tv.setTextSize(FONT_SIZE);
		tv.setPadding(PADDING_LEFT, PADDING_TOP, 0, 0);
	}

	/**
	 * The boolean result is ignored by addView; the channel row is filled only by the scan-results
	 * broadcast.
	 */
	private boolean startScan()
	{
		return new WISPrScan(this).startActive();
	}

	private void addView(boolean isConnectedSP,String curSSID){
		String	tag = "==WISPrDebugDisplay==";

		WISPrLog.inPri(tag, "addView");

		// ESSID
		TextView tvESSID = new TextView(this);
		setViewParam(tvESSID);
		if(isConnectedSP){
			tvESSID.setText("ESSID : " + curSSID);
		}else{
			tvESSID.setText("ESSID : -");
		}

		// BSSID
		TextView tvBSSID = new TextView(this);
		setViewParam(tvBSSID);
		if(isConnectedSP){
			tvBSSID.setText("BSSID : " + WISPrScan.getBSSID(getApplicationContext()));
		}else{
			tvBSSID.setText("BSSID : -");
		}

		// RSSI
		m_TextRssi = new TextView(this);
		setViewParam(m_TextRssi);
		if(isConnectedSP){
			// The Handler binds to the thread running onCreate, the main thread, so the Timer's
			// background thread can hand TextView updates to it.
			final Handler handler = new Handler();
			m_RssiTimer = new Timer();

			// Delay 0 and period 1000 ms: the first reading appears at once, then one reading per
			// second until onDestroy cancels the Timer.
			m_RssiTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						handler.post(
							new Runnable() {
								public void run() {
									// On S and later the reading comes from WISPrScan.getWifiInfo,
									// and a null result shows "-" instead of a number.
									if(WISPrUtility.isBuildVersionCodeOverS()) {
										WifiInfo wi = WISPrScan.getWifiInfo();
										if (wi == null) {
											m_TextRssi.setText("RSSI : -");
										} else {
											int rssi = wi.getRssi();
											m_TextRssi.setText("RSSI : " + rssi);
										}
									}else {
										int rssi = m_WifiManager.getConnectionInfo().getRssi();
										m_TextRssi.setText("RSSI : " + rssi);
									}
								}
							}
						);
					}
				},
				0,1000);
		}else {
			m_TextRssi.setText("RSSI : -");
		}

		// CH
		m_TextCh = new TextView(this);
		setViewParam(m_TextCh);

		// Registered before startScan so the results broadcast for that scan cannot arrive before
		// the receiver exists.
		IntentFilter	filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiverAllVersion(filter);

		if(isConnectedSP) {
			startScan();
		}else {
			m_TextCh.setText("CH : -");
		}

		// IP
		TextView tvIP = new TextView(this);
		setViewParam(tvIP);
		if(isConnectedSP){
			if(WISPrUtility.isBuildVersionCodeOverS()) {
				String	curIP = WISPrScan.getIpAddress();
				tvIP.setText("IPaddress : " + curIP);
			}else {
				WifiInfo	wifiInfo = m_WifiManager.getConnectionInfo();
				int			ipAddress = wifiInfo.getIpAddress();
				// The int holds the address lowest byte first, e.g. 0x0100A8C0 gives 0xC0, 0xA8,
				// 0x00, 0x01, which is 192.168.0.1.
				String		IP = (ipAddress >> 0 & 0xff) + "." +
										(ipAddress >> 8 & 0xff) + "." +
										(ipAddress >> 16 & 0xff) + "." +
										(ipAddress >> 24 & 0xff);

				tvIP.setText("IPaddress : " + IP);
			}
		}else {
			tvIP.setText("IPaddress : -");
		}

		// BSSID Blacklist
		WISPrDefactNetworkDatabase	networkDb = WISPrDefactNetworkDatabase.getInstance(this);
		// getAllBssidList returns null for an empty table rather than an empty list, hence the
		// null check before the loop.
		ArrayList<String>			bssidList = networkDb.getAllBssidList();

		TextView tvList = new TextView(this);
		setViewParam(tvList);

		String	debugBlacklist = "--Blacklist--\n";
		if(bssidList != null){
			for(String bssid : bssidList){
				debugBlacklist += bssid + "\n";
			}
		}
		tvList.setText(debugBlacklist);

		LinearLayout layoutTop = findViewById(R.id.layout_top);

		layoutTop.addView(tvESSID);
		layoutTop.addView(tvBSSID);
		layoutTop.addView(m_TextRssi);
		layoutTop.addView(m_TextCh);
		layoutTop.addView(tvIP);
		layoutTop.addView(tvList);

		WISPrLog.outPri(tag, "addView");
	}


	private BroadcastReceiver m_Receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				List<ScanResult>	results = null;
				// Scan results are read only when coarse location permission is held. Otherwise
				// results stays null and the channel row is left unchanged.
				if(WISPrUtility.hasPermissionPerVersion(getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION)){
					WISPrLog.i(TAG, "onReceive hasPermissionPerVersion = true");
					results = m_WifiManager.getScanResults();
				}
				if(results != null){
					String	curBSSID = WISPrScan.getBSSID(getApplicationContext());
					for(ScanResult result : results){
						// Only the entry whose BSSID matches the connected one updates the row. If
						// several match, the last one in the list wins.
						if(result.BSSID.equals(curBSSID)){
							// A frequency missing from chMap makes get return null, shown as "CH :
							// null".
							m_TextCh.setText("CH : " + chMap.get(result.frequency));
						}

					}
				}
			}
		}
	};

	/**
	 * From Android 14, receivers registered at runtime must declare an export flag.
	 * RECEIVER_NOT_EXPORTED stops other apps from sending to m_Receiver, while system broadcasts
	 * such as scan results still arrive.
	 */
	private void	registerReceiverAllVersion(IntentFilter intentFilter){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// android 14 以上の場合はRECEIVER_NOT_EXPORTEDを指定
			registerReceiver(m_Receiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
		}else {
			registerReceiver(m_Receiver,intentFilter);
		}
	}
}
