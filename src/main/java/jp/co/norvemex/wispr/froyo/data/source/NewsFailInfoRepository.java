/*
 * Loads the news failure RSS feed, picking the source by connection. Over Wi-Fi it fetches from
 * the URL that UrlUtils gives, and the callback arrives later on the main thread. Otherwise it
 * reads the copy kept in SharedPreferences, and the callback runs before load returns. Both paths
 * set the finished flag to true and then pass the feed to the caller, who may receive null. save
 * writes only to local storage, so a remotely loaded feed is kept only if the caller saves it.
 */
package jp.co.norvemex.wispr.froyo.data.source;

import android.content.Context;

import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.WISPrUtility;
import jp.co.norvemex.wispr.froyo.data.RssFeed;
import jp.co.norvemex.wispr.froyo.data.source.local.RssFeedLocalDataSource;
import jp.co.norvemex.wispr.froyo.data.source.remote.RssFeedRemoteDataSource;
import jp.co.norvemex.wispr.froyo.utils.UrlUtils;

public class NewsFailInfoRepository implements IRssFeedRepository {
	
	private final String TAG = "==NewsFailInfo==";

	/**
	 * Starts false and is set true by either load path. Nothing here sets it back, so after the
	 * first load it stays true unless setFinishLoading(false) is called.
	 */
	private boolean	m_IsFinished;
	private Context				m_Context;

	private RssFeedRemoteDataSource	m_RemoteDataSource;
	private RssFeedLocalDataSource	m_LocalDataSource;

	public NewsFailInfoRepository(final Context context, final String key) {

		this.m_IsFinished		= false;
		this.m_RemoteDataSource	= new RssFeedRemoteDataSource();
		// This key is the preference entry that load reads when Wi-Fi is not connected.
		this.m_LocalDataSource	= new RssFeedLocalDataSource(context, key);
		this.m_Context			= context;

	}

	@Override
	public void load(final Callback callback) {

		WISPrLog.inPub(TAG, "load");

		if(WISPrUtility.isConnectingWifi(this.m_Context)) {

			this.m_RemoteDataSource.load(UrlUtils.getWifiNewsFailInfoUrl(this.m_Context), new RssFeedDataSource.LoadRssFeedCallback() {

				@Override
				public void onRssFeedLoaded(final RssFeed rssFeed) {

					WISPrLog.i(TAG, "RemoteDataSource onRssFeedLoaded");
					// Set before the callback so that code inside onLoaded already sees
					// getFinishLoading() as true.
					NewsFailInfoRepository.this.setFinishLoading(true);

					callback.onLoaded(rssFeed);

				}

			});

		} else {

			this.m_LocalDataSource.load(new RssFeedDataSource.LoadRssFeedCallback() {

				@Override
				public void onRssFeedLoaded(final RssFeed rssFeed) {

					WISPrLog.i(TAG, "LocalDataSource onRssFeedLoaded");
					NewsFailInfoRepository.this.setFinishLoading(true);

					callback.onLoaded(rssFeed);

				}

			});

		}

		// 非同期のため呼び出し元への制御は返しています
		WISPrLog.outPub(TAG, "load");

	}

	@Override
	public void save(final RssFeed rssFeed) {

		WISPrLog.inPub(TAG, "save");

		// The feed is stored under rssFeed.key, not under the constructor key, so load finds it
		// only when the two match.
		this.m_LocalDataSource.save(rssFeed);

		WISPrLog.outPub(TAG, "save");

	}

	// // =================================================================
	// // >>>> public Custom method
	// // =================================================================

	public RssFeed getLocalNewsFailInfo() {

		// Reads the fixed preference key "newsFailInfo", whatever key was given to the
		// constructor. Returns null when nothing is stored there.
		return this.m_LocalDataSource.getLocalInfo("newsFailInfo");

	}

	public void setFinishLoading(final boolean result) {

		this.m_IsFinished = result;

	}

	public boolean getFinishLoading() {

		return this.m_IsFinished;

	}

}
