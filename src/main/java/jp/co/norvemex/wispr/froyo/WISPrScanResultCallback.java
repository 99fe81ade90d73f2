/*
 * Callback interface that receives a list of Wi-Fi scan results.
 */
package jp.co.norvemex.wispr.froyo;

import android.net.wifi.ScanResult;

import java.util.List;

public interface WISPrScanResultCallback {
	void onScanResultReceived(List<ScanResult> scanResults);
}
