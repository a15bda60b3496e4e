package zhs.betalee.ccCallBlocker.ui.phone;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;

// Type of an order list, used when reading orders back from order.json.
final class OrderListTypeToken extends TypeToken<ArrayList<OrderModel>> {
    final PurchaseActivity activity;

    OrderListTypeToken(PurchaseActivity activity) {
        this.activity = activity;
    }
}
