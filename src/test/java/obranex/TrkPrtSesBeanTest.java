/*
 * Checks the ticket print settings bean against DBA's ts_tktprtset table, which setUp empties
 * before each test. Results are dom4j documents with an ent root that holds one row element per
 * record, whose child elements are named after the columns. Each test gets a new bean with a null
 * session context and the admin user.
 */
package obranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import javax.ejb.EJBException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrkPrtSesBeanTest {

    TrkPrtSesBean bean;

    @BeforeClass
    public static void deploy() throws Exception {
        Example.deploy();
    }

    @Before
    public void setUp() throws Exception {
        TestDb.exec("DBA", "delete from ts_tktprtset");
        bean = new TrkPrtSesBean();
        bean.setSessionContext(null);
        bean.setService("", "localhost", "admin");
    }

    @Test
    public void getAllTktPrtSetListsEveryRow() throws Exception {
        // With no rows the root must be empty, with no empty row inside it.
        assertEquals("<ent/>", bean.getAllTktPrtSet().getRootElement().asXML());

        // Columns in order: number, name, row count, mode, mark and rowcol.
        TestDb.exec("DBA", "insert into ts_tktprtset values ('01', 'sale', 20, 'A', 'Y', '2'), ('02', 'buy', 30, 'B', 'N', '1')");
        List<Element> rows = bean.getAllTktPrtSet().getRootElement().elements("row");
        assertEquals(2, rows.size());
        assertEquals("02", rows.get(1).elementText("tktnum"));
        assertEquals("buy", rows.get(1).elementText("tktnam"));
        assertEquals("30", rows.get(1).elementText("tktrow"));
        assertEquals("N", rows.get(1).elementText("nstmrk"));
    }

    @Test
    public void updOneTktPrtSetThenReadItBack() throws Exception {
        TestDb.exec("DBA", "insert into ts_tktprtset values ('01', 'sale', 20, 'A', 'Y', '2')");
        // The row count is passed with spaces around it and must be stored trimmed, as 12.
        bean.updOneTktPrtSet("01", "till", " 12 ", "C", "N", "3");

        Element row = bean.getOneTktPrtSet("01").getRootElement().element("row");
        assertEquals("till", row.elementText("tktnam"));
        assertEquals("12", row.elementText("tktrow"));
        assertEquals("C", row.elementText("tktmod"));
        assertEquals("N", row.elementText("nstmrk"));
        assertEquals("3", row.elementText("rowcol"));
        // getOneTktPrtSetForCol gives the five values that follow the number, as strings.
        assertEquals(Arrays.asList("till", "12", "C", "N", "3"), bean.getOneTktPrtSetForCol("01"));

        try {
            // twelve is not a number, so the update must fail with EJBException and change
            // nothing, as the check below shows.
            bean.updOneTktPrtSet("01", "bad", "twelve", "D", "Y", "4");
            fail("a non-numeric row count is refused");
        } catch (EJBException expected) {
        }
        assertEquals(Arrays.asList("till", "12", "C", "N", "3"), bean.getOneTktPrtSetForCol("01"));
    }

    @Test
    public void unknownTicketGivesAnEmptyRow() {
        Document doc = bean.getOneTktPrtSet("99");
        // An unknown number still gives one empty row element, unlike the empty list.
        assertEquals("<ent><row/></ent>", doc.getRootElement().asXML());
        assertEquals(0, bean.getOneTktPrtSetForCol("99").size());
    }
}
