/*
 * On a click, one DelOrderModel event per listed order is posted on the default EventBus, so the
 * removal happens wherever that event is subscribed.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.androideventbus.bean.DelOrderModel;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;

// Confirms the deletion of the expired orders: each goes to the screen's "delete order" subscriber.
final class DeleteOverTimeListener implements DialogInterface.OnClickListener {
    final PurchaseActivity activity;
    final ArrayList<OrderModel> orders;

    DeleteOverTimeListener(PurchaseActivity activity, ArrayList<OrderModel> orders) {
        this.activity = activity;
        this.orders = orders;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pressed button is not checked, and an empty list posts nothing.
        for (OrderModel order : orders) {
            EventBus.getDefault().post(new DelOrderModel(order));
        }
    }
}
