// Replacement of xUtils 3 written for this project: a WHERE clause with its values as bind arguments.
package org.xutils.db.sqlite;

public class WhereBuilder {

    private final String sql;
    private final Object[] args;

    private WhereBuilder(String sql, Object[] args) {
        this.sql = sql;
        this.args = args;
    }

    /**
     * Every operator gets one ? bound to value, whereas xUtils expands "in" and "between" lists.
     */
    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder("\"" + columnName + "\" " + op + " ?", new Object[]{value});
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args;
    }
}
