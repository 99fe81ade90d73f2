/*
 * Runs on each NAT keep-alive alarm. While Wi-Fi is connected it sends a one-byte UDP datagram to
 * a fixed host and port on a background thread. It then re-arms the same alarm with the interval
 * carried in the intent, so the alarm keeps repeating.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WISPrNATKeepAliveTimerReceiver extends BroadcastReceiver {

	public static final String TAG = "==WISPrNATKeepAliveTimerReceiver==";
	public static final String SET_PARAM_IP = "keepalive.hotspot.example";
	public static final int SET_PARAM_PORT = 4500;
	public static final int RESULT_OK = 0;
	public static final int RESULT_NG = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		WISPrLog.inPub(TAG ,"onReceive");
		
		//------------------------------------------------
		// 無線LANに接続中の場合にはKeepAliveを中継先に送信し、Intentを発行する
		//------------------------------------------------
		if (WISPrService.isConnectedWifi(context)){
			 // onReceive runs on the main thread, where Android rejects network calls, so the host
			 // lookup and send run on their own thread.
			 Thread thread = new Thread(){
				 public void run(){
					 try {
						 SendKeepAlive();
					 }
					 catch (Exception e) {
						 WISPrLog.e(TAG ,"SendKeepAlive Error",e);
					 }
	    		 }
			 } ;
			 thread.start();
		}
		//------------------------------------------------
		// Intentを受け取った際に、再度Alarmの登録を行う。
		//------------------------------------------------
		long interval = intent.getLongExtra("interval", WISPrService.NAT_INTERVAL_TIMER) ;
		// Counts elapsed time since boot, so wall-clock changes do not shift it; e.g. an interval
		// of 60000 fires one minute after this broadcast.
		long next =  SystemClock.elapsedRealtime() + interval;
		AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The same request code with FLAG_CANCEL_CURRENT replaces any earlier pending alarm, so
		// only one stays scheduled.
		PendingIntent pending = PendingIntent.getBroadcast(context, WISPrService.TIMER_ID_NATKEEPALIVE, intent,WISPrUtility.addFlagForOverS(PendingIntent.FLAG_CANCEL_CURRENT));

		if(!WISPrUtility.isBuildVersionCodeOverM()) {
			WISPrLog.i(TAG,"NAT_KeepAliveTimer set:" + interval );
			alm.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pending);
		}
		else {
			WISPrLog.i(TAG, "NAT_KeepAliveTimer setAndAllowWhileIdle:" + interval);
			// setAndAllowWhileIdle lets the alarm fire during Doze, where set would be deferred.
			alm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pending);
		}
		WISPrLog.outPub(TAG , "onReceive");
	}
	
	/**
	 * Returns RESULT_OK after one send, or RESULT_NG on any exception, including a failed host
	 * lookup; try-with-resources closes the socket either way.
	 */
	public static int SendKeepAlive() {
		WISPrLog.inPri(TAG,"SendKeepAlive");
		try {
			//--------------------------------------
			// KeepAlive送信
			//--------------------------------------
			byte[] buf = new byte[1];
			buf[0] = (byte) 0xFF;
			InetAddress addr = InetAddress.getByName(SET_PARAM_IP);
			DatagramPacket packet = new DatagramPacket(buf, 1, addr, SET_PARAM_PORT);

			try (DatagramSocket udp = new DatagramSocket()) {
				udp.send(packet);
			}
		}
		catch(Exception e) {
			WISPrLog.e(TAG,"SendKeepAlive ", e);
			WISPrLog.outPri(TAG,"SendKeepAlive " + RESULT_NG);
			return RESULT_NG;
		}
		
		WISPrLog.outPri(TAG,"SendKeepAlive " + RESULT_OK);
		return RESULT_OK;
	}
}
