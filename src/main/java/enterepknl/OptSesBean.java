/*
 * Reads and updates one option value in a tenant's ts_option table. Each call opens its own
 * enter-pool connection and releases it in a finally block. A failure is logged with the IP and
 * user stored by setService, then rethrown as an EJBException that carries only the message.
 */
package enterepknl;

import common.db.DBConnectionManager;
import common.log.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.EJBException;

/** The options session bean: reads and writes c_optval of ts_option in the tenant's database. */
public class OptSesBean implements OptSesEJB {

    /**
     * Fetched when the class loads, so a missing db.properties makes class initialization fail
     * with IllegalStateException.
     */
    static DBConnectionManager manager = DBConnectionManager.getInstance();
    static Logger log = new Logger();
    String strCommonIP = "";
    String strCommonUser = "";

    /**
     * Only the IP and user are kept, for log lines; tenantID is not stored, because each call
     * passes its own.
     */
    public void setService(String tenantID, String inIP, String inUser) {
        strCommonIP = inIP;
        strCommonUser = inUser;
    }

    public String getOptVal(String tenantID, String optCod) {
        Connection connection = null;
        try {
            connection = manager.getConnection("enter", tenantID);
            PreparedStatement query = connection.prepareStatement("select c_optval from ts_option where c_optcod = ?");
            query.setString(1, optCod);
            ResultSet rs = query.executeQuery();
            // An unknown code gives null; if the code occurs more than once, only the first row
            // read is returned.
            String optVal = rs.next() ? rs.getString("c_optval") : null;
            rs.close();
            query.close();
            return optVal;
        } catch (Exception e) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "OptSesBean", "getOptVal", e.getMessage());
            throw new EJBException(e.getMessage());
        } finally {
            free(connection);
        }
    }

    public void setOptCurVal(String tenantID, String optCod, String optVal) {
        Connection connection = null;
        try {
            connection = manager.getConnection("enter", tenantID);
            PreparedStatement query = connection.prepareStatement("update ts_option set c_optval = ? where c_optcod = ?");
            query.setString(1, optVal);
            query.setString(2, optCod);
            // An unknown code updates no rows and raises no error.
            query.executeUpdate();
            query.close();
        } catch (Exception e) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "OptSesBean", "setOptCurVal", e.getMessage());
            throw new EJBException(e.getMessage());
        } finally {
            free(connection);
        }
    }

    /**
     * Release errors are logged, not thrown, so they cannot replace the caller's result or its
     * exception.
     */
    private void free(Connection connection) {
        try {
            if (connection != null) {
                manager.freeConnection("enter", connection);
            }
        } catch (Exception e) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "OptSesBean", "free", e.getMessage());
        }
    }
}
