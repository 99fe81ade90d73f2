/*
 * Keeps a single SQLite table of BSSID and ESSID pairs with a per-row deletion flag, behind a
 * lazily created process-wide instance. The constructor opens the writable database at once, so
 * onCreate builds the table on first use and every later method works on that one handle. Rows are
 * added with setSsid and probed by BSSID or ESSID. They can be marked per ESSID with
 * setEssidDeleteFlag and removed per ESSID or all together. Each write runs in its own
 * transaction, which commits only when its statement succeeds.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Random;

public class WISPrDefactNetworkDatabase extends SQLiteOpenHelper
{
	private static final String			TAG					= "==WISPrDefactNetworkDatabase==";

	private static final int			DB_VERSION			= 1;

	private static final String		DB_NAME				= "defact_network.db";		// データベース名
	private static final String		TABLE_NAME			= "ssid_data";				// データベーステーブル名
	/**
	 * setEssidDeleteFlag writes this value into delflag and isBssidToDeleteEssid compares against
	 * it. setSsid leaves delflag unset on insert.
	 */
	private static final int			ESSID_DELETED		= 1;						// ESSID削除フラグ

	// ラベル
	private static final String		COLUMN_ID				= "_id";
	private static final String		COLUMN_BSSID			= "bssid";
	private static final String		COLUMN_ESSID			= "essid";
	private static final String		COLUMN_DELFLAG			= "delflag";

	private static final String		COLUMN_ID_MODEL		= "integer primary key autoincrement";
	/**
	 * The unique constraint makes a second insert with the same BSSID fail, which setSsid then
	 * rolls back.
	 */
	private static final String		COLUMN_BSSID_MODEL	= "text unique not null";
	private static final String		COLUMN_ESSID_MODEL	= "text not null";
	private static final String		COLUMN_DELFLAG_MODEL	= "integer";


	/**
	 * Created by the first getInstance call and shared by every caller afterwards.
	 */
	private static WISPrDefactNetworkDatabase	m_DefactNetworkDatabase	= null;
	private SQLiteDatabase						m_Database				= null;

	/**
	 * Concatenates to "create table ssid_data(_id integer primary key autoincrement,bssid text
	 * unique not null,essid text not null,delflag integer);".
	 */
	private static final String		QUERY_CREATE_TABLE			= "create table " +
																		TABLE_NAME + "(" +
																		COLUMN_ID + " " +
																		COLUMN_ID_MODEL +
																		"," +
																		COLUMN_BSSID + " " +
																		COLUMN_BSSID_MODEL +
																		"," +
																		COLUMN_ESSID + " " +
																		COLUMN_ESSID_MODEL +
																		"," +
																		COLUMN_DELFLAG + " " +
																		COLUMN_DELFLAG_MODEL +
																		");";
	/**
	 * Same schema, but with "if not exists", so running it against an existing table does nothing.
	 */
	private static final String		QUERY_CREATE_TABLE_IFNOTEXIT	= "create table if not exists " +
																			TABLE_NAME + "(" +
																			COLUMN_ID + " " +
																			COLUMN_ID_MODEL +
																			"," +
																			COLUMN_BSSID + " " +
																			COLUMN_BSSID_MODEL +
																			"," +
																			COLUMN_ESSID + " " +
																			COLUMN_ESSID_MODEL +
																			"," +
																			COLUMN_DELFLAG +
																			" " +
																			COLUMN_DELFLAG_MODEL +
																			");";

	private WISPrDefactNetworkDatabase(Context ctx)
	{
		super(ctx, DB_NAME, null, DB_VERSION);

		// Opening here triggers onCreate or onUpgrade on first access and keeps one handle for all
		// queries.
		m_Database = getWritableDatabase();
	}

	public static WISPrDefactNetworkDatabase getInstance(Context ctx)
	{
		// Only the first caller's Context builds the helper; Contexts passed in later calls are
		// ignored.
		if(m_DefactNetworkDatabase == null)
		{
			m_DefactNetworkDatabase = new WISPrDefactNetworkDatabase(ctx);
		}

		return m_DefactNetworkDatabase;
	}

	/************************************************************************/
	/*														*/
	/*				SQLiteOpenHelper のメソッドオーバライド					*/
	/*														*/
	/************************************************************************/
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// テーブル作成
		db.beginTransaction();
		try
		{
			// If this throws, the transaction is not marked successful and rolls back, leaving no
			// table until createTableIfNotExit runs.
			db.execSQL(QUERY_CREATE_TABLE);
			db.setTransactionSuccessful();
		}

		catch(SQLException e)
		{
			e.printStackTrace();
		}

		finally
		{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// With DB_VERSION fixed at 1, the schema is never migrated here; this only logs.
		WISPrLog.i(TAG, "onUpgrade() oldVersion = " + oldVersion + " newVersion = " + newVersion);
	}

	public int getCount()
	{
		int	ret = 0;

		// Counts rows by fetching every _id and taking the cursor size.
		Cursor	cursor = m_Database.query(TABLE_NAME, new String[] { COLUMN_ID }, null, null, null, null, null);
		ret = cursor.getCount();
		cursor.close();

		WISPrLog.i(TAG, "getCount() ret = " + ret);
		return ret;
	}

	public void setSsid(String bssid, String essid)
	{
		WISPrLog.i(TAG, "setSsid() bssid = " + bssid + " essid = " + essid);

		long			ret = -1;
		ContentValues	values = new ContentValues();

		values.put(COLUMN_BSSID, bssid);
		values.put(COLUMN_ESSID, essid);

		m_Database.beginTransaction();
		// insert returns the new row id or -1 on failure, such as a duplicate BSSID. A failed
		// insert leaves the transaction uncommitted.
		ret = m_Database.insert(TABLE_NAME, null, values);
		WISPrLog.i(TAG, "insert ret = " + ret);
		if(ret >= 0)
		{
			m_Database.setTransactionSuccessful();
		}
		m_Database.endTransaction();
	}

	public void allDelete()
	{
		WISPrLog.i(TAG, "allDelete() call");
		m_Database.beginTransaction();
		try
		{
			m_Database.execSQL("delete from " + TABLE_NAME);
			m_Database.setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_Database.endTransaction();
		}
	}

	public boolean isAlreadyAddSsid(String bssid)
	{
		boolean	ret = false;
		Cursor	cursor = m_Database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_BSSID },
											COLUMN_BSSID + "=?", new String[] { bssid }, null, null, null);
		if(cursor.getCount() > 0)
		{
			ret = true;
		}
		cursor.close();
		WISPrLog.i(TAG, "isAlreadyAddSsid() bssid = " + bssid + " ret = " + ret);
		return ret;
	}

	public boolean isAddEssid(String essid)
	{
		boolean	ret = false;
		Cursor	cursor = m_Database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_ESSID },
											COLUMN_ESSID + "=?", new String[] { essid }, null, null, null);
		if(cursor.getCount() > 0)
		{
			ret = true;
		}
		cursor.close();
		WISPrLog.i(TAG, "isAddEssid() essid = " + essid + " ret = " + ret);
		return ret;
	}

	public void setEssidDeleteFlag(String essid)
	{
		WISPrLog.i(TAG, "setEssidDeleteFlag() essid = " + essid);

		// Marks every row with this ESSID as deleted; the ESSID is bound as an argument rather
		// than spliced into the SQL.
		String	query = "update " + TABLE_NAME + " set " +
								COLUMN_DELFLAG + "=" + ESSID_DELETED +
								" where " + COLUMN_ESSID + "=?;";

		m_Database.beginTransaction();

		try
		{
			m_Database.execSQL(query, new Object[] { essid });
			m_Database.setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_Database.endTransaction();
		}
	}

	public boolean isBssidToDeleteEssid(String bssid)
	{
		boolean	ret = false;
		Cursor	cursor = m_Database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_BSSID,
															COLUMN_DELFLAG }, COLUMN_BSSID + "=?",
											new String[] { bssid }, null, null, null);

		// Only the first matching row is read; the unique BSSID column allows at most one.
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int col = cursor.getColumnIndex(COLUMN_DELFLAG);
			if(cursor.getInt(col) == ESSID_DELETED)
			{
				ret=true;
			}
		}
		cursor.close();
		WISPrLog.i(TAG, "isBssidToDeleteEssid() bssid = " + bssid + " ret = " + ret);
		return ret;
	}

	public void deleteBssidForEssid(String essid)
	{
		WISPrLog.i(TAG, "deleteBssidForEssid() essid = " + essid);

		String	query = "delete from " + TABLE_NAME +
								" where " + COLUMN_ESSID + "=?;";

		m_Database.beginTransaction();

		try
		{
			m_Database.execSQL(query, new Object[] { essid });
			m_Database.setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_Database.endTransaction();
		}
	}

	public ArrayList<String> getAllBssidList()
	{
		// Stays null when the table is empty, so callers receive null instead of an empty list.
		ArrayList<String>	ret = null;
		Cursor				cursor = m_Database.query(TABLE_NAME, new String[] { COLUMN_BSSID },
														null, null, null, null, null);

		if(cursor != null)
		{
			int	count = cursor.getCount();

			if(count > 0)
			{
				cursor.moveToFirst();
				ret = new ArrayList<String>();
				for(int i = 0; i < count; i++)
				{
					// Any row whose column is not found is skipped, but the cursor still advances.
					int col = cursor.getColumnIndex(COLUMN_BSSID);
					if(col > -1)
					{
						ret.add(cursor.getString(col));
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		WISPrLog.i(TAG, String.format("getAllBssidList() bssid = %d", (ret != null) ? ret.size()
							: 0));

		return ret;
	}

	/**
	 * テーブルが無い場合は、作成する
	 */
	public void createTableIfNotExit()
	{
		WISPrLog.i(TAG, "createTableIfNotExit()");

		m_Database.beginTransaction();
		try
		{
			// Lets callers recreate the table if onCreate failed, without touching an existing
			// one.
			m_Database.execSQL(QUERY_CREATE_TABLE_IFNOTEXIT);
			m_Database.setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_Database.endTransaction();
		}
	}

	/**********************************************

		以下、Debug関連

	***********************************************/

	public void setDefactNetworkDebug(Context context, int num)
	{
		// Inserts num rows, all under the single ESSID in essids, each with a random BSSID.
		String[]	essids = new String[] { "0000softbank" };

		Random	rand = new Random();

		for(int i = 0; i < num; i++)
		{
			// Builds "00:" followed by five two-hex-digit groups joined by colons, e.g.
			// "00:3a:f0:07:c1:9e"; each digit comes from nextInt(16).
			String	bssid = "00" + ":";

			for(int j = 0; j < 5; j++)
			{
				bssid += Integer.toHexString(rand.nextInt(16));
				bssid += Integer.toHexString(rand.nextInt(16));
				if(j < 4)
				{
					bssid += ":";
				}
			}

			// A random BSSID that repeats an existing one fails the unique constraint and is
			// dropped, so fewer than num rows may be added.
			setSsid(bssid, essids[0]);
		}
	}
}
