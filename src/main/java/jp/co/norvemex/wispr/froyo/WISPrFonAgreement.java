/*
 * Shows a terms or policy page in a WebView for the URL passed in the launching intent, with a
 * progress dialog spinning while a page loads. onCreate reads the URL, then configures and loads
 * the WebView. The inner WebViewClient opens the dialog in onPageStarted and clears it in
 * onPageFinished. shouldOverrideUrlLoading uses whether that dialog exists to choose between
 * following a link inside the view and handing it to an outside app. onDestroy tears down the
 * dialog and the WebView, and the home button returns to Login.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.norvemex.wispr.froyo.ApCollect.WifiApCollectUtil;

// ====================================================
// 利用規約画面
public class WISPrFonAgreement extends WISPrBaseActivity
{
	private		static final	String		TAG				= "==WISPrFonAgreement==";
	private		static final	String		TAGV			= "==WISPrWebViewClient==";
	/**
	 * Intent extra key and page addresses; these fields are public static and not final, so any
	 * code can reassign them.
	 */
	static		class		URL			{
						public static	String		INTENT_EXTRA_NAME		= "AgreementUrl";
						public static	String		SWS_AGREEMENT_URL		= "https://www.carrier.example/mobile/service/wi-fi/use/terms/";
						public static	String		PRIVACY_POLICY_URL		= "https://www.carrier.example/corp/privacy/policy/";
		}

	/**
	 * Static, so all instances share it and it holds the URL of the most recently created
	 * instance; it stays null if the intent carries no such extra.
	 */
	public static				String				m_AccessUrl;
	private		static final	String				CACHE_PATH		= "/data/local/tmp/";

	private			WebView						m_WebView;
	/**
	 * Non-null from onPageStarted until onPageFinished or onDestroy; shouldOverrideUrlLoading
	 * reads it as the "page is loading" flag.
	 */
	private			ProgressDialog				m_ProgressDialog			= null;

	// 初期化
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Assigned before super.onCreate so the base class's static tag already names this screen
		// while the base call runs.
		WISPrBaseActivity.TAG	= TAG;			// indirect	override
		WISPrLog.inPub( TAG, "onCreate" );

		super.onCreate( savedInstanceState );

		Intent		intent		= getIntent();
		if( intent != null )
		{
			// Null when the extra is absent, and loadUrl below then receives that null.
			m_AccessUrl	= intent.getStringExtra( URL.INTENT_EXTRA_NAME );
		}

		setContentView( R.layout.fon_use_agreement );

		m_WebView				= findViewById( R.id.webview );
		m_WebView.getSettings().setJavaScriptEnabled( true );
		m_WebView.getSettings().setPluginState( WebSettings.PluginState.ON );
		m_WebView.setFocusable( true );
		m_WebView.setFocusableInTouchMode( true );
		m_WebView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
		m_WebView.requestFocus();
		m_WebView.setBackgroundColor( Color.WHITE );
		m_WebView.getSettings().setBuiltInZoomControls( true );
		// Serves cached copies even when they have expired, and goes to the network only on a
		// cache miss.
		m_WebView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );

		m_WebView.setWebViewClient(new WISPrWebViewClient());

		m_WebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)		      
			{    
				WISPrLog.inPub( TAGV, "onProgressChanged " + newProgress);
			    // Activity.setProgress takes 0 to 10000, so the WebView's 0 to 100 is scaled by
			    // 100; 50 percent becomes 5000.
			    setProgress(newProgress * 100);    
			}    
		});

		m_WebView.loadUrl( m_AccessUrl );

		WISPrLog.outPub( TAG, "onCreate" );
	};


	// IndirectionMechanism_ResumeSuspend, StartStop ///////////////////////////
	@Override
	public void onResume() 
	{
		WISPrLog.inPub( TAG, "onResume" );

		super.onResume(); 

		// GPS設定が無効なら設定ダイアログを表示
		if (WISPrUtility.isBuildVersionCodeOverM() && !WifiApCollectUtil.isGpsSetting(this)){
			WifiApCollectUtil.showGpsSettingDialog(this, this);
		}
		WISPrLog.outPub( TAG, "onResume" );
	}


	// FinalizeDispose /////////////////////////////////////////////////////////
	@Override
	public void onDestroy()
	{
		WISPrLog.inPub( TAG, "onDestroy" );

		setVisible( false );

		if( m_ProgressDialog != null )
		{
			m_ProgressDialog.dismiss();
			m_ProgressDialog	= null;
		}

		// The clients are detached first so no further callbacks reach this activity, and the view
		// is removed from its parent before destroy(). The cast needs the WebView's parent in
		// fon_use_agreement to be a LinearLayout.
		if( m_WebView != null )
		{
			m_WebView.getSettings().setBuiltInZoomControls( false );
			m_WebView.setWebChromeClient( null );
			m_WebView.setWebViewClient( null );
			unregisterForContextMenu( m_WebView );
			LinearLayout parent = (LinearLayout)m_WebView.getParent();
			parent.removeView( m_WebView );
			m_WebView.removeAllViews();
			m_WebView.destroy();
			m_WebView = null;
		}

		super.onDestroy();

		WISPrLog.outPub( TAG, "onDestroy" );
	}



	// OriginalImplement ///////////////////////////////////////////////////////
	// Webcliennt class /////////////////////////////////////////////////////////
	private class WISPrWebViewClient extends WebViewClient
	{
		/**
		 * Only logs; it leaves m_ProgressDialog alone.
		 */
		public 	void 	onReceivedError(WebView view,int errorCode, String description, String failingUrl)
		{
			WISPrLog.inPub( TAGV, "onReceivedError");
			WISPrLog.outPub( TAGV, "onReceivedError" );
		}
		@Override  
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			WISPrLog.inPub( TAGV, "shouldOverrideUrlLoading " + url);

			// A null dialog means no page is loading, so the URL goes to whatever app handles
			// ACTION_VIEW and returning true keeps the WebView where it is. While a load is in
			// progress, returning false lets the WebView follow the navigation itself.
			if( m_ProgressDialog == null )			// 読み込み中でなければ外部ブラウザで開く
			{
				Uri uri		= Uri.parse( url );
				Intent i	= new Intent( Intent.ACTION_VIEW, uri );
				i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity( i );

				WISPrLog.outPub( TAGV, "shouldOverrideUrlLoading" );
				return true;
			}
			else
			{
				WISPrLog.outPub( TAGV, "shouldOverrideUrlLoading" );
				return false;
			}
		}
		@Override  
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			WISPrLog.inPub( TAGV, "onPageStarted" );

			String		text		= getResources().getString( R.string.NowConnecting );
			showProgressDialog( text );

			WISPrLog.outPub( TAGV, "onPageStarted" );
		}
		@Override
		public void onPageFinished( WebView view, String url )
		{
			WISPrLog.inPub( TAGV, "onPageFinished" );

			if( m_ProgressDialog != null )
			{
				m_ProgressDialog.dismiss();
				m_ProgressDialog	= null;
			}

			WISPrLog.outPub( TAGV, "onPageFinished" );
		}
	};
	
	/**
	 * Creates and shows a spinner only if none exists, so msg is ignored when one is already up.
	 * Because the dialog is not cancelable, the back key cannot close it; only onPageFinished or
	 * onDestroy clear it.
	 */
	private void showProgressDialog( String msg )
	{
		WISPrLog.inPri( TAG, "showProgressDialog" );

		if( m_ProgressDialog == null )
		{
			m_ProgressDialog = new ProgressDialog( this );
			m_ProgressDialog.setMessage				( msg );
			m_ProgressDialog.setIndeterminate		( false );
			m_ProgressDialog.setProgressStyle		( ProgressDialog.STYLE_SPINNER );
			m_ProgressDialog.setCancelable			( false );
			m_ProgressDialog.show					();
		}

		WISPrLog.outPri( TAG, "showProgressDialog" );
	}

	///// system keys ///////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		WISPrLog.inPub( TAG, "onOptionsItemSelected" );

		if (item.getItemId() == android.R.id.home) {
			WISPrLog.i( TAG,     "onOptionsItemSelected android.R.id.home" );

			// CLEAR_TOP closes the activities above an existing Login in this task and brings that
			// Login forward; if there is none, a new Login starts. This activity is not finished
			// directly.
			Intent intent = new Intent(this, Login.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( intent );

			WISPrLog.outPub( TAG, "onOptionsItemSelected" );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

}
