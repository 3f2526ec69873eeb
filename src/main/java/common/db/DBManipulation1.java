/*
 * Opens one connection from the named pool for the tenant when constructed; execUpdate reuses it
 * for each statement and closes only its Statement, and disConnect hands the connection back to
 * the manager, so disConnect must be called last.
 */
package common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Runs statements on one connection of a pool to a tenant's database. */
public class DBManipulation1 {

    private final String pool;
    private final Connection connection;

    public DBManipulation1(String pool, String tenantID) throws SQLException {
        this.pool = pool;
        this.connection = DBConnectionManager.getInstance().getConnection(pool, tenantID);
    }

    public int execUpdate(String sql) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // Returns the number of rows the statement changed.
            return stmt.executeUpdate(sql);
        }
    }

    public void disConnect() throws SQLException {
        DBConnectionManager.getInstance().freeConnection(pool, connection);
    }
}
