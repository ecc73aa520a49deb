// Stand-in for the external Oracle or Microsoft SQL Server database, neither of which runs here: a
// JDBC driver for URLs jdbc:standin:h2:<database> that opens H2 at jdbc:h2:<database> in Oracle
// mode and hands back that connection unchanged, except that its DatabaseMetaData reports "Oracle"
// as the database product name. DriverManager finds it through
// stubs/META-INF/services/java.sql.Driver.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class StandinDriver implements Driver
{
    private static final String PREFIX = "jdbc:standin:h2:";

    static {
        try {
            DriverManager.registerDriver(new StandinDriver());
        }
        catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection conn = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle", info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> method.getName().equals("getMetaData") ? oracleMetaData(conn.getMetaData()) : call(conn, method, args));
    }

    private static DatabaseMetaData oracleMetaData(DatabaseMetaData metaData) {
        // getConnection on this metadata returns the raw H2 connection, and unwrap on the
        // connection reaches H2's own object, whose metadata answers with H2's product name. A
        // real Oracle driver's metadata returns the connection it came from.
        return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
            (proxy, method, args) -> method.getName().equals("getDatabaseProductName") ? "Oracle" : call(metaData, method, args));
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
