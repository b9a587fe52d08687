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

/**
 * Class Name: MultiReportDAO.java
 *
 */
public class MultiReportDAO {

	private String      DB_URL                 = "";
	private String      DB_DRIVER              = "";
	private String      DB_USER                = "";
	private String      DB_PASSWORD            = "";
	private String      DB_TYPE                = "";
	
	private String      SQL_CONFIG_FILE        = "";
	
	private String      SQL_CHECK_TIME         = "";
	private String      SQL_CHECK_TABLE        = "";
	private String      SQL_UPDATE_TO_REPORT   = "";
	
	private String      SEND_TABLE_NAME        = "";

	private final LinkedList reportQueue       = new LinkedList();
	
	private Connection  conn;
	private LogUtil     logger       = null;
	
	private boolean     IS_BATCH_MODE = false;
	
	/**
	 * 
	 * MultiReportDAO 생성자 함수 
	 *
	 */
	public MultiReportDAO()  throws Exception {
		this(null);		
	}
	/**
	 * Order matters: loadDBInfo supplies the XML path read by loadXML, and getDBConnection must
	 * run before checkTable because checkTable uses conn. A failure in any step propagates out of
	 * the constructor.
	 */
	public MultiReportDAO(final LogUtil log)  throws Exception {
		
		logger = log;
		loadDBInfo() ;
		loadXML() ;
		try {
			getDBConnection();
			checkTable();
		}
		// no caller gets this instance, so its connection is closed here
		catch (Exception e) {
			close();
			throw e;
		}
		
	}
	
	/**
	 * message report 를 로그파일로 남기기 위한 함수
	 * @param msg 로그파일에 남길 report Message
	 */
	private void saveLog(final String msg) {
		// With the no-argument constructor the logger is null, so messages are silently dropped.
		if( logger != null) logger.log(msg);
	}
	
	/**
	 * MMS 데이터를 Database 에서 관리하기 위해 필요한 정보를 Property 파일에서 읽어와
	 * 설정하는 함수
	 * @throws Exception
	 */
	public void loadDBInfo() throws Exception {
		
		
		saveLog("DB INFO LOADING ... ...");
		
		DB_DRIVER = PropertyLoader.get("DB.DRIVER");
		// The empty check runs before trim, so a value of only spaces passes and is stored as an
		// empty string. The same applies to each key below.
		if( DB_DRIVER == null || DB_DRIVER.equals("")) throw new Exception("DB.DRIVER INFO IS NOT EXIST");
		DB_DRIVER = DB_DRIVER.trim();
		
		DB_URL = PropertyLoader.get("DB.URL");
		if( DB_URL == null || DB_URL.equals("")) throw new Exception("DB.URL INFO IS NOT EXIST");
		DB_URL = DB_URL.trim();
		
		DB_USER = PropertyLoader.get("DB.USER");
		if( DB_USER == null || DB_USER.equals("")) throw new Exception("DB.USER INFO IS NOT EXIST");
		DB_USER = DB_USER.trim();
		
		DB_PASSWORD = PropertyLoader.get("DB.PASSWORD");
		if( DB_PASSWORD == null || DB_PASSWORD.equals("")) throw new Exception("DB.PASSWORD INFO IS NOT EXIST");
		DB_PASSWORD = DB_PASSWORD.trim();

		SQL_CONFIG_FILE = PropertyLoader.get("DB.MMS.SQL");
		if( SQL_CONFIG_FILE == null || SQL_CONFIG_FILE.equals("")) throw new Exception("DB.MMS.SQL INFO IS NOT EXIST");
		SQL_CONFIG_FILE = SQL_CONFIG_FILE.trim();

		SEND_TABLE_NAME = PropertyLoader.get("DB.MMS.SEND");
		if( SEND_TABLE_NAME == null || SEND_TABLE_NAME.equals("")) throw new Exception("DB.MMS.SEND INFO IS NOT EXIST");
		SEND_TABLE_NAME = SEND_TABLE_NAME.trim();
		
		// 통신사 리포트시 인터페이스 데이터가 Batch 방식 또는 1건 Delivery 방식인지 설정하는 부분
		String tmpValue = PropertyLoader.get("REPORT.MODE");
		// Batch mode is on for any present value other than exactly "0", including "" or " 0".
		// Only a missing key or "0" selects one-by-one delivery.
		if( tmpValue != null && !tmpValue.equals("0") ) {
			IS_BATCH_MODE = true;
		} else {
			IS_BATCH_MODE = false;
		}
		
		saveLog("DB INFO LOAD COMPLETE ... ...");
	}
	
