/*
 * Runs ProcessINInterfaceTables against a fresh in-memory H2 database per test, loaded with the
 * shipped schema. Each test commits its fixture rows through sql(), runs the import, then checks
 * the printed records, the table contents and the GreenMail inbox. setUp swaps System.out for an
 * in-memory buffer that tearDown puts back, and handedOut() picks the records out of it.
 * DBMonitor.settings is static and shared, so every test loads the shipped properties into it
 * first.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Runs the import on the database stand-in with the shipped schema, set up as DBMonitor.main sets
 * it up, and reads what DBMonitor.processDataOut writes to standard output.
 */
class ProcessINInterfaceTablesTest
{
    /**
     * GreenMail's SMTP server on the ServerSetupTest port receives what Util.sendErrorEmail sends
     * when the loaded settings point mail.smtp.host and mail.smtp.port at it.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * Static so it counts across test instances. DB_CLOSE_DELAY=-1 keeps an in-memory database
     * alive after its connection closes, so a reused name would carry an earlier test's rows.
     */
    private static int databases = 0;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private String url;
    private Connection conn;
    private ProcessINInterfaceTables process;

    @BeforeEach
    void setUp() throws Exception {
        // Properties.load only adds or replaces keys, so keys left by an earlier test, such as
        // those DBMonitor.main loads, stay in the shared settings.
        DBMonitor.settings.load(new FileInputStream("src/main/resources/dbmonitor.properties"));
        // The main test hands this url to DBMonitor.main, whose own connection opens the same
        // database and sees the rows committed here.
        url = "jdbc:standin:h2:mem:test" + (++databases) + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'src/main/resources/schema.sql'";
        conn = DriverManager.getConnection(url, "sa", "");
        conn.setAutoCommit(false);
        process = new ProcessINInterfaceTables(new DBMonitor(), conn, "DEFAULT", "PUBLIC");
        // Autoflush puts each println in the buffer at once, which the main test needs while it
        // polls from another thread.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void tearDown() throws Exception {
        System.setOut(stdout);
        conn.close();
    }

    /**
     * Commits the fixture so that a later rollback cannot undo it and DBMonitor.main's separate
     * connection can read it.
     */
    private void sql(String... statements) throws Exception {
        Statement stmt = conn.createStatement();
        for (String statement : statements) {
            stmt.execute(statement);
        }
        stmt.close();
        conn.commit();
    }

