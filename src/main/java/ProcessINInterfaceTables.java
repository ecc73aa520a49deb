import com.wm.util.Debug;
import com.wm.util.Values;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import psdi.iface.intertables.Column;
import psdi.iface.intertables.Schema;

public class ProcessINInterfaceTables
{
    /**
     * The connection to the external db.
     */
    Connection conn;
    
    /**
     * Reference back to the DBMonitor class.
     */
    private DBMonitor dbMonitor;

    /**
     * The prevtrans id of the interface table
     */
    private long prevTransID;

    /**
     * The previous interface table.
     */
    private String prevTableName;
    
    /**
     * The utransype of the previous interface table
     */
    private String prevUtransType;
    
    /**
     * keep track of previous interfaceData examined
     */
    private String prevKey;
    /**
     * Name of the database schema where the interface tables live
     */
    private String schemaOwner;
    
    /**
     * A data structure used to hold the data from the external system.
     */
    private Values interfaceData = null;

    /**
     * Default destination used when a transaction names none.
     */
    private String dest = null;
    
    /**
     * Value to set the sender to
     */

    private String sender = null;

    /**
     * Keep track of the previous log message time
     */
    private static long prevTime = 0;
    
    /**
     * Keep track of the previous Emailsentflag
     */
    
    private String prevEmailSentflag;
    /**
     * Keep track of the previous transid is null or not
     */
    
    private boolean prevIsTransIdNull;
    
    /**
     * Keep track of the previous Apiseq
     */
    private long prevApiseq;
    
    /**
     * Every argument must be non-null and the strings non-empty, otherwise construction fails.
     */
    public ProcessINInterfaceTables(DBMonitor d, Connection c, String dst, String scm)
    throws Exception{
        if (d == null ||
			c == null ||
			dst == null || dst.length() == 0 ||
			scm == null || scm.length() == 0) {
            throw new Exception("Bad parameters to ProcessINInterfaceTables() methods");
        }
        dbMonitor = d;
        conn = c;
        dest = dst;
		schemaOwner = scm;
    }
    
