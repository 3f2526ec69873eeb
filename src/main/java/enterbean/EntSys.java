/*
 * Gives the system database's name, the dbname entry of db.properties.
 */
package enterbean;

import common.db.DBConnectionManager;

/** The system database. */
public class EntSys {

    public static String getDbname() {
        return DBConnectionManager.getInstance().getSetting("dbname");
    }
}
