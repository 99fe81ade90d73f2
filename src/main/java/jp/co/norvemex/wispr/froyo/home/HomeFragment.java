/*
 * Builds a home screen with two lists: the news list from RssFeedManager's fail-info feed and the
 * notice list from its news-info feed. onCreateView fills both from whatever the manager already
 * holds, and the observer registered between onStart and onStop refreshes them when the manager
 * reports a load. Each feed passes through getFormatEntries, which caps it at
 * WISPrConst.MAX_HOME_LIST_ITEM entries plus a footer. displayListData switches each list between
 * showing rows and showing its detail text. Tapping a row opens its link with an ACTION_VIEW
 * intent, and tapping the footer opens a fixed page for that list.
 */
package jp.co.norvemex.wispr.froyo.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.wispr.froyo.BaseFragment;
import jp.co.norvemex.wispr.froyo.R;
import jp.co.norvemex.wispr.froyo.WISPrConst;
import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.data.Entry;
import jp.co.norvemex.wispr.froyo.data.RssFeed;
import jp.co.norvemex.wispr.froyo.data.RssFeedManager;
import jp.co.norvemex.wispr.froyo.utils.UrlUtils;

public class HomeFragment extends BaseFragment {

    public static final String TAG = "==Home==";

    private View m_RootView;

    /**
     * Live only between onStart and onStop. Refreshes both lists after a load. A null feed leaves
     * its list as it was, while onCreateView shows the detail text for a null feed.
     */
    private RssFeedManager.Observer m_Observer = new RssFeedManager.Observer() {

        @Override
        public void onLoaded() {
            WISPrLog.inPub(TAG, "onLoaded");
            RssFeedManager manager = RssFeedManager.getInstance(getActivity());
            RssFeed newsFailInfo = manager.getNewsFailInfo();
            // Relies on m_RootView from onCreateView; the observer is only added in onStart, which
            // runs after the view is created.
            ListView newsListView = findViewById(R.id.news_list_view, m_RootView);
            if (null != newsFailInfo) {
                List<Entry> newsFailInfoEntries = newsFailInfo.entries;
                // An empty feed hides the list and shows the detail text, but an adapter set
                // earlier keeps its old entries.
                if (newsFailInfoEntries.size() > 0) {
                    List<Entry> entries = getFormatEntries(newsFailInfoEntries);
                    updateListView(entries, newsListView);
                } else {
                    displayListData(newsListView, false);
                }
            }
            RssFeed newsInfo = manager.getNewsInfo();
            ListView noticeListView = findViewById(R.id.notice_list_view, m_RootView);
            if (null != newsInfo) {
                List<Entry> newsInfoEntries = newsInfo.entries;
                if (newsInfoEntries.size() > 0) {
                    List<Entry> entries = getFormatEntries(newsInfoEntries);
                    updateListView(entries, noticeListView);
                } else {
                    displayListData(noticeListView, false);
                }
            }
            WISPrLog.outPub(TAG, "onLoaded");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WISPrLog.inPub(TAG, "onCreateView");
        m_RootView = inflater.inflate(R.layout.fragment_home, container, false);
        RssFeedManager manager = RssFeedManager.getInstance(getActivity());
        RssFeed newsFailInfo = manager.getNewsFailInfo();
        ListView newsListView = findViewById(R.id.news_list_view, m_RootView);
        // A null feed and an empty feed are treated the same here: the list is hidden, the detail
        // text is shown and no adapter is created.
        if (null == newsFailInfo) {
            WISPrLog.i(TAG, "newsFailInfo is null");
            displayListData(newsListView, false);
        } else {
            List<Entry> newsFailInfoEntries = newsFailInfo.entries;
            if (newsFailInfoEntries.size() > 0) {
                List<Entry> entries = getFormatEntries(newsFailInfoEntries);
                // The first render creates the adapter; later loads go through updateListView,
                // which reuses it.
                createHomeList(entries, newsListView);
            } else {
                WISPrLog.i(TAG, "newsFailInfoEntries.size() = 0");
                displayListData(newsListView, false);
            }
        }
        RssFeed newsInfo = manager.getNewsInfo();
        ListView noticeListView = findViewById(R.id.notice_list_view, m_RootView);
        if (null == newsInfo) {
            WISPrLog.i(TAG, "newsInfo is null");
            displayListData(noticeListView, false);
        } else {
            List<Entry> newsInfoEntries = newsInfo.entries;
            if (newsInfoEntries.size() > 0) {
                List<Entry> entries = getFormatEntries(newsInfoEntries);
                createHomeList(entries, noticeListView);
            } else {
                WISPrLog.i(TAG, "newsInfoEntries.size() = 0");
                displayListData(noticeListView, false);
            }
        }
        WISPrLog.outPub(TAG, "onCreateView");
        return m_RootView;
    }

    /**
     * Returns the same list object when it has at most MAX_HOME_LIST_ITEM entries, so a list of
     * exactly that size gets no footer. A longer list is copied up to the limit, and a footer
     * Entry holding only a title is appended at index MAX_HOME_LIST_ITEM, the position HomeAdapter
     * and the click listener treat as the footer. For example, with a limit of 5 and 8 entries,
     * the result holds entries 0 to 4 plus the footer, six rows in all.
     */
    private List<Entry> getFormatEntries(List<Entry> entries) {
        WISPrLog.inPri(TAG, "getFormatEntries");
        List<Entry> newEntries = entries;
        if (entries.size() > WISPrConst.MAX_HOME_LIST_ITEM) {
            newEntries = new ArrayList<Entry>();
            for (int i = 0; i < WISPrConst.MAX_HOME_LIST_ITEM; i++) {
                newEntries.add(entries.get(i));
            }
            Entry footerEntry = new Entry();
            footerEntry.title = getString(R.string.HomeFooterText);
            newEntries.add(footerEntry);
        }
        WISPrLog.outPri(TAG, "getFormatEntries");
        return newEntries;
    }

    /**
     * When flag is true, listView is shown and its detail text hidden. When it is false, the list
     * is hidden and the detail text and its separator line are shown. The news list becomes GONE,
     * while the notice list becomes INVISIBLE and keeps its space. Any list other than the news
     * list is handled as the notice list, and the true branch does not hide the line views again.
     */
    private void displayListData(ListView listView, boolean flag) {
        WISPrLog.inPri(TAG, "displayListData");
        ListView newsListView = findViewById(R.id.news_list_view, m_RootView);
        TextView newsDetail = findViewById(R.id.news_detail, m_RootView);
        TextView noticeDetail = findViewById(R.id.notice_detail, m_RootView);
        if (flag) {
            listView.setVisibility(View.VISIBLE);
            if (listView == newsListView) {
                newsDetail.setVisibility(View.GONE);
            } else {
                noticeDetail.setVisibility(View.GONE);
            }
        } else {
            if (listView == newsListView) {
                listView.setVisibility(View.GONE);
                newsDetail.setVisibility(View.VISIBLE);
                findViewById(R.id.news_line, m_RootView).setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.INVISIBLE);
                noticeDetail.setVisibility(View.VISIBLE);
                findViewById(R.id.notice_line, m_RootView).setVisibility(View.VISIBLE);
            }
        }
        WISPrLog.outPri(TAG, "displayListData");
    }