    /**
     * This method performs the pulling of the interface tables from the external data
    * source.
    */
    public void processData() throws Exception{
			 
        long apiseq = 0;
        String tablename = null;
        long transID = 0;
        String utranstype = null;
        boolean notEmpty = true;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 0;
        Statement stmt2 = null;
        Vector apiseqVector = null;
        try{

            //while the interfaceData i.e collects data of all the rows from a table is not empty
            while (notEmpty) {
                // Stays false unless the query returns a row, so the loop ends on the first pass
                // that finds no rows.
                notEmpty = false;
                index = 0;
                apiseqVector = new Vector();
                // Prepare the SQL statement to pull from the Intertrans Table.
                String dbName = conn.getMetaData().getDatabaseProductName();
                //Create the PreparedStatement
					 if (stmt == null) {
							if (dbName.toUpperCase().equals("ORACLE")) {
								 stmt = conn.prepareStatement("select tablename, utranstype, extsys, apiseq, transid, flag from mxin_inter_trans order by transid, apiseq");
							}
							else if (dbName.equals("Microsoft SQL Server")) {
								 stmt = conn.prepareStatement("select tablename, utranstype, extsys, apiseq, transid, flag from mxin_inter_trans order by transid, apiseq");
							}
						}

					 Vector vctData = new Vector();
					 if(dbName.equals("Microsoft SQL Server")) {
						stmt2 = conn.createStatement();
						stmt2.execute("set rowcount 1000");
						stmt2.close();
					 }
            rs = stmt.executeQuery();
            // Rows arrive ordered by transid then apiseq, so the rows of one transaction are
            // adjacent.
            while (rs.next()) {
                //if there is a record set notEmpty to true so that the loop will
                //later execute again and set it to false if there are no more
                //records.
                notEmpty = true;
					 interfaceData = null;

					 if (rs.getString(1) != null) {
							tablename = rs.getString(1);
							tablename = tablename.toUpperCase();
					 }
					 else {
							tablename = null;
					 }

					 utranstype = rs.getString(2);
					 // The row's extsys overrides the default destination; null or empty falls
					 // back to this.dest.
					 String dest = rs.getString(3);
					 apiseq = rs.getLong(4);
					 transID = rs.getLong(5);
					 // wasNull must follow getLong(5) directly, so it reports whether transid was
					 // null.
					 boolean isNull = rs.wasNull();
					 String emailSentflag = rs.getString(6);
					 // The first row of a pass builds the header record and seeds the prev* fields
					 // with its own values, so it never counts as a new transaction.
					 if (index == 0) {
							Values row0 = new Values();
							row0.setValue("INTERFACE", tablename);
							row0.setValue("INTERFACE_TABLE", tablename);
							row0.setValue("TRANSID", new Long(transID).toString());
							row0.setValue("TRANSORDER", new Long(apiseq).toString());
							row0.setValue("SENDERTYPE", "INTERTABLE");
							row0.setValue("SENDER", "INTERTABLE");

							if ((dest != null) && !dest.equals("")) {
								 row0.setValue("DESTINATION", dest);
							}
							else {
								 row0.setValue("DESTINATION", this.dest);
							}

							row0.setValue("RECORDTYPE", "MAXIMO");
							vctData.addElement(row0);
							// Cleared so checkNewTrans takes the key from this pass's first row.
							prevKey = null;
							prevTransID = transID;
							prevTableName = tablename;
							prevUtransType = utranstype;
							prevEmailSentflag = emailSentflag;
							prevIsTransIdNull = isNull;
							prevApiseq = apiseq;
							sender = "INTERTABLE";
					 }
				 // get the data
					 boolean status = processData(tablename, apiseq);
					 // A row already marked ERROR is still processed again.
					 if (!status) {
						Debug.log(5, "Interface table=" + tablename + ", IMPORTSTATUS column ='ERROR'. Trying to process transaction again");
					 }
				 // Check the Transaction
					 if (checkNewTrans(tablename, transID, prevTransID, prevTableName, prevUtransType, interfaceData, index)) {
					 // The row that starts the next transaction is not added to apiseqVector, so
					 // it is not deleted and is read again on the next pass.
					 break;
				 }
                apiseqVector.addElement(new Long(apiseq));
					 // Nothing from this pass has been written yet, so the rows stay in
					 // mxin_inter_trans.
					 if (interfaceData.get("SENDERSYSID") == null){
							System.out.println("Sender is not specified");
							Debug.log(5, "Sender is not specified");
							// stop processing altogether; resources are released in finally
							return;
					 }
					 // The header's SENDER ends up holding the SENDERSYSID of the last row added.
					 Values row0 = (Values) vctData.elementAt(0);
					 row0.setValue("SENDER", interfaceData.get("SENDERSYSID"));
					 sender = interfaceData.getString("SENDERSYSID");
                vctData.addElement(interfaceData);
					 prevTransID = transID;
					 prevTableName = tablename;
					 prevUtransType = utranstype;
					 prevEmailSentflag = emailSentflag;
					 prevIsTransIdNull = isNull;
					 prevApiseq = apiseq;
					 index++;
            }
			// close the resources
					if(rs!=null){
						rs.close();
						rs = null;
					}
					interfaceData = null;
				// Update the transaction
					if(!notEmpty)
						break;
                updateInterfaceTable(apiseqVector, prevTableName);
                // Delete activity
                deleteMxtrans( apiseqVector, prevTableName, prevTransID, prevIsTransIdNull);
                Values[] intData = new Values[vctData.size()];
					 for(int i=0;i<vctData.size();i++){
							intData[i] = (Values) vctData.elementAt(i);
							
					}
                Values to = new Values();
                to.put("DATAKEY", intData);
                // The update, the delete and the hand-off commit together; an exception before the
                // commit rolls all three back.
                dbMonitor.processDataOut(to);
                conn.commit();
            }
        }
        catch(Exception e){
			   System.out.println("Exception in Interface Table Processing, Error message is: "+e.getMessage());
            // Undoes this pass's work before the error status is written.
            conn.rollback();
            if (!apiseqVector.isEmpty()) {
					Debug.log(5, "ProcessINInterfaceTables.processData() calling setInterfaceError()"); 
				setInterfaceError(prevTableName, ((Long) apiseqVector.get(0)).longValue(), e.getMessage()); 
			}
			else {
				// Gives updateEmailSentFlag at least one apiseq for its where clause.
				apiseqVector.add(new Long(prevApiseq));
			}

			// The mail goes out only while the flag is blank; setting it to 'Y' keeps retries of
			// the same rows from mailing again.
			if ((prevEmailSentflag == null) || prevEmailSentflag.trim().equals("")) {
				Debug.log(5, "ProcessINInterfaceTables.processData(), calling Util.sendErrorEmail()");
				Util.sendErrorEmail("Error processing data from InterfaceTable " + tablename + ", Error message is " + e.getMessage());
				updateEmailSentFlag(apiseqVector, prevTableName, prevTransID, prevIsTransIdNull);
			}

			// Commits the error status and flag, which the rollback above does not cover.
			conn.commit();
                //Throw an exception with the e.getMessage()
            throw e;
        }
        finally {
			if(rs!=null){
				rs.close();
				rs = null;
			}
			if(stmt!=null){
				stmt.close();
				stmt = null;
			}
        	 interfaceData = null;
		}
    }
	
