/*
 * Runs on each profile-timer broadcast: when no retry is in progress and the user has auto-login
 * on, it asks WISPrService to download the profile, then re-arms the same broadcast for the next
 * interval.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class WISPrProfileTimerReceiver extends BroadcastReceiver {
	private static final String TAG = "==WISPrProfileTimerReceiver==";

	@Override
	public void onReceive(Context context, Intent intent) {

		WISPrLog.i(TAG, "WISPrService start");

		WISPrUser wisprUser = WISPrUser.getInstance(context);
		

		/* Request for re-authentication by user setting */
		if (!WISPrHttpReqHelper.m_RetryNow && wisprUser !=null && wisprUser.isAutoLogin()) {
			Intent serviceIntent = new Intent(context, WISPrService.class);
			serviceIntent.putExtra("WisprServiceStartReason", WISPrService.WSSR_DOWNLOAD_PROFILE);
			serviceIntent.putExtra("caller_key", "BroadcastReceiver");
			StartService.startService(context,serviceIntent);
		} else {
			WISPrLog.d(TAG, "WISPrProfileTimeReceiver NOT startLogin");
		}

		// Without an "interval" extra this defaults to 86,400,000 ms, one day.
		long interval = intent.getLongExtra("interval", 24*3600*1000);

		// Elapsed-realtime base matches ELAPSED_REALTIME_WAKEUP, so clock changes don't shift the
		// alarm.
		long scheduledTime = interval + SystemClock.elapsedRealtime();

		/* Reschedule this receiver for the next interval */
		AlarmManager am= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Reusing the received intent carries its extras, interval included, into every later
		// firing; FLAG_CANCEL_CURRENT replaces any pending alarm under this request code.
		PendingIntent sender = PendingIntent.getBroadcast(context, WISPrService.TIMER_ID_PROFILE, intent , PendingIntent.FLAG_CANCEL_CURRENT);

		// From API 23, setAndAllowWhileIdle lets the alarm fire during Doze.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			WISPrLog.i(TAG, "ProfileTimer set:" + interval);
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,scheduledTime,sender);
		} else {
			WISPrLog.i(TAG, "ProfileTimer setAndAllowWhileIdle:" + interval);
			am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,scheduledTime,sender);
		}
}

}
