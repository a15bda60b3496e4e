/*
 * Follows one payment through its listener calls: orderId builds an unpaid order stamped with the
 * current milliseconds and posts it on the EventBus; succeed passes that order to OrderQuerier,
 * whose answers end in a HideDialogEvent; fail hides the dialog and toasts the reason. The order
 * field links the calls, so succeed relies on orderId having come first.
 */
package zhs.betalee.ccCallBlocker.util;

import android.app.Activity;
import android.widget.Toast;

import c.b.BP;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.bus.event.HideDialogEvent;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;

/**
 * The answer to a payment: stores the new order (type 0, not yet paid) under this device's
 * description, and after a payment asks for its status.
 */
public class PayCallback implements BP.PayListener {

    private final OrderQuerier querier;
    private final Activity activity;
    private final String description;
    private OrderModel order;

    public PayCallback(OrderQuerier querier, Activity activity, String description) {
        this.querier = querier;
        this.activity = activity;
        this.description = description;
    }

    @Override
    public void orderId(String orderId) {
        order = new OrderModel(orderId, 0, description, String.valueOf(System.currentTimeMillis()));
        EventBus.getDefault().post(order);
    }

    @Override
    public void succeed() {
        ArrayList<OrderModel> orders = new ArrayList<OrderModel>();
        // Without an earlier orderId the list stays empty, and queryOrders then posts
        // HideDialogEvent at once.
        if (order != null) {
            orders.add(order);
        }
        querier.queryOrders(activity, orders);
    }

    @Override
    public void fail(int code, String reason) {
        EventBus.getDefault().post(new HideDialogEvent());
        Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
    }
}
