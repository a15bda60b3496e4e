/*
 * Common base for the list adapters. It holds the shared inflater, the backing list, a holder for
 * a row's three TextViews, and the count and id logic; subclasses supply getItem and getView.
 */
package zhs.betalee.ccCallBlocker.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 
 * 基础ListView适配器。
 */
public abstract class ListAdapterBase extends BaseAdapter {

	protected LayoutInflater inflater;
	protected ArrayList items;

	protected static final class ViewHolder {
		TextView numberView, ruleView, timeView;

		public ViewHolder(TextView number, TextView rule, TextView time) {
			this.numberView = number;
			this.ruleView = rule;
			this.timeView = time;
		}
	}

	public ListAdapterBase(final Context context, final ArrayList items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		// The id is the index of the first equal item, so two equal entries share an id.
		return this.items.indexOf(getItem(position));
	}

	/**
	 * The old list is emptied before the field switches to the new one. No change notification is
	 * sent here, so callers call notifyDataSetChanged themselves.
	 */
	public final void replaceItems(ArrayList items) {
		this.items.clear();
		this.items = items;
	}
}
