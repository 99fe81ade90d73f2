/*
 * Creates the SSLSocketFactory for the app's TLS connections, choosing between TLSSocketFactory
 * and the platform's default TLS context according to the device model, with the Conscrypt
 * provider installed first for the whole process.
 */
package jp.co.norvemex.wispr.froyo.net;

import android.os.Build;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.WISPrUtility;
import jp.co.norvemex.wispr.froyo.net.ssl.TLSSocketFactory;

import org.conscrypt.Conscrypt;

public class WISPrSocketFactory {

    public static final String TAG = "==WISPrSocketFactory==";

    static {
        // Runs once when the class is loaded and puts the Conscrypt provider first in the
        // process-wide provider list, so later lookups such as SSLContext.getInstance in the else
        // branch also prefer it.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
    }

    public static SSLSocketFactory getSocketFactory(KeyManager[] keyManagers,
            TrustManager[] trustManagers,
            SecureRandom rand)
                    throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException {

        WISPrLog.inPub(TAG, "getSocketFactory");
        SSLSocketFactory sslSocketFactory;
        // Models for which WISPrUtility.isUseConscryptModel returns true get a TLSSocketFactory
        // built from the same managers and random source. Other models get the factory of a
        // default TLS SSLContext initialised with them.
        if (WISPrUtility.isUseConscryptModel(Build.MODEL)) {
            WISPrLog.i(TAG, "create TLSSocketFactory");
            sslSocketFactory = new TLSSocketFactory(keyManagers, trustManagers, rand);
        } else {
            WISPrLog.i(TAG, "create Default SocketFactory");
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, rand);
            sslSocketFactory = context.getSocketFactory();
        }
        WISPrLog.outPub(TAG, "getSocketFactory");
        return sslSocketFactory;
    }
}
