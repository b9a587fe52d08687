package com.mirator.dao;

import com.mirator.model.BasicMessage;
import com.mirator.model.ReportInfo;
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
 * Class Name: ShortDeliverDAO.java
 *
 */
public class ShortDeliverDAO {

	private String      DB_URL                 = "";
	private String      DB_DRIVER              = "";
	private String      DB_USER                = "";
	private String      DB_PASSWORD            = "";
	private String      DB_TYPE                = "";
	
	private String      SQL_CONFIG_FILE        = "";
	
	private String      SQL_CHECK_TABLE        = "";
	private String      SQL_CREATE_SEND_TABLE  = "";
	private String      SQL_CREATE_SEND_INDEX  = "";
	private String      SQL_SELECT_TO_DELIVER  = "";
	private String      SQL_UPDATE_TO_DELIVER  = "";
	private String      SQL_UPDATE_TO_REPORT   = "";
	
	private String      SEND_TABLE_NAME        = "";

	private final LinkedList deliverQueue      = new LinkedList();
	
	private Connection  conn;
	private LogUtil     logger       = null;

	private String      SYSTEM_CHARSET         = "";
	private String      DB_CHARSET             = "";
	
	/**
	 * 
	 * ShortDeliverDAO 생성자 함수 
	 *
	 */
	public ShortDeliverDAO()  throws Exception {
		this(null);		
	}
	/**
	 * Same order as the no-argument path: properties, SQL, connection, then checkTable, which may
	 * create the send table and its indexes.
	 */
	public ShortDeliverDAO(final LogUtil log)  throws Exception {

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
	 * message deliver 를 로그파일로 남기기 위한 함수
	 * @param msg 로그파일에 남길 Message
	 */
	private void saveLog(final String msg) {
		if( logger != null) logger.log(msg);
	}
	
	/**
	 * SMS 데이터를 Database 에서 관리하기 위해 필요한 정보를 Property 파일에서 읽어와
	 * 설정하는 함수
	 * @throws Exception
	 */
	public void loadDBInfo() throws Exception {
		
		
		saveLog("DB INFO LOADING ... ...");
		
		DB_DRIVER = PropertyLoader.get("DB.DRIVER");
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
		
		SQL_CONFIG_FILE = PropertyLoader.get("DB.SMS.SQL");
		if( SQL_CONFIG_FILE == null || SQL_CONFIG_FILE.equals("")) throw new Exception("DB.SMS.SQL INFO IS NOT EXIST");
		SQL_CONFIG_FILE = SQL_CONFIG_FILE.trim();

		SEND_TABLE_NAME = PropertyLoader.get("DB.SMS.SEND");
		if( SEND_TABLE_NAME == null || SEND_TABLE_NAME.equals("")) throw new Exception("DB.SMS.SEND INFO IS NOT EXIST");
		SEND_TABLE_NAME = SEND_TABLE_NAME.trim();

		// 메시지 내용 변환에 사용할 시스템 및 DB 의 Character Set 을 읽는다. 없으면 빈 문자열로 둔다.
		SYSTEM_CHARSET = PropertyLoader.get("SYSTEM.CHARSET");
		// Both character sets are optional. When they are missing, the empty string turns the
		// conversion in selectDeliver off or onto its default branch.
		if( SYSTEM_CHARSET == null ) SYSTEM_CHARSET = ""; else SYSTEM_CHARSET = SYSTEM_CHARSET.trim();
		DB_CHARSET     = PropertyLoader.get("DB.CHARSET");
		if( DB_CHARSET == null ) DB_CHARSET = ""; else DB_CHARSET = DB_CHARSET.trim();
		
		saveLog("DB INFO LOAD COMPLETE ... ...");
		
	}
	
	public void loadXML() throws Exception {
		
		try{
			
			SAXBuilder builder  = new SAXBuilder();
			Document document   = builder.build (SQL_CONFIG_FILE);
			Element root = document.getRootElement();
			Element tmpChild;
			
			// SMS 데이터 발송테이블을 검사하기 위한 Select SQL
			tmpChild         = root.getChild("CHECK_TABLE");
			// All six elements must be present under the root; otherwise getChild returns null and
			// getText throws.
			SQL_CHECK_TABLE  = tmpChild.getText().trim();
			
			// SMS 데이터 발송테이블을 생성하기 위한 Create Table SQL 
			tmpChild         = root.getChild("CREATE_SEND_TABLE");
			SQL_CREATE_SEND_TABLE = tmpChild.getText().trim();			

			// SMS 데이터 발송테이블의 Index 를 생성하기 위한 Create Index SQL 
			tmpChild         = root.getChild("CREATE_SEND_INDEX");
			SQL_CREATE_SEND_INDEX = tmpChild.getText().trim();			
			
			// SMS 데이터 발송테이블에서 발송대상 메시지를 선별하는 Query			
			tmpChild         = root.getChild("SELECT_TO_DELIVER");
			SQL_SELECT_TO_DELIVER = tmpChild.getText().trim();
			
			// SMS 데이터 발송테이블의 발송여부를 업데이트하는 Query
			tmpChild         = root.getChild("UPDATE_TO_DELIVER");
			SQL_UPDATE_TO_DELIVER = tmpChild.getText().trim();			
			
			// SMS 데이터 발송테이블에 발송결과를 업데이트하는 Query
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
	

	private void getDBConnection() throws Exception {
		
		
		try {
			// Connection 객체가 이미 생성되어 있지 않은 경우 최초 1회만 Connection 객체를 생성한다.
			if( conn == null ) { 
				saveLog("CONNECTING DATABASE ... ...");
				
				conn = DBUtil.getConnection(DB_DRIVER, DB_URL, DB_USER, DB_PASSWORD);
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				conn.setAutoCommit(false);
				
				DatabaseMetaData dbmd = conn.getMetaData();
				DB_TYPE = dbmd.getDatabaseProductName();

				saveLog("DB CONNECTION ESTABLISHED ... ...");
			}
			
		}
		catch (Exception e) {			
			throw e;
		}		
	}
	
	/**
	 * 발송테이블이 존재하는지 확인한다.<br> 만약 없다면 새로 생성한다<br>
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
			stmt.executeQuery(tmpSql);
						
		}
		catch (SQLException e) {
			
			// db type 별 테이블 미존재 에러코드(구분값 1)와 일치하면 테이블을 생성한다.
			// 그 밖의 에러는 호출한 곳으로 던진다.
			if ( e.getErrorCode() == DBUtil.getErrorCode(DB_TYPE, DBUtil.TABLE_NOT_EXIST) ) {
				
				saveLog("CHECK SEND TABLE : ERROR");
				saveLog("ERROR CODE : "+e.getErrorCode());
				saveLog("ERROR MESSAGE : "+e.getMessage());
				
				makeTable();
			}	
			else throw e;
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
	 * 발송테이블과 발송테이블의 Index 를 생성한다.
	 * @throws SQLException
	 * @throws Exception
	 */
	public void makeTable() throws SQLException, Exception {

		saveLog("SEND TABLE CREATION IS START ... ...");

		Statement stmt    = null;		

		// 발송테이블 생성 SQL 문장의 테이블명을 실제 테이블명으로 Replace 한다.
		String tableSql = SQL_CREATE_SEND_TABLE.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME );

		// Index 생성 SQL 문장들은 ; 부호로 구분되어 있으므로
		// Split 함수를 이용해 배열에 넣는다.
		String[] indexArray = SQL_CREATE_SEND_INDEX.split("\\;");
		
		try {		

			stmt = conn.createStatement();
			// The table DDL is added first so that the index statements, which run after it in
			// batch order, find the table.
			stmt.addBatch(tableSql);
			
			// 발송테이블의 인덱스 갯수만큼 DDL 문장을 Batch 에 추가한다.
			for(int loopCnt=0;loopCnt<indexArray.length;loopCnt++) {
				
				String indexSql = indexArray[loopCnt].replaceAll( "#TABLE_NAME", SEND_TABLE_NAME );
				if(!"".equals(indexSql.trim())) stmt.addBatch(indexSql);
			}
			
			stmt.executeBatch();
			
			saveLog("SEND TABLE CREATION IS COMPLETE");
			
		}
		catch (SQLException e) {
			
			// 테이블이 이미 존재하는 경우의 에러코드(구분값 2)이면 Exception 을 Ignore 처리한다.
			if ( e.getErrorCode() == DBUtil.getErrorCode(DB_TYPE, DBUtil.TABLE_ALREADY_EXIST) ) return;
			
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
	 * database 의 sms 테이블에서 발송대상 message 를 조회해 LinkedList Queue 에 저장하는 함수
	 * @throws Exception
	 */
	public void selectDeliver() throws Exception {
		
		PreparedStatement pstmt = null;
		ResultSet         rs    = null;
		
		BasicMessage      data;
		
		String            message; 
		
		int               fetchCnt = 0;
		
		try {		
			
			// Queue 에 처리할 데이터가 남아있다면 조회하지 않고 바로 return 한다.
			if( isRemain() ) return;
			
			// Connection 이 없으면 생성한다.
			getDBConnection();
			
			String selectSql = SQL_SELECT_TO_DELIVER.replaceAll("#TABLE_NAME", SEND_TABLE_NAME );
			pstmt            = conn.prepareStatement(selectSql);
			
			
			rs = pstmt.executeQuery();
			
			while( rs.next() ) {
								
				data = new BasicMessage();
				
				// SELECT_TO_DELIVER must return the columns MSG_ID, MSG_TYPE, REQUEST_DATE,
				// SEND_PHONE, RECV_PHONE and MESSAGE under these names.
				data.setUserMsgID( rs.getString("MSG_ID")         );
				data.setUserMsgType( rs.getString("MSG_TYPE")     ); 
				data.setUserRequestDate( rs.getString("REQUEST_DATE") );
				data.setUserSender( rs.getString("SEND_PHONE")    );
				data.setUserReceiver( rs.getString("RECV_PHONE")  );

				message = rs.getString("MESSAGE");
				// A NULL message column becomes an empty string before conversion.
				if ( message == null ) message = "";
				
				// DB Character Set 이 지정된 경우 메시지 내용을 DB Character Set 의 byte 로 바꾼 뒤
				// SYSTEM Character Set(지정되지 않으면 기본 Character Set)으로 다시 변환한다.
				if ( !DB_CHARSET.equals("") ) {
					// When DB_CHARSET is set and SYSTEM_CHARSET is empty, the bytes are decoded
					// with the JVM default charset. An unknown charset name throws
					// UnsupportedEncodingException, which aborts the whole fetch.
					if ( SYSTEM_CHARSET.equals(""))
						message = new String(message.getBytes(DB_CHARSET)); // message Character Set 변환
					else
						message = new String(message.getBytes(DB_CHARSET), SYSTEM_CHARSET);  
				}
				
				data.setUserMessage(message);
				
				pushQueue(data);
				fetchCnt++;

			}
			
			// Logs only when rows were fetched, so empty polls leave no trace.
			if(fetchCnt > 0) {
				saveLog("[SELECT MESSAGE COUNT : "+fetchCnt+"]");
			}
			
		}
		
		catch (Exception e) {
			throw e;
		}
		
		finally {

			if ( rs != null ) {
				try { 
					rs.close();
					rs = null;
				}
				catch (Exception ignored) {}
			}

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
	 * 발송테이블의 발송여부를 업데이트하는 함수
	 * @param msgid Message ID
	 * @throws Exception
	 */
	public void updateDeliver(final String msgid) throws Exception {
		
		PreparedStatement pstmt = null;
		
		try {
			
			// 발송 대상 ID 에 대해 SMS 테이블의 발송여부를 업데이트한다.
			String updateSql = SQL_UPDATE_TO_DELIVER.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME );
			pstmt = conn.prepareStatement(updateSql);
			
			// UPDATE_TO_DELIVER takes exactly one parameter, the message ID.
			pstmt.setString( 1, msgid );
			
			pstmt.executeUpdate();
			// Committed right away, one message per transaction, because auto-commit is off.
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
	 * SMS 데이터 발송결과를 database 발송테이블에 반영하는 SQL 을 수행하는 함수
	 * @param report
	 * @throws Exception
	 */
	public void updateReport(final ReportInfo report) throws Exception {
		
		PreparedStatement pstmt = null;
		
		try {
			
			String updateSql = SQL_UPDATE_TO_REPORT.replaceAll( "#TABLE_NAME", SEND_TABLE_NAME );
			pstmt = conn.prepareStatement(updateSql);
			
			// Parameter order must match the placeholders in UPDATE_TO_REPORT: status, send time,
			// telecom, unique number.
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
	
	public boolean isRemain(){
		if( deliverQueue.size() > 0 ) return true;
		else                          return false;
	}
	
	public void pushQueue(final BasicMessage data){
		deliverQueue.addLast(data);
	}
	
	public BasicMessage popQueue(){
		
		// Returns null when nothing is queued, and callers must treat that as "no message".
		if( deliverQueue.isEmpty() ) return null;
		
		return (BasicMessage)deliverQueue.removeFirst();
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
			
			// conn is cleared even if close threw, so the next selectDeliver opens a fresh
			// connection.
			conn = null;
			
			saveLog("DATABASE CONNECTION IS DISCONNECTED ... ...");
		}
	}
}
