package zhs.betalee.ccCallBlocker.androideventbus.bean;

import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;

public class SetButtonGoneOrderModel extends OrderModel {

    /**
     * Copies the id (so the database finds the row), orderid, type, order_descri and timestamp. A null orderModel throws
     * NullPointerException.
     */
    public SetButtonGoneOrderModel(OrderModel orderModel) {
        setId(orderModel.getId());
        orderid = orderModel.getOrderid();
        type = orderModel.getType();
        order_descri = orderModel.getOrder_descri();
        timestamp = orderModel.getTimestamp();
    }
}