	/**
	 * Returns true when the current row begins a new transaction. A change of transid or table
	 * always splits. For tables not listed, every row after the first splits, so each row is its
	 * own transaction.
	 */
	public boolean checkNewTrans(String tablename, long transID, long prevTransID,String prevTablename, String prevUtranstype, Values interfaceData, int index)
	{
		if (transID != prevTransID)
			return true;
		if (!tablename.equals(prevTablename))
			return true;
		
		if (tablename.equals("MAX_ITM_INTERFACE"))
		{
			if (index == 0)
				prevKey = interfaceData.getString("ITEMNUM");
			else
			{
				String utranstype = interfaceData.getString("UTRANSTYPE");
				if (utranstype == null)
					return true;
				else if (!utranstype.startsWith("XS"))
					return true;
				else if (!interfaceData.getString("UTRANSTYPE").equals(prevUtranstype))
					return true;
				else if (!interfaceData.getString("ITEMNUM").equals(prevKey))
					return true;
			}
		}//itm

		else if (tablename.equals("MAX_PO_INTERFACE"))
		{

			if (index == 0)
				prevKey = interfaceData.getString("PONUM");
			else if (!interfaceData.getString("PONUM").equals(prevKey))
				return true;
		}
		else if (tablename.equals("MAX_PR_INTERFACE"))
		{
			if (index == 0)
				prevKey = interfaceData.getString("PRNUM");
			else if (!interfaceData.getString("PRNUM").equals(prevKey))
				return true;
		}

		else if (tablename.equals("MAX_AP_INTERFACE"))
		{
			if (index == 0)
				prevKey = interfaceData.getString("INVOICENUM");
			else if (!interfaceData.getString("INVOICENUM").equals(prevKey))
				return true;

		}//ap
		else if (index == 0) {
			return false;
		} else {
			return true;
		}
		return false;
	}
	/**
	 * Marks the processed records of the interface table as successfully imported.
	 */

	public void updateInterfaceTable(Vector apiseqVector, String prevTableName) throws SQLException {
			PreparedStatement stmt = null;
			checkTableName(prevTableName);
		try {
            // The table name is concatenated into the SQL, so checkTableName must pass first.
            stmt = conn.prepareStatement("update " + prevTableName.toLowerCase() + " set importstatus = 'DONE'," + " importmessage = 'Import Succesfull'," + " importtimestamp = ?" + " where " +
					 getWhereClause(apiseqVector));

         stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
         stmt.executeUpdate();
		}
		finally {
			if(stmt!=null){
				stmt.close();
			}
		}
	}

