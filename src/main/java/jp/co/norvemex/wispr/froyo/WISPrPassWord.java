/*
 * Runs a four-digit PIN entry screen: on-screen digit buttons and hardware number keys fill four
 * masked slots, delete clears the last filled slot, and OK hands the digits to the Login stored by
 * setContext once all four are entered. Entry state lives in static fields, so digits already
 * typed survive the activity being recreated and are redrawn as dots in onCreate. setContext must
 * run before the screen is used, both to reset that state and so that OK has a receiver.
 * SetDisplayLayout tunes padding, margins and key heights for a fixed set of exact screen sizes,
 * both when the screen is created and on each configuration change.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WISPrPassWord extends Activity{
	public static final String TAG = "==WISPrKeyPad==";
	/**
	 * Four-character copy of m_Pass in which '-' marks an empty slot; onCreate rebuilds m_Pass
	 * from it, and setContext resets it to all empty.
	 */
	private static String m_Password = "----";
	/**
	 * Number of digits entered, kept between 0 and 4; it is also the index of the next slot to
	 * fill.
	 */
	private static int m_PosPassword = 0;
	/**
	 * Working buffer for the four slots, edited in place by onClickButton and read back with
	 * substring(0, 4).
	 */
	private static StringBuilder m_Pass;
	/**
	 * The four slot displays, rebound to the current views in each onCreate before DisplayPassWord
	 * writes to them.
	 */
	private static Button m_Btn1;
	private static Button m_Btn2;
	private static Button m_Btn3;
	private static Button m_Btn4;
	/**
	 * Receiver of the confirmed four digits; it stays null until setContext is called.
	 */
	private static Login m_Context;
	
	/**
	 * Key strings passed to onClickButton(String): "o" and "d" are commands, and any other string
	 * is written into the next slot as the digit.
	 */
	public static final String KP_PUSH_0 = "0";
	public static final String KP_PUSH_1 = "1";
	public static final String KP_PUSH_2 = "2";
	public static final String KP_PUSH_3 = "3";
	public static final String KP_PUSH_4 = "4";
	public static final String KP_PUSH_5 = "5";
	public static final String KP_PUSH_6 = "6";
	public static final String KP_PUSH_7 = "7";
	public static final String KP_PUSH_8 = "8";
	public static final String KP_PUSH_9 = "9";
	public static final String KP_PUSH_OK = "o";
	public static final String KP_PUSH_DEL = "d";
	
	/**
	 * Resets only the static copy and the position; m_Pass picks up the reset when the next
	 * onCreate rebuilds it from m_Password.
	 */
	public static void setContext(Login context) {
		m_Context = context;
		m_PosPassword = 0;
		m_Password = "----";
	}
	
	/**
	 * Converts dp to pixels with rounding and sets the button height; for example, 55 dp at
	 * density 1.5 gives 82.5 + 0.5 = 83 px. The button's layout params must be LinearLayout
	 * params, or the cast fails.
	 */
	private void setButtonHeight(int nViewId, float fbasePixcel, float density) {
		Button button = null;
		LinearLayout.LayoutParams lp = null;
		
		button = findViewById(nViewId);
		lp = (LinearLayout.LayoutParams)button.getLayoutParams();
		lp.height = (int)((fbasePixcel * density) + 0.5f);
		button.setLayoutParams(lp);
	}
	
	/**
	 * nSide selects the edge: 0 is left, 1 top, 2 right, 3 bottom, and any other value changes
	 * nothing. The other three paddings are kept. For example, 13 dp at density 2.0 gives 26.5 px,
	 * which truncates to 26 px.
	 */
	private void setPadding(int nViewId, float fbasePixcel, float density, int nSide) {
		LinearLayout lo = findViewById(nViewId);
		int nPixcel = (int)((fbasePixcel * density) + 0.5f);
		
		switch (nSide) {
		case 0:	// 0:left
			lo.setPadding(nPixcel, lo.getPaddingTop(), lo.getPaddingRight(), lo.getPaddingBottom());
			break;
		case 1:	// 1:top
			lo.setPadding(lo.getPaddingLeft(), nPixcel, lo.getPaddingRight(), lo.getPaddingBottom());
			break;
		case 2:	// 2:right
			lo.setPadding(lo.getPaddingLeft(), lo.getPaddingTop(), nPixcel, lo.getPaddingBottom());
			break;
		case 3:	// 3:bottom
			lo.setPadding(lo.getPaddingLeft(), lo.getPaddingTop(), lo.getPaddingRight(), nPixcel);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the same side coding as setPadding but edits the view's margin params in place; the
	 * view's layout params must be MarginLayoutParams.
	 */
	private void setMargine(int nViewId, float fbasePixcel, float density, int nSide) {
		LinearLayout lo = findViewById(nViewId);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)lo.getLayoutParams();
		int nPixcel = (int)((fbasePixcel * density) + 0.5f);
		
		switch (nSide) {
		case 0:	// 0:left
			lp.setMargins(nPixcel, lp.topMargin, lp.rightMargin, lp.bottomMargin);
			break;
		case 1:	// 1:top
			lp.setMargins(lp.leftMargin, nPixcel, lp.rightMargin, lp.bottomMargin);
			break;
		case 2:	// 2:right
			lp.setMargins(lp.leftMargin, lp.topMargin, nPixcel, lp.bottomMargin);
			break;
		case 3:	// 3:bottom
			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, nPixcel);
			break;
		default:
			break;
		}
	}
	
	/**
	 * GONE, unlike INVISIBLE, frees the notes' space; every landscape branch calls this to make
	 * room for the keypad.
	 */
	private void HideText() {
		TextView explanatoryText1 = null;
		TextView explanatoryText2 = null;
		
		explanatoryText1 = findViewById(R.id.ExplanatoryNote1);
		explanatoryText2 = findViewById(R.id.ExplanatoryNote2);
		explanatoryText1.setVisibility(View.GONE);
		explanatoryText2.setVisibility(View.GONE);
	}
	
	/**
	 * Applies one height to all twelve keypad buttons, the ten digits plus OK and delete.
	 */
	private void setButtonHeights(float fHeight, float scale) {
		setButtonHeight(R.id.button1, fHeight, scale);
		setButtonHeight(R.id.button2, fHeight, scale);
		setButtonHeight(R.id.button3, fHeight, scale);
		setButtonHeight(R.id.button4, fHeight, scale);
		setButtonHeight(R.id.button5, fHeight, scale);
		setButtonHeight(R.id.button6, fHeight, scale);
		setButtonHeight(R.id.button7, fHeight, scale);
		setButtonHeight(R.id.button8, fHeight, scale);
		setButtonHeight(R.id.button9, fHeight, scale);
		setButtonHeight(R.id.button10, fHeight, scale);
		setButtonHeight(R.id.button11, fHeight, scale);
		setButtonHeight(R.id.button12, fHeight, scale);
	}
	
	/**
	 * A null newConfig means the first build from onCreate, so the content view is inflated only
	 * then; on a configuration change the existing views are only re-tuned. Screens whose size
	 * matches none of the listed pairs keep the XML layout unchanged.
	 */
	private void SetDisplayLayout(Context con, Configuration newConfig)
	{
		WISPrLog.inPri(TAG, "SetDisplayLayout");

		float fDensity		= getResources().getDisplayMetrics().density;
		WindowManager wmngr = getWindowManager();
		Display disp		= wmngr.getDefaultDisplay();
		// These values reflect the current orientation, so portrait and landscape of one device
		// fall into different branches.
		int     height		= disp.getHeight();
		int     width		= disp.getWidth();
	
		if(newConfig == null){
			// requestWindowFeature has to precede setContentView, which is why it sits in the
			// first-build path.
			if(android.os.Build.VERSION.SDK_INT < 14){
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			setContentView(R.layout.password);
			// On API 14 and above, the text sizes come from dimension resources in pixels, and the
			// note text is set through WISPrUtility.setStringResLineFeed.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				Resources res = getResources();
				float fontLarge = res.getDimension(R.dimen.font_size_large_item);
				float fontSmall = res.getDimension(R.dimen.font_size_small_item);
				TextView password = findViewById(R.id.PassWord);
				password.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontLarge);
				TextView explanatoryText1 = findViewById(R.id.ExplanatoryNote1);
				explanatoryText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
				explanatoryText1.setText(WISPrUtility.setStringResLineFeed(this, R.string.ExplanatoryNote1));
				TextView explanatoryText2 = findViewById(R.id.ExplanatoryNote2);
				explanatoryText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
				explanatoryText2.setText(WISPrUtility.setStringResLineFeed(this, R.string.ExplanatoryNote2));
			}
		}
		
		// Sizes are matched exactly in pixels. Within this size, density 1.0 gets wider side
		// padding than other densities.
		if (height == 800 && width == 480) {			// WVGA(PORTRAIT)
			if (fDensity == 1.0f) {
				setPadding(R.id.login_switch_area, 80.0f, fDensity, 0);		// left
				setPadding(R.id.login_switch_area, 80.0f, fDensity, 2);		// right
				setMargine(R.id.login_switch_area, 20.0f, fDensity, 1);		// top
				setMargine(R.id.Switch1Area, 20.0f, fDensity, 1);			// top
				setButtonHeights(55.0f, fDensity);
			} else {
				setPadding(R.id.login_switch_area, 13.0f, fDensity, 0);		// left
				setMargine(R.id.login_switch_area, 5.0f, fDensity, 1);		// top
				setMargine(R.id.Switch1Area, 10.0f, fDensity, 1);			// top
				setButtonHeights(55.0f, fDensity);
			}
		} else if (height == 480 && width == 800) {		// WVGA(LANDSCAPE)
			if (fDensity == 1.0f) {
				setPadding(R.id.login_switch_area, 250.0f, fDensity, 0);	// left
				HideText();
				setMargine(R.id.Switch1Area, 40.0f, fDensity, 1);			// top
	        	setMargine(R.id.tableLayout1, 40.0f, fDensity, 1);			// top
				setButtonHeights(55.0f, fDensity);
			} else {
				setPadding(R.id.login_switch_area, 113.0f, fDensity, 0);	// left
				HideText();
				setMargine(R.id.Switch1Area, 15.0f, fDensity, 1);			// top
	        	setMargine(R.id.tableLayout1, 15.0f, fDensity, 1);			// top
				setButtonHeights(45.0f, fDensity);
			}
		} else if (height == 854 && width == 480) {		// FWVGA(PORTRAIT)
        	// This branch does not check density; it uses the same values as the non-1.0 WVGA
        	// portrait case.
        	setPadding(R.id.login_switch_area, 13.0f, fDensity, 0);		// left
	        setMargine(R.id.login_switch_area, 5.0f, fDensity, 1);		// top
	        setMargine(R.id.Switch1Area, 10.0f, fDensity, 1);			// top
			setButtonHeights(55.0f, fDensity);
		} else if (height == 480 && width == 854) {		// FWVGA(LANDSCAPE)
        	setPadding(R.id.login_switch_area, 140.0f, fDensity, 0);	// left
	        HideText();
	        setMargine(R.id.Switch1Area, 15.0f, fDensity, 1);			// top
	        setMargine(R.id.tableLayout1, 15.0f, fDensity, 1);			// top
			setButtonHeights(45.0f, fDensity);
		} else if (height == 960 && width == 540) {		// qHD(PORTRAIT)
        	setPadding(R.id.login_switch_area, 30.0f, fDensity, 0);		// left
	        setMargine(R.id.login_switch_area, 5.0f, fDensity, 1);		// top
	        setMargine(R.id.Switch1Area, 25.0f, fDensity, 1);			// top
			setButtonHeights(55.0f, fDensity);
		} else if (height == 540 && width == 960) {		// qHD(LANDSCAPE)
        	setPadding(R.id.login_switch_area, 163.0f, fDensity, 0);	// left
	        HideText();
	        setMargine(R.id.Switch1Area, 20.0f, fDensity, 1);			// top
	        setMargine(R.id.tableLayout1, 20.0f, fDensity, 1);			// top
			setButtonHeights(50.0f, fDensity);
		} else if (height == 1280 && width == 720) {	// HD(PORTRAIT)
        	setPadding(R.id.login_switch_area, 30.0f, fDensity, 0);		//left
	        setMargine(R.id.login_switch_area, 5.0f, fDensity, 1);		//top
	        setMargine(R.id.Switch1Area, 25.0f, fDensity, 1);			//top
			setButtonHeights(55.0f, fDensity);
        } else if (height == 720 && width == 1280) {	// HD(LANDSCAPE)
        	setPadding(R.id.login_switch_area, 163.0f, fDensity, 0);	//left
	        HideText();
	        setMargine(R.id.Switch1Area, 20.0f, fDensity, 1);			//top
	        setMargine(R.id.tableLayout1, 20.0f, fDensity, 1);			//top
			setButtonHeights(50.0f, fDensity);
		}

		WISPrLog.outPri(TAG, "SetDisplayLayout");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		WISPrLog.inPub(TAG, "onConfigurationChanged");

		// The landscape branches hide the notes; each new shape starts with them shown.
		findViewById(R.id.ExplanatoryNote1).setVisibility(View.VISIBLE);
		findViewById(R.id.ExplanatoryNote2).setVisibility(View.VISIBLE);
		SetDisplayLayout(this, newConfig);
		
		WISPrLog.outPub(TAG, "onConfigurationChanged");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		WISPrLog.inPub(TAG, "onCreate");

        SetDisplayLayout(this, null);
  
		WISPrLog.i(TAG, "m_PosPassword = " + m_PosPassword);
		// Rebuilds the buffer from the static copy, so a recreated screen resumes with the digits
		// already typed.
		m_Pass = new StringBuilder(m_Password);
		
		// The slots must be bound before the redraw loop below calls DisplayPassWord.
		m_Btn1 = findViewById(R.id.PassWord1);
		m_Btn2 = findViewById(R.id.PassWord2);
		m_Btn3 = findViewById(R.id.PassWord3);
		m_Btn4 = findViewById(R.id.PassWord4);
		
		Button button1 = findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_1);
		    }
		});

		Button button2 = findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_2);
		    }
		});

		Button button3 = findViewById(R.id.button3);
		button3.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_3);
		    }
		});

		Button button4 = findViewById(R.id.button4);
		button4.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_4);
		    }
		});

		Button button5 = findViewById(R.id.button5);
		button5.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_5);
		    }
		});

		Button button6 = findViewById(R.id.button6);
		button6.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_6);
		    }
		});

		Button button7 = findViewById(R.id.button7);
		button7.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_7);
		    }
		});

		Button button8 = findViewById(R.id.button8);
		button8.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_8);
		    }
		});

		Button button9 = findViewById(R.id.button9);
		button9.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_9);
		    }
		});

		// Keys 10, 11 and 12 in the layout are OK, 0 and delete; dispatchKeyEvent uses the same
		// mapping.
		Button button10 = findViewById(R.id.button10);
		button10.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_OK);
		    }
		});

		Button button11 = findViewById(R.id.button11);
		button11.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_0);
		    }
		});

		Button button12 = findViewById(R.id.button12);
		button12.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        onClickButton(KP_PUSH_DEL);
		    }
		});
		

		// Slots fill left to right, so the first '-' ends the filled run; for example, "12--"
		// redraws dots in slots 0 and 1 only.
		for (int i = 0; i < 4; i ++) {
			if (m_Pass.substring(i, i+1).equals("-")) {
				break;
			}
			DisplayPassWord(i, "●");
		}
        
		WISPrLog.outPub(TAG, "onCreate");
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		WISPrLog.inPub(TAG, "dispatchKeyEvent");

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_0:
			onClickButton(R.id.button11, KP_PUSH_0, event.getAction());
			break;
		case KeyEvent.KEYCODE_1:
			onClickButton(R.id.button1, KP_PUSH_1, event.getAction());
			break;
		case KeyEvent.KEYCODE_2:
			onClickButton(R.id.button2, KP_PUSH_2, event.getAction());
			break;
		case KeyEvent.KEYCODE_3:
			onClickButton(R.id.button3, KP_PUSH_3, event.getAction());
			break;
		case KeyEvent.KEYCODE_4:
			onClickButton(R.id.button4, KP_PUSH_4, event.getAction());
			break;
		case KeyEvent.KEYCODE_5:
			onClickButton(R.id.button5, KP_PUSH_5, event.getAction());
			break;
		case KeyEvent.KEYCODE_6:
			onClickButton(R.id.button6, KP_PUSH_6, event.getAction());
			break;
		case KeyEvent.KEYCODE_7:
			onClickButton(R.id.button7, KP_PUSH_7, event.getAction());
			break;
		case KeyEvent.KEYCODE_8:
			onClickButton(R.id.button8, KP_PUSH_8, event.getAction());
			break;
		case KeyEvent.KEYCODE_9:
			onClickButton(R.id.button9, KP_PUSH_9, event.getAction());
			break;
		case KeyEvent.KEYCODE_ENTER:
			onClickButton(R.id.button10, KP_PUSH_OK, event.getAction());
			break;
		case KeyEvent.KEYCODE_DEL:
			onClickButton(R.id.button12, KP_PUSH_DEL, event.getAction());
			break;
		default:
			break;
		}
		
		WISPrLog.outPub(TAG, "dispatchKeyEvent");

		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Only ACTION_DOWN is acted on, so a key press that sends both down and up counts once.
	 */
	private void onClickButton(int id, String in, int Action) {
		WISPrLog.inPri(TAG, "onClickButton");
		
		if (Action == KeyEvent.ACTION_DOWN) {
			onClickButton(in);
		}
		
		WISPrLog.outPri(TAG, "onClickButton");
	}
	
	/**
	 * Delete clears the last slot, a digit fills the next one, and OK confirms once all four are
	 * filled. Each edit updates m_Pass, the slot display and m_Password together.
	 */
	private void onClickButton(String in) {
		if (in.equals(KP_PUSH_DEL)) {
			// Delete with nothing entered does nothing.
			if (m_PosPassword > 0) {
				m_PosPassword --;
				
				DisplayPassWord(m_PosPassword, " ");
				
				WISPrLog.i(TAG, "DEL m_PosPassword = " + m_PosPassword);
				// Putting '-' back keeps the marker that onCreate's redraw loop stops at.
				m_Pass = m_Pass.replace(m_PosPassword, m_PosPassword + 1, "-");
				WISPrLog.i(TAG, "DEL m_PosPassword = " + m_PosPassword);
				m_Password = m_Pass.substring(0, 4);
			}
		} else if (in.equals(KP_PUSH_OK)) {
			// OK is ignored until all four digits are in.
			if (m_PosPassword == 4) {
				// The digits are copied out before finish() and the callback. The entry state is
				// not cleared here; the next setContext clears it.
				String strPass = m_Pass.substring(0, 4);
				finish();
				m_Context.onClickButtonKP(strPass);
			}
		} else {
			// A fifth digit is ignored once all four slots are full.
			if (m_PosPassword < 4) {
				m_Pass = m_Pass.replace(m_PosPassword, m_PosPassword + 1, in);
				WISPrLog.i(TAG, "ADD m_PosPassword = " + m_PosPassword);
				
				DisplayPassWord(m_PosPassword, "●");
				
				m_PosPassword ++;
				// Syncs the static copy so that a recreated activity restores this entry.
				m_Password = m_Pass.substring(0, 4);
				WISPrLog.i(TAG, "ADD m_PosPassword = " + m_PosPassword);
			}
		}
	}
	
	/**
	 * Indexes 0 to 3 map to the four slot buttons, and any other index is ignored.
	 */
	private void DisplayPassWord(int nIndex, String str) {
		switch(nIndex) {
		case 0:
			m_Btn1.setText(str);
			break;
		case 1:
			m_Btn2.setText(str);
			break;
		case 2:
			m_Btn3.setText(str);
			break;
		case 3:
			m_Btn4.setText(str);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		WISPrLog.inPub(TAG, "onOptionsItemSelected");
		boolean bRet = false;
		switch (item.getItemId())
		{
		case android.R.id.home:

			WISPrLog.i(TAG, "onOptionsItemSelected android.R.id.home");
			Intent intent = new Intent(this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			bRet = true;
			WISPrLog.outPub(TAG, "onOptionsItemSelected");
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}

		return bRet;		
	}
}
