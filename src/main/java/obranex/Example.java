package obranex;

import common.db.DBConnectionManager;

import enterbean.EntSys;

import enterepknl.OptSesBean;
import enterepknl.OptSesEJBHome;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.mariadb.jdbc.MariaDbDataSource;

/** Does the EJB container's part: binds what the beans look up, creates the beans and calls them. */
public class Example {

    /** Binds java:/entsys (DataSource of the system database) and OptSesEJB (home of the options bean). */
    public static void deploy() throws Exception {
        DBConnectionManager manager = DBConnectionManager.getInstance();
        MariaDbDataSource entSys = new MariaDbDataSource(manager.getSetting("enter.url") + EntSys.getDbname());
        entSys.setUser(manager.getSetting("enter.user"));
        entSys.setPassword(manager.getSetting("enter.password"));
        OptSesEJBHome optSesEJBHome = OptSesBean::new;

        Context context = new InitialContext();
        context.rebind("java:/entsys", entSys);
        context.rebind("OptSesEJB", optSesEJBHome);
    }

    public static void main(String[] args) throws Exception {
        deploy();
        TrkPrtSesBean trkPrtSesBean = new TrkPrtSesBean();
        trkPrtSesBean.setSessionContext(null);
        trkPrtSesBean.setService("", "localhost", "admin");
        SysDtaPrcSesBean sysDtaPrcSesBean = new SysDtaPrcSesBean();
        sysDtaPrcSesBean.setService("", "localhost", "admin");

        System.out.println(trkPrtSesBean.getAllTktPrtSet().asXML());
        System.out.println(sysDtaPrcSesBean.getRegInfo(""));
    }
}
