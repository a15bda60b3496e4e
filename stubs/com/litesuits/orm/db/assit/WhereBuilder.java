// Stand-in for LiteOrm's WhereBuilder (LiteOrm is not served): a WHERE clause whose values are bind arguments.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
    private final Class<?> tableClass;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    public WhereBuilder(Class<?> tableClass) {
        this.tableClass = tableClass;
    }

    public WhereBuilder equals(String column, Object value) {
        where.append(column).append("=?");
        args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    WhereBuilder and() {
        where.append(" AND ");
        return this;
    }

    public Class<?> getTableClass() {
        return tableClass;
    }

    /** The clause without "WHERE", or null when empty. */
    public String createWhereString() {
        return where.length() == 0 ? null : where.toString();
    }

    public String[] transToStringArray() {
        return args.toArray(new String[0]);
    }
}
