/*
 * Shows the terms-of-use agreement screen. It has a logo, a single checkbox row whose title
 * carries the agreement URL, and a next button that is enabled only while that box is ticked.
 * onCreate builds the row and sets the button state, and onStart wipes login data and shows a
 * finish dialog whenever the SIM check fails. On a first boot, onResume moves through privacy
 * policy, location privacy, suggestions note and runtime permissions, and each resume opens at
 * most one screen or dialog from that chain. The two shown-flags carry that progress across
 * recreation through the saved instance state.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.norvemex.wispr.froyo.ApCollect.WifiApCollectUtil;
import jp.co.norvemex.wispr.froyo.utils.SecurityProviderUtility;

//利用規約同意画面をレンダリングする
public class WISPrConfirmAgree extends WISPrBaseActivity {
	private static final String TAG = "==WISPrConfirmAgree==";
	/**
	 * Set only when the launching intent has firstBoot=true; nextButtonClick sends it back in the
	 * result intent.
	 */
	private boolean m_FirstBoot = false;
	/**
	 * Both shown-flags are set as soon as their screen is started, not when it closes, so the next
	 * onResume moves on to the following step.
	 */
	private boolean m_IsShowedLocationPrivacy = false;        //位置情報プライバシー画面を表示済みかどうか
	private boolean m_IsShowedSuggestionsNoteActivity = false; //SuggestionsNote画面を表示済みかどうか
	private WISPrUser m_User;
	
	/**
	 * Keeps the runtime permission request to one per instance; it is not saved in
	 * onSaveInstanceState, so a recreated activity starts again with false.
	 */
	private boolean m_IsRequestedPermission = false;

	private WISPrMainAdapter m_ConfigCheckboxAdaptor;

	private static final String IS_SHOWED_LOCATION_PRIVACY = "IS_SHOWED_LOCATION_PRIVACY";
	private static final String IS_SHOWED_SUGGESTIONS_NOTE = "IS_SHOWED_SUGGESTIONS_NOTE";
	/**
	 * Key under which the result bundle carries the boolean array of checkbox states.
	 */
	public static final String CHECK_CONFIG_STATUS_KEY = "key.checkConfigStatus";
	/**
	 * Id given to the only list item; nextButtonGrayOut compares item ids against it.
	 */
	public static final int SWS_CONFIG_LIST_NUMBER= 0;	

	/**
	 * Position of that row in the ListView and index into getItemsSelectedStatus(); it equals the
	 * id above only because the row is the first and only one.
	 */
	private static final int    SWS_CONFIG_LIST_ID = 0;	

    public void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so any use of the base class's static TAG during
    	// creation already sees this screen's value.
    	WISPrBaseActivity.TAG = "==WISPrConfirmAgree==";
		WISPrLog.inPub(TAG, "onCreate");
    	super.onCreate(savedInstanceState);
    	
    	// 画面の再生成時は表示済みフラグを復元する
    	if(savedInstanceState != null){
    		m_IsShowedLocationPrivacy = savedInstanceState.getBoolean(IS_SHOWED_LOCATION_PRIVACY, false);
    	    m_IsShowedSuggestionsNoteActivity = savedInstanceState.getBoolean(IS_SHOWED_SUGGESTIONS_NOTE, false);
    		WISPrLog.d(TAG, "m_IsShowedLocationPrivacy:"+m_IsShowedLocationPrivacy);
    		WISPrLog.d(TAG, "m_IsShowedSuggestionsNoteActivity:"+m_IsShowedSuggestionsNoteActivity);
    	}
    	
    	//通知を解除
    	WISPrNotification.cancel(this, WISPrNotification.Notice.ConfirmAgree);
    	
    	setContentView(R.layout.conrirm_agree);
    	
    	m_User = WISPrUser.getInstance(this);
    	
        ArrayList<Object> dataSources = new ArrayList<Object>();
        
    	boolean isAgree = false;
    	// Starts from the stored agreement state; a first boot overrides it to true below.
    	isAgree = m_User.isAgreeCheck();
    	
    	//初回起動の場合
    	WISPrLog.inPub(TAG, "isFirst " + getIntent().getBooleanExtra("firstBoot", false));
    	if(getIntent().getBooleanExtra("firstBoot", false) == true){
    		m_FirstBoot  = true;
    		// The provider installer runs only below Android L and only for models where
    		// isUseConscryptModel returns false.
    		if (!WISPrUtility.isBuildVersionCodeOverL() && !WISPrUtility.isUseConscryptModel(Build.MODEL)) {
    	    	SecurityProviderUtility.runProviderInstaller(WISPrConfirmAgree.this);
    		}
    		// On first boot the box starts ticked and the next button enabled, whatever the stored
    		// state.
    		isAgree = true;
		}
    	
    	String[] fonUrlLableArray = { getString(R.string.utilization_title), "" };
        // Start and end positions of the link inside the title text, passed to the list item as
        // its URL start and end.
        int[] fonUrlOffsetsArray = {16, 20};

		// ロゴのサイズを画面の高さに合わせる
		ImageView logo = findViewById(R.id.ImageView);
		ViewGroup.LayoutParams logo_params = logo.getLayoutParams(); 
		// Both sides use heightPixels, so the logo stays square at one fifth of the screen height:
		// a 1920-pixel-high display gives 384 by 384.
		logo_params.width = getResources().getDisplayMetrics().heightPixels / 5;
		logo_params.height= getResources().getDisplayMetrics().heightPixels / 5;
		logo.setLayoutParams(logo_params);
        
        // Adds the one enabled checkbox row with id 0 and an empty second text, selected per
        // isAgree, with link span 16 to 20 pointing at the agreement URL.
        setListItem(dataSources, SWS_CONFIG_LIST_NUMBER, fonUrlLableArray, WISPrMainAdapter.CHECKBOX_TITLE_LINK_LIST_ITEM, isAgree, true, fonUrlOffsetsArray,WISPrFonAgreement.URL.SWS_AGREEMENT_URL);

    	m_ConfigCheckboxAdaptor = new WISPrMainAdapter(this, dataSources);
    	ListView listView = findViewById(R.id.ListView01);
    	listView.setAdapter(m_ConfigCheckboxAdaptor);
    	listView.setOnItemClickListener(onItemClickListener);
    	
    	// Button state mirrors the initial checkbox; later changes arrive through
    	// nextButtonGrayOut.
    	nextButtonSetEnabled(isAgree);
    	
		WISPrLog.outPub(TAG, "onCreate");
    }

    @Override
    protected void onStart() {
    	WISPrLog.inPub(TAG, "onStart");
    	super.onStart();
    	// SIMカードチェックは毎回行う
    	if(!WISPrUtility.isSimCheck(WISPrConfirmAgree.this)) {
    		// Runs on every start, including returns from other screens: auto-login off, logged
    		// ESSID and password cleared and all profiles deleted, then the finish dialog.
    		m_User.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
			WISPrService.setLoginedESSID("", this);
			m_User.setLoginPassword("");
			WISPrUtility.deleteAllProfile(this);
    		WISPrUtility.showFinishDialog(this, WISPrConfirmAgree.this);
    	}
		WISPrLog.outPub(TAG, "onStart");
    }

	@Override
	public void onResume() {
		WISPrLog.inPub(TAG, "onResume");
		super.onResume();

		// Defaults make a missing preference read as a first boot without privacy-policy
		// agreement.
		SharedPreferences settings = getSharedPreferences(WISPrConst.Pref.FILE_NAME, MODE_PRIVATE);
		boolean isFirstBoot = settings.getBoolean(WISPrConst.Pref.PRO_FIRST_BOOT, true);
		boolean isAgreedPP = settings.getBoolean(WISPrConst.Pref.KEY_AGREED_PRIVACY_POLICY, false);

		// プライバシーポリシー未同意の場合は再表示する
		if(isFirstBoot){
			// Each step starts one screen, and returning from it triggers onResume again; on
			// Android R, with location not always allowed, successive resumes give privacy policy,
			// location privacy, suggestions note, then the permission request.
			if (!isAgreedPP) {
				showPrivacyPolicy();
			} else {
				if (WISPrUtility.isBuildVersionCodeOverQ()) {
					//端末設定で位置情報が常に許可に設定されていれば、位置情報のプライバシー画面は表示しない
					if (!m_IsShowedLocationPrivacy && !WISPrUtility.isAlwaysAllowLocation(this)) {
						showLocatePrivacy();
					}
					else {
						if (WISPrUtility.isBuildVersionCodeOverR() && !m_IsShowedSuggestionsNoteActivity) {
							showSuggestionsNoteActivity();
						}
						else {
							if (!WISPrUtility.canContinueAppForPermission( WISPrConfirmAgree.this )) {
								// Reached after the location screen or because location is always
								// allowed; setting the flag keeps the location screen from
								// appearing on later resumes even if that setting changes.
								m_IsShowedLocationPrivacy = true;
								String[] permission = WISPrUtility.getPermissionArray(getApplicationContext());
								// Sent only once per instance and only for a non-empty array; the
								// result arrives in onRequestPermissionsResult with
								// permissionRequestCodeStartUp.
								if (!m_IsRequestedPermission && permission != null && permission.length > 0) {
									m_IsRequestedPermission = true;
									requestPermissions(permission, WISPrConst.permissionRequestCodeStartUp);
								}
							}
						}
					}
				} else if (WISPrUtility.isBuildVersionCodeOverM() && !WISPrUtility.canContinueAppForPermission(WISPrConfirmAgree.this)) {
					// Android M up to P has no extra screens, only the one-time permission request
					// while canContinueAppForPermission is false.
					String[] permission = WISPrUtility.getPermissionArray(getApplicationContext());
					if (!m_IsRequestedPermission && permission != null && permission.length > 0) {
						m_IsRequestedPermission = true;
						requestPermissions(permission, WISPrConst.permissionRequestCodeStartUp);
					}
				}
			}
		}else{
			// After first boot only the privacy policy is re-shown until agreed; no location, note
			// or permission steps run.
			if(!isAgreedPP) {
				showPrivacyPolicy();
			}
		}

		// Checked on every resume from Android M up, independent of the branches above.
		if(WISPrUtility.isBuildVersionCodeOverM() && !WifiApCollectUtil.isGpsSetting(this)) {
			WifiApCollectUtil.showGpsSettingDialog(this,WISPrConfirmAgree.this);
		}
		WISPrLog.outPub(TAG, "onResume");
	}
    
    
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		WISPrLog.inPub(TAG, "onDestroy");
		super.onDestroy();
		WISPrLog.outPub(TAG, "onDestroy");
	}

	/**画面の表示済みフラグを保存する*/
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		WISPrLog.inPub(TAG, "onSaveInstanceState");
		// Restored in onCreate after recreation so already shown screens are not started again.
		outState.putBoolean(IS_SHOWED_LOCATION_PRIVACY, m_IsShowedLocationPrivacy);
		outState.putBoolean(IS_SHOWED_SUGGESTIONS_NOTE, m_IsShowedSuggestionsNoteActivity);
		WISPrLog.d(TAG, "m_IsShowedLocationPrivacy:"+m_IsShowedLocationPrivacy);
		WISPrLog.d(TAG, "m_IsShowedSuggestionsNoteActivity:"+m_IsShowedSuggestionsNoteActivity);
		WISPrLog.outPub(TAG, "onSaveInstanceState");
	}

    /**
     * Back is swallowed, so the back key never closes this screen.
     */
    @Override
    public void onBackPressed() {
         // nop . Do not call super.onBackPressed().
    }

	//「次へ」ボタンを押すとＳＷＳ実行判断状態を結果として返し、画面を閉じます
    public void nextButtonClick(View v) {
    	boolean[] isChecked = m_ConfigCheckboxAdaptor.getItemsSelectedStatus();
    	// Notification is cancelled only when the agreement box is ticked.
    	if( isChecked[SWS_CONFIG_LIST_ID] ){
    		//通知を解除
    		WISPrNotification.cancel(this, WISPrNotification.Notice.ConfirmAgree);
    	}

    	//インテントを定義し返り値を格納する
    	Intent intent = new Intent();
    	Bundle data = new Bundle();
    	data.putBooleanArray(CHECK_CONFIG_STATUS_KEY, isChecked);
    	intent.putExtras(data);
    	intent.putExtra("firstBoot",m_FirstBoot);

    	// Result code comes from Login; the caller receives the checkbox array and the firstBoot
    	// flag.
    	setResult(Login.RESULTCODE_CONFIRM_FROM_MENU, intent);
    	m_User.setAgreeCheck(WISPrUser.CHECK_AGREE);
    	SharedPreferences pref = getSharedPreferences(WISPrConst.Pref.FILE_NAME,MODE_PRIVATE );
    	SharedPreferences.Editor e           = pref.edit();
    	e.putBoolean(WISPrConst.Pref.SHOW_CONFIRMAGREE, true);
    	// commit writes synchronously, so the flag is stored before the screen closes.
    	e.commit();
    	finish();

    	// finish only schedules closing, so this line still runs.
    	WISPrLog.i(TAG, "next button clicked");
    }


	//リスト項目を1件追加する
	private void setListItem(ArrayList<Object> dataSources,int id, String[] strArray,final int type,boolean isSelected,boolean isEnabled,int[] UrlOffsets,String url){
		// strArray and UrlOffsets need at least two entries each: index 0 is title and link start,
		// index 1 second text and link end.
		CustomListItem listItem = new CustomListItem(id, strArray[0], strArray[1],
				type,isSelected, isEnabled);
    	listItem.setUrlStartPos(UrlOffsets[0]);
    	listItem.setUrlEndPos(UrlOffsets[1]);
    	listItem.setUrl(url);
    	dataSources.add(listItem);
	}

	//ユーザがＳＷＳ設定をオプション扱いのリンクをタップしますと、利用規約画面が表示されます。
	public void startAgreement(String url){
		WISPrLog.inPri(TAG, "startAgreement url = " + url);
		
		Uri uri = Uri.parse(url);
		// ACTION_VIEW lets whichever app handles the URL show the agreement; with no handler,
		// startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		
		WISPrLog.outPri(TAG, "startAgreement");
	}

	public void nextButtonGrayOut(int id) {
		CustomListItem item = (CustomListItem) m_ConfigCheckboxAdaptor.getItemFromId(id);
		boolean isChecked = item.getSelected();
		
		// Only the agreement row drives the button; other ids are ignored.
		if(id == SWS_CONFIG_LIST_NUMBER) {
			nextButtonSetEnabled(isChecked);
		} 
	}
	
	private void nextButtonSetEnabled(boolean enable) {
		Button nextButton = findViewById(R.id.button1);
		nextButton.setEnabled(enable);
	}

	private void showLocatePrivacy() {
		WISPrLog.inPri(TAG, "showLocatePrivacy");
		Intent intent = new Intent(this, LocationPrivacyActivity.class);
		startActivity(intent);
		m_IsShowedLocationPrivacy = true;
		WISPrLog.outPri(TAG, "showLocatePrivacy");
	}

	private void showPrivacyPolicy() {
		WISPrLog.inPri(TAG, "showPrivacyPolicy");
		Intent intent = new Intent(this, PrivacyPolicyActivity.class);
		// No flag is kept, so this screen is started on every resume until the preference says
		// agreed.
		startActivity(intent);
		WISPrLog.outPri(TAG, "showPrivacyPolicy");
	}

	private void showSuggestionsNoteActivity() {
		WISPrLog.inPri(TAG, "showSuggestionsNoteActivity");
		Intent intent = new Intent(this, SuggestionsNoteActivity.class);
		startActivity(intent);
		m_IsShowedSuggestionsNoteActivity = true;
		WISPrLog.outPri(TAG, "showSuggestionsNoteActivity");
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckBox checkBox = null;
        	switch(position) {
        	// Only position 0 reacts, by toggling the checkbox inside the tapped row.
        	case SWS_CONFIG_LIST_ID:
        		checkBox = view.findViewById(R.id.checkboxConfig);
        		checkBox.toggle();
        		break;
        	}
         }

    };
}
