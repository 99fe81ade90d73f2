/*
 * Keeps one user profile in a single-row SQLite table, with login credentials, auto-connect
 * switches and agreement state, and holds a set of in-memory flags beside it. Callers share one
 * instance from getInstance, whose constructor opens the database through the inner helper; the
 * helper creates or rebuilds the table before any read or write. Each typed setter checks its
 * argument, then passes a column name and text value to update; each getter or is-method reads one
 * column as text through get and compares it with the text of a constant. The boolean flags live
 * only in fields and are never written to the table.
 */
package jp.co.norvemex.wispr.froyo;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <p>
 * ユーザプロファイル設定クラス
 *
 */
public class WISPrUser {

	// *********************************************************************************
	//
	//  Private Constant
	//
	// *********************************************************************************
	private final String TAG 				= "==User==";

	private final String DB_NAME 			= "wispr_client.db";
	private final String TABLE_NAME 		= "user_data";
	/**
	 * The helper receives this value as newVersion, so onUpgrade always sees 10; none of the
	 * exact-pair branches or the 6–7 range match it, and every upgrade takes the DB_VERSION_8
	 * rebuild.
	 */
	private final int DB_VERSION 			= 10;

	/**
	 * Opened in Initialize and shared by get and update; it stays null until Initialize has run.
	 */
	private SQLiteDatabase 	m_Database 		= null;
	private final int DB_VERSION_8 = 8;

	// Login Information
	private final String COLUMN_LOGIN_ID 	= "bb_id";
	private final String COLUMN_LOGIN_PASS 	= "bb_password";
	private final String COLUMN_LOGIN_STATE = "login_state";
	/**
	 * Besides its setter, the version-8 upgrade reads this column to decide whether the old router
	 * setting is carried over.
	 */
	private final String COLUMN_AUTO_LOGIN_STATE = "bb_validity_connect";
	private final String COLUMN_SB_WIFI_SPOT = "auto_login_state";
	private final String COLUMN_0000SB_WIFI_SPOT = "auto_login_state_0000sb";
	private final String COLUMN_0001SB_WIFI_SPOT = "auto_login_state_0001sb";
	private final String COLUMN_0002SB_WIFI_SPOT = "auto_login_state_0002sb";
	private final String COLUMN_BB_MOBILE_POINT = "bbmp_validity_connect";
	private final String COLUMN_FON_ROUTER = "fon_free_validity_connect";
	private final String COLUMN_FON_AGREEMENT = "fon_validity_connect";
	private final String COLUMN_FON_ID = "fon_id";
	private final String COLUMN_FON_PASSWORD = "fon_password";
	private final String COLUMN_PROCESSING_NOW = "processing_now";
	private final String COLUMN_USE_CHECK = "use_check";

	private final String COLUMN_SWS_ID = "bb_sws_id";

	/**
	 * Used only by the router and bullet-train setters; the values match AUTO_LOGIN_OFF/ON, so
	 * both store the same text "0" or "1".
	 */
	private final int VALIDITY_OFF = 0;
	private final int VALIDITY_ON = 1;

	private final String COLUMN_BT_WIFI_SPOT = "bullet_train_connect";
	private final String COLUMN_AGREE_DAY = "agree_day";
	private final String COLUMN_IMPROVEMENT_APP = "improve_app";
	private final String COLUMN_AGREE_CHECK = "agree_check";


	// *********************************************************************************
	//
	//  Private Flag
	//
	// **********************************************************************************	
	private boolean m_DownLoading = false;
	/**
	 * This flag and the ones below are plain fields on the shared instance, so every caller sees
	 * the same values; they reset to false whenever a new instance is built.
	 */
	private boolean m_LogInOff = false; 
	
	private boolean m_CallWispr = false;
	private boolean m_ConSetup = false;
	private boolean m_LoginUseCheck = false;
	private boolean m_LoginVerUp = false;
	private boolean m_UseCheck = false;
	private boolean m_VerUp = false;
	private boolean m_WriteProfile = false;

