package obranex;

import common.db.DBConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Sets up and reads the tenants' databases for the tests (sql/setup.sh creates them). */
final class TestDb {

    static void exec(String tenantID, String... sqls) throws SQLException {
        try (Connection con = DBConnectionManager.getInstance().getConnection("enter", tenantID);
             Statement stmt = con.createStatement()) {
            for (String sql : sqls) {
                stmt.executeUpdate(sql);
            }
        }
    }

    static String value(String tenantID, String sql) throws SQLException {
        try (Connection con = DBConnectionManager.getInstance().getConnection("enter", tenantID);
             Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static int count(String tenantID, String table) throws SQLException {
        return Integer.parseInt(value(tenantID, "select count(*) from " + table));
    }

    /** Waits up to ten seconds for a file that a process started by a bean writes. */
    static boolean appears(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        return file.exists();
    }
}
