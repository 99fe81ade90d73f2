/*
 * Contract for repositories that load an RssFeed through a Callback and save one.
 */
package jp.co.norvemex.wispr.froyo.data.source;

import jp.co.norvemex.wispr.froyo.data.RssFeed;

public interface IRssFeedRepository {

	public interface Callback {

		public void onLoaded(RssFeed rssFeed);
	}

	void load(Callback callback);
	
	void save(RssFeed rssFeed);
}
