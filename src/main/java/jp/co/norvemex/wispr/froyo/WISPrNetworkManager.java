/*
 * requestNetwork drops any earlier request, clears the one-shot flag and registers a fresh
 * WISPrNetworkCallback for a cellular network with internet. executeGetTask starts at most one
 * download per request, because m_IsExecuted is checked and set under this object's monitor. The
 * worker thread runs download, releases the cellular request through resetDefaultNetwork, and
 * posts the outcome to the main looper. There, whichever listener is set at that moment gets
 * onSuccess with key and hash, or onFailed. m_NetworkCallback and m_IsExecuted are shared between
 * the caller and the worker thread and are only changed while holding that same monitor.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.norvemex.wispr.froyo.utils.UrlUtils;

/**
 * Obtains the Wi-Fi spot ID and password over the mobile network: requests a cellular network,
 * and once WISPrNetworkCallback reports it available, downloads the ID from the carrier's server
 * on a background thread and answers the listener on the main thread.
 */
public class WISPrNetworkManager {

    private static final String TAG = "==WISPrNetworkManager==";
    /**
     * Thirty seconds, used for both the connect timeout and the read timeout, and each applies
     * separately.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * ID・パスワード取得結果の通知先
     */
    public interface GetTaskInterface {
        void onSuccess(String id, String password);
        void onFailed();
    }

    private final Context m_Context;
    private final ConnectivityManager m_ConnectivityManager;
    /**
     * Bound to the main looper, so listener callbacks always run on the main thread, whichever
     * thread finished the download.
     */
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Written by setListener from any thread and read by the posted runnable. Volatile makes a
     * later null or replacement visible there.
     */
    private volatile GetTaskInterface m_Listener;
    private WISPrNetworkCallback m_NetworkCallback;
    /**
     * One-shot guard per network request. requestNetwork clears it, the first executeGetTask sets
     * it, and both do so under this object's lock.
     */
    private boolean m_IsExecuted = false;

    public WISPrNetworkManager(Context context) {
        m_Context = context.getApplicationContext();
        m_ConnectivityManager = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * nullを設定すると、後から届いた結果は通知しない
     */
    public void setListener(GetTaskInterface listener) {
        m_Listener = listener;
    }

    /**
     * インターネットに接続できるモバイルネットワークを要求する
     */
    public synchronized void requestNetwork() {
        WISPrLog.inPub(TAG, "requestNetwork");
        // Unregisters any previous callback first, so at most one network request from this
        // manager is outstanding.
        resetDefaultNetwork();
        m_IsExecuted = false;
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // The callback is kept in a field so that resetDefaultNetwork can later unregister exactly
        // this instance.
        m_NetworkCallback = new WISPrNetworkCallback(this, m_ConnectivityManager);
        m_ConnectivityManager.requestNetwork(request, m_NetworkCallback);
        WISPrLog.outPub(TAG, "requestNetwork");
    }

    /**
     * ID・パスワードを取得する（1回の要求につき1度だけ）
     */
    public void executeGetTask() {
        WISPrLog.inPub(TAG, "executeGetTask");
        // The check and the set happen inside one lock. If two calls race, only one of them starts
        // a download thread.
        synchronized (this) {
            if (m_IsExecuted) {
                WISPrLog.outPub(TAG, "executeGetTask already executed");
                return;
            }
            m_IsExecuted = true;
        }
        // The URL is read on the calling thread, before the worker starts.
        final String url = UrlUtils.getSwsIdUrl(m_Context);
        new Thread() {
            @Override
            public void run() {
                // Null here covers every failure: no connection, a non-200 status, or a missing
                // key or hash.
                final OrgIdData orgIdData = download(url);
                // The cellular request is released as soon as the download ends, whether it
                // succeeded or failed, and before the result is delivered.
                resetDefaultNetwork();
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read into a local once, so the null check and the call use the same
                        // listener even if setListener runs in between.
                        GetTaskInterface listener = m_Listener;
                        if (listener == null) {
                            WISPrLog.i(TAG, "no listener");
                        } else if (orgIdData == null) {
                            listener.onFailed();
                        } else {
                            listener.onSuccess(orgIdData.key, orgIdData.hash);
                        }
                    }
                });
            }
        }.start();
        WISPrLog.outPub(TAG, "executeGetTask");
    }

    /**
     * プロセスのネットワーク指定を解除し、ネットワーク要求を取り消す
     */
    public synchronized void resetDefaultNetwork() {
        WISPrLog.inPub(TAG, "resetDefaultNetwork");
        if (m_NetworkCallback != null) {
            // Passing null clears the process-wide network binding, so later sockets follow the
            // system default again. This is done only when WISPrUtility.isBuildVersionCodeOverL()
            // holds.
            if (WISPrUtility.isBuildVersionCodeOverL()) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            // Unregistering a callback that was passed to requestNetwork also releases that
            // network request.
            m_ConnectivityManager.unregisterNetworkCallback(m_NetworkCallback);
            // Cleared so that a second call does nothing. Calls made while no callback is
            // registered are no-ops as well.
            m_NetworkCallback = null;
        }
        WISPrLog.outPub(TAG, "resetDefaultNetwork");
    }

    /**
     * @return IDとパスワードの両方が取れた場合のみ結果、それ以外はnull
     */
    private OrgIdData download(String getUrl) {
        WISPrLog.inPri(TAG, "download");
        OrgIdData orgIdData = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // A non-200 status is turned into an IOException so that it goes through the same
            // logging path, and the result stays null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP responseCode: " + responseCode);
            }
            InputStream inputStream = connection.getInputStream();
            SwsData swsData = new XmlParser().parse(inputStream);
            inputStream.close();
            // Both values must be non-null and non-empty. For example, a key with an empty hash
            // leaves orgIdData null, and the listener then gets onFailed.
            if (swsData != null && swsData.orgIdData != null
                    && swsData.orgIdData.key != null && !swsData.orgIdData.key.isEmpty()
                    && swsData.orgIdData.hash != null && !swsData.orgIdData.hash.isEmpty()) {
                orgIdData = swsData.orgIdData;
            }
        } catch (IOException e) {
            WISPrLog.e(TAG, "download", e);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
        WISPrLog.outPri(TAG, "download " + (orgIdData != null));
        return orgIdData;
    }
}
