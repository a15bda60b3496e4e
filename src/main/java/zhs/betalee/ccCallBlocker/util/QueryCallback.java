package zhs.betalee.ccCallBlocker.util;

import c.b.BP;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.androideventbus.bean.DelOverTimeOrderModel;
import zhs.betalee.ccCallBlocker.androideventbus.bean.SetButtonGoneOrderModel;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;

/**
 * The answer to one order's status query. Types: 1 paid, 2 expired.
 */
public class QueryCallback implements BP.QueryListener {

    private final OrderQuerier querier;
    private final OrderModel order;

    public QueryCallback(OrderQuerier querier, OrderModel order) {
        this.querier = querier;
        this.order = order;
    }

    /**
     * An expired order is offered for deletion; an order newly answered paid becomes type 1, and
     * one stored as paid that billing answers unpaid becomes type 0 and is saved again.
     */
    @Override
    public void succeed(String status) {
        if (order.getType() == 2) {
            EventBus.getDefault().post(new DelOverTimeOrderModel(order));
        } else if (BP.PAID.equals(status)) {
            if (order.getType() != 1) {
                order.setType(1);
                EventBus.getDefault().post(new SetButtonGoneOrderModel(order));
            }
        } else if (order.getType() == 1) {
            order.setType(0);
            EventBus.getDefault().post(order);
        }
        querier.onAnswer();
    }

    @Override
    public void fail(int code, String reason) {
        querier.onAnswer();
    }
}