	// *********************************************************************************
	//
	//  Private Variables
	//
	// **********************************************************************************	
	private static WISPrUser m_User = null;
	private Context 	m_Context 	= null;
	/**
	 * Built in Initialize; it owns the schema, the default row and the version migrations.
	 */
	private PrivateHelper m_Helper 	= null;


	// *********************************************************************************
	// 
	//  Public Constant
	// 
	// **********************************************************************************
	public static final int LOGIN_OFF = 0;
	public static final int LOGIN_ON = 1;
	public static final int AUTO_LOGIN_OFF = 0;
	public static final int AUTO_LOGIN_ON = 1;	
	public static final int IMPROVEMENT_AGREE  = 1;
	public static final int IMPROVEMENT_NO_AGREE  = 0;
	/**
	 * setAgreeCheck rejects this value, so a 0 in the column can only come from the default row or
	 * a migration default.
	 */
	public static final int CHECK_NEITHER  = 0;
	public static final int CHECK_DISAGREE  = 1;
	public static final int CHECK_AGREE  = 2;
	public static final int LOGIN_USE = 1;
	public static final int LOGIN_NOUSE = 0;
	
	public static final int NOT_PROCESSING = 0;
	public static final int PROCESSING_NOW = 1;

	// *********************************************************************************
	//
	//  Private Constructor
	//
	// **********************************************************************************	
	private WISPrUser(Context context) { 
		// The context must be stored before Initialize, because the helper is built from it.
		this.m_Context 	= context;
		Initialize();
	}

	// *********************************************************************************
	//
	//  Public Methods
	//
	// **********************************************************************************	

	/**
	 * DBを初期化する
	 *  
	 */
	public void Initialize() {

		// ヘルパ生成
		m_Helper = new PrivateHelper(m_Context);    	

		// DB接続
		if (m_Database != null) {
			// Closes a handle left by an earlier Initialize call, so a repeated call does not
			// leave two connections open.
			m_Database.close();
		}
		// If the file is missing or at an older version, getWritableDatabase runs onCreate or
		// onUpgrade before it returns.
		m_Database 	= m_Helper.getWritableDatabase();        
	}

	/**
	 * インスタンス取得
	 *
	 * @param context
	 * 
	 * @return インスタンス
	 */
	public static WISPrUser getInstance(Context context) {

		// Created lazily on the first call; later calls return the same object and ignore their
		// context argument.
		if (m_User == null) {
			m_User = new WISPrUser(context);
		}

		return m_User;
	}

	/**
	 * Softbank loginID設定
	 *
	 * @param value
	 * 
	 * @return 設定結果
	 */
	public boolean setLoginID(String value) {
		return update(COLUMN_LOGIN_ID, value);
	}
	/**
	 * Softbank loginID取得
	 * 
	 * @return Softbank loginID
	 */
	public String getLoginID() {
		return get(COLUMN_LOGIN_ID);
	}

	public boolean setSwsID(String value){
		return update(COLUMN_SWS_ID,value);
	}

	public String getSwsID(){
		return get(COLUMN_SWS_ID);
	}

	/**
	 * Softbank loginPassword設定
	 *
	 * @param value
	 * 
	 * @return 設定結果
	 */
	public boolean setLoginPassword(String value) {
		return update(COLUMN_LOGIN_PASS, value);
	}
	/**
	 * Softbank loginPassword取得
	 * 
	 * @return Softbank loginPassword
	 */
	public String getLoginPassword() {
		return get(COLUMN_LOGIN_PASS);
	}

