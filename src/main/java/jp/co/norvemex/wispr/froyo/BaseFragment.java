/*
 * Base class for fragments that lets subclass code call activity-style methods (receivers, intent,
 * preferences, stopService, finish) by forwarding them to the host activity. The host is captured
 * in onCreate, so every forwarder needs onCreate to have run while attached; before that,
 * m_Activity is null. m_HasPermission is reset to false on each onCreate and is set from outside
 * through setHasPermission.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {
	protected Context m_Context;
	protected FragmentActivity m_Activity;

	protected boolean m_HasPermission;

	/** Android 6.0から必要となる実行時パーミッションに対する許可か否かを設定する用
	 * @param hasPermission	true:許可された場合
	 */
	public void setHasPermission(boolean hasPermission) { m_HasPermission = hasPermission; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields hold the same host activity, read once here.
		m_Context = m_Activity = getActivity();
		m_HasPermission = false;
	}

	/**
	 * Activityとして親アクティビティへのアクセス用
	 */
	protected Context getApplicationContext() {
		return m_Activity.getApplicationContext();
	}
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		m_Activity.unregisterReceiver(receiver);
	}
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 34, a receiver registered at runtime must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The two nulls mean no sender
		// permission is required and the receiver runs on the main thread.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return m_Activity.registerReceiver(receiver,  filter,  null,  null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			return m_Activity.registerReceiver(receiver,filter);
		}
	}
	protected Intent getIntent() {
		return m_Activity.getIntent();
	}

	public SharedPreferences getSharedPreferences(String key, int mode) { return m_Activity.getSharedPreferences(key, mode); }
	public void stopService(Intent intent) { m_Activity.stopService(intent); }
	public void finish() { m_Activity.finish(); }
	public boolean moveTaskToBack(boolean nonRoot) { return m_Activity.moveTaskToBack(nonRoot); }

	/**
	 * Unlike Activity.findViewById, the lookup is made inside the given view, usually the
	 * fragment's inflated root.
	 */
	public final <T extends View> T findViewById(int id, View view) {
        return view.findViewById(id);
    }
}
