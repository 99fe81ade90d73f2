/*
 * Shows the location privacy page in a WebView. Tapping the privacy policy link opens it outside
 * the app through ACTION_VIEW, while every other link loads inside the WebView. Back is disabled,
 * so the screen is left through onClick. On Android 11 and later, onClick first opens this app's
 * page in system settings, and it finishes the activity on every version.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LocationPrivacyActivity extends WISPrBaseActivity implements View.OnClickListener {

    // ログ用のTag
    private static final String TAG = "LocationPrivacyActivity";

    // パッケージURIのスキーム
    private static final String SCHEME_PACKAGE = "package:";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_privacy);

        // Webページの設定
        WebView webView = findViewById(R.id.webView_privacy);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // URLをロードして表示
        webView.loadUrl(getString(R.string.location_url));

        // WebViewクライアントを設定
        webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				WISPrLog.inPub(TAG, "shouldOverrideUrlLoading");

                boolean overrideUrl = false;
				String urlString = request.getUrl().toString();

                // プライバシーポリシーのリンクをクリックした場合、外部で表示する
				if (urlString.equals(getString(R.string.privacy_url))) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
					startActivity(intent);
                    // Returning true tells the WebView the request was handled here, so it does
                    // not load the page itself; returning false lets it load in place.
                    overrideUrl = true;
				}

				WISPrLog.outPub(TAG, "shouldOverrideUrlLoading : " + overrideUrl);
				return overrideUrl;
			}
        });
    }

    /**
     * super is not called, so the back press is swallowed and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        // 何もしない
    }

    @Override
    public void onClick(View v) {
        WISPrLog.inPub(TAG, "onClick");

        // Android 11以上の場合
        if(WISPrUtility.isBuildVersionCodeOverR()){
            WISPrLog.i(TAG, "over R");

            //OSの設定画面（アプリ単位）を開く
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The URI is "package:" followed by this app's package name, which points the settings
            // screen at this app's details page.
            intent.setData(Uri.parse(SCHEME_PACKAGE + getPackageName()));
            startActivity(intent);

        }

        // finish runs on every OS version, so below Android 11 the click only closes the screen.
        finish();

        WISPrLog.outPub(TAG, "onClick");
    }
}
