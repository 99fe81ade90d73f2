/*
 * Fetches an RSS feed with HTTP GET on a background thread and delivers the parsed result on the
 * main thread. load(url, callback) queues an AsyncRunnable on a new single-thread executor. The
 * runnable opens the connection, requires HTTP 200 and parses the body with RssParser. Its finally
 * block then posts the callback through a Handler bound to the main looper. The callback is posted
 * on every path through run, carrying null when any IOException occurs. The other interface
 * methods store, delete and fetch nothing.
 */
package jp.co.norvemex.wispr.froyo.data.source.remote;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.data.Entry;
import jp.co.norvemex.wispr.froyo.data.RssFeed;
import jp.co.norvemex.wispr.froyo.data.RssParser;
import jp.co.norvemex.wispr.froyo.data.source.RssFeedDataSource;

public class RssFeedRemoteDataSource implements RssFeedDataSource {

	private static final String REQUEST_METHOD_GET = "GET";

	private final String TAG = "==RssFeedRemoteDataSource==";
	/**
	 * Bound to the main looper, so posted callbacks run on the main thread whichever thread
	 * created this object.
	 */
	private Handler		m_Handler;

	public RssFeedRemoteDataSource() {

		this.m_Handler = new Handler(Looper.getMainLooper());

	}

	// ===================================================================
	// >>>> public method
	// ===================================================================

	@Override
	public void load(final String getUrl, final LoadRssFeedCallback callback) {

		// Returns as soon as the fetch is queued; the callback fires later with the parsed feed or
		// null.
		WISPrLog.inPub(TAG, "load");

		// Each call gets its own executor, so several loads can run in parallel and their
		// callbacks may arrive in any order. Its thread ends once the load has run.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		// The returned Future is not kept, so an unchecked exception from run stays inside it. The
		// finally block still posts the callback first.
		executor.submit(new AsyncRunnable(getUrl, callback));
		executor.shutdown();

		WISPrLog.outPub(TAG, "load");

	}

	/**
	 * Empty body: a callback passed here is never called, and only the URL overload fetches
	 * anything.
	 */
	@Override
	public void load(final LoadRssFeedCallback callback) {
	}

	/**
	 * Only logs; remote feeds are not stored by this class.
	 */
	@Override
	public void save(final RssFeed rssFeed) {

		WISPrLog.inPub(TAG, "save");

		WISPrLog.outPub(TAG, "save");

	}

	/**
	 * Only logs; nothing is removed.
	 */
	@Override
	public void delete() {

		WISPrLog.inPub(TAG, "delete");

		WISPrLog.outPub(TAG, "delete");

	}

	// ===================================================================
	// >>>> private medhod
	// ===================================================================

	private class AsyncRunnable implements Runnable {

		private String						m_Url;
		private LoadRssFeedCallback			m_Callback;
		/**
		 * Stays null unless parsing completes, and it is the value the posted runnable hands to
		 * the callback.
		 */
		private RssFeed						m_RssFeed = null;

		public AsyncRunnable(final String url, final LoadRssFeedCallback callback) {

			this.m_Url		= url;
			this.m_Callback	= callback;

		}

		@Override
		public void run() {

			WISPrLog.inPub(TAG, "run");

			HttpURLConnection httpUrlConnection = null;
			try {

				WISPrLog.d(TAG, "Sending '" + REQUEST_METHOD_GET + "' request to URL: " + this.m_Url);

				// new URL throws MalformedURLException, a subclass of IOException, so a bad
				// address also ends in a null feed.
				final URL url = new URL(this.m_Url);

				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setRequestMethod(REQUEST_METHOD_GET);
				httpUrlConnection.connect();

				final int responseCode = httpUrlConnection.getResponseCode();
				// Any status other than 200 becomes an IOException so it shares the catch path.
				// For example, a 404 is logged as "HTTP responseCode: 404" and the callback
				// receives null.
				if(responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP responseCode: " + responseCode);
				}

				final RssParser rssParser = new RssParser();
				final InputStream inputStream = httpUrlConnection.getInputStream();
				// The result goes into the field so that the runnable posted from finally can read
				// it after run has left the try block.
				this.m_RssFeed = rssParser.getParseXml(inputStream);

			} catch (final IOException e) {

				// Only IOException is caught; the failure is logged and m_RssFeed keeps its null
				// value.
				WISPrLog.e(TAG, "error: " + e.toString());

			} finally {

				if (httpUrlConnection != null) {
					// The connection is released before the callback is posted, on success and
					// failure alike.
					httpUrlConnection.disconnect();
				}

				/*
				 * runメソッドは非同期処理なのでpost()を使って、メインスレッドで処理をさせる
				 */
				RssFeedRemoteDataSource.this.m_Handler.post(new Runnable() {

					@Override
					public void run() {

						// A null callback is skipped, so the load still runs but its result is
						// dropped.
						if(AsyncRunnable.this.m_Callback != null) {

							AsyncRunnable.this.m_Callback.onRssFeedLoaded(AsyncRunnable.this.m_RssFeed);

						}

					}

				});

			}

			WISPrLog.outPub(TAG, "run");

		}

	}