	/**
	 * Sets the importstatus, importmessage, importtimestamp of the record in the interfacetable with apiseq = apisqe
	 * to importstatus = 'ERROR', importmessage=message,importtimestamp = System.CurrentTime()
	 * This method is called when an exception is thrown from processData() method
	 */
	public void setInterfaceError(String prevTableName, long apiseq, String message)throws SQLException {
			PreparedStatement stmt = null;
			checkTableName(prevTableName);
		try {
        stmt = conn.prepareStatement("update " + prevTableName.toLowerCase() + " set importstatus = 'ERROR'," + " importmessage = ?," + " importtimestamp = ?" + " where apiseq = ?");
		// On SQL Server the message is cut to 254 characters, e.g. a 300-character message keeps
		// its first 254.
		if (conn.getMetaData().getDatabaseProductName().equals("Microsoft SQL Server")
			&& (message != null) && (message.length() > 254)) {
			stmt.setString(1, message.substring(0, 254));	
		}
		else {
			stmt.setString(1, message);
		}
        stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
        stmt.setLong(3, apiseq);
        stmt.executeUpdate();
		}
		finally {
			if(stmt!=null){
				stmt.close();
			}
		}
	}
	

	public void deleteMxtrans(Vector apiseqVector, String prevTableName, long prevTransID, boolean prevIsTransIdNull) throws SQLException {
			PreparedStatement stmt = null;
		try {
            // With a null transid only the apiseq terms filter the delete.
            stmt = conn.prepareStatement("delete from mxin_inter_trans where " + getWhereClause(apiseqVector) + (prevIsTransIdNull ? "" : (" and transid =" + prevTransID)));
            stmt.executeUpdate();
		}
		finally {
			if(stmt!=null){	
            	stmt.close();
				stmt = null;
			}
				
		}
	}

