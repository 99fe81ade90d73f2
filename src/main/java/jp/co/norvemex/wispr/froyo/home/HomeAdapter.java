/*
 * Supplies rows for a home list, turning each Entry into a row that shows its reformatted
 * published date and its title. The constructor and updateEntries each keep a private copy of the
 * caller's list, and getView reads from that copy by position. Rows are recycled through a
 * ViewHolder stored as the view's tag, so each call has to set every visible field again. The row
 * at index WISPrConst.MAX_HOME_LIST_ITEM is drawn as a footer instead of an entry.
 */
package jp.co.norvemex.wispr.froyo.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.wispr.froyo.R;
import jp.co.norvemex.wispr.froyo.WISPrConst;
import jp.co.norvemex.wispr.froyo.WISPrLog;
import jp.co.norvemex.wispr.froyo.data.Entry;

public class HomeAdapter extends BaseAdapter {

    public static final String TAG = "==HomeAdapter==";

    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String HOME_DATE_FORMAT = "yyyy/MM/dd";

    /**
     * Caches the child views of a freshly inflated row, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        LinearLayout homeListItems;
        TextView homeListDate;
        TextView homeListText;
        ImageView moveWebPage;
        TextView homeFooterText;
    }

    private LayoutInflater m_Inflater;
    private List<Entry> m_List;
    private int m_Resource;

    public HomeAdapter(Context context, int resource, List<Entry> list) {
        m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_Resource = resource;
        m_List = new ArrayList<Entry>(list);
    }

    @Override
    public int getCount() {
        return m_List.size();
    }

    @Override
    public Object getItem(int position) {
        return m_List.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart and callers go by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WISPrLog.inPub(TAG, "getView");
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // Inflated without a parent, so the layout parameters on the resource's root are not
            // applied against the list.
            view = m_Inflater.inflate(m_Resource, null);
            holder = new ViewHolder();
            holder.homeListItems = view.findViewById(R.id.home_list_item);
            holder.homeListDate = view.findViewById(R.id.home_list_date);
            holder.homeListText = view.findViewById(R.id.home_list_text);
            holder.moveWebPage = view.findViewById(R.id.move_web_page);
            holder.homeFooterText = view.findViewById(R.id.home_footer);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // The footer row hides the entry layout and shows the footer text, and the Entry at this
        // index is not read. Both branches set both visibilities because a recycled view may come
        // from the other kind of row.
        if (position == WISPrConst.MAX_HOME_LIST_ITEM) {
            holder.homeListItems.setVisibility(View.GONE);
            holder.homeFooterText.setVisibility(View.VISIBLE);
        } else {
            holder.homeListItems.setVisibility(View.VISIBLE);
            holder.homeFooterText.setVisibility(View.GONE);
            Entry item = (Entry)getItem(position);
            String published_start = item.published_start;
            SimpleDateFormat simpleFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.JAPAN);
            // A recycled row must not keep the previous entry's date when this one does not parse.
            holder.homeListDate.setText("");
            try {
                Date date = simpleFormat.parse(published_start);
                // The same formatter is switched to the display pattern after parsing, so a
                // hyphen-separated year-month-day comes out with slashes instead. parse reads from
                // the start of the string and ignores trailing text. A string that does not begin
                // with the pattern throws ParseException, which leaves the date blank while the
                // title is still set below.
                simpleFormat.applyPattern(HOME_DATE_FORMAT);
                if (null != date) {
                    holder.homeListDate.setText(simpleFormat.format(date));
                } else {
                    WISPrLog.i(TAG, "date is null.");
                }
            } catch (ParseException e) {
                WISPrLog.e(TAG, "date parse failed : ", e);
            }
            holder.homeListText.setText(item.title);
        }
        WISPrLog.outPub(TAG, "getView");
        return view;
    }

    /**
     * Keeps a copy of list, so later changes to the argument are not shown. clear() empties the
     * adapter's own copy held before. Call notifyDataSetChanged afterwards.
     */
    public void updateEntries(List<Entry> list) {
        WISPrLog.inPub(TAG, "updateEntries");
        m_List.clear();
        m_List = new ArrayList<Entry>(list);
        WISPrLog.outPub(TAG, "updateEntries");
    }
}
