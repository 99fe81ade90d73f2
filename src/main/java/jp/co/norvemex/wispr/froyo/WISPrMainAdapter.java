/*
 * Binds a list of CustomListItem rows to a ListView. Each item's type picks one of two row
 * layouts, which is then filled with texts, a switch or checkbox, gray or normal colors and
 * optional tappable link spans. The owner passed to the constructor is both the Context for
 * inflating and resources and the receiver of row events: switch changes go to it when it is a
 * Login, and checkbox changes and title-link taps when it is a WISPrConfirmAgree. Switch and
 * checkbox changes are written back into the items, so getItemsSelectedStatus reads the user's
 * choices from that same list.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class WISPrMainAdapter extends BaseAdapter {
	private static final String TAG = "==WISPrMainAdapter==";
	
	/**
	 * Row types read from CustomListItem.getType() in getView; types 2 to 4 share the checkbox
	 * layout and differ only in which text, if any, becomes a link.
	 */
	static public final int NORMAL_LIST_ITEM = 0;
	static public final int SWITCH_LIST_ITEM = 1;
	static public final int CHECKBOX_LIST_ITEM = 2;
	static public final int CHECKBOX_TITLE_LINK_LIST_ITEM = 3;
	static public final int CHECKBOX_CONTENTS_LINK_LIST_ITEM = 4;
	
	/**
	 * Passed to postDelayed; even at 0 the owner callback is deferred to a later turn of the
	 * message loop rather than run inside the check change.
	 */
	private static final int DELAY_TIME = 0;
	
	/**
	 * Rows read and write the caller's list directly, and every element must be a CustomListItem
	 * or the casts throw ClassCastException.
	 */
	private List<Object> m_Items;
	/**
	 * Must be a Context, since every inflate and color lookup casts it; its other types only
	 * decide which row callbacks are delivered.
	 */
	private Object m_ClassObject;

	public WISPrMainAdapter(Object classObject, List<Object> items) {
		m_ClassObject = classObject;
		m_Items = items;
	}

	@Override
	public int getCount() {
		return m_Items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return m_Items.get(position);
	}
	
	/**
	 * Disabled items are not clickable; areAllItemsEnabled returning false makes the ListView ask
	 * this for each row.
	 */
	@Override
	public boolean isEnabled(int position) {
		return ((CustomListItem)getItem(position)).getEnabled();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * The position doubles as the id, so ids shift when items are inserted or removed;
	 * getItemFromId matches CustomListItem ids instead.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The scan keeps going after a match, so with duplicate ids the last matching item wins, and
	 * null comes back when none matches.
	 */
	public Object getItemFromId(int id) {
		int nCount = getCount();
		CustomListItem target = null;

		for(int i = 0; i < nCount; i++) {
			CustomListItem item = (CustomListItem)getItem(i);
			if (item.getId() == id) {
				target = item;
			}
		}

		return target;
	}
	
	public boolean[] getItemsSelectedStatus() {
		boolean[] itemsSelected = new boolean[m_Items.size()];
		for (int i = 0; i < m_Items.size(); i++) {
			itemsSelected[i] = ((CustomListItem)m_Items.get(i)).getSelected();
		}
		return itemsSelected;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View customListItem = null;
		CustomListItem item = (CustomListItem) m_Items.get(position);
		
		// Each branch gets a row view, binds text, then the control; link setters run after
		// setListText because they replace the plain text it set.
		switch (item.getType()) {
		case NORMAL_LIST_ITEM:
			customListItem = setListItem(R.layout.list_item_pin_number, convertView, parent);
			setListText(customListItem, item.getTitle(), item.getContents(), R.id.titleTextView, R.id.descriptionTextView);
			setListEnabledTextColor(customListItem, item.getEnabled(), R.id.titleTextView, R.id.descriptionTextView);
			break;
			
		case SWITCH_LIST_ITEM:
			customListItem = setListItem(R.layout.list_item_config_switch, convertView, parent);
			setListText(customListItem, item.getTitle(), item.getContents(), R.id.titleSwitchTextView, R.id.contentsSwitchTextView);
			setListToggleSwitch(customListItem, item);
			setListEnabledTextColor(customListItem, item.getEnabled(), R.id.titleSwitchTextView, R.id.contentsSwitchTextView);
			setListItemSwitchEnabled(customListItem, item.getEnabled());
			break;
			
		case CHECKBOX_LIST_ITEM:
			customListItem = setListItem(R.layout.list_item_config_checkbox, convertView, parent);
			setListText(customListItem, item.getTitle(), item.getContents(), R.id.titleCheckboxTextView, R.id.contentsCheckboxTextView);
			setListCheckbox(customListItem, item);
			break;
			
		case CHECKBOX_TITLE_LINK_LIST_ITEM:
			customListItem = setListItem(R.layout.list_item_config_checkbox, convertView, parent);
			setListText(customListItem, item.getTitle(), item.getContents(), R.id.titleCheckboxTextView, R.id.contentsCheckboxTextView);
			setListCheckbox(customListItem, item);
			setListTextLink(customListItem, item, R.id.titleCheckboxTextView);
			break;

		case CHECKBOX_CONTENTS_LINK_LIST_ITEM:
			customListItem = setListItem(R.layout.list_item_config_checkbox, convertView, parent);
			setListText(customListItem, item.getTitle(), item.getContents(), R.id.titleCheckboxTextView, R.id.contentsCheckboxTextView);
			setListCheckbox(customListItem, item);
			setListContentsTextLink(customListItem, item, R.id.contentsCheckboxTextView);
			break;
			
		default:
			break;
		}
		
		WISPrLog.i(TAG, "created list item itemType : " + item.getType());
		return customListItem;
	}

	/**
	 * A recycled view inflated from the same layout is returned as is; the layout id is kept in
	 * its tag. Otherwise layoutId is inflated with parent only for its layout params, not attached,
	 * as the list adds the row itself.
	 */
	private View setListItem(int layoutId, View view, ViewGroup parent) {
		View customListItem = view;
		Context context = (Context)m_ClassObject;
		
		// The tag check keeps a view from one layout out of a row of another: a recycled checkbox
		// row tagged with its layout id does not equal the switch layout id, so a new view is
		// inflated.
		if (view == null || !Integer.valueOf(layoutId).equals(view.getTag())) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			customListItem = inflater.inflate(layoutId, parent, false);
			customListItem.setTag(layoutId);
			WISPrLog.i(TAG, "customListItem created");
		} else {
			WISPrLog.i(TAG, "customListItem recycled");
		}
		
		return customListItem;
	}
	
	private void setListText(View customListItem, String title, String contents, int titleId, int contentsId) {
		TextView titleTextView = customListItem.findViewById(titleId);
		TextView contentsTextView = customListItem.findViewById(contentsId);
		titleTextView.setText(title);
		contentsTextView.setText(contents);
		// A recycled link row keeps its link touch handling; the link rows set it again.
		titleTextView.setOnTouchListener(null);
		contentsTextView.setOnTouchListener(null);
		// contents must not be null; an empty string hides the line with GONE so it takes no
		// space, and a reused row is made visible again.
		if (!contents.isEmpty()) {
			contentsTextView.setVisibility(View.VISIBLE);
		} else {
			contentsTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only normal and switch rows call this, so checkbox rows keep their layout's colors.
	 */
	private void setListEnabledTextColor(View customListItem, boolean isEnabled, int titleId, int contentsId) {
		Resources resources = ((Context)m_ClassObject).getResources();
		TextView titleTextView = customListItem.findViewById(titleId);
		TextView contentsTextView = customListItem.findViewById(contentsId);
		if (isEnabled) {
			titleTextView.setTextColor(resources.getColor(R.color.text));
			contentsTextView.setTextColor(resources.getColor(R.color.text_contents));
		} else {
			titleTextView.setTextColor(resources.getColor(R.color.gray_title_text));
			contentsTextView.setTextColor(resources.getColor(R.color.gray_contents_text));
		}
	}
	
	private void setListToggleSwitch(View customListItem, final CustomListItem listenerItem) {
		final Switch toggleButton = customListItem.findViewById(R.id.configSwitch);
		
		// Clearing the listener before setChecked keeps a recycled switch from reporting the new
		// item's stored state to the previous item's listener and to the owner.
		toggleButton.setOnCheckedChangeListener(null);
		toggleButton.setChecked(listenerItem.getSelected());
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				listenerItem.setSelected(isChecked);
				// Handler() binds to the current thread's looper, here the UI thread, and posting
				// runs selectSwitchOk only after the check change has returned.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (m_ClassObject instanceof Login) {
							((Login) m_ClassObject).selectSwitchOk(listenerItem.getId(), isChecked);
						}
					}
				}, DELAY_TIME);
			}
		});
		toggleButton.setFocusable(false);
	}
	
	/**
	 * Unlike the switch, the listener is attached before setChecked, so when a recycled box's
	 * state differs from the item, binding itself fires it, storing the same value and calling
	 * nextButtonGrayOut.
	 */
	private void setListCheckbox(View customListItem, final CustomListItem listenerItem) {
		final CheckBox checkBox = customListItem.findViewById(R.id.checkboxConfig);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listenerItem.setSelected(isChecked);
				if (m_ClassObject instanceof WISPrConfirmAgree) {
					((WISPrConfirmAgree) m_ClassObject).nextButtonGrayOut(listenerItem.getId());
				}
			}
		});
		checkBox.setChecked(listenerItem.getSelected());
		checkBox.setFocusable(false);
	}
	
	private void setListTextLink(View customListItem, CustomListItem item, int titleId) {
		TextView titleTextView = customListItem.findViewById(titleId);
		final String title = item.getTitle();
		final String url = item.getUrl();
		
        // Without a URL the title keeps the plain text from setListText and gets no touch
        // handling.
        if (url != null && !url.isEmpty()) {
        	// getUrlStartPos and getUrlEndPos are offsets into the title, end exclusive; e.g. 0
        	// and 5 link the first five characters, and offsets past the text length make setSpan
        	// throw.
        	SpannableString titleLink = new SpannableString(title);
            // The empty URL is never opened: onClick is overridden to hand the item's URL to the
            // owner instead.
            titleLink.setSpan(new URLSpan(""){
                @Override
                public void onClick(View v) {
                	if (m_ClassObject instanceof WISPrConfirmAgree) {
                		((WISPrConfirmAgree)m_ClassObject).startAgreement(url);
                	}
                }
            }, item.getUrlStartPos(), item.getUrlEndPos(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            titleTextView.setFocusable(false);
            titleTextView.setText(titleLink);
            setListLinkTextOnTouch(titleTextView);
        }
	}

	private void setListContentsTextLink(View customListItem, CustomListItem item, int contentsId) {
		TextView contentsTextView = customListItem.findViewById(contentsId);
		String contents = item.getContents();
		
    	SpannableString contentsLink = new SpannableString(contents);
        // This plain URLSpan opens item.getUrl() through the platform's own link handling rather
        // than through the owner; the same offset rules apply to the contents text.
        contentsLink.setSpan(new URLSpan(item.getUrl()), item.getUrlStartPos(), item.getUrlEndPos(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentsTextView.setFocusable(false);
        contentsTextView.setText(contentsLink);
        setListLinkTextOnTouch(contentsTextView);
	}
	
	private void setListItemSwitchEnabled(View view, boolean isEnabled) {
		Switch listItemSwitch = view.findViewById(R.id.configSwitch);
		listItemSwitch.setEnabled(isEnabled);
	}

	/**
	 * A fresh MutableLinkMovementMethod is installed only for each touch and removed after, so
	 * between touches the TextView has none; the returned flag tells the view whether a link
	 * consumed the touch.
	 */
	private void setListLinkTextOnTouch(TextView textView) {
		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView textView = (TextView) v;
				MutableLinkMovementMethod mutableLinkMovementMethod = new MutableLinkMovementMethod();
				
				textView.setMovementMethod(mutableLinkMovementMethod);
				boolean retValue = mutableLinkMovementMethod.onTouchEvent(textView, (Spannable) textView.getText(), event);
				textView.setMovementMethod(null);
				
				return retValue;
			}
		});
	}
}
