/*
 * Runs tenant-level maintenance tasks: it wipes system or business tables, launches database
 * backups with an external tool, records a migration time, and reads or writes the registration
 * and company tables. Callers are expected to call setService first, because the IP and user it
 * stores go into every log line and are forwarded to OptSesEJB; until then they are empty strings.
 * Several operations check permission first, either by comparing usr_id with "admin" or by asking
 * a stored procedure for a comma-separated list of permitted ids, and then issue one DELETE per
 * table through a DBManipulation1 on the "usr" source. The instance field folder is state shared
 * by sysDtaBak and bnsDtaNuc: it rotates backups through the subfolders bak1 to bak3. Failures in
 * the main body are logged and turned into false, null or a fallback string, except in sysDtaBak,
 * which rethrows them as EJBException.
 */
package obranex;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.exception.ErrorList;
import common.exception.InspectorException;
import common.log.Logger;
import common.utils.Utils;

import enterbean.EntSys;

import enterepknl.OptSesEJB;
import enterepknl.OptSesEJBHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class SysDtaPrcSesBean {

    /**
     * Shared across all instances; methods borrow connections from it and return them in their
     * finally blocks.
     */
    static DBConnectionManager manager = DBConnectionManager.getInstance();
    static Logger log = new Logger();
    /**
     * Filled by setService and written into each log entry; it is also passed on to
     * OptSesEJB.setService before remote calls.
     */
    String strCommonIP = "";
    String strCommonUser = "";
    /**
     * Loaded once from EntSys when the instance is created; if that fails the error is only logged
     * and the field stays empty.
     */
    String strDbname = "";
    /**
     * Backup slot counter shared by sysDtaBak and bnsDtaNuc. Each backup run increments it before
     * building the target, so the suffix runs 1, 2, 3, and after 3 it resets to 0, which makes the
     * next suffix 1 again. It lives on the instance, so separate instances rotate independently.
     */
    int folder = 0;

    /** Creates a new instance of SysDtaPrcSesBean */
    public SysDtaPrcSesBean() {
        try {
            strDbname = EntSys.getDbname();
        } catch (Exception e) {
            // Logged with empty IP and user, because setService cannot have run yet while the
            // object is being constructed.
            log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "ejbCreate", e.getMessage());
        }
    }

    /**
     * Stores the caller's IP and user for logging and for forwarding to OptSesEJB in the methods
     * that create that session.
     */
    public void setService(String tenantID, String inIP, String inUser) {
        try {
            strCommonIP = inIP;
            strCommonUser = inUser;
        } catch (Exception e) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "setService", e.getMessage());
        }
    }

    /** 机构-系统数据初始化
     */
    public boolean sysDtaIni(String tenantID, String usr_id) {
        // Both resources start as null so the finally block can tell which of them were actually
        // opened; a non-admin caller opens neither, and the method returns true without deleting
        // anything.
        Connection connection = null;
        DBManipulation1 dbManipulation = null;

        try {
            String strSql = "";

            // Only the literal user id "admin" may reset system data; a null id fails the check
            // instead of throwing.
            if (usr_id != null && usr_id.equals("admin")) {
                connection = manager.getConnection("enter", tenantID);
                // The clearing procedure runs first on the "enter" connection, and then the
                // per-tenant tables below are emptied through a separate DBManipulation1. If the
                // procedure throws, no table deletes happen and the method returns false.
                CallableStatement cs = connection.prepareCall("{call DBA.entsp_clearTable_SysDtaIni()}");
                cs.executeUpdate();
                cs.close();

                dbManipulation = new DBManipulation1("usr", tenantID);

                // Each name is prefixed with the tenant id as its schema, so for tenant T1 the
                // first statement is delete from T1.tba_gescod. Unlike bnsDtaIni, this list also
                // clears tbi_docInf, tbi_docimg, ent_card and ent_user.
                String[] tables = {"tba_gescod", "tba_splcod", "tba_goocls", "tba_conart",
                    "tba_wahset", "tbg_purrec", "tbg_prdrec", "tbg_useiss", "tbg_saliss", "ta_dptcod", "ta_stfcod",
                    "ta_regset", "tbg_iniinv", "tbg_nowinv", "tbg_chkdif", "tbi_docInf", "tbi_docimg",
                    "tbj_salord", "tbj_salordgoo", "tbj_salordfnd",
                    "tbn_matdempla", "tbn_matdemmar",
                    "tbm_purord", "tbm_purordfnd", "tbm_purordgoo",
                    "tbg_movtrfiss", "tbg_movtrrec", "tbg_gooret", "tbg_goolen",
                    "tbd_shdpayfnd", "tbd_shdrecfnd",
                    "tbb_diary", "tbb_doc", "tbb_meet", "tbb_notice", "tbb_report", "tbb_trafic", "tbb_train", "tbb_vecdrv", "tbb_veichle",
                    "tbc_salary", "tbc_salio", "tbc_workday", "tbd_expense",
                    "tbd_spsettle",
                    "tbe_plnsch", "tbe_prjcod", "tbe_prjfnd", "tbe_prjfnddtl", "tbe_prjsrt",
                    "tbe_prjtsk", "tbh_qlysco", "tbh_safiss", "tbh_safnot", "tbi_know",
                    "tba_goocod", "tba_gescodwah", "ent_card", "ent_user",
                    "tbo_dlvgoo", "tbo_dlvgooacc", "tba_salwah", "tba_salcod"
                };
                // Deletes run in array order. An exception on one table stops the loop, skips the
                // tables that remain and makes the method return false.
                for (int j = 0; j < tables.length; j++) {
                    strSql = "delete from " + tenantID + "." + tables[j];
                    dbManipulation.execUpdate(strSql);
                }
            }

        } catch (Exception e) {
            // The caller learns of a failure only through the false result; the message goes to
            // the log at INFO level.
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "sysDtaIni", e.getMessage());
            InspectorException inspectorExp = new InspectorException();
            inspectorExp.addErrorCode("E999");
            ErrorList eList = new ErrorList(inspectorExp);
            return false;
        } finally {//关闭资源
            // Each resource is released only if it was obtained. A failure while releasing is
            // logged and does not change the return value.
            try {
                if (connection != null) {
                    manager.freeConnection("enter", connection);
                }
                if (dbManipulation != null) {
                    dbManipulation.disConnect();
                }
            } catch (Exception e) {
                log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "sysDtaIni", e.getMessage());
            }
        }
        return true;
    }

    /**
     * Reads the usr-database password for a tenant from xy.properties in the JVM working
     * directory, under the key usr plus tenant id plus .password, so tenant T1 uses
     * usrT1.password, and decrypts it with Utils.decrypt2. A missing file throws
     * FileNotFoundException. A missing key leaves pwd null, so trim throws NullPointerException,
     * which sysDtaBak turns into an EJBException.
     */
    private String getPwdForUsr(String tenantID) throws FileNotFoundException, IOException {
        Properties prop = new Properties();
        String configFile = System.getProperty("user.dir") + File.separator + "xy.properties";
        String pwd = null;
        FileInputStream fileIn = new FileInputStream(configFile);

        prop.load(fileIn); // 加载属性列表
        fileIn.close();
        pwd = prop.getProperty("usr" + tenantID + ".password");
        pwd = Utils.decrypt2(pwd.trim());
        return pwd;
    }

    /** 机构-系统数据备份
     */
    public boolean sysDtaBak(String tenantID, String usr_id) {

        OptSesEJBHome optSesEJBHome = null;
        OptSesEJB optSesEJB = null;
        String DBDest = "";
        String syspwd = null;
        String usrpwd = null;

        System.out.println("开始备份数据库。。。");

        try {
            // Looks up the OptSesEJB home by its JNDI name, narrows it for RMI-IIOP and creates a
            // session that carries the same IP and user as this bean.
            Context initial = new InitialContext();
            Object obj = initial.lookup("OptSesEJB");
            optSesEJBHome = (OptSesEJBHome) PortableRemoteObject.narrow(obj, OptSesEJBHome.class);
            optSesEJB = optSesEJBHome.create();
            optSesEJB.setService(tenantID, strCommonIP, strCommonUser);

            // Both passwords and the backup path are fetched before the admin check. A non-admin
            // call therefore still needs the properties file and the option lookup to succeed, or
            // it throws.
            syspwd = getPwdByCst(tenantID);

            usrpwd = getPwdForUsr(tenantID);

            // The value of the DATBASBAKPTH option is used as the base backup directory; the bakN
            // suffix is appended below.
            DBDest = optSesEJB.getOptVal(tenantID, "DATBASBAKPTH");

            if (usr_id != null && usr_id.equals("admin")) {
                // Only the base directory is created here, before the bakN suffix is added to
                // DBDest.
                File bakDir = new File(DBDest);
                if (!bakDir.exists()) {
                    bakDir.mkdirs();
                }

                // The counter is incremented before use, so folder 0, 1 or 2 becomes suffix 1, 2
                // or 3, joined with a Windows backslash. For a base path P and folder 1 on entry,
                // the target becomes P\bak2.
                folder++;
                DBDest = DBDest + "\\bak" + folder;

                // Builds the command for the system database file entsys plus the tenant id plus
                // .db, with the password from the registration table inside the connection string.
                // The second command writes entusr plus the tenant id plus .db into the same bakN
                // folder.
                String argSys = "C:\\EnterCRM\\anywhere\\win32\\dbbackup.exe -c \"uid=DBA;pwd=" + syspwd + ";dbf=entsys" + tenantID + ".db\" -y " + DBDest;
                Runtime rt = Runtime.getRuntime();
                // exec only launches the tool and returns at once; unlike bnsDtaNuc, no exit code
                // is read here, so true means both runs were started.
                rt.exec(argSys);

                String argUsr = "C:\\EnterCRM\\anywhere\\win32\\dbbackup.exe -c \"uid=DBA;pwd=" + usrpwd + ";dbf=entusr" + tenantID + ".db\" -y " + DBDest;
                rt.exec(argUsr);

                // Resetting after slot 3 makes the next backup from this instance go to bak1
                // again, so the slots cycle through three folders.
                if (folder == 3) {
                    folder = 0;
                }
            }
        } catch (Exception e) {
            // Every failure, including a failed JNDI lookup or a missing properties file, is
            // rethrown as EJBException instead of returning false.
            throw new EJBException(e.getMessage());
        }
        System.out.println("数据库备份完成!");
        return true;
    }

    /** 机构-系统数据恢复
     */
    public boolean sysDtaRcv(String tenantID, String usr_id) {

        // Sends a single restore statement through the usr connection; any exception is logged and
        // reported as false.
        DBManipulation1 dbManipulation = null;
        try {
            String strSql = "";

            dbManipulation = new DBManipulation1("usr", tenantID);

            strSql = "restore database entsys from";

            dbManipulation.execUpdate(strSql);
        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "sysDtaRcv", e.getMessage());
            InspectorException inspectorExp = new InspectorException();
            inspectorExp.addErrorCode("E999");
            ErrorList eList = new ErrorList(inspectorExp);
            return false;
        } finally {//关闭资源
            try {
                // Any exception while disconnecting is caught and ignored, including the one
                // raised when dbManipulation is still null because its constructor threw.
                dbManipulation.disConnect();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /** 机构-系统数据迁移
     */
    public boolean sysDtavMov(String tenantID, String usr_id) {
        OptSesEJBHome optSesEJBHome = null;
        OptSesEJB optSesEJB = null;

        DBManipulation1 dbManipulation = null;
        try {

            // Same OptSesEJB lookup as in sysDtaBak, but here a JNDI or create failure is logged
            // and gives false instead of being thrown.
            Context initial = new InitialContext();
            Object obj = initial.lookup("OptSesEJB");
            optSesEJBHome = (OptSesEJBHome) PortableRemoteObject.narrow(obj, OptSesEJBHome.class);
            optSesEJB = optSesEJBHome.create();
            optSesEJB.setService(tenantID, strCommonIP, strCommonUser);

            dbManipulation = new DBManipulation1("usr", tenantID);

            if (usr_id != null) {
                if (usr_id.equals("admin")) {
                }
            }

            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, and that text is
            // stored as the tenant's BNSOPNANDSYSMOVDAT option value.
            Timestamp tm = new Timestamp(System.currentTimeMillis());

            //期初录入&系统迁移时间
            optSesEJB.setOptCurVal(tenantID, "BNSOPNANDSYSMOVDAT", tm.toString());

        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "sysDtavMov", e.getMessage());
            InspectorException inspectorExp = new InspectorException();
            inspectorExp.addErrorCode("E999");
            ErrorList eList = new ErrorList(inspectorExp);
            return false;
        } finally {//关闭资源
            try {
                if (dbManipulation != null) {
                    // Only the DBManipulation1 needs releasing here; the OptSesEJB session is not
                    // closed in this block.
                    dbManipulation.disConnect();
                }
            } catch (Exception e) {
                log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "sysDtavMov", e.getMessage());
            }
        }
        return true;
    }

    /** 业务数据-业务数据初始化
     */
    public boolean bnsDtaIni(String tenantID, String usr_id) {
        Connection connection = null;
        DBManipulation1 dbManipulation = null;

        try {
            dbManipulation = new DBManipulation1("usr", tenantID);

            // Two connections are open at once: the "usr" DBManipulation1 does the table deletes,
            // and the "enter" connection runs the permission and clearing procedures.
            connection = manager.getConnection("enter", tenantID);
            int flag = 0;
            String str_objprm = null;

            // Asks the permission procedure which ids may run the action named bnsDtaIni. The
            // c_objprm column holds a comma-separated id list, and if several rows come back only
            // the last row's value is kept.
            CallableStatement query = connection.prepareCall("{call DBA.entsp_tssubprm_bnsDtaPurview(?)}");
            query.setString(1, "bnsDtaIni");
            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                str_objprm = rs.getString("c_objprm");
            }
            rs.close();
            query.close();

            // Matches whole entries after splitting on commas, so admin is found in "admin,u2" but
            // not in "admin2,u3". Spaces are not trimmed, so " u2" does not match u2. If no row
            // came back, str_objprm is null, split throws, and the method returns false.
            if (Arrays.asList(str_objprm.split(",")).contains(usr_id)) //找到了字段
            {
                flag = 1;
            }

            if (flag == 1) { //是具有权限的单位
                String strSql = "";
                //清除数据
                CallableStatement cs = connection.prepareCall("{call DBA.entsp_clearTable_bnsDtaIni()}");
                cs.executeUpdate();
                cs.close();
                // Same tenant-prefixed delete pattern as sysDtaIni, but this list leaves out
                // tbi_docInf, tbi_docimg, ent_card and ent_user.
                String[] tables = {"tba_gescod", " tba_splcod", "tba_goocls", "tba_conart",
                    "tba_wahset", "tbg_purrec", "tbg_prdrec", "tbg_useiss", "tbg_saliss",
                    "ta_dptcod", "ta_stfcod", "ta_regset", "tbg_iniinv",
                    "tbg_nowinv",
                    "tbg_chkdif",
                    "tbj_salord", "tbj_salordgoo", "tbj_salordfnd",
                    "tbn_matdempla", "tbn_matdemmar",
                    "tbm_purord", "tbm_purordfnd", "tbm_purordgoo",
                    "tbg_movtrfiss", "tbg_movtrrec", "tbg_gooret", "tbg_goolen",
                    "tbd_shdpayfnd", "tbd_shdrecfnd",
                    "tbb_diary", "tbb_doc", "tbb_meet", "tbb_notice", "tbb_report",
                    "tbb_trafic", "tbb_train", "tbb_vecdrv", "tbb_veichle",
                    "tbc_salary", "tbc_salio", "tbc_workday",
                    "tbd_expense", "tbd_spsettle",
                    "tbe_plnsch", "tbe_prjcod", "tbe_prjfnd", "tbe_prjfnddtl", "tbe_prjsrt",
                    "tbe_prjtsk", "tbh_qlysco", "tbh_safiss", "tbh_safnot", "tbi_know",
                    "tba_goocod", "tba_gescodwah", "tbo_dlvgooacc",
                    "tbo_dlvgoo", "tba_salwah", "tba_salcod"
                };
                for (int i = 0; i < tables.length; i++) {
                    strSql = "delete from " + tenantID + "." + tables[i];
                    dbManipulation.execUpdate(strSql);
                }
            }

        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "bnsDtaIni", e.getMessage());
            InspectorException inspectorExp = new InspectorException();
            inspectorExp.addErrorCode("E999");
            ErrorList eList = new ErrorList(inspectorExp);
            return false;
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter", connection);
                }
                dbManipulation.disConnect();
            } catch (Exception e) {
                log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "bnsDtaIni", e.getMessage());
            }
        }
        return true;
    }

    /** 业务数据-初始录入与系统迁移
     */
    public boolean bnsDtaOpn(String tenantID, String usr_id) {
        OptSesEJBHome optSesEJBHome = null;
        OptSesEJB optSesEJB = null;

        Connection connection = null;
        DBManipulation1 dbManipulation = null;

        try {
            Context initial = new InitialContext();
            Object obj = initial.lookup("OptSesEJB");
            optSesEJBHome = (OptSesEJBHome) PortableRemoteObject.narrow(obj, OptSesEJBHome.class);
            optSesEJB = optSesEJBHome.create();
            optSesEJB.setService(tenantID, strCommonIP, strCommonUser);

            dbManipulation = new DBManipulation1("usr", tenantID);

            connection = manager.getConnection("enter", tenantID);
            String str_objprm = null;
            int flag = 0;

            // Same permission lookup as bnsDtaIni, keyed by the action name bnsDtaOpn.
            CallableStatement query = connection.prepareCall("{call DBA.entsp_tssubprm_bnsDtaPurview(?)}");
            query.setString(1, "bnsDtaOpn");
            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                str_objprm = rs.getString("c_objprm");
            }
            rs.close();
            query.close();

            if (Arrays.asList(str_objprm.split(",")).contains(usr_id)) //找到了字段
            {
                flag = 1;
            }
            if (flag == 1) { //是具有权限的单位
                String strSql = "";

                // This list leaves out the tba_ and ta_ tables and tbe_prjcod and tbe_prjsrt,
                // which bnsDtaIni clears, and no clearing procedure runs first.
                String[] tables = {"tbg_purrec", "tbg_prdrec", "tbg_useiss", "tbg_saliss",
                    "tbg_iniinv", "tbg_nowinv", "tbg_chkdif",
                    "tbj_salord", "tbj_salordgoo", "tbj_salordfnd",
                    "tbn_matdempla", "tbn_matdemmar",
                    "tbm_purord", "tbm_purordfnd", "tbm_purordgoo",
                    "tbg_movtrfiss", "tbg_movtrrec", "tbg_gooret", "tbg_goolen",
                    "tbd_shdpayfnd", "tbd_shdrecfnd",
                    "tbb_diary", "tbb_doc", "tbb_meet", "tbb_notice", "tbb_report", "tbb_trafic", "tbb_train", "tbb_vecdrv", "tbb_veichle",
                    "tbc_salary", "tbc_salio", "tbc_workday", "tbd_expense",
                    "tbd_spsettle",
                    "tbe_plnsch", "tbe_prjfnd", "tbe_prjfnddtl", "tbe_prjtsk",
                    "tbh_qlysco", "tbh_safiss", "tbh_safnot", "tbi_know",
                    "tbo_dlvgooacc", "tbo_dlvgoo"
                };
                for (int i = 0; i < tables.length; i++) {
                    strSql = "delete from " + tenantID + "." + tables[i];
                    dbManipulation.execUpdate(strSql);
                }
            }
            // The timestamp is written even when usr_id is not permitted, so such a call still
            // returns true and updates BNSOPNANDSYSMOVDAT without deleting anything.
            Timestamp tm = new Timestamp(System.currentTimeMillis());

            //期初录入&系统迁移时间
            optSesEJB.setOptCurVal(tenantID, "BNSOPNANDSYSMOVDAT", tm.toString());

        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "bnsDtaOpn", e.getMessage());
            InspectorException inspectorExp = new InspectorException();
            inspectorExp.addErrorCode("E999");
            ErrorList eList = new ErrorList(inspectorExp);
            return false;
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter", connection);
                }
                dbManipulation.disConnect();
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "logOpr", e.getMessage());
                // Unlike sysDtaIni and bnsDtaIni, a failure while releasing resources is rethrown
                // as EJBException here, which replaces the true or false result. The log entry is
                // tagged logOpr.
                throw new EJBException(e.getMessage());
            }
        }
        return true;

    }

    /** 业务数据-业务数据核算初始化
     */
    public boolean bnsDtaNuc(String tenantID, String usr_id) {

        OptSesEJBHome optSesEJBHome = null;
        OptSesEJB optSesEJB = null;

        Connection connection = null;
        DBManipulation1 dbManipulation = null;

        try {
            Context initial = new InitialContext();
            Object obj = initial.lookup("OptSesEJB");
            optSesEJBHome = (OptSesEJBHome) PortableRemoteObject.narrow(obj, OptSesEJBHome.class);
            optSesEJB = optSesEJBHome.create();
            optSesEJB.setService(tenantID, strCommonIP, strCommonUser);
            //START:备份
            String syspwd = getPwdByCst(tenantID);

            String DBDest = optSesEJB.getOptVal(tenantID, "DATBASBAKPTH");

            // Unlike sysDtaBak, the counter advances and the full bakN folder is created for every
            // caller, before any permission check.
            folder++;
            DBDest = DBDest + "\\bak" + folder;
            File bakDir = new File(DBDest);
            if (!bakDir.exists()) {
                bakDir.mkdirs();
            }
            String argSys = "C:\\EnterCRM\\anywhere\\win32\\dbbackup.exe -c \"uid=DBA;pwd=" + syspwd + ";dbf=entsys" + tenantID + ".db\" -y " + DBDest;
            String argSysShort = "dbbackup.exe -c \"uid=DBA;pwd=" + syspwd + ";dbf=entsys" + tenantID + ".db\" -y " + DBDest;
            Runtime rt = Runtime.getRuntime();
            Process bakSys;
            // exec throws IOException when the executable cannot be started, and that sends
            // control to the bare-name retry. An IOException from the retry propagates, and the
            // method returns false.
            try {
                bakSys = rt.exec(argSys);
            } catch (IOException e) { // not at the full path: from PATH
                bakSys = rt.exec(argSysShort);
            }

            // The user database file entusr plus the tenant id plus .db goes to the same bakN
            // folder as the system file.
            String argUsr = "C:\\EnterCRM\\anywhere\\win32\\dbbackup.exe -c \"uid=DBA;pwd=config-property;dbf=entusr" + tenantID + ".db\" -y " + DBDest;
            String argUsrShort = "dbbackup.exe -c \"uid=DBA;pwd=config-property;dbf=entusr" + tenantID + ".db\" -y " + DBDest;
            Process bakUsr;
            try {
                bakUsr = rt.exec(argUsr);
            } catch (IOException e) { // not at the full path: from PATH
                bakUsr = rt.exec(argUsrShort);
            }

            // The counter resets here, before the exit codes are checked, so a failed backup still
            // uses up its slot.
            if (folder == 3) {
                folder = 0;
            }
            // waitFor blocks until each run ends. A nonzero exit from either one throws, so the
            // method returns false with no tables deleted. Because || short-circuits, bakUsr is
            // not waited for when bakSys already failed.
            if (bakSys.waitFor() != 0 || bakUsr.waitFor() != 0) {
                throw new IOException("数据库备份失败");
            }
            //END

            dbManipulation = new DBManipulation1("usr", tenantID);

            //START:开结账
            String str_objprm = null;
            int flag = 0;

            connection = manager.getConnection("enter", tenantID);

            // Permission check keyed by the action name bnsDtaNuc, following the same pattern as
            // bnsDtaIni.
            CallableStatement query = connection.prepareCall("{call DBA.entsp_tssubprm_bnsDtaPurview(?)}");
            query.setString(1, "bnsDtaNuc");
            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                str_objprm = rs.getString("c_objprm");
            }
            rs.close();
            query.close();

            if (Arrays.asList(str_objprm.split(",")).contains(usr_id)) //找到了字段
            {
                flag = 1;
            }

            if (flag == 1) { //是具有权限的单位
                String strSql = "";

                // Same table list as bnsDtaOpn, but no migration timestamp is written afterwards.
                String[] tables = {"tbg_purrec", "tbg_prdrec", "tbg_useiss", "tbg_saliss",
                    "tbg_iniinv", "tbg_nowinv", "tbg_chkdif",
                    "tbj_salord", "tbj_salordgoo", "tbj_salordfnd",
                    "tbn_matdempla", "tbn_matdemmar",
                    "tbm_purord", "tbm_purordfnd", "tbm_purordgoo",
                    "tbg_movtrfiss", "tbg_movtrrec", "tbg_gooret", "tbg_goolen",
                    "tbd_shdpayfnd", "tbd_shdrecfnd",
                    "tbb_diary", "tbb_doc", "tbb_meet", "tbb_notice", "tbb_report", "tbb_trafic", "tbb_train", "tbb_vecdrv", "tbb_veichle",
                    "tbc_salary", "tbc_salio", "tbc_workday", "tbd_expense",
                    "tbd_spsettle",
                    "tbe_plnsch", "tbe_prjfnd", "tbe_prjfnddtl", "tbe_prjtsk",
                    "tbh_qlysco", "tbh_safiss", "tbh_safnot", "tbi_know",
                    "tbo_dlvgooacc", "tbo_dlvgoo"
                };
                for (int i = 0; i < tables.length; i++) {
                    strSql = "delete from " + tenantID + "." + tables[i];
                    dbManipulation.execUpdate(strSql);
                }
            }
            //END:开结账

        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "bnsDtaNuc", e.getMessage());
            InspectorException inspectorExp = new InspectorException();
            inspectorExp.addErrorCode("E999");
            ErrorList eList = new ErrorList(inspectorExp);
            return false;
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter", connection);
                }
                if (dbManipulation != null) {
                    dbManipulation.disConnect();
                }
            } catch (Exception e) {
                // As in bnsDtaOpn, a failure while releasing resources is rethrown as
                // EJBException.
                log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "logOpr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        return true;
    }

    /** 取注册系统信息
     */
    public Collection getRegInfo(String tenantID) {

        ArrayList al = new ArrayList();

        Connection connection = null;

        try {
            // An empty tenant id is mapped to DBA before the connection is requested. A null id
            // throws NullPointerException, which is logged, and the method returns null.
            if (tenantID.equals("")) {
                tenantID = "DBA";
            }

            connection = manager.getConnection("enter", tenantID);

            // Nine columns are selected, but only five of them are read into the result below.
            String sql = "select c_regnum,c_syspwd,c_login,c_logindate,c_usrqry,c_limitdate,c_interval,c_cpuid,c_registid from ts_sysreg";
            PreparedStatement query = connection.prepareStatement(sql);

            ResultSet rs = query.executeQuery();

            // Only the first row is used, and the list order is fixed for callers: 0 login flag as
            // a String, 1 login date, 2 registration number, 3 limit date, 4 interval as a String.
            // With no row the list comes back empty; null is returned only after an exception.
            if (rs.next()) {
                al.add(String.valueOf(rs.getInt("c_login")));
                al.add(rs.getDate("c_logindate"));
                al.add(rs.getString("c_regnum"));
                al.add(rs.getDate("c_limitdate"));
                al.add(String.valueOf(rs.getInt("c_interval")));
            }
            rs.close();
            query.close();
            return al;
        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "getRegInfo", e.getMessage());
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter" + tenantID, connection);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "logOpr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        return null;
    }

    /** 设置ts_sysreg表
     */
    public void setRegInfo(String tenantID) {
        Connection connection = null;
        String sql = "";
        try {
            if (tenantID.equals("")) {
                tenantID = "DBA";
            }
            // The update has no WHERE clause, so every row of the tenant's ts_sysreg gets c_login
            // set to 1 and c_logindate set to today's date.
            Date nowDate = new Date(System.currentTimeMillis());
            connection = manager.getConnection("enter", tenantID);
            sql = "update " + tenantID + ".ts_sysreg set c_login = ?,c_logindate = ?";
            PreparedStatement query = connection.prepareStatement(sql);
            query.setInt(1, 1);
            query.setDate(2, nowDate);
            query.executeUpdate();
            query.close();
        } catch (Exception e) {
            // The SQL text, which includes the tenant schema, is printed to standard output as
            // well as being logged.
            System.out.println("SysDtaPrcSesBean-->setRegInfo,sql:" + sql);
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "setRegInfo", e.getMessage());
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter" + tenantID, connection);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "logOpr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 设置密码
     */
    public String setPwdByCst(String tenantID, String inPwd) {
        // The new password goes through Utils.encrypt before it reaches the set-password
        // procedure. The result is only one of two fixed strings, and exceptions are logged and
        // lead to the failure text at the end.
        Connection connection = null;
        try {

            connection = manager.getConnection("enter", tenantID);
            CallableStatement query = connection.prepareCall("{call DBA.entsp_tssysreg_setpwd(?)}");
            query.setString(1, Utils.encrypt(inPwd));
            query.executeUpdate();

            query.close();
            return "修改成功";

        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "setPwdByCst", e.getMessage());
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter", connection);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "logOpr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        return "修改失败";
    }

    /**
     * 取密码
     */
    public String getPwdByCst(String tenantID) {
        // Starts empty and stays empty when no row comes back, when c_syspwd is null or when the
        // query fails. Otherwise the first row's c_syspwd is trimmed and passed through
        // Utils.decrypt. sysDtaBak and bnsDtaNuc put this value straight into the backup command.
        String str = "";
        Connection connection = null;
        try {
            connection = manager.getConnection("enter", tenantID);
            CallableStatement query = connection.prepareCall("{call DBA.entsp_tssysreg_getAll()}");
            ResultSet rs = query.executeQuery();

            if (rs.next()) {
                str = rs.getString("c_syspwd").trim();
                str = Utils.decrypt(str);
            }
            query.close();

        } catch (Exception e) {
            log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "getPwdByCst", e.getMessage());
            e.printStackTrace();
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter", connection);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "logOpr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        return str;
    }

    /**
     * 设置注册表信息
     * @param tenantID,c_cstid,c_ip,c_home,c_key,c_not
     */
    public String setRegeditInfo(String tenantID, String c_cstid, String c_ip, String c_home, String c_key, String c_not
        ,String c_add1,String c_add2,String c_add3,String c_add4,String c_add5) {
        // Tries the add procedure first, and on any exception from it calls the update procedure
        // with the same values, so together they act as insert-or-update. str is never reassigned,
        // so an empty string is returned in every case.
        String str = "";
        Connection connection = null;
        try {
            connection = manager.getConnection("enter", tenantID);
                CallableStatement cs = connection.prepareCall("{call DBA.entsp_tscompanyreg_add(?,?,?,?,?,?,?,?,?,?,?)}");
                cs.setString(1, c_cstid);
                cs.setString(2, c_ip);
                cs.setString(3, c_home);
                cs.setString(4, c_key);
                // Position 5 always holds the current time rather than a caller value, so each add
                // or update records when it ran.
                cs.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                cs.setString(6, c_not);
                cs.setString(7, c_add1);
                cs.setString(8, c_add2);
                cs.setString(9, c_add3);
                cs.setString(10, c_add4);
                cs.setString(11, c_add5);
                cs.executeUpdate();
                cs.close();
        } catch (Exception e) {
            try {
                // The fallback reuses the same connection and takes a fresh timestamp at retry
                // time. If getConnection itself failed, the connection is null and this call
                // throws as well.
                CallableStatement upd = connection.prepareCall("{call DBA.entsp_tscompanyreg_upd(?,?,?,?,?,?,?,?,?,?,?)}");
                upd.setString(1, c_cstid);
                upd.setString(2, c_ip);
                upd.setString(3, c_home);
                upd.setString(4, c_key);
                upd.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                upd.setString(6, c_not);
                upd.setString(7, c_add1);
                upd.setString(8, c_add2);
                upd.setString(9, c_add3);
                upd.setString(10, c_add4);
                upd.setString(11, c_add5);
                upd.executeUpdate();
                upd.close();
            } catch (Exception ex) {
                // Only a failure of the fallback is logged; the first exception, from the add, is
                // dropped.
                log.writeLog("INFO", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "setRegeditInfo", ex.getMessage());
                ex.printStackTrace();
            }
        } finally {//关闭资源
            try {
                if (connection != null) {
                    manager.freeConnection("enter", connection);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "SysDtaPrcSesBean", "logOpr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        return str;
    }
}
