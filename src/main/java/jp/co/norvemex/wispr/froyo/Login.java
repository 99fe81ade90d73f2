/*
 * Main screen that hosts a bottom navigation bar switching between a home fragment and a settings
 * fragment, plus a spot-search tab that opens a web page after an optional confirmation dialog.
 * onCreate picks the starting tab from the "profile" shared preferences (FIRST_BOOT,
 * SHOW_CONFIRMAGREE), a SIM check, a service launch extra and whether an SWS login ID is stored.
 * The inner listener swaps fragments by tag and writes NEED_SHOWING_SWS_SETTING before showing
 * settings. The options menu opens help, terms, privacy, FAQ and, outside commercial builds, debug
 * and maintenance screens. Returning from help, terms, debug or maintenance clears that same
 * preference. Search-tab flags shared by the listener, the dialog and onStart move the highlight
 * back to the shown fragment's tab when the user returns.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.co.norvemex.wispr.froyo.ApCollect.WifiApCollectUtil;
import jp.co.norvemex.wispr.froyo.data.RssFeedManager;
import jp.co.norvemex.wispr.froyo.home.HomeFragment;
import jp.co.norvemex.wispr.froyo.settings.SettingsFragment;
import jp.co.norvemex.wispr.froyo.utils.SecurityProviderUtility;

public class Login extends WISPrBaseActivity {
	// メニュー
	private static final int MENU_HELP = 3;
	/**
	 * Menu item IDs passed to menu.add and compared in onOptionsItemSelected; they only need to
	 * differ from one another.
	 */
	private static final int MENU_TERMS = 7;
	private static final int MENU_DEBUG = 5;
	private static final int MENU_VDSETTING = 4;
	private static final int MENU_MAINTENANCE = 11;
    private static final int MENU_PRIVACY_POLICY = 9;
	private static final int MENU_SETTING = 10;
	private static final int MENU_FAQ = 12;
    private static final int MENU_APP_PRIVACY_POLICY = 13;

	/**
	 * Page opened in a browser by the MENU_SETTING item.
	 */
	private static String SETTING_URL = "https://www.softbank.jp/mobile/network/wifispot/setting/smartphone/";

	private static final int REQCODE_SWSID = 7;
	/**
	 * Request codes 3, 6, 8 and 9 are the ones matched in onActivityResult.
	 */
	private static final int REQCODE_MAINTENANCE = 8;
	private static final int REQCODE_DEBUG = 9;
    public static final int REQCODE_HELP_FROM_MENU = 6;
	private static final int REQCODE_CONFIRM_FROM_MENU = 3;
    public static final int RESULTCODE_CONFIRM_FROM_MENU = 101;
	private static final String TAG = "==Login==";
	/**
	 * Intent extra read in onCreate; when true, a start that would otherwise go to home goes to
	 * the settings tab.
	 */
	public static final String CALL_FROM_SERVICE = "CALL_FROM_SERVICE";
	public static final String CALL_FROM_CONFIRM_AGREE = "CALL_FROM_CONFIRM_AGREE";

	/**
	 * Bundle key holding the R.id of the focused tab, written in onSaveInstanceState and read in
	 * onRestoreInstanceState.
	 */
	private static final String FRAGMENT_TAB_ID = "FRAGMENT_TAB_ID";

	/**
	 * Set when the search tab is tapped. onStart uses it to move the highlight back to the shown
	 * fragment's tab, but waits while the dialog is still open.
	 */
	private boolean m_IsClickedSearchSpotTab = false;
	/**
	 * True from just before the spot dialog is shown until either of its buttons is pressed.
	 */
	private boolean m_IsShowingSearchSpotDialog = false;
	/**
	 * Latest state of the dialog's "never display" checkbox. The OK button saves it, and Cancel
	 * resets it.
	 */
	private boolean m_IsCheckedSearchSpot;
	/**
	 * One-shot flag set in onCreate when no SWS login ID exists. The next settings-tab selection
	 * consumes it and stores NEED_SHOWING_SWS_SETTING true once.
	 */
	private boolean m_IsRebootApp = false;

    /**
	 * 指定したタブをアクティブにします
	 * @param tabId
	 */
	private void setTabActivation(int tabId) {
		WISPrLog.inPri(TAG, "setTabActivation");
		BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
		Menu menu = bottomNav.getMenu();
		MenuItem menuItem = menu.findItem(tabId);
		// Checks the item directly instead of calling setSelectedItemId, so the listener does not
		// run and no fragment is replaced. tabId must be an item of the bottom nav, or findItem
		// returns null.
		menuItem.setChecked(true);
		WISPrLog.outPri(TAG, "setTabActivation");
	}

	/**
	 * Infers the visible tab from whether a fragment tagged "==Settings==" exists, the tag
	 * moveFragment uses. Since replace removes the previous fragment, any other state, including
	 * no fragment at all, counts as home.
	 */
	private int getFragmentTabId(){
		WISPrLog.inPri(TAG, "getFragmentTabId");
		int tabId;
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment current = fragmentManager.findFragmentByTag("==Settings==");
		if (current == null) {
			// ホームタブがフォーカスされている
			WISPrLog.i(TAG, "fragment is home");
			tabId = R.id.action_home;
		} else {
			// アプリ設定タブがフォーカスされている
			WISPrLog.i(TAG, "fragment is settings");
			tabId = R.id.action_settings;
		}
		WISPrLog.outPri(TAG, "getFragmentTabId");
		return tabId;
	}

	@Override
	protected void onDestroy() {
		WISPrLog.inPub(TAG, "onDestroy");
		super.onDestroy();
		WISPrLog.outPub(TAG, "onDestroy");
	}

	@Override
	protected void onResume() {
		WISPrLog.inPub(TAG, "onResume");

		super.onResume();
		
		// SharedPreferencesインスタンス取得
		SharedPreferences sharedpref = this.getSharedPreferences("profile", 0);

		// 初回起動判定
		boolean isFirst = sharedpref.getBoolean("FIRST_BOOT", true);

		// The GPS and SIM checks run only once FIRST_BOOT has been stored as false; the default is
		// true.
		if (!isFirst) {
			// GPS設定のチェック
			if (WISPrUtility.isBuildVersionCodeOverM()) {
				// GPSを有効にするように、設定画面へ促す
				boolean isGpsSetting = WifiApCollectUtil.isGpsSetting(this);
				// Prompts again on every resume while location stays off, on versions where
				// isBuildVersionCodeOverM is true.
				if (!isGpsSetting) {
					WifiApCollectUtil.showGpsSettingDialog(this, this);
				}
			}

			// SIMに変更がある場合
			if (isChangedSim()) {
				// The listener is set again so that setSelectedItemId runs it and swaps to
				// SettingsFragment.
				BottomNavigationView view = findViewById(R.id.bottom_nav);
				view.setOnNavigationItemSelectedListener(new NavigationItemSelectedListener());
				view.setSelectedItemId(R.id.action_settings);
			}
		}

		// 規約同意済みの場合、RSS更新を実行
		WISPrUser instance = WISPrUser.getInstance(getApplicationContext());
		// The RSS refresh runs on each resume, but only after the terms have been agreed.
		if (instance.isAgreeCheck()) {
			RssFeedManager.getInstance(this).update();
		}

		WISPrBaseActivity.TAG = "==Login==";
		WISPrLog.outPub(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		WISPrLog.inPub(TAG, "onPause");
		super.onPause();
		WISPrLog.outPub(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		WISPrLog.inPub(TAG, "onStop");
		super.onStop();
		WISPrLog.outPub(TAG, "onStop");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		WISPrLog.inPub(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// どのフラグメントがフォーカスされているか保存しておきます
		outState.putInt(FRAGMENT_TAB_ID, getFragmentTabId());
		WISPrLog.outPub(TAG, "onSaveInstanceState");
	}

	/**
	 * setSelectedItemId runs the listener, and moveFragment keeps an existing fragment with the
	 * same tag, so a restored fragment is not rebuilt. A missing key reads as 0, which matches no
	 * item, and the title falls back to home.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		WISPrLog.inPub(TAG, "onRestoreInstanceState");
		int id = savedInstanceState.getInt(FRAGMENT_TAB_ID);
		BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
		bottomNav.setSelectedItemId(id);
		// タイトルを設定
		if (id == R.id.action_settings) {
			setTitle(R.string.TitleWifiSetting);
		} else {
			setTitle(R.string.TitleHome);
		}
		WISPrLog.outPub(TAG, "onRestoreInstanceState");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		WISPrLog.inPub(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		BottomNavigationView navigation = findViewById(R.id.bottom_nav);
		// The listener is attached before any setSelectedItemId below, so the first selection
		// builds the fragment.
		navigation.setOnNavigationItemSelectedListener(new NavigationItemSelectedListener());
		// 復帰しない場合
		if (savedInstanceState == null) {
			// Only a fresh start chooses a tab; on recreation onRestoreInstanceState reselects the
			// saved one.
			WISPrLog.i(TAG, "savedInstanceState == null");
			//アプリ初回起動判定
			SharedPreferences sharedpref = getSharedPreferences("profile", Activity.MODE_PRIVATE);
			boolean isFirst = sharedpref.getBoolean("FIRST_BOOT", true);
			boolean showConfirmAgreeFlg = sharedpref.getBoolean("SHOW_CONFIRMAGREE", false);
			WISPrLog.d(TAG, "isFirst : " + isFirst + ", showConfirmAgreeFlg : " + showConfirmAgreeFlg);
			// Example: with FIRST_BOOT absent (reads true), the start goes to settings. With
			// FIRST_BOOT false but SHOW_CONFIRMAGREE false, it also goes to settings. Only when
			// both allow it are the SIM and ID checks reached.
			if (isFirst || !showConfirmAgreeFlg) {
				// 初回起動時または規約同意時に、WiFi接続設定画面に設定
				navigation.setSelectedItemId(R.id.action_settings);
			} else {
				// SIMに変更があったかどうかの判定
				boolean result = isChangedSim();
				// On a SIM change no tab is selected here. FIRST_BOOT is false in this branch, so
				// onResume then selects settings.
				if (!result) {
					boolean callFromService = getIntent().getBooleanExtra(CALL_FROM_SERVICE, false);
					boolean hasLoginID = WISPrUser.getInstance(this).hasSwsLoginId();
					// Order matters: a service launch wins over a missing ID. m_IsRebootApp is set
					// before setSelectedItemId, so the listener sees it during that call.
					if (callFromService) {
						// Serviceから起動された場合
						navigation.setSelectedItemId(R.id.action_settings);
					} else if (!hasLoginID) {
						// IDが取得されていない場合
						m_IsRebootApp = true;
						navigation.setSelectedItemId(R.id.action_settings);
					} else {
						// IDが取得されている場合
						navigation.setSelectedItemId(R.id.action_home);
					}
				}
			}
			
			// SWS ID取得済みの場合、Provider更新
			WISPrUser user = WISPrUser.getInstance(this);
			// The provider installer runs only when not on first boot, a login ID exists, and both
			// isBuildVersionCodeOverL and isUseConscryptModel return false.
			if (!isFirst && user.hasSwsLoginId()) {
				if (!WISPrUtility.isBuildVersionCodeOverL() && !WISPrUtility.isUseConscryptModel(Build.MODEL)) {
					SecurityProviderUtility.runProviderInstaller(this);
				}
			}
		}
		WISPrLog.outPub(TAG, "onCreate");
	}

	@Override
	public void onStart() {
		WISPrLog.inPub(TAG, "onStart");
		super.onStart();

		// After the browser opened by the search tab, the search item stays checked. This moves
		// the check back to the shown fragment's tab. While the dialog is open, the flag stays set
		// until a later start.
		if (m_IsClickedSearchSpotTab) {
			// 場所検索タブをクリック済みの場合
			if (!m_IsShowingSearchSpotDialog) {
				// 確認ダイアログ表示中でない場合
				WISPrLog.i(TAG, "m_IsClickedSearchSpotTab is true & m_IsShowingSearchSpotDialog is false");
				m_IsClickedSearchSpotTab = false;
				// 表示中のフラグメントのタブがアクティブになるように設定
				setTabActivation(getFragmentTabId());
			}
		}

		WISPrLog.outPub(TAG, "onStart");
	}

	// オプションメニュー作成時
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニューを追加
		menu.add(0, MENU_SETTING, 0, getString(R.string.MenuSetting))
				.setIcon(null);
		menu.add(0, MENU_HELP, 0, getString(R.string.MenuHelpTitle)).setIcon(
				R.drawable.ic_menu_help);
		menu.add(0, MENU_TERMS, 0, getString(R.string.MenuTermsOfUse))
				.setIcon(null);
        menu.add(0, MENU_FAQ, 0, getString(R.string.MenuFaq))
                .setIcon(null);
		menu.add(0, MENU_APP_PRIVACY_POLICY, 0, getString(R.string.MenuAppPrivacyPolicy))
				.setIcon(null);

        menu.add(0, MENU_PRIVACY_POLICY, 0, getString(R.string.MenuPrivacyPolicy))
                .setIcon(null);

		// The debug and maintenance items exist only when BuildType.IS_COMMERCIAL is false; items
		// sharing order 0 keep insertion order.
		if (!BuildType.IS_COMMERCIAL) {
			menu.add(0, MENU_DEBUG, 0, getString(R.string.MenuDebug))
					.setIcon(null);
			menu.add(0, MENU_MAINTENANCE, 0, getString(R.string.MenuMaintenance))
					.setIcon(null);
		}

		return super.onCreateOptionsMenu(menu);
	}

	// オプションメニュー作成直前
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	// メニューアイテムが選択されたとき
	public boolean onOptionsItemSelected(MenuItem item) {
		WISPrLog.inPub(TAG, "onOptionsItemSelected");

		// Handled items fall through to return true; unknown IDs return the superclass result
		// early and skip the exit log.
		if (item.getItemId() == MENU_HELP) {
			WISPrLog.i(TAG, "onOptionsItemSelected MENU_HELP");
			MenuHelp(); // ヘルプ
		} else if (item.getItemId() == MENU_DEBUG) {
			WISPrLog.i(TAG, "onOptionsItemSelected MENU_DEBUG");
			MenuDebug(); // デバッグ情報
		} else if (item.getItemId() == MENU_TERMS) {
			AgreeConfirmationFromMenu(); // 利用規約
        } else if (item.getItemId() == MENU_PRIVACY_POLICY) {
            // プライバシーポリシー
            Uri uri = Uri.parse( getString( R.string.privacy_url ) );
            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
            startActivity( intent );
		} else if (item.getItemId() == MENU_SETTING) {
			Uri uri = Uri.parse(SETTING_URL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (item.getItemId() == MENU_MAINTENANCE) {
			// メンテナンスモードへ
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// The maintenance activity is addressed by a class-name string built from the package
			// name, not by a class reference.
			intent.setComponent(new ComponentName(getPackageName(), getPackageName()
					+ ".debug.MaintenanceModeActivity"));
			startActivityForResult(intent, REQCODE_MAINTENANCE);
		} else if (item.getItemId() == MENU_FAQ) {
            // FAQ
            Uri uri = Uri.parse( "https://www.softbank.jp/support/faq/view/64453" );
            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
            startActivity( intent );
		} else if (item.getItemId() == MENU_APP_PRIVACY_POLICY) {
            // アプリプライバシーポリシー
            Intent intent = new Intent(this, AppPrivacyPolicyActivity.class);
            startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}

		WISPrLog.outPub(TAG, "onOptionsItemSelected");
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// ヘルプ
	private void MenuHelp() {
		WISPrLog.inPri(TAG, "MenuHelp");
		Intent intent = new Intent(this.getApplicationContext(), About.class);
		// Uses a request code so that onActivityResult clears NEED_SHOWING_SWS_SETTING when the
		// user returns.
		startActivityForResult(intent, REQCODE_HELP_FROM_MENU);
		WISPrLog.outPri(TAG, "MenuHelp");
	}

	// デバッグ情報
	private void MenuDebug() {
		WISPrLog.inPri(TAG, "MenuDebug");
		Intent intent = new Intent(this.getApplicationContext(), WISPrDebugDisplay.class);
		startActivityForResult(intent, REQCODE_DEBUG);
		WISPrLog.outPri(TAG, "MenuDebug");
	}

	// 切り替えボタン
	public void selectSwitchOk(int iType, boolean bInEnable) {
		WISPrLog.inPub(TAG, "selectSwitchOk " + iType + " isSelected:" + bInEnable);

		// Forwarded only when the container currently holds SettingsFragment; otherwise the switch
		// event is dropped.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment instanceof SettingsFragment) {
			((SettingsFragment) fragment).selectSwitchOk(iType, bInEnable);
		}

		WISPrLog.outPub(TAG, "selectSwitchOk");
	}

	/**
	 * キーパッド（WISPrPassWord）で入力されたパスワードを保存し、設定画面の表示に反映する
	 * @param password 入力された4桁
	 */
	public void onClickButtonKP(String password) {
		WISPrLog.inPub(TAG, "onClickButtonKP");

		// The password is stored even when settings is not shown; only the display refresh depends
		// on the fragment.
		WISPrUser.getInstance(this).setLoginPassword(password);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment instanceof SettingsFragment) {
			((SettingsFragment) fragment).displayEnteredPassWord();
		}

		WISPrLog.outPub(TAG, "onClickButtonKP");
	}

	/**
	 * 利用規約ダイアログ表示（メニュー）
	 */
	private void AgreeConfirmationFromMenu() {
		WISPrLog.inPri(TAG, "AgreeConfirmationFromMenu");

		Intent intent = new Intent(this, WISPrConfirmAgree.class);
		startActivityForResult(intent, REQCODE_CONFIRM_FROM_MENU);
		
		WISPrLog.outPri(TAG, "AgreeConfirmationFromMenu");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		WISPrLog
				.inPub(TAG, "onActivityResult: reqCode = " + requestCode + ", resultCode = "
						+ resultCode);

		// All four menu request codes fall through to one call that stores
		// NEED_SHOWING_SWS_SETTING false. Result codes and any other request code are ignored.
		switch (requestCode) {
			case REQCODE_CONFIRM_FROM_MENU:
			case REQCODE_HELP_FROM_MENU:
			case REQCODE_MAINTENANCE:
			case REQCODE_DEBUG:
				setNeedShowingSwsSetting(false);
			default:
				break;
		}
		
		WISPrLog.outPub(TAG, "onActivityResult");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		WISPrLog.inPub(TAG, "onRequestPermissionsResult requestCode = " + requestCode);

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Runs after super, so the fragment receives m_HasPermission as the base class leaves it.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment instanceof SettingsFragment) {
			((SettingsFragment) fragment).setHasPermission(m_HasPermission);
		}

		WISPrLog.outPub(TAG, "onRequestPermissionsResult");
	}

	/**
	 * SWSID登録画面を表示する・しないを設定する
	 * @param needShowing
	 */
	private void setNeedShowingSwsSetting(boolean needShowing) {
		WISPrLog.inPri(TAG, "setNeedShowingSwsSetting needShowing = " + needShowing);
		
		SharedPreferences sp = getSharedPreferences("profile", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("NEED_SHOWING_SWS_SETTING", needShowing);
		// commit writes synchronously, so the value is stored before the listener creates
		// SettingsFragment right after.
		editor.commit();
		
		WISPrLog.outPri(TAG, "setNeedShowingSwsSetting");
	}

	/**
	 * SIMに変更があったか確認する<br>
	 * SIM挿入時に、SWSログインID未取得、電話番号取得権限なし、<br>
	 * または電話番号と登録済みログインIDが一致する場合は、SIMに変更はないと判断する。<br>
	 * それ以外の場合は、SIMに変更があると判断する。
	 * @return SIMに変更がある場合はtrue、変更ない場合はfalse
	 */
	private boolean isChangedSim() {
		WISPrLog.inPri(TAG, "isChangedSim");
		// Starts as changed. It becomes false only when isSimCheck passes and either the stored ID
		// is empty, phone permission is missing, or the ID equals the number. Example: SIM
		// present, permission granted, ID differs from number → true. With no SIM, the result is
		// always true. getLoginID must not return null, since isEmpty is called on it.
		boolean isChangedSim = true;

		WISPrUser user = WISPrUser.getInstance(this);
		//SWSログインID
		String swsLoginId = user.getLoginID();
    	//電話番号
		String number = WISPrUtility.getTelephoneNumber(this);

		// SIM挿入時のみ判定対象とする
		if (WISPrUtility.isSimCheck(this)
			// ログインID未取得、権限なし、またはログインIDと電話番号が一致する場合は、SIMに変更はないものとする
			&& (swsLoginId.isEmpty() || !WISPrUtility.isAllowPhonePermission(this) || swsLoginId.equals(number))) {
			isChangedSim = false;
		}

		WISPrLog.outPri(TAG, "isChangedSim result = " + isChangedSim);
		return isChangedSim;
	}

	private class NavigationItemSelectedListener implements BottomNavigationView.OnNavigationItemSelectedListener {
		/**
		 * Shadows the activity's TAG, so listener logs carry their own tag.
		 */
		private String TAG = "==Login.BottomNavigation==";

		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			WISPrLog.inPub(TAG, "onNavigationItemSelected");
			boolean result = true;
			switch (item.getItemId()) {
				case R.id.action_home:
					WISPrLog.i(TAG, "ACTION_HOME");
					moveFragment(new HomeFragment(), "==Home==");
					setTitle(R.string.TitleHome);
					break;
				case R.id.action_settings:
					// Consumes m_IsRebootApp: the first settings selection after onCreate set it
					// stores true, and every other selection stores false.
					WISPrLog.i(TAG, "ACTION_SETTINGS");

					// アプリ立ち上げ時のSWS設定画面表示共通処理
					if (m_IsRebootApp) {
						setNeedShowingSwsSetting(true);
						m_IsRebootApp = false;
					} else {
						setNeedShowingSwsSetting(false);
					}

					moveFragment(new SettingsFragment(), "==Settings==");
					setTitle(R.string.TitleWifiSetting);
					break;
				case R.id.action_search:
					WISPrLog.i(TAG, "ACTION_SEARCH");
					// The flag is set before leaving for the browser so onStart can restore the
					// highlight. Returning true still checks the search item, though no fragment
					// changes.
					m_IsClickedSearchSpotTab = true;
					moveSpotSearchSite();
					break;
				default:
					// Returning false leaves the current selection unchanged.
					result = false;
			}
			WISPrLog.outPub(TAG, "onNavigationItemSelected result : " + result);
			return result;
		}

		/***
		 * Fragmentを遷移します
		 * @param fragment
		 * @param name
		 */
		private void moveFragment(BaseFragment fragment, String name) {
			WISPrLog.inPri(TAG, "moveFragment");
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Skips the replace when a fragment with this tag is already attached, so reselecting
			// a tab keeps the existing fragment and the new instance is discarded.
			Fragment current = fragmentManager.findFragmentByTag(name);
			if (current == null) {
				WISPrLog.i(TAG, "current == null");
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.fragment, fragment, name);
				// commit is asynchronous, so a findFragmentByTag call made immediately after may
				// not see the new fragment yet.
				transaction.commit();
			}
			WISPrLog.outPri(TAG, "moveFragment");
		}

		/***
		 * スポット検索サイトを表示します
		 */
		private void moveSpotSearchSite() {
			WISPrLog.inPri(TAG, "moveSpotSearchSite");
			SharedPreferences preferences = getSharedPreferences("profile", Activity.MODE_PRIVATE);
			// Written by the dialog's OK button; true skips the dialog and opens the page
			// directly.
			boolean isCheck = preferences.getBoolean("CHECK_SPOT_SEARCH_DIALOG",false);
			if (isCheck) {
				// 表示なしにチェック済みの場合
				Uri uri = Uri.parse("https://www.softbank.jp/mobile/network/wifispot/search/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				// 表示なしにチェックしていない場合、ダイアログ表示
				showSpotDialog();
			}
			WISPrLog.outPri(TAG, "moveSpotSearchSite");
		}

		/***
		 * 場所検索ダイアログを表示します
		 */
		private void showSpotDialog() {
			WISPrLog.inPri(TAG, "showSpotDialog");
			final CharSequence[] items = new CharSequence[]{getString(R.string.never_display)};
			// 初期表示時は表示なしを未チェックとする
			final boolean[] isSelected = new boolean[]{false};

			AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
			// Not cancelable, so only OK or Cancel close the dialog, and both clear
			// m_IsShowingSearchSpotDialog.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.move_website_title));
			// 表示なしのチェックボックス設定
			builder.setMultiChoiceItems(items, isSelected, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int position, boolean isSelect) {
					m_IsCheckedSearchSpot = isSelect;
				}
			});
			// OKボタンを設定
			builder.setPositiveButton(getString(R.string.move_website_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// 表示なしの選択状態を保存
					SharedPreferences preferences = getSharedPreferences("profile", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// apply writes in the background but updates the in-memory preferences at
					// once, so the next moveSpotSearchSite sees the new value.
					editor.putBoolean("CHECK_SPOT_SEARCH_DIALOG",m_IsCheckedSearchSpot);
					editor.apply();
					// Cleared before the browser starts, so onStart on return finds the dialog
					// closed and restores the tab.
					m_IsShowingSearchSpotDialog = false;
					Uri uri = Uri.parse("https://www.softbank.jp/mobile/network/wifispot/search/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			// キャンセルボタンを設定
			builder.setNegativeButton(getString(R.string.dl_cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					m_IsShowingSearchSpotDialog = false; //表示中ではない
					m_IsClickedSearchSpotTab = false; //タブ選択ではない
					m_IsCheckedSearchSpot = false;
					// Cancel moves the highlight back to the fragment still shown, without
					// replacing it.
					int tabId = getFragmentTabId();
					setTabActivation(tabId);
				}
			});
			// Set before show so that the flag is already true if onStart runs while the dialog is
			// up.
			m_IsShowingSearchSpotDialog = true; // ダイアログ表示中
			builder.show();
			WISPrLog.outPri(TAG, "showSpotDialog");
		}
	}
}
