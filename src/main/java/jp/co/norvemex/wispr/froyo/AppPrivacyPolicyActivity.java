/*
 * Shows the privacy policy page, taken from a string resource, in a WebView.
 */
package jp.co.norvemex.wispr.froyo;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AppPrivacyPolicyActivity extends WISPrBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_privacy_policy);

        // Webページの設定
        WebView webView = findViewById(R.id.webView_privacy);
        WebSettings settings = webView.getSettings();
        // WebView has JavaScript off by default, so it is enabled before loading the page to let
        // the page's scripts run.
        settings.setJavaScriptEnabled(true);

        // URLをロードして表示
        webView.loadUrl(getString(R.string.privacy_policy_all_url));
    }
}
