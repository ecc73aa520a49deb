/*
 * Polls the interface tables. main loads a properties file into the shared settings, opens one
 * JDBC connection with autocommit off, and runs a ProcessINInterfaceTables pass on it every
 * interval seconds until the thread is interrupted. processDataOut prints a transaction's records
 * to standard output, one line each.
 */
import com.wm.util.Debug;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DBMonitor
{
    /**
     * The settings loaded by main from the file named by its first argument; Util reads the mail
     * keys from them.
     */
    static Properties settings = new Properties();

    /**
     * Loads the settings, connects to the external db and runs ProcessINInterfaceTables.processData()
     * every interval seconds until stopped.
     */
    public static void main(String[] args) throws Exception {
        FileInputStream in = new FileInputStream(args[0]);
        settings.load(in);
        in.close();
        Connection conn = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
        // processData() commits and rolls back itself.
        conn.setAutoCommit(false);
        ProcessINInterfaceTables process = new ProcessINInterfaceTables(new DBMonitor(), conn, settings.getProperty("destination"), settings.getProperty("schema"));
        // The file gives seconds, so interval=1 becomes a 1000 ms sleep. A missing key makes
        // parseLong throw before the first pass.
        long interval = Long.parseLong(settings.getProperty("interval")) * 1000;
        while (true) {
            // Only processData is guarded. A failed pass is logged at level 1 and the loop goes on
            // after the usual sleep. An interrupt makes Thread.sleep throw InterruptedException
            // out of main, which is how the test stops it.
            try {
                process.processData();
            }
            catch (Exception e) {
                Debug.log(1, "DBMonitor.main(), processData() failed, error message is: " + e.getMessage());
            }
            Debug.log(5, "DBMonitor.main(), pass ended, " + ProcessINInterfaceTables.getLogTime() + " ms since the previous log message");
            Thread.sleep(interval);
        }
    }

    /**
     * Hands out the transaction held in DATAKEY: writes its header record, then each interface
     * row, one line a record.
     */
    public void processDataOut(Values to) {
        Values[] records = (Values[]) to.get("DATAKEY");
        for (int i = 0; i < records.length; i++) {
            System.out.println(records[i]);
        }
    }
}
