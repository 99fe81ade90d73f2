/*
 * Keeps RSS feeds as JSON strings in the private SharedPreferences file "profile", one entry per
 * key, converted with Gson. load hands the feed stored under the constructor key straight to the
 * callback on the calling thread. save writes a feed under its own key field using a synchronous
 * commit.
 */
package jp.co.norvemex.wispr.froyo.data.source.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.data.RssFeed;
import jp.co.norvemex.wispr.froyo.data.source.RssFeedDataSource;

public class RssFeedLocalDataSource implements RssFeedDataSource {

	private final String TAG = "==RssFeedLocalDataSource==";

	private Context	m_Context;
	private String	m_Key;

	public RssFeedLocalDataSource(final Context context, final String key) {

		this.m_Context	= context;
		this.m_Key		= key;

	}

	@Override
	public void load(final LoadRssFeedCallback callback) {

		WISPrLog.inPub(TAG, "load");

		// With a null callback, load only logs and reads nothing.
		if(callback != null) {

			callback.onRssFeedLoaded(this.getLocalInfo(this.m_Key));

		}

		WISPrLog.outPub(TAG, "load");

	}

	@Override
	public void load(final String getUrl, final LoadRssFeedCallback callback) {

		// The URL is ignored; this source always reads the entry named by m_Key.
		this.load(callback);

	}

	@Override
	public void save(final RssFeed rssFeed) {

		WISPrLog.inPub(TAG, "save");

		final SharedPreferences preferences = this.m_Context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		final Gson gson = new Gson();

		gson.toJson(rssFeed);

		// commit() returns only after the write, so a getLocalInfo call right after save sees the
		// new value.
		preferences.edit().putString(rssFeed.key, gson.toJson(rssFeed)).commit();

		WISPrLog.outPub(TAG, "save");

	}

	@Override
	public void delete() {

		WISPrLog.inPub(TAG, "delete");

		WISPrLog.outPub(TAG, "delete");

	}

	// // =================================================================
	// // >>>> public Custom method
	// // =================================================================

	public RssFeed getLocalInfo(final String key) {

		WISPrLog.inPub(TAG, "getLocalInfo key = " + key);

		final SharedPreferences preferences = this.m_Context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		final Gson gson = new Gson();
		final String json = preferences.getString(key, "");
		RssFeed rssFeed = null;

		// A missing key yields the default empty string, so the method returns null without
		// calling Gson.
		if(!json.isEmpty()) {
			rssFeed = gson.fromJson(json, RssFeed.class);
		}

		WISPrLog.outPub(TAG, "getLocalInfo");
		return rssFeed;

	}

}
