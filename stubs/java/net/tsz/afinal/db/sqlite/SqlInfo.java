/* Stand-in for afinal's SqlInfo (library not served by any registry): holds a built SQL statement
   whose "?" placeholders are bound by the caller. */
package net.tsz.afinal.db.sqlite;

/**
 * Holds only the SQL text, unlike afinal's SqlInfo, which also carries the bind arguments.
 */
public class SqlInfo {
    private final String sql;

    SqlInfo(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
