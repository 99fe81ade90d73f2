/*
 * Common base for the app's activities. The lifecycle overrides only call through to
 * AppCompatActivity. The permission-result handler records in m_HasPermission whether the start-up
 * request ended with the needed permissions held. When it did, the handler clears the
 * permission-denied notification. If the service is also already running and the user has agreed,
 * it then restarts the service with reason WSSR_RESTART.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class WISPrBaseActivity extends AppCompatActivity {
    /**
     * Static and not final, so a single value is shared by every subclass; a subclass's own TAG
     * hides it, but the handler below still logs with this one.
     */
    protected static String TAG = "==WISPrBaseActivity==";

    protected boolean m_HasPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        WISPrLog.inPub(TAG,"onRequestPermissionsResult requestCode = " + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every permission result clears the flag first, and only request code 1 sets it again,
        // once the permissions the app needs are held.
        m_HasPermission = false;
        if (requestCode == WISPrConst.permissionRequestCodeStartUp && WISPrUtility.canContinueAppForPermission(this)) {
            m_HasPermission = true;

            WISPrNotification.cancel(this, WISPrNotification.Notice.PermissionDenied);
            if (WISPrService.isServiceRunning()) {
                if (WISPrUser.getInstance(getApplicationContext()).isAgreeCheck()) {
                    WISPrLog.i(TAG, "onRequestPermissionsResult startService WSSR_RESTART");
                    Intent intent = new Intent(this, WISPrService.class);
                    intent.putExtra("WisprServiceStartReason", WISPrService.WSSR_RESTART);
                    intent.putExtra("caller_key", "UI");
                    // Called from an Activity, so StartService takes its plain startService()
                    // branch on every Android version.
                    StartService.startService(this, intent);
                }
            }
        }
        WISPrLog.outPub(TAG,"onRequestPermissionsResult");
    }
}