	/**
	 * Builds a new list of eleven Entry objects with fixed titles, links, ids and publish dates.
	 * Entries with id "54" have an end date, entries with id "60" have an empty end date, and the
	 * last entry has id "60".
	 */
	private List<Entry> getDummyList() {

		List<Entry> result = new ArrayList<Entry>();

		Entry entry = new Entry();
		entry.title = "1阪神電車の一部駅構内および阪神甲子園球場で「エグザンプル Wi-Fi スポット」を提供開始";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "54";
		entry.published_start = "2012-04-16T14:00:00+09:00";
		entry.published_end = "2012-05-16T10:00:00+09:00";
		result.add(entry);

		entry = new Entry();
		entry.title = "2設定はそのままに livedoor Wireless が提供するエリアでもご利用が可能となりました。ご利用いただける livedoor Wireless のアクセスポイントは「利用可能スポット」でご確認いただけます。";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "60";
		entry.published_start = "2011-06-01T10:00:00+09:00";
		entry.published_end = "";
		result.add(entry);

		entry = new Entry();
		entry.title = "3阪神電車の一部駅構内および阪神甲子園球場で「エグザンプル Wi-Fi スポット」を提供開始";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "54";
		entry.published_start = "2012-04-16T14:00:00+09:00";
		entry.published_end = "2012-05-16T10:00:00+09:00";
		result.add(entry);

		entry = new Entry();
		entry.title = "4設定はそのままに livedoor Wireless が提供するエリアでもご利用が可能となりました。ご利用いただける livedoor Wireless のアクセスポイントは「利用可能スポット」でご確認いただけます。";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "60";
		entry.published_start = "2011-06-01T10:00:00+09:00";
		entry.published_end = "";
		result.add(entry);

		entry = new Entry();
		entry.title = "5阪神電車の一部駅構内および阪神甲子園球場で「エグザンプル Wi-Fi スポット」を提供開始";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "54";
		entry.published_start = "2012-04-16T14:00:00+09:00";
		entry.published_end = "2012-05-16T10:00:00+09:00";
		result.add(entry);

		entry = new Entry();
		entry.title = "6設定はそのままに livedoor Wireless が提供するエリアでもご利用が可能となりました。ご利用いただける livedoor Wireless のアクセスポイントは「利用可能スポット」でご確認いただけます。";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "60";
		entry.published_start = "2011-06-01T10:00:00+09:00";
		entry.published_end = "";
		result.add(entry);

		entry = new Entry();
		entry.title = "7阪神電車の一部駅構内および阪神甲子園球場で「エグザンプル Wi-Fi スポット」を提供開始";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "54";
		entry.published_start = "2012-04-16T14:00:00+09:00";
		entry.published_end = "2012-05-16T10:00:00+09:00";
		result.add(entry);

		entry = new Entry();
		entry.title = "8設定はそのままに livedoor Wireless が提供するエリアでもご利用が可能となりました。ご利用いただける livedoor Wireless のアクセスポイントは「利用可能スポット」でご確認いただけます。";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "60";
		entry.published_start = "2011-06-01T10:00:00+09:00";
		entry.published_end = "";
		result.add(entry);

		entry = new Entry();
		entry.title = "9阪神電車の一部駅構内および阪神甲子園球場で「エグザンプル Wi-Fi スポット」を提供開始";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "54";
		entry.published_start = "2012-04-16T14:00:00+09:00";
		entry.published_end = "2012-05-16T10:00:00+09:00";
		result.add(entry);

		entry = new Entry();
		entry.title = "10設定はそのままに livedoor Wireless が提供するエリアでもご利用が可能となりました。ご利用いただける livedoor Wireless のアクセスポイントは「利用可能スポット」でご確認いただけます。";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "60";
		entry.published_start = "2011-06-01T10:00:00+09:00";
		entry.published_end = "";
		result.add(entry);

		entry = new Entry();
		entry.title = "wawawaawaawawaaw";
		entry.link = "http://press.example/ja/news/press/2012/20120416_01";
		entry.id = "60";
		entry.published_start = "2011-06-01T10:00:00+09:00";
		entry.published_end = "";
		result.add(entry);

		return result;
	}
}