    /** The rows of the query, columns joined by ", ", rows by " / ". */
    private String query(String sql) throws Exception {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        StringBuilder rows = new StringBuilder();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // No separator goes before the very first value, " / " goes before the first
                // column of each later row, and ", " goes between columns. Rows (1, Y) and (2,
                // null) give "1, Y / 2, null", with append writing out the null.
                rows.append(rows.length() == 0 ? "" : i == 1 ? " / " : ", ").append(rs.getString(i));
            }
        }
        stmt.close();
        return rows.toString();
    }

    /**
     * Only lines beginning with { count, the form a Values record prints in. Other output, and the
     * Debug log on standard error, is left out.
     */
    private String[] handedOut() {
        return out.toString().lines().filter(line -> line.startsWith("{")).toArray(String[]::new);
    }

    private static Values values(String... keysAndValues) {
        Values values = new Values();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.setValue(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * The loop waits up to 100 times 100 ms for a header and one row, then interrupts main. Main
     * then ends at its next Thread.sleep, and the lambda swallows the exception. As a daemon, the
     * thread cannot keep the JVM alive.
     */
    @Test
    void mainStartedFromSettingsHandsOutQueuedTransaction() throws Exception {
        sql("insert into max_po_interface (apiseq, sendersysid, ponum) values (1, 'SYS1', 'PO1')",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PO_INTERFACE', 1, 1)");
        Path settings = Files.createTempFile("dbmonitor", ".properties");
        Files.writeString(settings, "url=" + url + "\nuser=sa\npassword=\nschema=PUBLIC\ndestination=DEFAULT\ninterval=1\n");
        Thread main = new Thread(() -> {
            try {
                DBMonitor.main(new String[] {settings.toString()});
            }
            catch (Exception e) {
                // interrupted at the end of the test
            }
        });
        main.setDaemon(true);
        main.start();
        for (int i = 0; i < 100 && handedOut().length < 2; i++) {
            Thread.sleep(100);
        }
        main.interrupt();
        assertEquals(2, handedOut().length);
        assertTrue(handedOut()[1].contains("PONUM=PO1"));
    }

    /**
     * Transid 1 and transid 2 give five lines: each header, then its rows in apiseq order. The
     * first header has SENDER=SYS2 (its last row's sender), TRANSORDER=1 and DESTINATION=ERP from
     * extsys. The second has no extsys, falls back to setUp's DEFAULT, and has TRANSORDER=3.
     */
    @Test
    void importHandsOutEachTransactionInOrderAndMarksItDone() throws Exception {
        sql("insert into max_po_interface (apiseq, sendersysid, ponum) values (1, 'SYS1', 'PO1')",
            "insert into max_po_interface (apiseq, sendersysid, ponum) values (2, 'SYS2', 'PO1')",
            "insert into max_pr_interface (apiseq, sendersysid, prnum) values (3, 'SYS3', 'PR1')",
            "insert into mxin_inter_trans (tablename, extsys, apiseq, transid) values ('MAX_PO_INTERFACE', 'ERP', 1, 1)",
            "insert into mxin_inter_trans (tablename, extsys, apiseq, transid) values ('MAX_PO_INTERFACE', 'ERP', 2, 1)",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PR_INTERFACE', 3, 2)");
        process.processData();
        String[] records = handedOut();
        assertEquals(5, records.length);
        assertEquals("{INTERFACE=MAX_PO_INTERFACE, INTERFACE_TABLE=MAX_PO_INTERFACE, TRANSID=1, TRANSORDER=1, SENDERTYPE=INTERTABLE, SENDER=SYS2, DESTINATION=ERP, RECORDTYPE=MAXIMO}", records[0]);
        assertTrue(records[1].startsWith("{APISEQ=1,") && records[2].startsWith("{APISEQ=2,"));
        assertEquals("{INTERFACE=MAX_PR_INTERFACE, INTERFACE_TABLE=MAX_PR_INTERFACE, TRANSID=2, TRANSORDER=3, SENDERTYPE=INTERTABLE, SENDER=SYS3, DESTINATION=DEFAULT, RECORDTYPE=MAXIMO}", records[3]);
        assertTrue(records[4].startsWith("{APISEQ=3,"));
        assertEquals("DONE / DONE / DONE", query("select importstatus from max_po_interface union all select importstatus from max_pr_interface"));
        assertEquals("0", query("select count(*) from mxin_inter_trans"));
    }

    /**
     * The calls run in order on one process. A last argument of 0 gives false. With 1, a record
     * joins the transaction only when the second and third arguments are equal, the first and
     * fourth name the same table, and the key repeats: PONUM, PRNUM, INVOICENUM, or ITEMNUM and
     * UTRANSTYPE for items. So PONUM A then B gives true. MAX_XX_INTERFACE, with no key here,
     * splits on every record after the first.
     */
    @Test
    void checkNewTransSplitsOnKeyTransIdAndTable() {
        Values itm = values("ITEMNUM", "I1", "UTRANSTYPE", "XSITEM");
        assertFalse(process.checkNewTrans("MAX_ITM_INTERFACE", 1, 1, "MAX_ITM_INTERFACE", "XSITEM", itm, 0));
        assertFalse(process.checkNewTrans("MAX_ITM_INTERFACE", 1, 1, "MAX_ITM_INTERFACE", "XSITEM", itm, 1));
        assertTrue(process.checkNewTrans("MAX_ITM_INTERFACE", 1, 1, "MAX_ITM_INTERFACE", "ITEM", values("ITEMNUM", "I1", "UTRANSTYPE", "ITEM"), 1));
        assertTrue(process.checkNewTrans("MAX_ITM_INTERFACE", 1, 1, "MAX_ITM_INTERFACE", "XSITEM", values("ITEMNUM", "I1", "UTRANSTYPE", "XSOTHER"), 1));
        assertTrue(process.checkNewTrans("MAX_ITM_INTERFACE", 1, 1, "MAX_ITM_INTERFACE", "XSITEM", values("ITEMNUM", "I2", "UTRANSTYPE", "XSITEM"), 1));
        String[][] keys = {{"MAX_PO_INTERFACE", "PONUM"}, {"MAX_PR_INTERFACE", "PRNUM"}, {"MAX_AP_INTERFACE", "INVOICENUM"}};
        for (String[] key : keys) {
            assertFalse(process.checkNewTrans(key[0], 1, 1, key[0], null, values(key[1], "A"), 0));
            assertFalse(process.checkNewTrans(key[0], 1, 1, key[0], null, values(key[1], "A"), 1));
            assertTrue(process.checkNewTrans(key[0], 1, 1, key[0], null, values(key[1], "B"), 1));
        }
        assertTrue(process.checkNewTrans("MAX_PO_INTERFACE", 2, 1, "MAX_PO_INTERFACE", null, values("PONUM", "A"), 1));
        assertTrue(process.checkNewTrans("MAX_PR_INTERFACE", 1, 1, "MAX_PO_INTERFACE", null, values("PRNUM", "A"), 1));
        assertFalse(process.checkNewTrans("MAX_XX_INTERFACE", 1, 1, "MAX_XX_INTERFACE", null, values(), 0));
        assertTrue(process.checkNewTrans("MAX_XX_INTERFACE", 1, 1, "MAX_XX_INTERFACE", null, values(), 1));
    }

    /**
     * The MAX_XX_INTERFACE transaction stops the whole pass, so the MAX_PO_INTERFACE transaction
     * queued after it is not handed out either. The test rolls back what processData left open,
     * then finds both queue rows and no import status.
     */
    @Test
    void tableWithoutSenderStopsThePassAndWritesNothing() throws Exception {
        sql("create table max_xx_interface (apiseq integer, importstatus varchar2(20))",
            "insert into max_xx_interface (apiseq) values (1)",
            "insert into max_po_interface (apiseq, sendersysid, ponum) values (2, 'SYS1', 'PO1')",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_XX_INTERFACE', 1, 1)",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PO_INTERFACE', 2, 2)");
        process.processData();
        conn.rollback();
        assertEquals(0, handedOut().length);
        assertEquals("2", query("select count(*) from mxin_inter_trans"));
        assertEquals("null / null", query("select importstatus from max_xx_interface union all select importstatus from max_po_interface"));
    }

    /**
     * The ERROR row gives false and the NEW row true. In the printed row, a null IMPORTMESSAGE
     * shows as empty and the DATE column, read under H2's Oracle mode, carries a midnight time.
     * NUMBER 2 prints as 2.0, and BIGINT 3000000000, above the int maximum of 2147483647, stays
     * whole. Index 1 skips the header.
     */
    @Test
    void processDataConvertsColumnTypesAndReportsError() throws Exception {
        sql("create table max_xx_interface (apiseq integer, importstatus varchar2(20), importmessage varchar2(254), importtimestamp date, sendersysid varchar2(10), n number, b bigint)",
            "insert into max_xx_interface values (1, 'ERROR', null, date '2026-01-02', 'SYS1', 2, 3000000000)",
            "insert into max_xx_interface (apiseq, importstatus) values (2, 'NEW')",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_XX_INTERFACE', 1, 1)");
        assertFalse(process.processData("MAX_XX_INTERFACE", 1));
        assertTrue(process.processData("MAX_XX_INTERFACE", 2));
        process.processData();
        assertEquals("{APISEQ=1, IMPORTSTATUS=ERROR, IMPORTMESSAGE=, IMPORTTIMESTAMP=2026-01-02 00:00:00.0, SENDERSYSID=SYS1, N=2.0, B=3000000000}", handedOut()[1]);
    }

    /**
     * Queue row apiseq 2 has no interface row, so the pass throws. The PO row gets ERROR with the
     * message, queue row 1 gets FLAG Y, and one mail is sent. A second pass throws again but sends
     * no second mail.
     */
    @Test
    void failedTransactionIsMarkedErrorAndMailedOnce() throws Exception {
        sql("insert into max_po_interface (apiseq, sendersysid, ponum) values (1, 'SYS1', 'PO1')",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PO_INTERFACE', 1, 1)",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PO_INTERFACE', 2, 1)");
        assertThrows(Exception.class, process::processData);
        assertEquals(0, handedOut().length);
        assertEquals("ERROR, No records found in MAX_PO_INTERFACE for APISEQ 2", query("select importstatus, importmessage from max_po_interface"));
        assertEquals("1, Y / 2, null", query("select apiseq, flag from mxin_inter_trans order by apiseq"));
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).contains("No records found in MAX_PO_INTERFACE for APISEQ 2"));
        assertThrows(Exception.class, process::processData);
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    /**
     * Transaction 2 names a MAX_PR_INTERFACE row that does not exist, yet the ERROR lands on the
     * MAX_PO_INTERFACE row of transaction 1.
     */
    @Test
    void errorMarksTheTableOfTheTransactionInProgress() throws Exception {
        sql("insert into max_po_interface (apiseq, sendersysid, ponum) values (1, 'SYS1', 'PO1')",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PO_INTERFACE', 1, 1)",
            "insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PR_INTERFACE', 2, 2)");
        assertThrows(Exception.class, process::processData);
        assertEquals("ERROR", query("select importstatus from max_po_interface"));
    }
}
