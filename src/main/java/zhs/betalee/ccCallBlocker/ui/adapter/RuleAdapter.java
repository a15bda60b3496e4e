/*
 * Lists local blocking rules. Each row shows the rule pattern, a fixed description chosen by its
 * type code, and its free-text description. Types 10, 12 and 14 each map to their own string
 * resource, and any other type gets a shared fallback string.
 */
package zhs.betalee.ccCallBlocker.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;

/**
 *
 * 规则列表适配器
 */
public final class RuleAdapter extends ListAdapterBase {

	public RuleAdapter(final Context context, final ArrayList<RuleModel> results) {
		super(context, results);
	}

	public RuleModel getRuleModel(int id) {
		return (RuleModel)super.items.get(id);
	}

	@Override
	public Object getItem(int id) {
		return getRuleModel(id);
	}

	/**
	 * 
	 * 标签的列表项实际上是RuleModel类
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.r, null);
			holder = new ViewHolder(convertView.findViewById(R.id.ai), convertView.findViewById(R.id.aj), convertView.findViewById(R.id.ak));
			convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
		}

		final RuleModel rule = getRuleModel(position);
        // The pattern goes into the number slot, the type description into the rule slot, and the
        // free text into the time slot.
        holder.numberView.setText(rule.getRule());
        //按规则类型显示描述
        switch (rule.getType()) {
            // Type 10 is the value AddressFormInbox saves for numbers added from the inbox.
            case 10:
                holder.ruleView.setText(R.string.a5);
                break;
            case 12:
                holder.ruleView.setText(R.string.ab);
                break;
            case 14:
                holder.ruleView.setText(R.string.x);
                break;
            default:
                holder.ruleView.setText(R.string.ag);
                break;
        }
        // A TextView's getText does not return null, so this branch runs on every call. A null
        // description therefore clears any text left from a recycled row.
        if(rule.getDescri()!=null || holder.timeView.getText()!=null)
        holder.timeView.setText(rule.getDescri());

		return convertView;
	}
}
