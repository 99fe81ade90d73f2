/*
 * Shows the app's help and version screen. onCreate loads the layout and sizes four labels from
 * dimension resources. It then fills in the explanation text and the installed version name.
 * Finally it underlines the licence label and makes it open OpenSourceActivity when tapped.
 * onResume runs each time the screen comes back, and on newer OS versions it shows the GPS setting
 * dialog if the GPS check fails. The home/up menu item returns to Login.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import jp.co.norvemex.wispr.froyo.ApCollect.WifiApCollectUtil;

public class About extends WISPrBaseActivity {

	/**
	 * ログ用のTag.
	 */
	private static final String TAG = "==About==";

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Sets the base class's shared static tag before super.onCreate, so logging from the base
		// class runs under this screen's name until another activity's onCreate overwrites it.
		WISPrBaseActivity.TAG = TAG;

        WISPrLog.inPub(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		setTitle(R.string.TitleHelp);

		Resources res = getResources();
		// getDimension already returns pixels scaled for the screen density, which is why
		// setTextSize below uses COMPLEX_UNIT_PX; passing an SP unit here would scale the size a
		// second time.
		float fontSizeMainArea = res.getDimension(R.dimen.font_size_large_item);
		float fontSizeSubArea = res.getDimension(R.dimen.font_size_small_item);

		TextView labTextView = findViewById(R.id.label_app_title);
		labTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeMainArea);

		labTextView = findViewById(R.id.label_app_version);
		labTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSubArea);

		labTextView = findViewById(R.id.label_app_version_number);
		labTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSubArea);

		labTextView = findViewById(R.id.label_app_explanation);
		labTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSubArea);

		TextView expTextView = findViewById(R.id.label_app_explanation);

		String expText = WISPrUtility.setStringResLineFeed(this, R.string.label_app_explanation);

		// 改行を反映した説明テキストに差し替える
		expTextView.setText(expText);

		TextView verTextView = findViewById(R.id.label_app_version_number);

		PackageInfo packageInfo;
		try {
			// Flags 0 ask for basic package info only. If the app's own package cannot be found,
			// the version label is left empty instead of the screen failing.
			packageInfo = WISPrUtility.getPackageInfo(this, getPackageName(), 0);
			verTextView.setText(packageInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			verTextView.setText("");
		}

		TextView textView = findViewById(R.id.label_app_licence_text);
		textView.setClickable(true);
		SpannableString sp = new SpannableString(getString(R.string.label_app_licence_text));
		UnderlineSpan span = new UnderlineSpan();
		// The span covers the whole string, from 0 to its length, so the entire licence label
		// reads as a link.
		sp.setSpan(span, 0, sp.length(), 0);
		textView.setText(sp);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intentOpenSource = new Intent(About.this, OpenSourceActivity.class);
				startActivity(intentOpenSource);
			}

		});
		WISPrLog.outPub(TAG, "onCreate");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		WISPrLog.inPub(TAG, "dispatchKeyEvent");
		WISPrLog.outPub(TAG, "dispatchKeyEvent");
		// Only adds logging around the default dispatch; key handling itself is unchanged.
		return super.dispatchKeyEvent(event);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		WISPrLog.inPub(TAG, "onActivityResult");

		// Only logs; any result returned to this screen is ignored.
		WISPrLog.outPub(TAG, "onActivityResult");
	}

	@Override
	public void onResume() {
		WISPrLog.inPub(TAG, "onResume");
		super.onResume();

		// The dialog is shown only when both hold: the OS version check passes and the GPS setting
		// check fails. Because this runs in onResume, it is checked again on every return, such as
		// after coming back from the settings screen.
		if (WISPrUtility.isBuildVersionCodeOverM() && !WifiApCollectUtil.isGpsSetting(this)) {
			WifiApCollectUtil.showGpsSettingDialog(this, this);
		}

		WISPrLog.outPub(TAG, "onResume");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WISPrLog.inPub(TAG, "onOptionsItemSelected");
		// OptionsMenuボタンの処理
		final int GO_BACK_ID = android.R.id.home;
		int id = item.getItemId();
		if (id == GO_BACK_ID) {
			WISPrLog.i(TAG, "onOptionsItemSelected android.R.id.home");

			Intent intentLogin = new Intent(this, Login.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if Login is already in the task, the activities above
			// it, this one included, are removed instead of a new copy being stacked on top.
			intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentLogin);
			WISPrLog.outPub(TAG, "onOptionsItemSelected");
			// Returning true marks the home item as handled; every other item falls through to
			// super.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
