/*
 * Reacts when the system reports a new network: it binds the whole process to that network so
 * later sockets use it, then starts the network manager's fetch only when the network is cellular
 * and not Wi-Fi.
 */
package jp.co.norvemex.wispr.froyo;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class WISPrNetworkCallback extends ConnectivityManager.NetworkCallback {

    private static final String TAG = "==ISPrNetworkCallback==";

    private WISPrNetworkManager m_NetworkManager;
    private ConnectivityManager m_ConnectivityManager;

    public WISPrNetworkCallback(WISPrNetworkManager networkManager, ConnectivityManager connectivityManager) {
        m_NetworkManager = networkManager;
        m_ConnectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        WISPrLog.inPub(TAG,"onAvailable");

        boolean isBind = false;
        if (WISPrUtility.isBuildVersionCodeOverL()){
            // Binding routes sockets the process opens afterward over this network by default; the
            // result is only logged.
            isBind = ConnectivityManager.setProcessDefaultNetwork(network);
        }
        else if(WISPrUtility.isBuildVersionCodeOverM()) {
            isBind = m_ConnectivityManager.bindProcessToNetwork(network);
        }
        WISPrLog.d(TAG,"isBind = " + isBind);
        NetworkCapabilities capabilities = m_ConnectivityManager.getNetworkCapabilities(network);
        boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean isMobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        WISPrLog.d(TAG, "isWifi = " + isWifi);
        WISPrLog.d(TAG, "isMobile = " + isMobile);
        // E.g. a cellular-only network starts executeGetTask, while a Wi-Fi network, or one with
        // both transports, does not.
        if (!isWifi && isMobile) {
            m_NetworkManager.executeGetTask();
        }
        WISPrLog.outPub(TAG,"onAvailable");
    }
}
