// Stand-in for LiteOrm's QueryBuilder (LiteOrm is not served): equality conditions joined by AND, ascending order.
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {
    private final Class<T> queryClass;
    private final WhereBuilder whereBuilder;
    private final StringBuilder order = new StringBuilder();

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
        this.whereBuilder = new WhereBuilder(queryClass);
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        whereBuilder.equals(column, value);
        return this;
    }

    public QueryBuilder<T> whereAppendAnd() {
        whereBuilder.and();
        return this;
    }

    public QueryBuilder<T> appendOrderAscBy(String column) {
        order.append(order.length() == 0 ? "" : ", ").append(column).append(" ASC");
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }

    /** The ORDER BY terms, or null when none. */
    public String getOrder() {
        return order.length() == 0 ? null : order.toString();
    }
}
