/*
 * Shows the privacy policy in a WebView and keeps the user on this screen until they agree.
 * Ticking the agreement check box enables the OK button. onClick then records the agreement in the
 * "profile" preferences and closes the activity. Back presses are ignored, so the finish() in
 * onClick is the only exit the shown code offers. One link text opens a separate app privacy
 * policy screen through a custom movement method.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.co.norvemex.wispr.froyo.text.ExtendLinkMovementMethod;

public class PrivacyPolicyActivity extends WISPrBaseActivity implements View.OnClickListener  {
    static private final String TAG = "==PrivacyPolicyActivity==";

    //---------------------------------------------------------------------------
    // onCreate
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WISPrLog.inPub(TAG,"onCreate");
        setContentView(R.layout.activity_privacy_policy);

        WebView webView = findViewById(R.id.webView_privacy_policy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getString(R.string.privacy_policy_url));

        TextView sbLink = findViewById(R.id.text_sb_here);
        // Built here but attached only to appLink below; sbLink gets the platform's shared
        // LinkMovementMethod instead.
        ExtendLinkMovementMethod methodApp = new ExtendLinkMovementMethod();
        sbLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appLink = findViewById(R.id.text_app_here);
        appLink.setLinksClickable(true);
        // The url argument is ignored, so tapping any link in appLink opens the same
        // AppPrivacyPolicyActivity.
        methodApp.setOnUrlClickListener((v, url) -> {
            Intent intent = new Intent(PrivacyPolicyActivity.this, AppPrivacyPolicyActivity.class);
            startActivity(intent);
        });
        appLink.setMovementMethod(methodApp);

        CheckBox checkBox = findViewById(R.id.check_agree);
        checkBox.setOnClickListener(v -> {
            Button okButton = findViewById(R.id.privacy_policy_ok_btn);
            // The button's enabled state follows the box on each click, so unticking the box
            // disables OK again.
            okButton.setEnabled(checkBox.isChecked());
        });

        WISPrLog.outPub(TAG,"onCreate");
    }

    //---------------------------------------------------------------------------
    // onClick
    //---------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        WISPrLog.inPub(TAG,"onClick");
        SharedPreferences settings = getSharedPreferences("profile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_AGREED_PRIVACY_POLICY", true);
        // apply() writes to disk asynchronously, so the finish() right after it does not wait for
        // the write to complete.
        editor.apply();

        finish();
        WISPrLog.outPub(TAG,"onClick");
    }

    @Override
    public void onBackPressed() {
    }
}
