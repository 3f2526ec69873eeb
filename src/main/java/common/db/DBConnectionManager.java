package common.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Hands out connections to a tenant's database for the pools named in db.properties
 * (enter: system tables, usr: business tables).
 */
public class DBConnectionManager {

    private static DBConnectionManager instance;
    private final Properties settings = new Properties();

    private DBConnectionManager() throws IOException {
        try (InputStream in = DBConnectionManager.class.getResourceAsStream("/db.properties")) {
            settings.load(in);
        }
    }

    public static synchronized DBConnectionManager getInstance() {
        if (instance == null) {
            try {
                instance = new DBConnectionManager();
            } catch (IOException e) {
                throw new IllegalStateException("db.properties: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    public String getSetting(String key) {
        return settings.getProperty(key);
    }

    /** Opens a connection of pool {@code name} to the database of {@code tenantID}. */
    public Connection getConnection(String name, String tenantID) throws SQLException {
        return DriverManager.getConnection(settings.getProperty(name + ".url") + tenantID,
                settings.getProperty(name + ".user"), settings.getProperty(name + ".password"));
    }

    /** Releases a connection; callers name its pool either alone or followed by the tenant ID. */
    public void freeConnection(String name, Connection con) throws SQLException {
        con.close();
    }
}