	/**
	 * MMS SQL 문을 설정한 XML 파일을 읽어와서
	 * MMS 데이터 관리를 위한 SQL 을 설정하는 함수
	 * @throws Exception
	 */
	public void loadXML() throws Exception {
		
		try{
			
			// XML 파일을 읽어오기 위해 JDOM 객체 선언
			SAXBuilder builder  = new SAXBuilder();
			// The configured value is handed to JDOM as a system ID, so it may be a file path or a
			// URI.
			Document document   = builder.build (SQL_CONFIG_FILE);
			
			// XML 파일의 Root Element 가져오기 
			Element root = document.getRootElement();
			
			// XML 설정정보 중에 MMS 데이터 관리를 위한 모든 Element 를 가져옴
			Element tmpChild;
			
			// MMS 데이터 발송시각을 검사하기 위한 Select SQL
			tmpChild         = root.getChild("CHECK_TIME");
			// getChild returns null when the element is missing, so the getText call throws.
			// CHECK_TIME, CHECK_TABLE and UPDATE_TO_REPORT must all be direct children of the
			// root.
			SQL_CHECK_TIME   = tmpChild.getText().trim();
			
			// MMS 데이터 발송테이블을 검사하기 위한 Select SQL
			tmpChild         = root.getChild("CHECK_TABLE");
			SQL_CHECK_TABLE  = tmpChild.getText().trim();
			
			// MMS 데이터 발송결과를 발송테이블에 업데이트하기 위한 Update SQL 
			tmpChild         = root.getChild("UPDATE_TO_REPORT");
			SQL_UPDATE_TO_REPORT = tmpChild.getText().trim();
			
		}
		
		catch (JDOMException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;				
		}
		catch (Exception e) {
			throw e;	
		} 
	}
	
	/**
	 * MMS 데이터 관리를 위한 database Connection 을 생성하는 함수
	 * @throws Exception
	 */
	private void getDBConnection() throws Exception {
		try {
			// Connection 객체가 이미 생성되어 있지 않은 경우 최초 1회만 Connection 객체를 생성한다.
			if( conn == null ) { 
				saveLog("CONNECTING DATABASE ... ...");
				
				conn = DBUtil.getConnection(DB_DRIVER, DB_URL, DB_USER, DB_PASSWORD);
				// Auto-commit is off, so every write must be committed explicitly. updateReport
				// commits once per report, and batchReport commits once per drained batch.
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				conn.setAutoCommit(false);
				
				DatabaseMetaData dbmd = conn.getMetaData();
				// The product name is passed to getUserSendTime so the time value can be formatted
				// for this database.
				DB_TYPE = dbmd.getDatabaseProductName();

				saveLog("DB CONNECTION ESTABLISHED ... ...");
			}
			
		}
		catch (Exception e) {			
			throw e;
		}		
	}

	/**
	 * 발송테이블이 존재하는지 확인한다.<br> 조회에 실패하면 에러를 기록하고 Exception 을 던진다<br>
	 * @throws SQLException
	 * @throws Exception
	 */
	public void checkTable() throws SQLException, Exception {
		
		Statement stmt    = null;
		
		// 발송테이블 생성 여부를 조회하는 SQL 문장을 테이블명을 실제 테이블명으로 Replace 한다.
		String tmpSql = SQL_CHECK_TABLE.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME );
		
