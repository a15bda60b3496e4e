/*
 * Persists one order record in the cccallorder table: an id, a numeric type, a description and a
 * timestamp kept as text. The blocking service saves exact instances of this class that arrive on
 * the event bus.
 */
package zhs.betalee.ccCallBlocker.liteorm.model;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

@Table("cccallorder")
public class OrderModel extends BaseModel {

    /**
     * The annotations use the constants declared at the end of the class; because those are
     * compile-time constants, they can be referenced before their declaration.
     */
    @Column(ORDER_ID)
    protected String orderid;
    @Column(ORDER_TYPE)
    protected int type;
    /**
     * The field is named order_descri, but its column is named description.
     */
    @Column(ORDER_DESCRI)
    protected String order_descri;
    /**
     * Kept as a String, unlike the long timestamp of blocked-call records, so its format is
     * whatever the caller supplies.
     */
    @Column(TIMESTAMP)
    protected String timestamp;

    public OrderModel() {
    }

    public OrderModel(String orderid, int type, String descri, String timestamp) {
        this.orderid = orderid;
        this.type = type;
        this.order_descri = descri;
        this.timestamp = timestamp;
    }

    public String getOrder_descri() {
        return order_descri;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public void setOrder_descri(String order_descri) {
        this.order_descri = order_descri;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static final String ORDER_ID = "orderid";
    public static final String ORDER_TYPE = "type";
    public static final String ORDER_DESCRI = "description";
    public static final String TIMESTAMP = "timestamp";

}
