/*
 * Reads and updates ticket print settings through stored procedures in the DBA schema and returns
 * them as dom4j documents or a plain list. setSessionContext must run first, because it looks up
 * the DataSource that every data method draws its connection from. setService stores the caller's
 * IP and user, which go into every later log entry. Each data method opens its own connection,
 * calls one procedure, copies the result, and closes the statement and connection in finally. Any
 * failure is logged and rethrown as an EJBException.
 */
package obranex;

import common.log.Logger;

import entlib.bas.expHad;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class TrkPrtSesBean {
SessionContext sessionContext;
Logger log=new Logger();
/**
 * Stays null until setSessionContext succeeds, so a data method called earlier fails on
 * getConnection and the failure surfaces as an EJBException.
 */
DataSource entSys=null;
/**
 * Empty until setService runs; this and the user field are passed to every log call.
 */
String strCommonIP="";
String strCommonUser="";
expHad expHad=new expHad();

public void setSessionContext(SessionContext ctx) {
  sessionContext = ctx;
  try {
    Context initial = new InitialContext();
    entSys = (DataSource) initial.lookup("java:/entsys");
  }
  catch (Exception e) {
    String errInfo=expHad.expHad(3,"---初始化实体Bean出错---"+e.getMessage());
    log.writeLog("INFO",strCommonIP,strCommonUser,"TrkPrtSesBean", "setSessionContext", errInfo);
    // A failed lookup aborts setup, leaving the context stored but the DataSource null.
    throw new EJBException(errInfo);
  }
}
//-----------获取所有纸带设置实体(返回DOM对象)
public Document getAllTktPrtSet() {
 java.sql.Connection con=null;//..need close
 CallableStatement stmt=null;
    try {
      ResultSet rs=null;
      con = entSys.getConnection();
      // Takes no arguments and returns every settings row.
      stmt = con.prepareCall("{call DBA.entsp_tstktprtset_findAll()}");
      rs = stmt.executeQuery();

      Document doc=DocumentHelper.createDocument();
      org.dom4j.Element rootEle=doc.addElement("ent");

      org.dom4j.Element eleSon=null;

        // Adds one row element per result row, with children tktnum, tktnam, tktrow and nstmrk;
        // tktmod and rowcol are not copied here. A NULL string column makes trim throw, which is
        // logged and rethrown.
        while(rs.next()){
          eleSon=rootEle.addElement("row");
          eleSon.addElement("tktnum").addText(rs.getString("c_tktnum").trim());
          eleSon.addElement("tktnam").addText(rs.getString("c_tktnam").trim());
          // getInt reads SQL NULL as 0, so a row count of 12 becomes the text "12" and a missing
          // one becomes "0".
          eleSon.addElement("tktrow").addText(String.valueOf(rs.getInt("c_tktrow")));
          eleSon.addElement("nstmrk").addText(rs.getString("c_nstmrk").trim());
        }
        rs.close();
      // With no rows the result is just an empty ent root.
      return doc;
    }
    catch (Exception e) {
      String errInfo=expHad.expHad(3,e.getMessage());
      log.writeLog("INFO",strCommonIP,strCommonUser,"TrkPrtSesBean", "getAllTktPrtSet", errInfo);
      throw new EJBException(errInfo);
    }
    finally{
      try {
        // The statement and the connection are closed on both the success and the failure path. A
        // failure to close is also reported as an EJBException.
        if (stmt != null)
          stmt.close();
        if (con != null)
          con.close();
      }
      catch (Exception e) {
        log.writeLog("ERROR",strCommonIP,strCommonUser,"TrkPrtSesBean", "getAllTktPrtSet", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
}
//------------------------更新单元实体的方法(单元名称,单元行数,票据模式,换纸标记,分栏)-------------------------------
 public void updOneTktPrtSet(String tktnum,
                   String tktnam,
                   String tktrow,
                   String tktmod,
                   String nstmrk,
                   String rowcol) {
    java.sql.Connection con=null;//..need close
    CallableStatement stmt=null;
    try {
      con = entSys.getConnection();
      // The six values are bound by position in argument order, so the procedure's parameter order
      // must match.
      stmt = con.prepareCall("{call DBA.entsp_tstktprtset_update(?,?,?,?,?,?)}");
      stmt.setString(1,tktnum);
      stmt.setString(2,tktnam);
      // tktrow must hold an integer once trimmed, so " 40 " binds 40. Non-numeric or null input
      // throws before the update runs and is rethrown as an EJBException.
      stmt.setInt(3,Integer.parseInt(tktrow.trim()));
      stmt.setString(4,tktmod);
      stmt.setString(5,nstmrk);
      stmt.setString(6,rowcol);
      stmt.executeUpdate();
      stmt.close();
    }
    catch (Exception e) {
      String errInfo=expHad.expHad(3,e.getMessage());
      log.writeLog("INFO",strCommonIP,strCommonUser,"TrkPrtSesBean", "updOneTktPrtSet", errInfo);
      throw new EJBException(errInfo);
    }
    finally{
      try {
        if (stmt != null)
          stmt.close();
        if (con != null)
          con.close();
      }
      catch (Exception e) {
        log.writeLog("ERROR",strCommonIP,strCommonUser,"TrkPrtSesBean", "updOneTktPrtSet", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
 }
//-----------获取单个纸带设置实体（返回DOM对象，主键 tktnum）
public Document getOneTktPrtSet(String tktnum) {
 java.sql.Connection con=null;//..need close
 CallableStatement stmt=null;
    try {
      Document doc=DocumentHelper.createDocument();
      org.dom4j.Element rootEle=doc.addElement("ent");
      // The row element is created before the query, so an unknown key still returns ent with one
      // empty row rather than a bare root.
      org.dom4j.Element eleSon=rootEle.addElement("row");

      ResultSet rs=null;
      con = entSys.getConnection();
      stmt = con.prepareCall("{call DBA.entsp_tstktprtset_findByPrimaryKey(?)}");
      // The key is trimmed before binding, so "A01 " matches "A01"; a null key throws and is
      // rethrown as an EJBException.
      stmt.setString(1,tktnum.trim());
      rs = stmt.executeQuery();

      // Only the first matching row is read; unlike the all-rows method, this result includes
      // tktmod and rowcol.
      if(rs.next()){
         eleSon.addElement("tktnam").addText(rs.getString("c_tktnam").trim());
         eleSon.addElement("tktrow").addText(String.valueOf(rs.getInt("c_tktrow")));
         eleSon.addElement("tktmod").addText(rs.getString("c_tktmod").trim());
         eleSon.addElement("nstmrk").addText(rs.getString("c_nstmrk").trim());
         eleSon.addElement("rowcol").addText(rs.getString("c_rowcol").trim());
      }
      rs.close();
      return doc;
    }
    catch (Exception e) {
      String errInfo=expHad.expHad(3,e.getMessage());
      log.writeLog("INFO",strCommonIP,strCommonUser,"TrkPrtSesBean", "getOneTktPrtSet", errInfo);
      throw new EJBException(errInfo);
    }
    finally{
      try {
        if (stmt != null)
          stmt.close();
        if (con != null)
          con.close();
      }
      catch (Exception e) {
        log.writeLog("ERROR",strCommonIP,strCommonUser,"TrkPrtSesBean", "getOneTktPrtSet", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
}
//-----------获取单个纸带设置实体(返回列向量，不转换成DOM，主键 tktnum)
public Collection getOneTktPrtSetForCol(String tktnum) {
 java.sql.Connection con=null;//..need close
 CallableStatement stmt=null;
    try {
      // Holds five strings in fixed order: name, row count, mode, nstmrk, rowcol. It stays empty
      // when the key has no match, so callers must check the size before indexing by position.
      Vector col= new Vector();
      ResultSet rs=null;
      con = entSys.getConnection();
      stmt = con.prepareCall("{call DBA.entsp_tstktprtset_findByPrimaryKey(?)}");
      stmt.setString(1,tktnum.trim());
      rs = stmt.executeQuery();

      if(rs.next()){
        col.add(rs.getString("c_tktnam").trim());
        col.add(String.valueOf(rs.getInt("c_tktrow")));
        col.add(rs.getString("c_tktmod").trim());
        col.add(rs.getString("c_nstmrk").trim());
        col.add(rs.getString("c_rowcol").trim());
      }
      rs.close();
      return col;
    }
    catch (Exception e) {
      String errInfo=expHad.expHad(3,e.getMessage());
      log.writeLog("INFO",strCommonIP,strCommonUser,"TrkPrtSesBean", "getOneTktPrtSetForCol", errInfo);
      throw new EJBException(errInfo);
    }
    finally{
      try {
        if (stmt != null)
          stmt.close();
        if (con != null)
          con.close();
      }
      catch (Exception e) {
        log.writeLog("ERROR",strCommonIP,strCommonUser,"TrkPrtSesBean", "getOneTktPrtSetForCol", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
}

//记录当前操作者登陆数据源IP
public void setService(String dbURL,String inIP,String inUser) {
    try {
      strCommonIP=inIP;
      strCommonUser=inUser;
    }
    catch (Exception e) {
      log.writeLog("ERROR",strCommonIP,strCommonUser,"TrkPrtSesBean", "setService", e.getMessage());
    }
}
}
