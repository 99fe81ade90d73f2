/*
 * Clears the version-up notification, then opens the store's details page for this app's own
 * package id and finishes at once so no screen of its own remains; if no app handles market links,
 * the failure is only logged.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class WISPrMarket extends Activity {

	private static final String TAG = "Market";

	private String applicationID = "jp.co.norvemex.wispr.froyo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WISPrLog.i(TAG,"onCreate in");
		WISPrNotification.cancel(this, WISPrNotification.Notice.VersionUp);

		try {
			// ストア起動    market://details?id=[アプリケーションID]
			Uri uri = Uri.parse("market://details?id=" + applicationID);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			WISPrLog.e(TAG,"onCreate",e);
		}
		this.finish();
	}
}
