/*
 * Restarts WISPrService when its broadcast arrives, through StartService.startService, passing
 * WSSR_RESTART as the start reason and BroadcastReceiver as the caller.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WISPrRestartCheckTimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WISPrLog.i("==WISPrRestartCheckTimerReceiver==", "On Time!!");

		//WISPrService を再起動
		Intent intentService = new Intent(context, WISPrService.class);
		intentService.putExtra("WisprServiceStartReason", WISPrService.WSSR_RESTART);
		intentService.putExtra("caller_key", "BroadcastReceiver");

		StartService.startService(context, intentService);
	}
}
