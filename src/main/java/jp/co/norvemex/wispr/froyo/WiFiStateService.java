/*
 * Keeps a started service alive only until Wi-Fi is on and the stored Wi-Fi profiles match the
 * user's settings. onCreate gets the WifiManager, builds the WISPrScan helper and registers a
 * receiver for Wi-Fi state broadcasts. onStartCommand turns Wi-Fi on if it is off. When an enabled
 * state arrives, receiveWifiStateChangedAction unregisters the receiver, creates or deletes the
 * named profiles, and calls stopSelf, which leads to onDestroy.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;

public class WiFiStateService extends Service {
	private static final String TAG = "==WiFiStateService==";
	private static final String TAG_R = "==WiFiStateReceiver==";

	// オブジェクト
    private WiFiStateReceiver m_WiFiStateReceiver = null;
    /**
     * Static, so it is shared by every instance; it is set on each onCreate, and wifiStateChangeOn
     * relies on onCreate having run first.
     */
    private static WifiManager m_WifiManager = null;
    private WISPrScan m_Scan = null;

	/**
	 * 接続状態変化受信
     */
    private class WiFiStateReceiver extends BroadcastReceiver {
    	/**
		 * 受信
		 * @param context
		 * @param intent
    	 */
    	@Override
        public void onReceive(Context context, Intent intent) {
    		WISPrLog.inPub(TAG_R, "onReceive");

    		String action = intent.getAction();
            // The filter also matches a custom action, but only this action is acted on; any other
            // action is just logged in and out.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				WISPrLog.i(TAG, "WIFI_STATE_CHANGED_ACTION state =" + state);
				receiveWifiStateChangedAction(state);
            }

    		WISPrLog.outPub(TAG_R, "onReceive");
        }
    }


    @Override
    public void onCreate() {
		WISPrLog.inPub(TAG, "onCreate");

    	super.onCreate();
    	m_WifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    	m_Scan = new WISPrScan(this);

        // 接続状態変化のレシーバーを登録
        registerWifiStateWatchReceiver();

		WISPrLog.outPub(TAG, "onCreate");
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		WISPrLog.inPub(TAG, "onStartCommand");

		super.onStartCommand(intent, flags, startId);

		WISPrLog.d(TAG, "Wi-Fi state ON");
		// wifi状態On
		wifiStateChangeOn();

		WISPrLog.outPub(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then registers the receiver again.
		return START_STICKY;
	}


	/**
	 * onBind(Intent).
	 *
	 * @return onBind
	 */
    @Override
	public IBinder onBind(Intent intent) {
    	WISPrLog.inPub(TAG, "onBind");
    	WISPrLog.outPub(TAG, "onBind");
		// Returning null means clients cannot bind; the service is driven only through
		// startService and its receiver.
		return null;
	}


	/**
	 * Only the enabled state does any work; other states leave the receiver registered and the
	 * service running until a later broadcast reports enabled.
	 */
	private void receiveWifiStateChangedAction(int state) {
		WISPrLog.inPri(TAG, "receiveWifiStateChangedAction");

		WISPrUser user = WISPrUser.getInstance(getApplicationContext());

		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			WISPrLog.i(TAG, "WIFI_STATE_ENABLED");
			// 接続状態変更レシーバー停止
			unregisterWifiStateWatchReceiver();

			// Each setting is checked against the profile's presence: setting on and no profile
			// creates it, setting off and profile present deletes it, and any other pairing
			// changes nothing.
			if (user.isUse0002SBWifiSpot() == true && m_Scan.profileExists("0002softbank") == false) {
				WISPrLog.i(TAG,"create 0002softbank");
				m_Scan.create0002SoftBankProfile();
			}
			else if (user.isUse0002SBWifiSpot() == false && m_Scan.profileExists("0002softbank") == true) {
				WISPrLog.i(TAG,"delete 0002softbank");
				m_Scan.deleteProfile("0002softbank");
			}

			if (user.isUse0000SBWifiSpot() == true) {
				if (m_Scan.profileExists("0000softbank") == false) {
					WISPrLog.i(TAG, "create 0000softbank");
					m_Scan.setProfile("0000softbank");
				}
			}
			else if (m_Scan.profileExists("0000softbank") == true) {
				WISPrLog.i(TAG, "delete 0000softbank");
				m_Scan.deleteProfile("0000softbank");
			}

			// These two profiles are deleted whenever present, whatever the user settings say.
			if (m_Scan.profileExists("0001softbank") == true) {
				WISPrLog.i(TAG, "delete 0001softbank");
				m_Scan.deleteProfile("0001softbank");
			}

			if (m_Scan.profileExists("mobilepoint") == true) {
				WISPrLog.i(TAG, "delete mobilepoint");
				m_Scan.deleteProfile("mobilepoint");
			}
			// This profile is only ever deleted here, when its setting is off; it is never created
			// by this service.
			if (user.isUseFonRouterUse() == false && m_Scan.profileExists("FON_FREE_INTERNET") == true) {
				WISPrLog.i(TAG, "delete fon");
				m_Scan.deleteProfile("FON_FREE_INTERNET");
			}

			// stopSelf leads to onDestroy, whose unregister call then does nothing because the
			// receiver reference is already null.
			stopSelf();
			break;
		default:
			WISPrLog.i(TAG, "default");
			break;
		}

		WISPrLog.outPri(TAG, "receiveWifiStateChangedAction");
	}

	private void registerWifiStateWatchReceiver() {
		WISPrLog.inPri(TAG, "stopWifiStateWatchReceiver");
		// The null check prevents a second registration of the same kind of receiver while one is
		// active.
		if (m_WiFiStateReceiver == null) {
			m_WiFiStateReceiver = new WiFiStateReceiver();

			IntentFilter iFilter = new IntentFilter("WisprServiceAction");
	    	iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			WISPrLog.i(TAG,"register WiFiStateReceiver");
	        // Wi-Fi state changes are sent as a sticky broadcast, so if Wi-Fi is already enabled
	        // the receiver is called at once with that state.
	        registerReceiver(m_WiFiStateReceiver, iFilter);
		}
		WISPrLog.outPri(TAG, "stopWifiStateWatchReceiver");
	}

	private void unregisterWifiStateWatchReceiver() {
		WISPrLog.inPri(TAG, "stopWifiStateWatchReceiver");
		// The null check makes repeat calls harmless, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if (m_WiFiStateReceiver != null) {
    		WISPrLog.d(TAG, "unregisterReceiver");
			unregisterReceiver(m_WiFiStateReceiver);
			m_WiFiStateReceiver = null;
		}
		WISPrLog.outPri(TAG, "stopWifiStateWatchReceiver");
	}

	private void wifiStateChangeOn () {
		WISPrLog.inPri(TAG, "wifiStateChangeOn");

		boolean result = false;

		// 失敗した場合は一度だけ再試行する
		if (m_WifiManager.isWifiEnabled() == false) {
			result = m_WifiManager.setWifiEnabled(true);
			// The retry happens inside the log argument: if the first call returned false, the
			// conditional makes a second setWifiEnabled call and logs its result.
			WISPrLog.i(TAG, "setWifiEnabled=" + ((result == true)? result:(result = m_WifiManager.setWifiEnabled(true))));
		}

		WISPrLog.outPri(TAG, "wifiStateChangeOn");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WISPrLog.inPub(TAG, "onDestroy");
		// Covers a stop that happens before Wi-Fi ever reported enabled, when the receiver is
		// still registered.
		unregisterWifiStateWatchReceiver();
		WISPrLog.i(TAG, "Wi-Fiサービス停止");
		WISPrLog.outPub(TAG, "onDestroy");
	}

}