    /**
     * The adapter holds a copy of newsEntries.
     */
    private void createHomeList(final List<Entry> newsEntries, ListView listView) {
        WISPrLog.inPri(TAG, "createHomeList");
        HomeAdapter adapter = new HomeAdapter(getActivity(), R.layout.home_list_item, newsEntries);
        listView.setAdapter(adapter);
        // A new listener replaces the previous one each time an adapter is created.
        listView.setOnItemClickListener(new HomeListItemClickListener());
        WISPrLog.outPri(TAG, "createHomeList");
    }

    private class HomeListItemClickListener implements ListView.OnItemClickListener {
        private static final String TAG = "==HomeListItemClick==";

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WISPrLog.inPub(TAG, "onItemClick");
            WISPrLog.i(TAG, "list position : " + position);
            Entry item = (Entry)parent.getItemAtPosition(position);
            // The footer row has no link, so the page is chosen by which list was tapped: the news
            // list id selects the news page, and any other list selects the information page.
            if (position == WISPrConst.MAX_HOME_LIST_ITEM) {
                String url;
                if (parent.getId() == R.id.news_list_view) {
                    url = UrlUtils.getWifiSpotNewsUrl(getActivity());
                } else {
                    url = UrlUtils.getWifiSpotInformationUrl(getActivity());
                }
                WISPrLog.i(TAG, "show more information : " + url);
                moveWebPage(url);
            } else {
                WISPrLog.i(TAG, "item link : " + item.link);
                moveWebPage(item.link);
            }
            WISPrLog.outPub(TAG, "onItemClick");
        }
    }

    private void moveWebPage(String url) {
        WISPrLog.inPri(TAG, "moveWebPage");
        // The intent names no component, so the system picks an activity that can view this URI.
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        WISPrLog.outPri(TAG, "moveWebPage");
    }

    /**
     * On the first load this creates an adapter; otherwise it reuses the existing one, swapping in
     * the new entries and notifying it. Either way the list is then shown and its detail text
     * hidden.
     */
    private void updateListView(List<Entry> entries, ListView listView) {
        WISPrLog.inPri(TAG, "updateListView");
        HomeAdapter newsAdapter = (HomeAdapter)listView.getAdapter();
        if (null == newsAdapter) {
            createHomeList(entries, listView);
        } else {
            newsAdapter.updateEntries(entries);
            newsAdapter.notifyDataSetChanged();
        }
        displayListData(listView, true);
        WISPrLog.outPri(TAG, "updateListView");
    }

    @Override
    public void onStart() {
        WISPrLog.inPub(TAG, "onStart");
        super.onStart();
        // Paired with removeObserver in onStop, so loads are only delivered while the fragment is
        // started.
        RssFeedManager.getInstance(m_Context).addObserver(m_Observer);
        WISPrLog.outPub(TAG, "onStart");
    }

    @Override
    public void onStop() {
        WISPrLog.inPub(TAG, "onStop");
        super.onStop();
        RssFeedManager.getInstance(m_Context).removeObserver(m_Observer);
        WISPrLog.outPub(TAG, "onStop");
    }
}