		try {		
			
			// 발송테이블 생성 여부를 조회하는 SQL 을 수행해 에러가 발생하는지를 확인한다.
			stmt = conn.createStatement();
			// The rows are never read; only success or failure matters. Here any SQLException is
			// fatal, whereas ShortDeliverDAO creates the table instead.
			stmt.executeQuery(tmpSql);			
		}
		catch (SQLException e) {
			
			saveLog("CHECK SEND TABLE : ERROR");
			saveLog("ERROR CODE : "+e.getErrorCode());
			saveLog("ERROR MESSAGE : "+e.getMessage());
			
			throw e;
		}
		finally {
			if ( stmt != null ) {
				try { 
					stmt.close();
				}
				catch (SQLException ignored) {}				
			}
		}		
	}

	/**
	 * 발송시각을 검사하는 SQL 문장을 수행하는 함수
	 * @throws Exception
	 */
	public void selectTime() throws Exception {

		PreparedStatement pstmt = null;
		ResultSet         rs    = null;
		
	
		try {
		
			// 발송시각 검사 SQL 문장을 PreparedStatement 객체로 생성한다.
			pstmt = conn.prepareStatement(SQL_CHECK_TIME);
			
			// The result set is not inspected, so the only observable outcome is an exception when
			// the query fails.
			rs    = pstmt.executeQuery();
			
		}		
		catch (Exception e) {	
			throw e;
		}
		
		finally {

			// ResultSet 객체 종료
			if ( rs != null ) {
				try { 
					rs.close();
					rs = null;
				}
				catch (Exception ignored) {}
			}

			// PreparedStatement 객체 종료
			if ( pstmt != null ) {
				try { 
					pstmt.close(); 
					pstmt = null;
				}
				catch (Exception ignored) {}				
			}
			
		}
		
	}

	
	/**
	 * Batch로 수신한 Report Queue 정보를 배치수행하는 부분
	 * @throws Exception
	 */
	public void batchReport() throws Exception {
		
		PreparedStatement pstmt = null;
		// the reports of this batch, put back at the head of the queue if it fails
		final LinkedList batch = new LinkedList();
		
		try {
			
			ReportInfo report;
			int batchCnt = 0;
			
			String updateSql = SQL_UPDATE_TO_REPORT.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME );
			pstmt = conn.prepareStatement(updateSql);
			
			// Drains the queue in FIFO order until popQueue returns null. Everything queued goes
			// into a single batch and a single commit; a failure rolls it back and queues its
			// reports again.
			while(true)
			{
				report = popQueue();
				if(report == null) break;
				batch.addLast(report);
				
				// Parameter order must match the placeholders in UPDATE_TO_REPORT: status, send
				// time, telecom, unique number.
				pstmt.setObject( 1, Integer.valueOf(report.getUserSendStatus() ) );
				pstmt.setString( 2, report.getUserSendTime(DB_TYPE) );
				pstmt.setString( 3, report.getUserTelecom() );
				pstmt.setString( 4, report.getUserUniqueNo() );
				
				pstmt.addBatch();
				batchCnt++;
			}
			
			// When the queue is empty, nothing is executed and no commit is issued.
			if(batchCnt > 0){
				pstmt.executeBatch();
				conn.commit();
			}
		}
		catch (Exception e) {
			reportQueue.addAll(0, batch);
			conn.rollback();
			throw e;
		}
		
		finally {
			
			// PreparedStatement 객체 종료
			if ( pstmt != null ) {
				try { 
					pstmt.close(); 
					pstmt = null;
				}
				catch (Exception ignored) {}				
			}			
		}		
	}
	
	/**
	 * MMS 데이터 발송결과를 database 발송테이블에 반영하는 SQL 을 수행하는 함수
	 * @param report
	 * @throws Exception
	 */
	public void updateReport(final ReportInfo report) throws Exception {
		
		PreparedStatement pstmt = null;
		
		try {
			
			// One statement and one commit per report. This is the path used when batch mode is
			// off.
			String updateSql = SQL_UPDATE_TO_REPORT.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME );
			pstmt = conn.prepareStatement(updateSql);
			
			pstmt.setObject( 1, Integer.valueOf(report.getUserSendStatus() ) );
			pstmt.setString( 2, report.getUserSendTime(DB_TYPE) );
			pstmt.setString( 3, report.getUserTelecom() );
			pstmt.setString( 4, report.getUserUniqueNo() );
			
			pstmt.executeUpdate();
			conn.commit();
			
		}
		catch (Exception e) {
			throw e;
		}
		
		finally {
			
			// PreparedStatement 객체 종료
			if ( pstmt != null ) {
				try { 
					pstmt.close(); 
					pstmt = null;
				}
				catch (Exception ignored) {}				
			}			
		}		
	}
	
	/**
	 * mode 가 true 이거나 Queue 에 100건 이상 모인 경우 database 에 업데이트한다.
	 */
	public void batchProc(final boolean mode) throws Exception {
		try {
			
			if( mode ){
				batchReport();
			}
			else{
				// 큐 사이즈 검사
				if( sizeQueue() >= Common.REPORT_UPDATE_COUNT ){
					batchReport();
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Database Connection 을 종료하는 함수
	 */
	public void close() {
		
		if ( conn != null ) {
			
			saveLog("DATABASE CONNECTION IS DISCONNECTING ... ...");
			
			try { 
				conn.close(); 				
			}
			catch (Exception ignored) {}
			
			// conn is cleared even if close threw.
			conn = null;
			
			saveLog("DATABASE CONNECTION IS DISCONNECTED ... ...");
		}
	}
	

	public boolean isBatchMode() {
		return IS_BATCH_MODE;
	}
	
	public int sizeQueue() {
		return reportQueue.size();
	}
	
	public boolean isRemain(){
		if( reportQueue.size() > 0 ) return true;
		else                         return false;
	}
	
	public void pushQueue(final ReportInfo data){
		// LinkedList is not synchronized. Pushes and pops from several threads need outside
		// locking.
		reportQueue.addLast(data);
	}
	
	public ReportInfo popQueue(){
		
		// Returns null on empty, which ends the drain loop in batchReport. A null pushed by a
		// caller also pops as null and stops that loop early.
		if( reportQueue.isEmpty() ) return null;
		
		return (ReportInfo)reportQueue.removeFirst();
	}
	
}
