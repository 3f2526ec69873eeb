/*
 * Checks SysDtaPrcSesBean against live tenant databases: DBA and T2 exist, NOSUCH does not, and
 * the empty tenant ID reads DBA's row. Each test sets up rows through TestDb, calls the bean and
 * reads the tables back. Clearing and backup calls must act only when the unit argument is exactly
 * admin, and must return false for an unknown tenant. No teardown runs, so some tests delete the
 * rows they added themselves.
 */
package obranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SysDtaPrcSesBeanTest {

    /**
     * The backup root, relative to the working directory.
     */
    static final File BAK = new File("bak");

    SysDtaPrcSesBean bean;

    @BeforeClass
    public static void deploy() throws Exception {
        // Binds java:/entsys and OptSesEJB once, before any bean in this class is created.
        Example.deploy();
    }

    @Before
    public void setUp() throws Exception {
        bean = new SysDtaPrcSesBean();
        // Sets a blank tenant and the admin user for log lines; each test passes its own tenant to
        // the methods.
        bean.setService("", "localhost", "admin");
        try (Stream<Path> files = Files.walk(BAK.toPath())) {
            // Reverse path order deletes files before their folders; a missing bak folder is
            // ignored, so each test starts with no backups.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (java.nio.file.NoSuchFileException none) {
        }
    }

    /** One row in a base table and one in a transactional table of the tenant. */
    static void fillTables(String tenantID) throws Exception {
        // The assertions treat tba_ tables as base data and tbg_ tables as transactions.
        TestDb.exec(tenantID, "insert into tba_gescod values ('base')", "insert into tbg_purrec values ('deal')");
    }

    @Test
    public void sysDtaIniEmptiesOnlyTheTenantsTablesForAdmin() throws Exception {
        // DBA keeps its rows while T2 is cleared, which shows the clearing is limited to one
        // tenant.
        fillTables("DBA");
        fillTables("T2");
        TestDb.exec("T2", "insert into ent_user values ('u1')");

        // A unit other than admin leaves every table untouched.
        bean.sysDtaIni("T2", "clerk");
        assertEquals(1, TestDb.count("T2", "ent_user"));

        assertTrue(bean.sysDtaIni("T2", "admin"));
        assertEquals(0, TestDb.count("T2", "ent_user"));
        assertEquals(0, TestDb.count("T2", "tba_gescod"));
        assertEquals(0, TestDb.count("T2", "tbg_purrec"));
        assertTrue(TestDb.count("DBA", "tba_gescod") > 0);
        // An unknown tenant returns false instead of throwing.
        assertFalse(bean.sysDtaIni("NOSUCH", "admin"));
    }

    @Test
    public void bnsDtaIniEmptiesTheTablesForANamedUnit() throws Exception {
        TestDb.exec("T2", "insert into tba_splcod values ('s1')", "insert into tba_salcod values ('s2')");

        // adm is a prefix of admin and must not be accepted.
        bean.bnsDtaIni("T2", "adm");
        assertEquals(1, TestDb.count("T2", "tba_splcod"));

        bean.bnsDtaIni("T2", "admin");
        assertEquals(0, TestDb.count("T2", "tba_splcod"));
        assertEquals(0, TestDb.count("T2", "tba_salcod"));
        assertFalse(bean.bnsDtaIni("NOSUCH", "admin"));
    }

    @Test
    public void regInfoIsReadFromTheTenantsOwnRow() throws Exception {
        TestDb.exec("DBA", "update ts_sysreg set c_regnum = 'R-DBA', c_limitdate = '2030-01-31', c_interval = 30");
        TestDb.exec("T2", "update ts_sysreg set c_regnum = 'R-T2'");

        bean.setRegInfo("");
        // setRegInfo("") must write 1 and today's date into DBA's row; all five values are
        // compared as strings, for example the date in Date.toString form yyyy-mm-dd.
        assertEquals(Arrays.asList("1", new Date(System.currentTimeMillis()).toString(), "R-DBA", "2030-01-31", "30"),
                Arrays.asList(bean.getRegInfo("").stream().map(String::valueOf).toArray()));
        assertEquals("R-T2", bean.getRegInfo("T2").toArray()[2]);
        // An unknown tenant gives null, not an empty collection.
        assertNull(bean.getRegInfo("NOSUCH"));
    }

    @Test
    public void systemPasswordIsStoredEncoded() throws Exception {
        // The bean's success message is expected.
        assertEquals("修改成功", bean.setPwdByCst("DBA", "s3cret"));
        assertEquals("s3cret", bean.getPwdByCst("DBA"));
        // Reading the password back returns the plain text, but the column itself must hold a
        // different string.
        assertNotEquals("s3cret", TestDb.value("DBA", "select c_syspwd from ts_sysreg"));
    }

    @Test
    public void setRegeditInfoAddsThenUpdatesACompany() throws Exception {
        bean.setRegeditInfo("DBA", "C1", "10.0.0.1", "home", "key", "note", "a1", "a2", "a3", "a4", "a5");
        // The same company ID must update its single row in place, so the second call's IP, home
        // and fifth address are the ones kept.
        bean.setRegeditInfo("DBA", "C1", "10.0.0.2", "home2", "key", "note", "a1", "a2", "a3", "a4", "b5");
        assertEquals("1", TestDb.value("DBA", "select count(*) from ts_companyreg where c_cstid = 'C1'"));
        assertEquals("10.0.0.2 home2 b5", TestDb.value("DBA", "select concat_ws(' ', c_ip, c_home, c_add5) from ts_companyreg"));
    }

    @Test
    public void sysDtavMovRecordsTheTime() throws Exception {
        // Clearing the option first ensures that the value read later was written by this call.
        TestDb.exec("T2", "update ts_option set c_optval = '' where c_optcod = 'BNSOPNANDSYSMOVDAT'");
        // One second of slack allows for a stored time kept only to whole seconds.
        long before = System.currentTimeMillis() - 1000;
        bean.sysDtavMov("T2", "admin");
        String recorded = TestDb.value("T2", "select c_optval from ts_option where c_optcod = 'BNSOPNANDSYSMOVDAT'");
        // Timestamp.valueOf throws unless the stored text is in yyyy-mm-dd hh:mm:ss form.
        assertTrue(Timestamp.valueOf(recorded).getTime() >= before);
        assertFalse(bean.sysDtavMov("NOSUCH", "admin"));
    }

    @Test
    public void bnsDtaOpnEmptiesTransactionsForANamedUnit() throws Exception {
        fillTables("T2");
        TestDb.exec("T2", "update ts_option set c_optval = '' where c_optcod = 'BNSOPNANDSYSMOVDAT'");

        bean.bnsDtaOpn("T2", "adm");
        assertEquals(1, TestDb.count("T2", "tbg_purrec"));

        bean.bnsDtaOpn("T2", "admin");
        assertEquals(0, TestDb.count("T2", "tbg_purrec"));
        // Base data stays; the test removes it itself because no teardown runs.
        assertEquals(1, TestDb.count("T2", "tba_gescod"));
        assertNotEquals("", TestDb.value("T2", "select c_optval from ts_option where c_optcod = 'BNSOPNANDSYSMOVDAT'"));
        TestDb.exec("T2", "delete from tba_gescod");
    }

    @Test
    public void sysDtaBakWritesNumberedBackupsForAdmin() throws Exception {
        bean.sysDtaBak("DBA", "clerk");
        // A backup by a non-admin must not even create the bak folder.
        assertFalse(BAK.exists());

        bean.sysDtaBak("DBA", "admin");
        // appears polls because a process started by the bean writes these files; each name is the
        // database prefix plus the tenant plus .db.
        assertTrue(TestDb.appears(new File(BAK, "bak1/entusrDBA.db")));
        assertTrue(TestDb.appears(new File(BAK, "bak1/entsysDBA.db")));
        assertTrue(Files.readString(new File(BAK, "bak1/entsysDBA.db").toPath()).contains("CREATE TABLE `ts_sysreg`"));

        // A second backup goes to the next numbered folder instead of overwriting bak1.
        bean.sysDtaBak("DBA", "admin");
        assertTrue(TestDb.appears(new File(BAK, "bak2/entsysDBA.db")));
    }

    @Test
    public void bnsDtaNucBacksUpThenEmptiesTransactionsForANamedUnit() throws Exception {
        fillTables("T2");
        // A plain file named bak stops the backup folder from being made, so the call must fail
        // and leave the transactions in place, which shows the backup runs before the clearing.
        Files.writeString(BAK.toPath(), "no folder for the backups");
        assertFalse(bean.bnsDtaNuc("T2", "admin"));
        assertEquals(1, TestDb.count("T2", "tbg_purrec"));
        // Removes the blocking file so that later backups can create the folder.
        BAK.delete();

        bean.bnsDtaNuc("T2", "adm");
        assertEquals(1, TestDb.count("T2", "tbg_purrec"));

        assertTrue(bean.bnsDtaNuc("T2", "admin"));
        assertEquals(0, TestDb.count("T2", "tbg_purrec"));
        assertEquals(1, TestDb.count("T2", "tba_gescod"));
        // Checked at once, without polling, as soon as bnsDtaNuc returns.
        assertTrue(new File(BAK, "bak3/entusrT2.db").exists());
        TestDb.exec("T2", "delete from tba_gescod");
    }
}
