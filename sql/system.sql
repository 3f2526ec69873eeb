-- The system database DBA: run in DBA after tenant.sql, which gives DBA, the default tenant, its ts_sysreg.

-- c_objprm: the users who may run the business-data job c_objnam, separated by commas.
CREATE TABLE ts_subprm (c_objnam VARCHAR(40) PRIMARY KEY, c_objprm VARCHAR(200));
INSERT INTO ts_subprm VALUES ('bnsDtaIni', 'admin'), ('bnsDtaOpn', 'admin'), ('bnsDtaNuc', 'admin');

CREATE TABLE ts_companyreg (c_cstid VARCHAR(40) PRIMARY KEY, c_ip VARCHAR(40), c_home VARCHAR(200), c_key VARCHAR(200),
    c_regtim DATETIME, c_not VARCHAR(200), c_add1 VARCHAR(200), c_add2 VARCHAR(200), c_add3 VARCHAR(200),
    c_add4 VARCHAR(200), c_add5 VARCHAR(200));

CREATE TABLE ts_tktprtset (c_tktnum VARCHAR(20) PRIMARY KEY, c_tktnam VARCHAR(40), c_tktrow INT, c_tktmod VARCHAR(20),
    c_nstmrk VARCHAR(20), c_rowcol VARCHAR(20));

CREATE PROCEDURE entsp_clearTable_SysDtaIni() DELETE FROM ts_companyreg;
CREATE PROCEDURE entsp_clearTable_bnsDtaIni() DELETE FROM ts_companyreg;
CREATE PROCEDURE entsp_tssubprm_bnsDtaPurview(IN p_objnam VARCHAR(40))
    SELECT c_objprm FROM ts_subprm WHERE c_objnam = p_objnam;
CREATE PROCEDURE entsp_tssysreg_setpwd(IN p_syspwd VARCHAR(100)) UPDATE ts_sysreg SET c_syspwd = p_syspwd;
CREATE PROCEDURE entsp_tssysreg_getAll() SELECT * FROM ts_sysreg;

CREATE PROCEDURE entsp_tscompanyreg_add(IN p_cstid VARCHAR(40), IN p_ip VARCHAR(40), IN p_home VARCHAR(200),
    IN p_key VARCHAR(200), IN p_regtim DATETIME, IN p_not VARCHAR(200), IN p_add1 VARCHAR(200), IN p_add2 VARCHAR(200),
    IN p_add3 VARCHAR(200), IN p_add4 VARCHAR(200), IN p_add5 VARCHAR(200))
    INSERT INTO ts_companyreg VALUES (p_cstid, p_ip, p_home, p_key, p_regtim, p_not, p_add1, p_add2, p_add3, p_add4, p_add5);
CREATE PROCEDURE entsp_tscompanyreg_upd(IN p_cstid VARCHAR(40), IN p_ip VARCHAR(40), IN p_home VARCHAR(200),
    IN p_key VARCHAR(200), IN p_regtim DATETIME, IN p_not VARCHAR(200), IN p_add1 VARCHAR(200), IN p_add2 VARCHAR(200),
    IN p_add3 VARCHAR(200), IN p_add4 VARCHAR(200), IN p_add5 VARCHAR(200))
    UPDATE ts_companyreg SET c_ip = p_ip, c_home = p_home, c_key = p_key, c_regtim = p_regtim, c_not = p_not,
        c_add1 = p_add1, c_add2 = p_add2, c_add3 = p_add3, c_add4 = p_add4, c_add5 = p_add5 WHERE c_cstid = p_cstid;

CREATE PROCEDURE entsp_tstktprtset_findAll() SELECT * FROM ts_tktprtset;
CREATE PROCEDURE entsp_tstktprtset_findByPrimaryKey(IN p_tktnum VARCHAR(20))
    SELECT * FROM ts_tktprtset WHERE c_tktnum = p_tktnum;
CREATE PROCEDURE entsp_tstktprtset_update(IN p_tktnum VARCHAR(20), IN p_tktnam VARCHAR(40), IN p_tktrow INT,
    IN p_tktmod VARCHAR(20), IN p_nstmrk VARCHAR(20), IN p_rowcol VARCHAR(20))
    UPDATE ts_tktprtset SET c_tktnam = p_tktnam, c_tktrow = p_tktrow, c_tktmod = p_tktmod, c_nstmrk = p_nstmrk,
        c_rowcol = p_rowcol WHERE c_tktnum = p_tktnum;
