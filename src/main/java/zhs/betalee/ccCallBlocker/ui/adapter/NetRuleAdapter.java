/*
 * Lists network rules. Each row shows the rule pattern and its blocked-rule description, plus the
 * last update time when one is stored. The time is formatted by NotificationHelper with its flag
 * set to false, where BlockedPhoneAdapter passes true. Rows are read by position from the list
 * given at construction or through replaceItems.
 */
package zhs.betalee.ccCallBlocker.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

/**
 *
 * 网络规则列表适配器
 */
public final class NetRuleAdapter extends ListAdapterBase {

	public NetRuleAdapter(final Context context, final ArrayList<NetRule> results) {
		super(context, results);
	}

	public NetRule getNetRule(int id) {
		return (NetRule)super.items.get(id);
	}

	@Override
	public Object getItem(int id) {
		return getNetRule(id);
	}

	/**
	 * 
	 * 列表项实际上是NetRule类
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.o, null);
			holder = new ViewHolder(convertView.findViewById(R.id.ai), convertView.findViewById(R.id.aj), convertView.findViewById(R.id.ak));
			convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
		}

		// Position indexes straight into the backing list, so the list must not shrink between
		// getCount and getView.
		final NetRule netRule = getNetRule(position);
        // The rule pattern goes into the holder's number slot, which the shared ViewHolder uses
        // for every adapter.
        holder.numberView.setText(netRule.getRule());//设置需拦截的规则

        holder.ruleView.setText(netRule.getBlockedrule());//设置黑名单描述

        // lastupdate is epoch milliseconds stored as a string. Rules from the offline package have
        // none and show no time.
        holder.timeView.setText(netRule.getLastupdate() == null ? "" : NotificationHelper.formatTime(convertView.getContext(), Long.parseLong(netRule.getLastupdate()), false));//设置更新时间

		return convertView;
	}
}
