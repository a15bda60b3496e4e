/*
 * Shows blocked-call records in a list and puts off contact lookups while the list scrolls. The
 * adapter registers itself as the ListView's scroll listener to track scrolling. During a fling or
 * touch scroll, getView shows the raw number; otherwise it shows the contact name when one is
 * found. When scrolling stops, the visible rows are revisited and their numbers swapped for names.
 * Unread entries get an orange-red number, the rest dark grey.
 */
package zhs.betalee.ccCallBlocker.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.database.ContactLookup;
import zhs.betalee.ccCallBlocker.liteorm.model.BlockedPhoneModel;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

public final class BlockedPhoneAdapter extends ListAdapterBase implements AbsListView.OnScrollListener {

	/**
	 * Set in onScrollStateChanged and read in getView; while true, getView skips the contact
	 * query.
	 */
	private boolean scrolling = false;
	private Context context;

	public BlockedPhoneAdapter(Context context, ArrayList<BlockedPhoneModel> results, ListView listview) {
		super(context, results);

		this.context = context;

		// A ListView holds a single scroll listener, so this replaces any listener already set on
		// it.
		listview.setOnScrollListener(this);
	}

	public BlockedPhoneModel getEntry(int id) {
		return (BlockedPhoneModel) super.items.get(id);
	}

	@Override
	public Object getItem(int id) {
		return getEntry(id);
	}

	/**
	 *
	 * 标签的列表项实际上是BlockedPhoneModel类
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.c, null);
			holder = new ViewHolder(
					convertView.findViewById(R.id.ai), convertView.findViewById(R.id.aj),
                    convertView.findViewById(R.id.ak) );
			convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
		}

		final BlockedPhoneModel entry = getEntry(position);
		if (scrolling) {
            holder.numberView.setText(entry.getNumber());
		} else {
			// The lookup uses the number without its country code, but the raw number is shown
			// when no contact matches.
			String num = NotificationHelper.stripCountryCode(entry.getNumber());
			String name = ContactLookup.getContactName(context, num);
            holder.numberView.setText(name != null ? name : entry.getNumber());
		}

        // Colours are ARGB with full opacity: 0xFFFE4902 for unread entries, 0xFF333333 for the
        // rest.
        holder.numberView.setTextColor(entry.getStatus() == BlockedPhoneModel.STATUS_UNREAD ? 0xFFFE4902 : 0xFF333333);
        holder.ruleView.setText(entry.getBlockedrule());
        holder.timeView.setText(NotificationHelper.formatTime(context, entry.getTimestamp(), true));
		return convertView;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView listview, int state) {
		switch (state) {
		default:
			break;

		case SCROLL_STATE_IDLE:
			scrolling = false;
			// lastChildIndex is last minus first visible position, so the loop visits
			// lastChildIndex+1 children. For example, positions 5 to 12 give lastChildIndex = 7 and
			// children 0 to 7.
			int lastChildIndex = listview.getLastVisiblePosition() - listview.getFirstVisiblePosition();
			for (int i = 0; i <= lastChildIndex; i++) {
				View v = listview.getChildAt(i);
				ViewHolder holder = (ViewHolder) v.getTag();

				// Rows bound during scrolling hold the raw number, so their text is read back,
				// stripped and looked up. A row that already shows a name finds no match for it
				// and keeps that name.
				String num = NotificationHelper.stripCountryCode(holder.numberView.getText().toString());
				String name = ContactLookup.getContactName(context, num);
				if (name != null)
                    holder.numberView.setText(name);
			}
			break;

		case SCROLL_STATE_FLING:
		case SCROLL_STATE_TOUCH_SCROLL:
			// Both active scroll states put off lookups; only the IDLE state restores names.
			scrolling = true;
			break;
		}
	}
}
