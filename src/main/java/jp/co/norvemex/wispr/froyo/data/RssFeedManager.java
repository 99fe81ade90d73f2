/*
 * Fetches the news and fault-news feeds through two repositories and tells observers when both are
 * done. update clears each repository's finish flag and starts both loads with one shared
 * callback. That callback saves each returned feed into the repository whose name matches
 * feed.key. The saves and the finish check run under a static lock, and observers are notified
 * once both flags read true. getNewsInfo and getNewsFailInfo only read what the repositories hold
 * locally.
 */
package jp.co.norvemex.wispr.froyo.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.data.source.IRssFeedRepository;
import jp.co.norvemex.wispr.froyo.data.source.NewsFailInfoRepository;
import jp.co.norvemex.wispr.froyo.data.source.NewsInfoRepository;

public class RssFeedManager {
    private static final String TAG = "==RssFeedManager==";
    /**
     * Created lazily by getInstance, though the constructor is public, so separate instances are
     * still possible.
     */
    private static RssFeedManager m_RssFeedManager;
    private List<Observer> m_Observers = new ArrayList<Observer>();

    private NewsInfoRepository m_NI;
    private NewsFailInfoRepository m_NFI;

    private static final Object m_Mutex = new Object();
    private Context m_Context;

    public RssFeedManager(Context context) {
        m_Context = context;
        // These names equal the feed.key values RssParser sets, which is how onLoaded picks the
        // repository to save into.
        m_NI = new NewsInfoRepository(m_Context,"newsInfo");
        m_NFI = new NewsFailInfoRepository(m_Context,"newsFailInfo");

    }
    /* インスタンスの取得 */
    public static RssFeedManager getInstance(Context context) {
        WISPrLog.inPub(TAG, "getInstance");
        // Only the first caller's context is kept; contexts passed later are ignored.
        if(m_RssFeedManager == null){
            WISPrLog.i(TAG, "new Instance");
            m_RssFeedManager = new RssFeedManager(context);
        }
        WISPrLog.outPub(TAG, "getInstance");
        return m_RssFeedManager;
    }

    //オブザーバ状態通知
    public interface Observer {
        public void onLoaded();
    }

    /**
     * オブザーバの登録
     */
    public void addObserver(Observer observer) {
        WISPrLog.inPub(TAG, "addObserver");
        // Duplicates are skipped, so a registered observer appears only once in the notification
        // loop.
        if (!m_Observers.contains(observer)) {
            m_Observers.add(observer);
        }
        WISPrLog.outPub(TAG, "addObserver");
    }
    /**
     * オブザーバの削除
     */
    public void removeObserver(Observer observer) {
        WISPrLog.inPub(TAG, "removeObserver");
        if (m_Observers.contains(observer)) {
            m_Observers.remove(observer);
        }
        WISPrLog.outPub(TAG, "removeObserver");
    }

    /* 不具合とニュース情報を取得し保存する */
    public void update() {
        WISPrLog.inPub(TAG, "update");

        // Cleared before loading so a flag left true by an earlier round cannot make this round's
        // first callback look like the last.
        m_NFI.setFinishLoading(false);
        m_NI.setFinishLoading(false);

        load(new IRssFeedRepository.Callback() {
            @Override
            public void onLoaded(RssFeed feed) {
                WISPrLog.inPub(TAG, "onLoaded");
                synchronized (m_Mutex) {
                    // A null feed, or one whose key matches neither name (such as an empty key),
                    // saves nothing but still reaches the completion check.
                    if (feed != null) {
                        if (feed.key.equals("newsFailInfo")) {
                            WISPrLog.i(TAG, "NewsFailInfo save");
                            m_NFI.save(feed);
                        } else if (feed.key.equals("newsInfo")) {
                            WISPrLog.i(TAG, "NewsInfo save");
                            m_NI.save(feed);
                        }
                    }
                    // Observers fire only from a callback that finds both flags true; earlier
                    // callbacks return here.
                    if (!m_NFI.getFinishLoading()
                        || !m_NI.getFinishLoading()) {
                        return;
                    }
                }
                WISPrLog.i(TAG, "finish loading");
                for (Observer observer : m_Observers) {
                    observer.onLoaded();
                }
                WISPrLog.outPub(TAG, "onLoaded");
            }
        });
        WISPrLog.outPub(TAG, "update");
    }
    
    /* 
     * ニュース情報を取得
     * 取得成否の確認方法は
     * 1.戻り値がnull 2.entryが無い
     * 2つのうち1でも発生した場合は取得失敗とする
     */
    public RssFeed getNewsInfo(){
        return m_NI.getLocalNewsInfo();
    }

    /* 
     * 不具合ニュース情報を取得
     * 取得成否の確認方法は
     * 1.戻り値がnull 2.entryが無い
     * 2つのうち1でも発生した場合は取得失敗とする
     */
    public RssFeed getNewsFailInfo(){
        return m_NFI.getLocalNewsFailInfo();
    }
    


    /*
     * ニュース取得開始
     */
    private void load(IRssFeedRepository.Callback callback) {
        WISPrLog.inPri(TAG, "load");
        // Both loads share the same callback and may complete in either order.
        m_NFI.load(callback);
        m_NI.load(callback);
        WISPrLog.outPri(TAG, "load");
    }



}