	/**
	 * Sets the flag column in mxin_inter_trans to Y for the given records, so that the
	 * error e-mail is not sent again. Errors are only logged.
	 */
	public void updateEmailSentFlag(Vector apiseqVector, String prevTableName, long  prevTransID, boolean prevIsTransIdNull) throws SQLException {
			PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("update mxin_inter_trans set flag='Y' where " + getWhereClause(apiseqVector) + (prevIsTransIdNull ? "" : (" and transid =" + prevTransID)));
            stmt.executeUpdate();
		}
		catch (SQLException sqlEx) {
			Debug.log(5, "Error while setting FLAG column in MXIN_INTER_TRANS, error message is: " + sqlEx.getMessage());
		}
		finally {
			if(stmt!=null){	
				stmt.close();
				stmt = null;
			}
		}
	}

	/**
	 * returns a where clause with "apiseq = apiseq" for the records in the parameter vector apiseq
	 * Eg: Input = [1,2,3], o/p = "apiseq = 1 or apiseq = 2 or apiseq = 3"
	 */
	 public String getWhereClause(Vector apiseqVector) {

        boolean flag = true;
        String whereClause = null;

        for (int i = 0; i < apiseqVector.size(); i++) {
        if (flag) {
            whereClause = "apiseq = " + ((Long) apiseqVector.elementAt(i)).longValue();
            flag = false;
            }
            else {
            whereClause = whereClause + " or " + "apiseq = " + ((Long) apiseqVector.elementAt(i)).longValue();
				}
         }
      return whereClause;
  }

	/**
     * This method is used to take the data from a record from a interface table and put it in
    * the internal hastable.
    *
    * @param tablename The tablename that the program is to extract the data from.
    * @param apiseq The apiseq value that is to be used to extract the data.
    */
    public boolean  processData(String tablename, long apiseq) throws Exception{
		 Debug.log(5, "ProcessINInterfaceTables.processData() started. Table "+ tablename +" apiseq "+ apiseq);
       boolean status = true;  // Status of import , true if succesfull
       // Fills the interfaceData field for the row with this apiseq. Returns false when its
       // importstatus is 'ERROR'.
       Schema schema = Schema.schema(conn, schemaOwner, tablename);
       Vector columnList = schema.getColumnInfo();
       checkTableName(tablename);
       StringBuffer query = new StringBuffer("select * from ");
       query.append(tablename.toLowerCase());
       query.append(" where apiseq = " + apiseq);
       Statement stmt2 = conn.createStatement();
       ResultSet rs2 = stmt2.executeQuery(query.toString());
		 try {
			 if (rs2.next())

			 {
					interfaceData = new Values();
					String importStatus = rs2.getString("importstatus");

					Debug.log(5, "ProcessINInterfaceTables.processData(tableName, apiSeq) importstatus is:" + importStatus);
					if (!rs2.wasNull())
					{
						 if (importStatus.equals("ERROR"))
						 {
							 status = false;
						 }
					}

					// Null column values are stored as "", so every schema column appears as a
					// key. The type tests run in this order, and a column matching several takes
					// the first.
					for (int cols = 0; cols < columnList.size(); cols++)

					{
						 Column colInfo = (Column) columnList.elementAt(cols);
						 String column = colInfo.name();
						 String uColumn = column.toUpperCase();

						 if (colInfo.isDate() || colInfo.isTimestamp() || colInfo.isTime())
						 {
								java.sql.Date colDate = rs2.getDate(column);

								if (rs2.wasNull())
								{
									 interfaceData.setValue(uColumn, "");
								}
								else
								{
									 interfaceData.setValue(uColumn, rs2.getTimestamp(column));
								}

						 }
						 else if (colInfo.isDouble() || colInfo.isDecimal() || colInfo.isReal()) {
								double colDouble = rs2.getDouble(column);

								if (rs2.wasNull())
								{
									 interfaceData.setValue(uColumn, "");
								}
								else
								{
									interfaceData.setValue(uColumn, new Double(colDouble));
								}
						 }
						 else if (colInfo.isFloat()) {
							 double colFloat = rs2.getDouble(column);
							 if (rs2.wasNull())
							 {
								 interfaceData.setValue(uColumn, "");
							 }
							 else
							 {
								 interfaceData.setValue(uColumn, new Double(colFloat));
							 }
						 }
						 else if (colInfo.isInt()) {
								int colInt = rs2.getInt(column);

								if (rs2.wasNull())
								{
									 interfaceData.setValue(uColumn, "");
								}
								else
								{
									interfaceData.setValue(uColumn, new Integer(colInt));
								}
						 }
						 else if (colInfo.isBigDecimal()) {
							 double colBigDecimal = rs2.getDouble(column);

							 if (rs2.wasNull())
							 {
								 interfaceData.setValue(uColumn, "");
							 }
							 else
							 {
								 interfaceData.setValue(uColumn, new Double(colBigDecimal));
							 }
						}
						else if (colInfo.isLong()) {
								long colLong = rs2.getLong(column);

								if (rs2.wasNull())
								{
									 interfaceData.setValue(uColumn, "");
								}
								else
								{
									interfaceData.setValue(uColumn, new Long(colLong));
								}
						 }
						 else
						 {
								String colString = rs2.getString(column);

								if (rs2.wasNull())
								{
									 interfaceData.setValue(uColumn, "");
								}
								else
								{
									 interfaceData.setValue(uColumn, colString);
								}

						 }
					}
				 }
				rs2.close();
				stmt2.close();
			}
			finally {
				if(stmt2!=null){
					stmt2.close();
					stmt2 = null;
				}
				if(rs2!=null){
					rs2.close();			
					rs2 = null;
				}
				// Thrown when no row matched apiseq, after the statement and result set are
				// closed.
				if (interfaceData == null){
					throw new Exception("No records found in " + tablename + " for APISEQ " + apiseq);
				}
			}
         return status;

    }


    /**
     * Confirms that the given name is a table of the interface schema.
     */
    private void checkTableName(String tableName) throws SQLException {
        // Lists every table in schemaOwner and compares names ignoring case. An unmatched name, or
        // an empty schema, throws SQLException.
        ResultSet tables = conn.getMetaData().getTables(null, schemaOwner, "%", null);
        try {
            while (tables.next()) {
                if (tableName.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                    return;
                }
            }
        }
        finally {
            tables.close();
        }
        throw new SQLException("Unknown interface table " + tableName);
    }

    /**
     * Returns milliseconds since the previous call, shared by all instances since prevTime is
     * static. The first call returns the full epoch time because prevTime starts at 0. Calls at
     * 1000 and then 1250 return 1000 and 250.
     */
    public static long getLogTime()
    {
        long now = new java.util.Date().getTime();
        long diff = now - prevTime;
        prevTime = now;
        return diff;
    }

}
