/*
 * Contract for feed sources: load from a fixed place or from a URL through LoadRssFeedCallback,
 * plus save and delete.
 */
package jp.co.norvemex.wispr.froyo.data.source;

import jp.co.norvemex.wispr.froyo.data.RssFeed;

public interface RssFeedDataSource {

	public interface LoadRssFeedCallback {

		public void onRssFeedLoaded(final RssFeed rssFeed);

	}

	void load(LoadRssFeedCallback callback);

	void load(String getUrl, LoadRssFeedCallback callback);

	void save(RssFeed rssFeed);

	void delete();

}
