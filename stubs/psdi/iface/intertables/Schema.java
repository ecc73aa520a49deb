// Stand-in for the host application's table metadata (psdi.iface.intertables.Schema), which no
// registry serves: reads a table's columns, in column order, from the connection's
// DatabaseMetaData.
package psdi.iface.intertables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class Schema
{
    private final Vector columnInfo = new Vector();

    public static Schema schema(Connection conn, String owner, String table) throws SQLException {
        Schema schema = new Schema();
        ResultSet rs = conn.getMetaData().getColumns(null, owner, table, null);
        try {
            while (rs.next()) {
                schema.columnInfo.addElement(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
            }
        }
        finally {
            rs.close();
        }
        return schema;
    }

    public Vector getColumnInfo() {
        return columnInfo;
    }
}
