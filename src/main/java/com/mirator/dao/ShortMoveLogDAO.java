/*
 * Moves message rows from a configured send table into log tables over JDBC. Construction reads
 * connection settings and table names from PropertyLoader keys, loads SQL templates from an XML
 * file, opens one connection with auto-commit off and read-committed isolation, and checks that
 * the send table exists. logMove and logExpire each select rows, copy each row by MSG_ID into a
 * log table picked from LOGMOVE.FORMAT and the row's REQUEST_DATE, delete it from the send table,
 * and commit once at the end. When a log table is missing, checkLogTable and makeLogTable build it
 * from the same templates. Every method shares the single connection until close releases it.
 */
package com.mirator.dao;

import com.mirator.svc.PropertyLoader;
import com.mirator.util.DBUtil;
import com.mirator.util.LogUtil;
import com.mirator.util.MessageUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ShortMoveLogDAO 
{
	/**
	 * Connection settings; they stay empty until loadDBInfo fills them with trimmed, non-empty
	 * property values.
	 */
	private String DB_URL = "";
	private String DB_DRIVER = "";
	private String DB_USER = ""; 
	private String DB_PASSWORD = ""; 
    /**
     * Set from the driver's product name; it picks the vendor error codes passed to
     * DBUtil.getErrorCode and the date helper used in logExpire.
     */
    private String DB_TYPE = ""; 
	/**
	 * Path of the XML file whose root children fill the SQL_* templates below; the templates use
	 * #TABLE_NAME, #SEND_TABLE and #LOG_TABLE placeholders, which are substituted per call.
	 */
	private String SQL_CONFIG_FILE = "";
	private String SQL_CHECK_TABLE = ""; 
	private String SQL_CREATE_LOG_TABLE = ""; 
	private String SQL_CREATE_LOG_INDEX = ""; 
	private String SQL_SELECT_TO_MOVE = ""; 
	private String SQL_SELECT_TO_EXPIRE = ""; 
	private String SQL_INSERT_TO_LOG = ""; 
	private String SQL_DELETE_FROM_DELIVER = ""; 
	
    private String SEND_TABLE_NAME = "";
    private String LOG_TABLE_NAME = "";
    /**
     * Only "one", "yyyy" and "yyyyMM" are told apart when picking a log table; any other value
     * falls back to the single LOG_TABLE_NAME table.
     */
    private String LOG_FORMAT = "";
    /**
     * Held as a digit string checked to lie within 28 to 48; logExpire negates it to get its
     * cutoff date.
     */
    private String LOG_RECORDLIFE = "";
    // SMS or MMS: the part of the DB.*.SQL, DB.*.SEND and DB.*.LOG keys this mover reads
    private String MSG_KIND = "SMS";
    
	/**
	 * Shared by every method; null means closed, and getDBConnection reopens it on demand.
	 * Auto-commit is off, so inserts and deletes only persist at the commit calls.
	 */
	private Connection conn;
    
	private LogUtil logger = null;
	
	/**
	 * With no logger, saveLog discards every message; the kind defaults to SMS.
	 */
	public ShortMoveLogDAO() throws Exception
	{
		this(null);
	}

	public ShortMoveLogDAO(LogUtil log) throws Exception
	{
		this(log, "SMS");
	}

	/**
	 * Order matters: loadDBInfo supplies the XML path that loadXML reads, and loadXML supplies
	 * SQL_CHECK_TABLE, which checkSendTable runs. A subclass can pass another kind, such as MMS.
	 */
	protected ShortMoveLogDAO(LogUtil log, String msgKind) throws Exception 
	{
		this.logger = log;
		this.MSG_KIND = msgKind;

		loadDBInfo();
		loadXML();
		try
		{
			getDBConnection();
			checkSendTable();
		}
		catch(Exception e)
		{
			// no caller gets this instance, so its connection is closed here
			close();
			throw e;
		}
	}

	private void saveLog(String msg) 
	{
		if(logger != null) 
			logger.log(msg);
	}

	/**
	 * Each key must be present and non-empty or an Exception naming that key is thrown, so the
	 * first missing key stops the load.
	 */
	public void loadDBInfo() throws Exception
	{
		saveLog("DB INFO LOADING ... ...");

		/**
		 * load database info
		 **/
		this.DB_DRIVER = PropertyLoader.get("DB.DRIVER");
		if(this.DB_DRIVER == null || this.DB_DRIVER.equals("")) 
		{
			throw new Exception("DB.DRIVER INFO IS NOT EXIST");
		}
		else 
			this.DB_DRIVER = this.DB_DRIVER.trim();
 
		this.DB_URL = PropertyLoader.get("DB.URL");
		if(this.DB_URL == null || this.DB_URL.equals("")) 
		{
			throw new Exception("DB.URL INFO IS NOT EXIST");
		}
		else 
			this.DB_URL = this.DB_URL.trim();
		 
		this.DB_USER = PropertyLoader.get("DB.USER");
		if(this.DB_USER == null || this.DB_USER.equals("")) 
		{
			throw new Exception("DB.USER INFO IS NOT EXIST");
		}
		else 
			this.DB_USER = this.DB_USER.trim();

		this.DB_PASSWORD = PropertyLoader.get("DB.PASSWORD");
		if(this.DB_PASSWORD == null || this.DB_PASSWORD.equals("")) 
		{
			throw new Exception("DB.PASSWORD INFO IS NOT EXIST");
		}
		else 
			this.DB_PASSWORD = this.DB_PASSWORD.trim();

		// The key is built from MSG_KIND, so the default kind reads "DB.SMS.SQL"; the SEND and LOG
		// keys below follow the same pattern.
		this.SQL_CONFIG_FILE = PropertyLoader.get("DB."+this.MSG_KIND+".SQL");
		if(this.SQL_CONFIG_FILE == null || this.SQL_CONFIG_FILE.equals("")) 
		{
			throw new Exception("DB."+this.MSG_KIND+".SQL INFO IS NOT EXIST");
		}
		else 
			this.SQL_CONFIG_FILE = this.SQL_CONFIG_FILE.trim();
		 
		this.SEND_TABLE_NAME = PropertyLoader.get("DB."+this.MSG_KIND+".SEND");
		if(this.SEND_TABLE_NAME == null || this.SEND_TABLE_NAME.equals("")) 
		{
			throw new Exception("DB."+this.MSG_KIND+".SEND INFO IS NOT EXIST");
		}
		else 
			this.SEND_TABLE_NAME = this.SEND_TABLE_NAME.trim();
		
		this.LOG_TABLE_NAME = PropertyLoader.get("DB."+this.MSG_KIND+".LOG");
		if(this.LOG_TABLE_NAME == null || this.LOG_TABLE_NAME.equals("")) 
		{
			throw new Exception("DB."+this.MSG_KIND+".LOG INFO IS NOT EXIST");
		}
		else 
			this.LOG_TABLE_NAME = this.LOG_TABLE_NAME.trim();

		this.LOG_FORMAT = PropertyLoader.get("LOGMOVE.FORMAT");
		if(this.LOG_FORMAT == null || this.LOG_FORMAT.equals("")) 
		{
			throw new Exception("LOGMOVE.FORMAT INFO IS NOT EXIST");
		}
		else 
			this.LOG_FORMAT = this.LOG_FORMAT.trim();
		 
		this.LOG_RECORDLIFE = PropertyLoader.get("DB.RECORDLIFE");
		if(this.LOG_RECORDLIFE == null || this.LOG_RECORDLIFE.equals("")) 
		{
			throw new Exception("DB.RECORDLIFE INFO IS NOT EXIST");
		}
		else 
		{
			// An empty result from doNumber is rejected; otherwise the number must lie within 28
			// to 48 inclusive, so 30 passes while 27 or 49 throws.
			this.LOG_RECORDLIFE = MessageUtil.doNumber(this.LOG_RECORDLIFE);
			
			if(this.LOG_RECORDLIFE.equals(""))
			{
				throw new Exception("DB.RECORDLIFE INFO IS ONLY NUMBER");
			}
			else
			{
				int tmpLife = Integer.parseInt(this.LOG_RECORDLIFE);
				if(tmpLife < 28 || tmpLife > 48)
					throw new Exception("DB.RECORDLIFE INFO IS BETWEEN 28 AND 48");
			}
		}
		 
		saveLog("DB INFO LOAD COMPLETE ... ...");
	}
	
	/**
	 * All seven child elements must exist; JDOM's getChild returns null for a missing one, and the
	 * following getText call then throws. Every catch rethrows the exception unchanged.
	 */
	public void loadXML() throws Exception 
	{
		try
        {
			Document document = new SAXBuilder().build(this.SQL_CONFIG_FILE);
			Element rootElement = document.getRootElement();
 
			this.SQL_CHECK_TABLE = rootElement.getChild("CHECK_TABLE").getText().trim();
			this.SQL_CREATE_LOG_TABLE = rootElement.getChild("CREATE_LOG_TABLE").getText().trim();
			this.SQL_CREATE_LOG_INDEX = rootElement.getChild("CREATE_LOG_INDEX").getText().trim();
			this.SQL_SELECT_TO_MOVE = rootElement.getChild("SELECT_TO_MOVE").getText().trim();
			this.SQL_SELECT_TO_EXPIRE = rootElement.getChild("SELECT_TO_EXPIRE").getText().trim();			
			this.SQL_INSERT_TO_LOG = rootElement.getChild("INSERT_TO_LOG").getText().trim();
			this.SQL_DELETE_FROM_DELIVER = rootElement.getChild("DELETE_FROM_DELIVER").getText().trim();
        }
		catch(JDOMException e) 
		{
			throw e;
		}
        catch(IOException e) 
		{
        	throw e;
        }
		catch(Exception e) 
		{
			throw e;
		}
	}

	/**
	 * Opens only when conn is null, so repeated calls from logMove and logExpire reuse the open
	 * connection.
	 */
	private void getDBConnection() throws Exception
	{
		try
		{
			if(this.conn == null) 
			{
				saveLog("CONNECTING DATABASE ... ...");
				this.conn = DBUtil.getConnection(this.DB_DRIVER, this.DB_URL, this.DB_USER, this.DB_PASSWORD);
				this.conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				this.conn.setAutoCommit(false);

				DatabaseMetaData dbmd = this.conn.getMetaData();
				this.DB_TYPE = dbmd.getDatabaseProductName();
 
				saveLog("DB CONNECTION ESTABLISHED ... ...");
			}
		} 
		catch(Exception e) 
		{
			throw e;
		}
	}

    /**
     * The check query's rows are never read; a normal return means the table exists and nothing
     * more is done.
     */
    public void checkLogTable(String logTable) throws SQLException, Exception 
	{
    	Statement stmt = null;
    	
    	String tmpSql = this.SQL_CHECK_TABLE.replaceAll("#TABLE_NAME", logTable);
    	
    	try 
    	{
    		stmt = this.conn.createStatement();
			stmt.executeQuery(tmpSql);
		} 
    	catch(SQLException e) 
    	{
    		// error type 1: table does not exist; any other error is thrown
    		if(e.getErrorCode() == DBUtil.getErrorCode(this.DB_TYPE, DBUtil.TABLE_NOT_EXIST)) 
    		{
    			saveLog("CHECK TABLE : ERROR");
    			saveLog("ERROR CODE : "+e.getErrorCode());
    			saveLog("ERROR MESSAGE : "+e.getMessage());
        		makeLogTable(logTable);
    		}
    		else
    			throw e;
		}
    	finally
    	{
    		if(stmt != null) 
    			try { stmt.close(); } catch(SQLException e) {}
    	}
	}
    
    /**
     * Sends the table DDL and each index statement in one batch. SQL_CREATE_LOG_INDEX may hold
     * several statements split on ";". Blank pieces are skipped, so "A; ;B" yields the two
     * statements A and B.
     */
    public void makeLogTable(String logTable) throws SQLException, Exception 
	{
    	saveLog("LOG TABLE CREATION IS START ... ...");

    	Statement stmt = null;
		
    	String tableSql = this.SQL_CREATE_LOG_TABLE.replaceAll("#TABLE_NAME", logTable);
    	String[] indexArray = this.SQL_CREATE_LOG_INDEX.split("\\;");

		try 
		{
			stmt = this.conn.createStatement();
			stmt.addBatch(tableSql);

			for(int loopCnt = 0; loopCnt < indexArray.length; loopCnt++)
			{
				String indexSql = indexArray[loopCnt].replaceAll("#TABLE_NAME", logTable);
				if(!"".equals(indexSql.trim()))
					stmt.addBatch(indexSql);
			}
				
			stmt.executeBatch();
			
			saveLog("LOG TABLE CREATION IS COMPLETE");
		} 
		catch(SQLException e) 
		{
			// error type 2 (table already created) is ignored
			if(e.getErrorCode() != DBUtil.getErrorCode(this.DB_TYPE, DBUtil.TABLE_ALREADY_EXIST))
				throw e;
		}
		finally
		{
			if(stmt != null) 
    			try { stmt.close(); } catch(SQLException e) {}
		}
	}
	
	/**
	 * Unlike checkLogTable, any SQLException here, a missing table included, is logged and
	 * rethrown. The constructor then closes the connection and fails.
	 */
	public void checkSendTable() throws SQLException, Exception
	{ 
		Statement stmt = null;
		
		String tmpSql = this.SQL_CHECK_TABLE.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME);
		
		try 
		{
			stmt = this.conn.createStatement();
			stmt.executeQuery(tmpSql);
		} 
		catch(SQLException e) 
		{
	    	saveLog("CHECK TABLE : ERROR");
			saveLog("ERROR CODE : "+e.getErrorCode());
			saveLog("ERROR MESSAGE : "+e.getMessage());
			throw e;
		}
		finally
		{
			if(stmt != null) 
    			try { stmt.close(); } catch(SQLException e) {}
		}
	}

	/**
	 * Moves rows older than the record life. Returns how many rows were processed before the
	 * commit.
	 */
	public int logExpire() throws Exception
	{
		int moveCnt = 0;		
		
		PreparedStatement ps_Select = null;
		PreparedStatement ps_Insert = null;
		PreparedStatement ps_Delete = null;
		
		ResultSet rs = null;

		String iMsgId = "";
		String sRequestDate = "";
		String sTableLog = "";

		// #SEND_TABLE is fixed for the whole run, while #LOG_TABLE is filled per row because each
		// row may target a different log table.
		String sMoveInsert = this.SQL_INSERT_TO_LOG.replaceAll("#SEND_TABLE", this.SEND_TABLE_NAME);
		String expireDate = null;

		 /**
		 * oracle / mssql / mysql / others
		 **/
		if("Oracle".equals(this.DB_TYPE))
		{
			// With a record life of 30, -30 is passed as the offset. Only SQL Server uses
			// getTargetDateExt; every other product uses getTargetDate.
			expireDate = MessageUtil.getTargetDate((-1 * Integer.parseInt(this.LOG_RECORDLIFE)));
		}
		else if("Microsoft SQL Server".equals(this.DB_TYPE))
		{
			expireDate = MessageUtil.getTargetDateExt((-1 * Integer.parseInt(this.LOG_RECORDLIFE)));
		}
		else if("MySQL".equals(this.DB_TYPE))
		{
			expireDate = MessageUtil.getTargetDate((-1 * Integer.parseInt(this.LOG_RECORDLIFE)));
		}
		else
		{
			expireDate = MessageUtil.getTargetDate((-1 * Integer.parseInt(this.LOG_RECORDLIFE)));
		}

		try
		{
			getDBConnection();
			
			ps_Select = this.conn.prepareStatement(SQL_SELECT_TO_EXPIRE.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME));
			// The cutoff is bound as the only parameter of the SELECT_TO_EXPIRE template.
			ps_Select.setString(1, expireDate);
			
			rs = ps_Select.executeQuery();			
			while(rs.next()) 
			{
				iMsgId = rs.getString("MSG_ID");
				sRequestDate = rs.getString("REQUEST_DATE");
				
				// With LOG_TABLE_NAME "SMS_LOG" and format "yyyy", the first four characters of
				// REQUEST_DATE follow an underscore, as in "SMS_LOG_" plus the year. With
				// "yyyyMM", the whole REQUEST_DATE value is appended as returned.
				if(LOG_FORMAT.equals("one")) 
					sTableLog = this.LOG_TABLE_NAME;
				else if(LOG_FORMAT.equals("yyyy")) 
					sTableLog = this.LOG_TABLE_NAME+"_"+sRequestDate.substring(0,4);
				else if(LOG_FORMAT.equals("yyyyMM")) 
					sTableLog = this.LOG_TABLE_NAME+"_"+sRequestDate;
				else 
					sTableLog = this.LOG_TABLE_NAME;
				
				// Each row prepares its own insert and delete statements, and both are bound to
				// MSG_ID. The insert runs before the delete, so a row is copied before it leaves
				// the send table.
				ps_Insert = this.conn.prepareStatement(sMoveInsert.replaceAll("#LOG_TABLE", sTableLog));				
				ps_Insert.setString(1, iMsgId);
				ps_Insert.executeUpdate();
				ps_Insert.close();				
				
				ps_Delete = this.conn.prepareStatement(SQL_DELETE_FROM_DELIVER.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME));				
				ps_Delete.setString(1, iMsgId);
				ps_Delete.executeUpdate();
				ps_Delete.close();

				moveCnt++;
			}
			
			// A single commit covers every row. An error partway through reaches a rollback
			// branch, so rows are never left copied and deleted on their own.
			conn.commit();
			
			if(moveCnt > 0)
				saveLog("[EXPIRE DATA MOVE COUNT : "+moveCnt+" ]");
		}
		catch(SQLException sqle)
		{
			// missing log table: create it, rows are moved on the next run
			if(sqle.getErrorCode() == DBUtil.getErrorCode(this.DB_TYPE, DBUtil.TABLE_NOT_EXIST)) 
			{
				Thread.sleep(5000L);
				// sTableLog still holds the table chosen for the row whose insert failed, so that
				// table is the one checked and created.
				checkLogTable(sTableLog);
			}
			else
			{
				conn.rollback();
				throw sqle;
			}
		}
		catch(Exception e)
		{
			conn.rollback();			
			throw e;
		}
		finally
		{
			// Each close swallows its own error, so one failed close does not skip the others.
			if(rs != null) 
			{
				try { rs.close(); } catch(SQLException e) {}
			}
			
			if(ps_Select != null) 
			{
				try { ps_Select.close(); ps_Select = null; } catch(SQLException e) {}
			}

			if(ps_Insert != null) 
			{
				try { ps_Insert.close(); ps_Insert = null; } catch(SQLException e) {}
			}

			if(ps_Delete != null) 
			{
				try { ps_Delete.close(); ps_Delete = null; } catch(SQLException e) {}
			}
		}		

		return moveCnt;
	}

	/**
	 * Works like logExpire, but the SELECT_TO_MOVE template takes no parameter and has no age
	 * cutoff. Returns the number of rows processed.
	 */
	public int logMove() throws Exception
	{
		int moveCnt = 0;		
		
		PreparedStatement ps_Select = null;
		PreparedStatement ps_Insert = null;
		PreparedStatement ps_Delete = null;
		
		ResultSet rs = null;

		String iMsgId = "";
		String sRequestDate = "";
		String sTableLog = "";

		String sMoveInsert = this.SQL_INSERT_TO_LOG.replaceAll("#SEND_TABLE", this.SEND_TABLE_NAME);

		try
		{
			getDBConnection();			
			
			ps_Select = this.conn.prepareStatement(SQL_SELECT_TO_MOVE.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME));
			
			rs = ps_Select.executeQuery();			
			while(rs.next()) 
			{
				iMsgId = rs.getString("MSG_ID");
				sRequestDate = rs.getString("REQUEST_DATE");
				
				if(LOG_FORMAT.equals("one")) 
					sTableLog = this.LOG_TABLE_NAME;
				else if(LOG_FORMAT.equals("yyyy")) 
					sTableLog = this.LOG_TABLE_NAME+"_"+sRequestDate.substring(0,4);
				else if(LOG_FORMAT.equals("yyyyMM")) 
					sTableLog = this.LOG_TABLE_NAME+"_"+sRequestDate;
				else 
					sTableLog = this.LOG_TABLE_NAME;
				
				ps_Insert = this.conn.prepareStatement(sMoveInsert.replaceAll("#LOG_TABLE", sTableLog));				
				ps_Insert.setString(1, iMsgId);
				ps_Insert.executeUpdate();
				ps_Insert.close();
				
				ps_Delete = this.conn.prepareStatement(SQL_DELETE_FROM_DELIVER.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME));				
				ps_Delete.setString(1, iMsgId);
				ps_Delete.executeUpdate();
				ps_Delete.close();
				
				moveCnt++;
			}
			
			conn.commit();
			
			if(moveCnt > 0)
				saveLog("[LOG DATA MOVE COUNT : "+moveCnt+" ]");
		}
		catch(SQLException sqle)
		{
			// missing log table: create it, rows are moved on the next run
			if(sqle.getErrorCode() == DBUtil.getErrorCode(this.DB_TYPE, DBUtil.TABLE_NOT_EXIST)) 
			{
				Thread.sleep(5000L);
				checkLogTable(sTableLog);
			}
			else
			{
				conn.rollback();
				throw sqle;
			}
		}
		catch(Exception e)
		{
			conn.rollback();			
			throw e;
		}
		finally
		{
			if(rs != null) 
			{
				try { rs.close(); } catch(SQLException e) {}
			}
			
			if(ps_Select != null) 
			{
				try { ps_Select.close(); ps_Select = null; } catch(SQLException e) {}
			}

			if(ps_Insert != null) 
			{
				try { ps_Insert.close(); ps_Insert = null; } catch(SQLException e) {}
			}

			if(ps_Delete != null) 
			{
				try { ps_Delete.close(); ps_Delete = null; } catch(SQLException e) {}
			}
		}		

		return moveCnt;
	}

	/**
	 * Safe to call more than once. Resetting conn to null lets a later getDBConnection open a
	 * fresh connection.
	 */
	public void close() 
	{
		if(this.conn != null) 
		{
			saveLog("DATABASE CONNECTION IS DISCONNECTING ... ...");

			try{ if(this.conn != null) this.conn.close(); } catch(Exception e) {}
			this.conn = null;

			saveLog("DATABASE CONNECTION IS DISCONNECTED ... ...");
		}
	}
}
//end of ShortMoveLogDAO.java
