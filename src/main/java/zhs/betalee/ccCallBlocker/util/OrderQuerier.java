package zhs.betalee.ccCallBlocker.util;

import android.app.Activity;

import c.b.BP;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.bus.event.HideDialogEvent;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;

/**
 * Asks the billing service about orders and hides the progress dialog once every answer is in.
 */
public class OrderQuerier {

    private int pending;

    public void queryOrders(Activity activity, ArrayList<OrderModel> orders) {
        pending = orders.size();
        if (pending == 0) {
            EventBus.getDefault().post(new HideDialogEvent());
        }
        for (OrderModel order : orders) {
            BP.query(order.getOrderid(), new QueryCallback(this, order));
        }
    }

    /**
     * Called by QueryCallback for each answer, on the main thread.
     */
    void onAnswer() {
        if (--pending <= 0) {
            EventBus.getDefault().post(new HideDialogEvent());
        }
    }
}