	/**
	 * ログイン状態設定
	 *
	 * @param value
	 * 
	 * @return 設定結果
	 */
	public boolean setLoginState(int value) {
		// Any other number, for example 2, returns false without touching the table.
		if (value != LOGIN_ON && value != LOGIN_OFF) {
			return false;
		}

		// The int is written as text; the column has integer affinity, so "1" is stored as 1 and
		// read back by get as "1".
		return update(COLUMN_LOGIN_STATE, String.valueOf(value) );
	}
	/**
	 * ログイン/ログアウト状態
	 * 
	 * @return ログイン状態
	 */
	public boolean isLogin() {
		// Compares with "1"; when get catches a query error it returns "", which gives false here.
		return get(COLUMN_LOGIN_STATE).equals(String.valueOf(LOGIN_ON));
	}

	/**
	 * 自動接続設定
	 *
	 * @param value 自動接続設定
	 * 
	 * @return 設定結果
	 */
	public boolean setAutoLoginState(int value) {
		if (value != AUTO_LOGIN_ON && value != AUTO_LOGIN_OFF) {
			return false;
		}

		return update(COLUMN_AUTO_LOGIN_STATE, String.valueOf(value) );
	}
	/**
	 * 自動接続状態
	 * 
	 * @return 自動接続状態
	 */
	public boolean isAutoLogin() {
		return get(COLUMN_AUTO_LOGIN_STATE).equals( String.valueOf(AUTO_LOGIN_ON));
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続設定
	 *
	 * @param value
	 * 
	 * @return 設定結果
	 */
	public boolean setSoftbankWifiSpot(int value) {
		if (value != AUTO_LOGIN_ON && value != AUTO_LOGIN_OFF) {
			return false;
		}

		return update(COLUMN_SB_WIFI_SPOT, String.valueOf(value) );
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続設定
	 *
	 * @param value
	 * 
	 * @return 設定結果
	 */
	public boolean set0000SBWifiSpot(int value) {
		if (value != AUTO_LOGIN_ON && value != AUTO_LOGIN_OFF) {
			return false;
		}

		return update(COLUMN_0000SB_WIFI_SPOT, String.valueOf(value) );
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続設定
	 *
	 * @param value
	 * 
	 * @return 設定結果
	 */
	public boolean set0002SBWifiSpot(int value) {
		if (value != AUTO_LOGIN_ON && value != AUTO_LOGIN_OFF) {
			return false;
		}

		// The default row puts 1 in this column, so isUse0002SBWifiSpot is true on a fresh
		// database until this setter writes 0.
		return update(COLUMN_0002SB_WIFI_SPOT, String.valueOf(value) );
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続状態
	 * 
	 * @return ソフトバンクWi-Fiスポット自動接続状態
	 */
	public boolean isUseSoftbankWifiSpot() {
		return get(COLUMN_SB_WIFI_SPOT).equals( String.valueOf(AUTO_LOGIN_ON));
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続状態
	 * 
	 * @return ソフトバンクWi-Fiスポット自動接続状態
	 */
	public boolean isUse0000SBWifiSpot() {
		return get(COLUMN_0000SB_WIFI_SPOT).equals( String.valueOf(AUTO_LOGIN_ON));
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続状態
	 * 
	 * @return ソフトバンクWi-Fiスポット自動接続状態
	 */
	public boolean isUse0001SBWifiSpot() {
		return get(COLUMN_0001SB_WIFI_SPOT).equals( String.valueOf(AUTO_LOGIN_ON));
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続状態
	 * 
	 * @return ソフトバンクWi-Fiスポット自動接続状態
	 */
	public boolean isUse0002SBWifiSpot() {
		// On a fresh database this returns true, because the default row holds 1 in this column
		// and 0 in the other spot columns.
		return get(COLUMN_0002SB_WIFI_SPOT).equals( String.valueOf(AUTO_LOGIN_ON));
	}

	/**
	 * ソフトバンクWi-Fiスポット自動接続状態（ＢＢモバイルポイント）
	 * 
	 * @return ソフトバンクWi-Fiスポット自動接続状態
	 */
	public boolean isUseBBMobilePoint() {
		return get(COLUMN_BB_MOBILE_POINT).equals( String.valueOf(AUTO_LOGIN_ON));
	}

	/**
	 * FONルータ設定
	 * 
	 * @param value
	 * @return boolean
	 */
	public boolean setFonRouterUse(int value) {
		if (value != VALIDITY_ON && value != VALIDITY_OFF) {
			return false;
		}

		return update(COLUMN_FON_ROUTER, String.valueOf(value) );
	}
	/**
	 * FONルータ設定取得
	 * 
	 * @return
	 */
	public boolean isUseFonRouterUse() {
		return get(COLUMN_FON_ROUTER).equals( String.valueOf(VALIDITY_ON));
	}
	/**
	 * BULLET_TRAIN WifiSpot 自動接続設定
	 * 
	 * @return
	 */

	public boolean setBulletTrainWifiSpot(int value) {
		if (value != VALIDITY_ON && value != VALIDITY_OFF) {
			return false;
		}

		return update(COLUMN_BT_WIFI_SPOT, String.valueOf(value) );
	}

	public boolean isUseBulletTrainWifiSpot() {
		return get(COLUMN_BT_WIFI_SPOT).equals( String.valueOf(VALIDITY_ON));
	}


	public boolean setAgreeDay(String logInDate) {
		// The string is stored as given, with no format check.
		return update(COLUMN_AGREE_DAY, logInDate);
	}

	public String getAgreeDay() {
		return get(COLUMN_AGREE_DAY);
	}

	public boolean setAgreeCheck(int value) {
		// Only 1 (disagree) and 2 (agree) pass; isAgreeCheck is true only for 2.
		if (value != CHECK_AGREE && value != CHECK_DISAGREE) {
			return false;
		}
		return update(COLUMN_AGREE_CHECK, String.valueOf(value) );
	}

	public boolean isAgreeCheck() {
		return get(COLUMN_AGREE_CHECK).equals( String.valueOf(CHECK_AGREE));
	}

	public boolean setUseCheck(int value) {
		if (value != LOGIN_USE && value != LOGIN_NOUSE) {
			return false;
		}
		// use_check is 0 in the default row, so isUseCheck is false until 1 is written here.
		return update(COLUMN_USE_CHECK, String.valueOf(value) );
	}

	public boolean isUseCheck() {
		return get(COLUMN_USE_CHECK).equals( String.valueOf(LOGIN_USE));
	}


	/**
	 * LogIn/LogOff フラグ設定
	 * 
	 */
	public void setLogInOff(boolean value) {
		m_LogInOff = value;
	}
	/**
	 * LogIn/LogOff フラグ取得
	 * 
	 * @return boolean
	 */
	public boolean getLogInOff() {
		return m_LogInOff;
	}

	/**
	 * ダウンロードフラグ設定
	 * 
	 */
	public void setDownLoading(boolean value) {
		m_DownLoading = value;
	}

	/**
	 * ダウンロードフラグ取得
	 * 
	 * @return boolean
	 */
	public boolean getDownLoading() {
		return m_DownLoading;
	}

	/**
	 * Login利用チェックフラグ設定
	 * 
	 * @param value boolean
	 */
	public void setLoginUseCheck(boolean value) {
		m_LoginUseCheck = value;
	}
	/**
	 * Login利用チェックフラグ取得
	 * 
	 * @return boolean
	 */
	public boolean isLoginUseCheck() {
		return m_LoginUseCheck;
	}

	/**
	 * 利用チェックフラグ設定
	 * 
	 * @param 
	 */
	public void setUseCheckDisplay(boolean value) {
		m_UseCheck = value;
	}
	/**
	 * 利用チェックフラグ取得
	 * 
	 * @return boolean
	 */
	public boolean isUseCheckDisplay() {
		return m_UseCheck;
	}

	/**
	 * プロファイル展開中フラグ設定
	 * 
	 * @param 
	 */
	public void setWriteProfile(boolean value) {
		m_WriteProfile = value;
	}
	/**
	 * プロファイル展開中フラグ取得
	 * 
	 * @return boolean
	 */
	public boolean isWriteProfile() {
		return m_WriteProfile;
	}


	/**
	 * VerUpフラグ設定
	 * 
	 * @param 
	 */
	public void setVerUpDisplay(boolean value) {
		m_VerUp = value;
	}
	public void setCallWispr(boolean value) {
		m_CallWispr = value;
	}
	public void setLoginVerUp(boolean value) {
		m_LoginVerUp = value;
	}

	/**
	 * VerUpフラグ取得
	 * 
	 * @return boolean
	 */
	public boolean isVerUpDisplay() {
		return m_VerUp;
	}
	public boolean isCallWispr() {
		return m_CallWispr;
	}
	public boolean isLoginVerUp() {
		return m_LoginVerUp;
	}


	// *********************************************************************************
	//
	//  Private Methods
	//
	// **********************************************************************************	
	private String get(String column) {

		Cursor cursor = null;		
		String ret = "";

		try {
			// The column name is joined into the SQL text, so only the class's column constants
			// may be passed; LIMIT 1 reads the single row.
			cursor	= m_Database.rawQuery("SELECT " + column + " FROM " + TABLE_NAME + " LIMIT 1", null);

			// On an empty table moveToFirst returns false and getString throws; the catch below
			// then leaves ret as "".
			cursor.moveToFirst();

			// A NULL column comes back from Android as null, not "", so the default row's text
			// columns read as null.
			ret = cursor.getString(0);

			cursor.close();
		} catch (Exception e) {
			// Any exception is logged, and the method returns the "" it started with.
			WISPrLog.e(TAG, "SQL ERROR", e);
		}

		return ret;
	}

	private boolean update(String column, String value) {

		// 値はログに出さず、バインド引数で渡す
		WISPrLog.i("User", "Update SQL : UPDATE " + TABLE_NAME + " SET " + column + " = ?");
		// Stays false unless the statement below completes without throwing.
		boolean ret = false;

		// endTransaction in the finally block rolls the change back unless
		// setTransactionSuccessful was reached.
		m_Database.beginTransaction();
		try {
			// There is no WHERE clause, so every row changes; the table is kept to one row.
			// Because value is a String, String.valueOf turns null into the text "null", not SQL
			// NULL.
			m_Database.execSQL("UPDATE " + TABLE_NAME + " SET " + column + " = ?", new Object[]{ String.valueOf(value) });
			m_Database.setTransactionSuccessful();
			// Only SQLException is caught; any other exception runs endTransaction and then
			// reaches the caller.
			ret = true;
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			m_Database.endTransaction();
		}

		WISPrLog.i(TAG, "ret = " + ret);

		return ret;		
	}

	/**
	 * Rebuilds the table to the current schema and copies the single old row into it. Columns that
	 * exist only in the new schema keep their values from the default row. The router setting is
	 * copied only when the old auto-login column, read earlier in column order, held "1".
	 */
	private void upgradeForVersion8(SQLiteDatabase db, String sqlCreateTable, String sqlInsertDefaultRecord){
		WISPrLog.inPri(TAG,"upgradeForVersion8");
		try {
			// ユーザープロファイル用テーブルがある状態の場合、カラム追加のため、一時的に名前変更
			db.execSQL("ALTER TABLE " + TABLE_NAME  + " RENAME TO " + TABLE_NAME + "_old");
			// ユーザープロファイル用テーブル作成
			db.execSQL(sqlCreateTable);
			// The default row is inserted first, so the copy below only has to overwrite the
			// columns that the old table shares with the new one.
			db.execSQL(sqlInsertDefaultRecord);

			// 一時的にテーブルの値を保持
			String sql = "SELECT * FROM " + TABLE_NAME + "_old LIMIT 1";
			WISPrLog.d("SQL", sql);
			Cursor cursor = db.rawQuery(sql, new String[]{});
			cursor.moveToFirst();

			// The old table's columns drive the loop, so each one must also exist in the new
			// schema, or the UPDATE fails.
			int columnCount = cursor.getColumnCount();
			String values = "";
			List<Object> bindArgs = new ArrayList<Object>();
			boolean isAutoLogin =false;
			// Builds one SET list; for example, an old row (bb_id='a', agree_day NULL) gives
			// "bb_id=?,agree_day=null" with bindArgs ["a"].
			for (int i =0;i<columnCount;i++) {
				if(i>0){
					values += ",";
				}
				String name = cursor.getColumnName(i);
				if(cursor.isNull(i)){
					values += name+ "=null";
				}else{
					// 自動接続が有効と判明する前のFONルータ設定は無効にする
					if(isAutoLogin==false && name.equals(COLUMN_FON_ROUTER)){
						// Written as a literal with no bind argument; for example, an old row with
						// bb_validity_connect '0' and router '1' gives router 0 in the new table.
						values += name+ "='0'";
					}else{

						String value = cursor.getString(i);
						if(name.equals(COLUMN_AUTO_LOGIN_STATE)){
							// Only the exact text "1" counts; if the router column comes before
							// this one in the old table, the router is reset to '0' no matter what
							// value this column holds.
							isAutoLogin = value.equals("1");
							WISPrLog.i(TAG,"isAutoLogin = "+isAutoLogin);
						}

						values += name + "=?";
						// A value is added here only when "?" is appended, so the placeholders and
						// bindArgs stay equal in count and order.
						bindArgs.add(value);
					}
				}
			}
			cursor.close();

			sql = "UPDATE " + TABLE_NAME + " SET " + values;
			WISPrLog.d("SQL", sql);
			// A single UPDATE with no WHERE fills the one freshly inserted row.
			db.execSQL(sql, bindArgs.toArray());

			// Dropped only after the copy, so the old values are read before they are lost.
			db.execSQL("DROP TABLE " + TABLE_NAME + "_old");

			// This re-query only logs the new column names and changes nothing.
			sql = "SELECT * FROM " + TABLE_NAME + " LIMIT 1";
			cursor = db.rawQuery(sql, new String[]{});
			cursor.moveToFirst();
			columnCount = cursor.getColumnCount();
			for (int i=0;i<columnCount;i++) {
				WISPrLog.d("SQL", "data " + cursor.getColumnName(i));
			}
			cursor.close();

		}catch(SQLException e){
			// An SQLException skips the remaining steps, including the drop and the exit log, and
			// leaves the tables as far as they got.
			WISPrLog.e(TAG, e.getMessage());
			return;
		}

		WISPrLog.outPri(TAG,"upgradeForVersion8");
	}


	/**
	 * SoftBankのWiFiスポットにログイン可能か判別する
	 * 
	 * @return WiFiスポットにログイン可能か
	 */
	public boolean hasSwsLoginId(){
		// Reads the stored id and password through the getters, so a query error gives "" and then
		// false.
		WISPrLog.inPub(TAG,"hasSwsLoginId");

		boolean isLoginId = false;
		
		String swsId 		= getSwsID();
		String swspassword 	= getLoginPassword();
		
		// All five tests must pass: both values non-null and non-empty, and the id containing the
		// fixed realm suffix in the literal; an id without it gives false.
		if(swsId!=null && swspassword!=null
				&& swsId.equals("")==false && swspassword.equals("")==false 
				&& swsId.contains("@softbank.wifi.spot")==true){
			isLoginId = true;
		}

		WISPrLog.outPub(TAG,"hasSwsLoginId = "+isLoginId);
		return isLoginId;
	}

	public void resetSwsIdPassword(){
		WISPrLog.inPub(TAG,"resetSwsIdPassword");
		// Writes empty strings, not NULL, so hasSwsLoginId returns false right afterwards.
		setSwsID("");
		setLoginPassword("");
		WISPrLog.outPub(TAG,"resetSwsIdPassword");
	}

	// *********************************************************************************
	//
	//  DataBase Class
	//
	// **********************************************************************************
	private class PrivateHelper extends SQLiteOpenHelper {   

		/**
		 * The default INSERT gives its values by position, so reordering or adding columns here
		 * means editing SQL_INSERT_DEFAULT_RECORD to match.
		 */
		private final String SQL_CREATE_TABLE =
				"CREATE TABLE " + TABLE_NAME + "( "
						+ COLUMN_LOGIN_ID + " TEXT, "
						+ COLUMN_AGREE_DAY + " TEXT, "
						+ COLUMN_LOGIN_PASS + " TEXT, "
						+ COLUMN_FON_ID + " TEXT, "
						+ COLUMN_FON_PASSWORD + " TEXT, "
						+ COLUMN_LOGIN_STATE + " int, "
						+ COLUMN_AUTO_LOGIN_STATE + " int, "
						+ COLUMN_SB_WIFI_SPOT + " int, "
						+ COLUMN_0000SB_WIFI_SPOT + " int ,"
						+ COLUMN_0001SB_WIFI_SPOT + " int ,"
						+ COLUMN_0002SB_WIFI_SPOT + " int ,"
						+ COLUMN_FON_AGREEMENT + " int ,"
						+ COLUMN_PROCESSING_NOW + " int ,"
						+ COLUMN_BB_MOBILE_POINT + " int ,"
						+ COLUMN_FON_ROUTER + " int ,"
						+ COLUMN_IMPROVEMENT_APP + " int ,"
						+ COLUMN_AGREE_CHECK + " int ,"
						+ COLUMN_BT_WIFI_SPOT + " int ,"
						+ COLUMN_USE_CHECK + " int ,"
						+ COLUMN_SWS_ID + " TEXT "
						+")";


		/**
		 * There are twenty values for the twenty columns in order: the text columns are null, the
		 * int columns are 0, and the eleventh value, auto_login_state_0002sb, is 1.
		 */
		private final String SQL_INSERT_DEFAULT_RECORD = "INSERT INTO "+ TABLE_NAME+" VALUES ( null, null, null, null, null, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, null )";


		/**
		 * ストレージ生成
		 * 
		 * @param context
		 * 
		 */
		private PrivateHelper(Context context) { 
			// Passes DB_VERSION, so the framework calls onCreate for a new file and onUpgrade when
			// the stored version is lower.
			super(context, DB_NAME, null , DB_VERSION);
			WISPrLog.i(TAG, "DB_NAME: " + DB_NAME + " DB_VERSION: " + DB_VERSION);
		}    	

		/**
		 * テーブル作成
		 * 
		 * @param db テーブル（SQLiteDatabase）
		 * 
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// The table and its single default row are committed together; if either statement
			// throws, the error is logged and neither is kept.
			db.beginTransaction();
			try {
				// テーブル作成
				db.execSQL(SQL_CREATE_TABLE);
				
				db.execSQL(SQL_INSERT_DEFAULT_RECORD);
				db.setTransactionSuccessful();
				WISPrLog.i(TAG, "Database is created");
			} catch (SQLException e) {
				WISPrLog.e(TAG, e.getMessage());
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * アップデート処理
		 * 
		 * @param db テーブル（SQLiteDatabase）
		 * @param oldVersion 現DBバージョン
		 * @param newVersion 新DBバージョン
		 * 
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each branch matches an exact version pair or range, and only one branch runs per
			// call; a pair that matches none, such as 5 to 6 with 8 or more excluded, makes no
			// change.
			String sql 	= "";

			WISPrLog.i(TAG, "oldVersion : " + oldVersion + " / newVersion : " + newVersion);
			// ver.3 to ver.4
			if(oldVersion == 3 
					&& newVersion == 4) {
				// Version 3 to 4 adds only the bullet-train column, defaulting to 0.
				try {
					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_BT_WIFI_SPOT + " INTEGER DEFAULT 0";
					db.execSQL(sql);

				} catch (SQLException e) {
					WISPrLog.e(TAG, e.getMessage());
				}
			} else if(oldVersion == 4
					&& newVersion == 5) {

				// Version 4 to 5 adds the three agreement-related columns; if one ALTER throws,
				// the later ones are skipped.
				try {
					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_AGREE_DAY + " TEXT DEFAULT null";
					db.execSQL(sql);

					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_AGREE_CHECK + " INTEGER DEFAULT 0";
					db.execSQL(sql);

					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_IMPROVEMENT_APP + " INTEGER DEFAULT 0";
					db.execSQL(sql);

				} catch (SQLException e) {
					WISPrLog.e(TAG, e.getMessage());
				}

			} else if(oldVersion == 3 
					&& newVersion == 5) {
				// DB3 to DB5
				try {
					// Version 3 to 5 combines the two steps above, so it adds four columns.
					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_BT_WIFI_SPOT + " INTEGER DEFAULT 0";
					db.execSQL(sql);

					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_AGREE_DAY + " TEXT DEFAULT null";
					db.execSQL(sql);

					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_AGREE_CHECK + " INTEGER DEFAULT 0";
					db.execSQL(sql);

					sql = "ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_IMPROVEMENT_APP + " INTEGER DEFAULT 0";
					db.execSQL(sql);

				} catch (SQLException e) {
					WISPrLog.e(TAG, e.getMessage());
				}

			}else if ( 3 <= oldVersion
					   && oldVersion <= 5
					   && 6 <= newVersion
					   && newVersion <= 7){

				// ユーザープロファイル用テーブルがある状態の場合、カラム追加のため、一時的に名前変更
				try {
					// Same rename, create, copy and drop steps as upgradeForVersion8, but every
					// non-NULL old value is copied unchanged, including the router setting.
					sql = "ALTER TABLE " + TABLE_NAME  + " RENAME TO " + TABLE_NAME + "_old";
					db.execSQL(sql);

					// ユーザープロファイル用テーブル作成
					db.execSQL(SQL_CREATE_TABLE);		

					// デフォルトレコード追加
					db.execSQL(SQL_INSERT_DEFAULT_RECORD);

					// 一時的にテーブルの値を保持
					sql = "SELECT * FROM " + TABLE_NAME + "_old LIMIT 1";
					WISPrLog.d("SQL", sql);
					Cursor cursor = db.rawQuery(sql, new String[]{});
					cursor.moveToFirst();

					int columnCount = cursor.getColumnCount();
					String values = "";
					List<Object> bindArgs = new ArrayList<Object>();
					for (int i =0;i<columnCount;i++) {
						if(i>0){
							values += ",";
						}
						String name = cursor.getColumnName(i);
						if(cursor.isNull(i)){
							values += name+ "=null";
						}else{
							String value = cursor.getString(i);
							values += name + "=?";
							bindArgs.add(value);

						}
					}
					cursor.close();

					sql = "UPDATE " + TABLE_NAME + " SET " + values;
					WISPrLog.d("SQL", sql);
					db.execSQL(sql, bindArgs.toArray());

					db.execSQL("DROP TABLE " + TABLE_NAME + "_old");

					sql = "SELECT * FROM " + TABLE_NAME + " LIMIT 1";
					cursor = db.rawQuery(sql, new String[]{});
					cursor.moveToFirst();
					columnCount = cursor.getColumnCount();
					for (int i=0;i<columnCount;i++) {
						WISPrLog.d("SQL", "data " + cursor.getColumnName(i));
					}
					cursor.close();

				} catch (SQLException e) {
					WISPrLog.e(TAG, e.getMessage());
				}
			} else if(newVersion >= DB_VERSION_8){
				// Any target of 8 or more that matched no branch above ends here, whatever
				// oldVersion is; with DB_VERSION at 10, every upgrade in this build takes this
				// path.
				upgradeForVersion8(db,SQL_CREATE_TABLE,SQL_INSERT_DEFAULT_RECORD);

			}
		}
	}
}
