/*
 * Keeps delivery reports for sent short messages and writes them to a database table. The
 * constructor must run in a fixed order. It loads settings from PropertyLoader, then reads three
 * SQL statements from the XML file those settings name, then opens one connection with auto-commit
 * off, then queries the send table to check it exists. Callers push ReportInfo objects onto an
 * in-memory FIFO queue. batchProc or batchReport then drains the queue into one JDBC batch and
 * commits it, while updateReport writes a single report at once. Every statement's #TABLE_NAME
 * placeholder is replaced with the configured send table name.
 */
package com.mirator.dao;

import com.mirator.model.ReportInfo;
import com.mirator.svc.Common;
import com.mirator.svc.PropertyLoader;
import com.mirator.util.DBUtil;
import com.mirator.util.LogUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ShortReportDAO {
	private String		DB_URL				= "";
	private String		DB_DRIVER			= "";
	private String		DB_USER				= "";
	private String		DB_PASSWORD			= "";
	/**
	 * Filled from the connection's database product name and passed to ReportInfo.getUserSendTime,
	 * which picks the send-time format from it.
	 */
	private String		DB_TYPE				= "";
	private String		SQL_CONFIG_FILE		= "";
	private String		SQL_CHECK_TIME		= "";
	private String		SQL_CHECK_TABLE		= "";
	private String		SQL_UPDATE_TO_REPORT= "";
	private String		SEND_TABLE_NAME		= "";
	private Connection	conn;
	/**
	 * FIFO of ReportInfo objects. pushQueue appends at the tail and popQueue removes from the
	 * head. A failed batch is reinserted at the head, so the original order is kept.
	 */
	private final LinkedList	reportQueue 	= new LinkedList();
	private LogUtil		logger 				= null;
	/**
	 * Set by loadDBInfo and read only through isBatchMode.
	 */
	private boolean		IS_BATCH_MODE 		= false;

	
	/**
	 * 生成器
	 */
	public ShortReportDAO() throws Exception{
		// With a null logger, saveLog discards every message.
		this(null);
	}
	
	public ShortReportDAO(final LogUtil log) throws Exception{
		logger 		= log ;
		
		// loadDBInfo must run before loadXML because the XML path comes from SQL_CONFIG_FILE. A
		// failure in either of these propagates before any connection exists, so nothing needs
		// closing.
		loadDBInfo();
		loadXML();
		try{
			getDBConnection();
			checkTable();
		}
		// no caller gets this instance, so its connection is closed here
		catch( Exception e) { close(); throw e; }
	}
	
	private void saveLog(final String msg){
		if ( logger != null) logger.log( msg);
	}
	
	/**
	 * The required keys are checked one at a time in this order, and the first one that is missing
	 * or empty throws. Each value is trimmed only after its empty check.
	 */
	public void loadDBInfo() throws Exception{
		saveLog( "DB INFO LOADING ... ...");
		
		DB_DRIVER 			= PropertyLoader.get("DB.DRIVER");
		if ( DB_DRIVER == null || DB_DRIVER.equals("")){
			throw new Exception( "DB.DRIVER INFO IS NOT EXIST");
		}
		DB_DRIVER = DB_DRIVER.trim();
	
		DB_URL 				= PropertyLoader.get("DB.URL");
		if ( DB_URL == null || DB_URL.equals("")){
			throw new Exception( "DB.URL INFO IS NOT EXIST");
		}
		DB_URL = DB_URL.trim();
		
		DB_USER 			= PropertyLoader.get("DB.USER");
		if ( DB_USER == null || DB_USER.equals("")){
			throw new Exception( "DB.USER INFO IS NOT EXIST");
		}
		DB_USER = DB_USER.trim();
		
		DB_PASSWORD 		= PropertyLoader.get("DB.PASSWORD");
		if ( DB_PASSWORD == null || DB_PASSWORD.equals("")){
			throw new Exception( "DB.PASSWORD INFO IS NOT EXIST");
		}
		DB_PASSWORD = DB_PASSWORD.trim();
		
		SQL_CONFIG_FILE 	= PropertyLoader.get("DB.SMS.SQL");
		if ( SQL_CONFIG_FILE == null || SQL_CONFIG_FILE.equals("")){
			throw new Exception( "DB.SMS.SQL INFO IS NOT EXIST");
		}
		SQL_CONFIG_FILE = SQL_CONFIG_FILE.trim();
		
		SEND_TABLE_NAME 	= PropertyLoader.get("DB.SMS.SEND");
		if ( SEND_TABLE_NAME == null || SEND_TABLE_NAME.equals("")){
			throw new Exception( "DB.SMS.SEND INFO IS NOT EXIST");
		}
		SEND_TABLE_NAME = SEND_TABLE_NAME.trim();
		
		String tmpValue		= PropertyLoader.get("REPORT.MODE");
		// An absent REPORT.MODE or a value of exactly "0" gives false. Any other value, such as
		// "1" or " 0", gives true.
		if ( tmpValue == null || tmpValue.equals( "0")) IS_BATCH_MODE = false;
		else IS_BATCH_MODE = true;
		
		saveLog( "DB INFO LOAD COMPLETE ... ...");
	}
	
	/**
	 * SQL XML FILE LOADING
	 */
	public void loadXML() throws Exception {
		try {
			final SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature( "http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
			// The configured value is passed to SAXBuilder as a system ID, so it is read as a path
			// or URI.
			final Document document = builder.build( SQL_CONFIG_FILE);				
			final Element rootElement = document.getRootElement();
					
			// All three elements are required. getChild returns null for a missing element, and
			// the getText call on it then throws NullPointerException out of the constructor.
			SQL_CHECK_TIME  		= rootElement.getChild("CHECK_TIME").getText().trim();
			SQL_CHECK_TABLE  		= rootElement.getChild("CHECK_TABLE").getText().trim();
			SQL_UPDATE_TO_REPORT   	= rootElement.getChild("UPDATE_TO_REPORT").getText().trim();
		} 
		catch (JDOMException e) { throw e; }
		catch (IOException e) { throw e; }
		catch (Exception e) { throw e; }
	}
	
	/**
	 * DB 접속
	 */
	private void getDBConnection() throws Exception{
		try{
			// A connection is opened only once and reused after that. close() sets conn to null,
			// so a later call would open a new one.
			if (conn == null){
				saveLog( "CONNECTING DATABASE ... ...");
				
				conn = DBUtil.getConnection(DB_DRIVER, DB_URL, DB_USER, DB_PASSWORD);
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				// With auto-commit off, every write must end in commit or rollback, as batchReport
				// and updateReport do.
				conn.setAutoCommit( false);
				
				final DatabaseMetaData dbmd = conn.getMetaData();
				DB_TYPE = dbmd.getDatabaseProductName();
				
				saveLog( "DB CONNECTION ESTABLISHED ... ...");
			}
		}catch(Exception e){ throw e; }		
	}
	
	/**
	 * 테이블 확인
	 */
	public void checkTable() throws SQLException, Exception{
		Statement stmt 		= null;
		// replaceAll reads its replacement as a regex replacement, so the table name must not
		// contain $ or a backslash. For example, "SELECT * FROM #TABLE_NAME" with the table
		// SMS_SEND becomes "SELECT * FROM SMS_SEND".
		final String tmpSql	= SQL_CHECK_TABLE.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME);
		
		try{
			stmt = conn.createStatement();
			// The rows are never read. The check is only that the query runs, and an SQLException
			// is logged with its code and then rethrown.
			stmt.executeQuery( tmpSql);
		}catch( SQLException e){
			saveLog( "CHECK TABLE : ERROR");
			saveLog( "ERROR CODE : "+ e.getErrorCode());
			saveLog( "ERROR MESSAGE : "+ e.getMessage());
			throw e;
		}finally{
			if ( stmt != null) {try{stmt.close();}catch(SQLException e){}}
		}
	}
	
	/**
	 * CURRENT_TIME
	 * @throws Exception
	 */
	public void selectTime() throws Exception{
		PreparedStatement pstmt = null;
		ResultSet rs = null;		
		
		try{
			// Runs the CHECK_TIME query and closes the result without reading it, so the only
			// effect is an exception if the query fails.
			pstmt = conn.prepareStatement( SQL_CHECK_TIME);
			rs = pstmt.executeQuery();
		}catch( Exception e) {
			throw e;
		} finally {
			if ( rs != null) {try{rs.close(); rs=null;}catch(Exception e){}}
			if( pstmt != null) {try{pstmt.close(); pstmt=null;} catch(Exception e){}}
		}
	}
	
	//**************************************************************************//
	// BATCH PROCESS
	//**************************************************************************//		
	/**
	 * 일괄 보고 갱신
	 */
	public void batchReport() throws Exception{
		PreparedStatement pstmt = null;		
		// the reports of this batch, put back at the head of the queue if it fails
		final LinkedList batch = new LinkedList();
		
		try{
			ReportInfo report = null;
			int batchCnt = 0;
			
			final String updateSql = SQL_UPDATE_TO_REPORT.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME);
			// One prepared statement is reused for every queued report in this batch.
			pstmt = conn.prepareStatement( updateSql);
			
			// Drains the whole queue into one batch; a failure rolls it back and queues its reports
			// again.
			while ( true){
				// popQueue returning null ends the loop, so an empty queue or a pushed null stops
				// the drain.
				report = popQueue();
				if ( report == null) break;
				batch.addLast( report);
				
				// The bind order must match the placeholders in UPDATE_TO_REPORT: status (an int
				// boxed by setObject), send time formatted for DB_TYPE, telecom, unique number.
				pstmt.setObject( 1, report.getUserSendStatus());
				pstmt.setString( 2, report.getUserSendTime( DB_TYPE));
				pstmt.setString( 3, report.getUserTelecom());
				pstmt.setString( 4, report.getUserUniqueNo());
				
				pstmt.addBatch();
				batchCnt++;
			}
			
			// With nothing queued, no batch is executed and nothing is committed. The statement is
			// still closed in finally.
			if ( batchCnt > 0){
				pstmt.executeBatch();
				conn.commit();
			}
		}
		catch( Exception e) {
			// For example, a batch [A,B,C] that fails while D is queued leaves the queue as
			// [A,B,C,D]. If prepareStatement fails, batch is empty and nothing is reinserted.
			reportQueue.addAll( 0, batch);
			conn.rollback();
			throw e;
		}
		finally{
			if ( pstmt 	!= null) { try{pstmt.close();	pstmt=null;	} catch(Exception e) {} }
		}
	}
	
	/**
	 * 단건 보고 갱신
	 */
	public void updateReport( final ReportInfo report) throws Exception{
		PreparedStatement pstmt = null;		
		
		try{
			// Bypasses the queue and prepares a new statement on every call, committing each row
			// on its own.
			final String updateSql = SQL_UPDATE_TO_REPORT.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME);
			pstmt = conn.prepareStatement( updateSql);
			
			pstmt.setObject( 1, report.getUserSendStatus());
			pstmt.setString( 2, report.getUserSendTime( DB_TYPE));
			pstmt.setString( 3, report.getUserTelecom());
			pstmt.setString( 4, report.getUserUniqueNo());
			pstmt.executeUpdate();
			conn.commit();
		}
		catch( Exception e) { throw e; }
		finally{
			if ( pstmt 	!= null) { try{pstmt.close();	pstmt	= null;	} catch(Exception e) {} }
		}
	}
	
	/**
	 * Batch Processing
	 */
	public void batchProc( final boolean mode) throws Exception{
		try{
			// A true mode flushes whatever is queued. Otherwise the queue flushes only at the
			// threshold. With Common.REPORT_UPDATE_COUNT at 100, 99 queued reports wait, while 100
			// or more are all written in one batch.
			if ( mode) batchReport();
			else{
				if ( sizeQueue() >= Common.REPORT_UPDATE_COUNT) batchReport();
			}
		}
		catch ( Exception e){ throw e;}
	}
	
	/**
	 * DB 연결 종료
	 */
	public void close() {
		// Can be called repeatedly. Close errors are swallowed and conn is set to null either way.
		if ( conn != null){
			saveLog( "DATABASE CONNECTION IS DISCONNECTING ... ...");
			
			try { conn.close(); }
			catch (Exception e) {}
			conn = null;
			
			saveLog( "DATABASE CONNECTION IS DISCONNECTED ... ...");
		}
	}
	
	/**
	 * BATCH MODE 확인
	 */
	public boolean isBatchMode(){
		return IS_BATCH_MODE;
	}
	
	/**
	 * Queue Size
	 */
	public int sizeQueue(){
		return reportQueue.size();
	}
	
	/**
	 * 큐 여부 확인
	 */
	public boolean isRemain(){
		if ( reportQueue.size() > 0) return true;
		else return false;		
	}
	
	/**
	 * 전달받은 전송 결과를 큐에 저장함
	 */
	public void pushQueue( final ReportInfo data){
		// LinkedList accepts null, and a null entry is later popped as null, which batchReport
		// reads as an empty queue.
		reportQueue.addLast( data);
	}
	
	/**
	 * 큐에서 처리할 전송정보를 반환함
	 */
	public ReportInfo popQueue(){
		// batchReport relies on this null to know the queue is drained.
		if ( reportQueue.isEmpty()) return null;		
		return (ReportInfo)reportQueue.removeFirst();
	}
}
