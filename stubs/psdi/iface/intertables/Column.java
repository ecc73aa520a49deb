// Stand-in for the host application's column metadata (psdi.iface.intertables.Column), which no
// registry serves: a column's name and its java.sql.Types code, with the type tests this program
// calls.
package psdi.iface.intertables;

import java.sql.Types;

public class Column
{
    private final String name;
    private final int type;

    public Column(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String name() { return name; }
    public boolean isDate() { return type == Types.DATE; }
    public boolean isTimestamp() { return type == Types.TIMESTAMP; }
    public boolean isTime() { return type == Types.TIME; }
    public boolean isDouble() { return type == Types.DOUBLE; }
    public boolean isDecimal() { return type == Types.DECIMAL; }
    public boolean isReal() { return type == Types.REAL; }
    public boolean isFloat() { return type == Types.FLOAT; }
    public boolean isLong() { return type == Types.BIGINT; }
    public boolean isBigDecimal() { return type == Types.NUMERIC; }
    public boolean isInt() { return type == Types.INTEGER || type == Types.SMALLINT; }
}
