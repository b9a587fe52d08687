/*
 * Keeps one connection to a report gateway open: it binds with credentials read from properties,
 * then loops, reloading the DAO configuration and pinging the database on timers, sending link
 * checks and reading packets. Each packet is a 10-byte header (5-byte version, 1-byte command,
 * 4-byte body length) and then a body whose size depends on the command: "5" is a 58-byte report,
 * and "8" and "2" have 4-byte bodies. The receive counters, flags, result code and start time live
 * in fields, and initVariable resets them before each header read. Result code 7 marks a local
 * receive or validation failure. A positive code makes doRecvPacket throw, which ends startService
 * and closes the DAO and protocol. Each report body becomes a ReportInfo that is stored through
 * the DAO, acknowledged and logged.
 */
package com.mirator.svc;

import com.mirator.dao.ShortReportDAO;
import com.mirator.model.ReportInfo;
import com.mirator.protocol.Bind;
import com.mirator.protocol.LinkCheck;
import com.mirator.protocol.Protocol;
import com.mirator.protocol.Report;
import com.mirator.util.MessageUtil;

import java.nio.ByteBuffer;

public class SMSReporter_BAK extends Service
{
	// REPORT DAO
	private ShortReportDAO reportDAO = null;
	
	// BIND INFO
	private String SERVICE_HOST = "";
	private String SERVICE_PORT = "";
	private String SERVICE_ID  = "";
	private String SERVICE_PWD = "";
	/**
	 * Set by initBind from the bind result code; startService continues only when it is true.
	 */
	private boolean IS_BIND_SUCCESS = false;
	
	// PROTOCOL
	private Protocol prtc = null;
	
	// RECEIVE PROCESS
	private int RECV_RESULT_CODE = 0;
	
	// LINK CHECK
	private long LAST_PACKET_SEND_TIME = 0;
	
	// RECEIVE
	private long START_RECV_TIME = 0;
	private String RECV_HEADER_VERSION = "";
	private String RECV_HEADER_COMMAND = "";
	private int RECV_HEADER_BODY_LEN = 0;
	
	private ByteBuffer recvHeader = null;
	
	/**
	 * Counts successful reads of Common.READ_PACKET_COUNT bytes, not bytes; the header is complete
	 * at 10 reads, the capacity of recvHeader.
	 */
	private int HEADER_RECV_CNT = 0;
	
	private boolean IS_HEADER_RECEIVE = false;
	
	// RECEIVE BODY
	private ByteBuffer recvReport = null;
	private ByteBuffer recvLink   = null;
	private ByteBuffer recvBind   = null;
	
	private int BODY_RECV_CNT = 0;
	
	private boolean IS_BODY_RECEIVE = false;
	
	/**
	 * IS_LINK_SEND marks a link request that is still waiting for a reply; readLinkBody sets
	 * IS_LINK_RECEIVE when that reply arrives.
	 */
	private boolean IS_LINK_SEND = false;
	private boolean IS_LINK_RECEIVE = false;
	
	// REPORT DATA
	private ReportInfo reportData = null;
	
	// CONFIG LOAD
	private long LAST_CONFIG_LOAD_TIME = 0;
	
	// DB PING CHECK
	private long LAST_DB_PING_TIME = 0;
	
	// LOGGING
	private StringBuilder logBuffer = null;	
	
	
	protected void Log(Object obj){
		super.Log(obj);
	}

	
	/**
	 * Nulls each resource after closing it, so this method and the finally block in startService
	 * never close the same object twice.
	 */
	protected void stopService() throws Exception
	{
		if(reportDAO != null){
			reportDAO.close();
			reportDAO = null;
		}
		
		if(prtc != null){
			prtc.close();
			prtc = null;
		}
	}
	
	/**
	 * Returns normally on bind failure or on any exception, because they are caught here;
	 * Service.run then sleeps 15 s and calls startService again while isRun() holds.
	 */
	public void startService()
	{
		try{
			initDAO();
			
			initBind();
			
			if(IS_BIND_SUCCESS){
				IS_LINK_SEND = false;
				IS_LINK_RECEIVE = false;
				
				Thread.sleep(Common.IDLE_SLEEP_TIME);
			}else{
				Thread.sleep(10000);
				return;
			}
			
			// 서비스 실행			
			while(isRun()){
				doService();
				
			}					
		}catch(Exception e){
			SystemLog(e);
		}finally{
			// Runs whether the loop ended by isRun() turning false or by an exception such as a
			// link timeout, so the next attempt starts with a fresh DAO and socket.
			if(reportDAO != null){
				reportDAO.close();
				reportDAO = null;
			}
			
			if(prtc != null){
				prtc.close();
				prtc = null;
			}
		}
	}
	
	public void doService() throws Exception
	{
		try{
			//	설정 확인
			loadConfig();
			
			// DB PING 체크
			checkDBPing();
			
			// LINK CHECK
			doLinkCheck();
			
			// RECEIVE
			doRecvPacket();
		}catch(Exception e){
			throw e;
		}
	}
	
	public void saveDeliverLog()
	{
		if(reportData == null) return;
		
		logBuffer = new StringBuilder();
		
		logBuffer.append("[MSGID : " + reportData.getUserUniqueNo() + "]");
		logBuffer.append("[RECEIVER : " + reportData.getUserReceiver() + "]");
		logBuffer.append("[SEND_TIME : " + reportData.getUserSendTime() + "]");
		logBuffer.append("[TELECOM : " + reportData.getUserTelecom() + "]");
		logBuffer.append("[SEND_STATUS : " + reportData.getUserSendStatus() + "]");
		
		Log(logBuffer.toString());
	}
	
	public void doRecvPacket() throws Exception
	{
		if(isPacketArrived()){
			// VARIABLE 초기화
			initVariable();
			
			// HEADER 읽기
			readHeader();
			
			if(IS_HEADER_RECEIVE){
				// HEADER 파싱
				parseHeader();
				
				// HEADER 검증
				checkHeader();
			}else{
				// HEADER 수신 실패
				RECV_RESULT_CODE = 7;
			}
			
			// A body is read only after the header passed checkHeader, so its length already
			// matches the 58-byte report buffer.
			if(RECV_RESULT_CODE == 0
			&& RECV_HEADER_COMMAND.equals("5"))
			{
				readReportBody();
				if(IS_BODY_RECEIVE){
					// Cleared before parsing so that saveDeliverLog can never print an earlier
					// report.
					reportData = null;
					
					// BODY 파싱 
					parseReportBody();
					
					// report 결과를 DB에 저장
					reportDAO.updateReport(reportData);
					
					// RESPONSE 보내기
					prtc.sendPacket(Report.REPORT_RESPONSE_HEADER, Report.REPORT_RESPONSE_BODY);
					
					// 전송로그
					saveDeliverLog();					
					
					// SEND 시간 변경(LINK CHECK)
					LAST_PACKET_SEND_TIME = System.currentTimeMillis();
				}else{
					// a body cut short leaves the stream out of step
					RECV_RESULT_CODE = 7;
				}
			}
			
			if(RECV_RESULT_CODE == 0
			&& RECV_HEADER_COMMAND.equals("8"))
			{
				// A link body cut short sets no result code here; the missing reply surfaces later
				// as the PACKET_LIMIT_CYCLE timeout in doLinkCheck.
				readLinkBody();
			}
			
			if(RECV_RESULT_CODE > 0){
				throw new Exception("SOCKET IS CLOSED ... ...");	
			}
		}else{
			// Packet 데이터 없음
			Thread.sleep(Common.IDLE_SLEEP_TIME);
		}
	}
	/**
	 * Fails only while a request is outstanding and nothing has been sent for PACKET_LIMIT_CYCLE.
	 * Once PACKET_LINKCHECK_CYCLE has passed since the last send, a new request goes out and the
	 * clock restarts.
	 */
	public void doLinkCheck() throws Exception
	{
		if(IS_LINK_SEND){
			// 링크 응답 수신 완료
			if(IS_LINK_RECEIVE){
				IS_LINK_SEND = false;
				IS_LINK_RECEIVE = false;
				
				Log("LINK CHECK IS COMPLETE ... ...");
			}else if((System.currentTimeMillis() - LAST_PACKET_SEND_TIME) >= Common.PACKET_LIMIT_CYCLE){
				throw new Exception("SOCKET IS CLOSED ... ...");
			}
		}
		
		if((System.currentTimeMillis() - LAST_PACKET_SEND_TIME) >= Common.PACKET_LINKCHECK_CYCLE){
			// 링크 요청 전송
			prtc.sendPacket(LinkCheck.LINK_REQUEST_HEADER, LinkCheck.LINK_REQUEST_BODY);
			LAST_PACKET_SEND_TIME = System.currentTimeMillis();
			
			// 전송 완료
			IS_LINK_SEND    = true;
			IS_LINK_RECEIVE = false;
		}
	}
	
	public void initDAO() throws Exception
	{
		SystemLog("DB INFO IS LOADING ... ...");
		
		reportDAO = new ShortReportDAO();
		
		SystemLog("DB INFO LOADING COMPLETE... ...");
		
		// Starting the ping clock here makes the first DB ping wait a full DB_PING_CYCLE, while
		// loadConfig runs at once because its time starts at 0.
		LAST_DB_PING_TIME = System.currentTimeMillis();
	}

	public void initBind() throws Exception
	{
		SystemLog("CONNECTING ACME G/W SERVER ... ...");
		
		IS_BIND_SUCCESS = false;
		
		// BIND 정보 확인
		loadBindInfo();
		
		// SOCKET 연결 시작		
		prtc = new Protocol(SERVICE_HOST, SERVICE_PORT);
		
		
		SystemLog("CONNECTED ACME G/W SERVER ... ...");
		
		// BIND 수행
		doBind();
		
		// BIND 결과 확인
		if(RECV_RESULT_CODE == 0){
			IS_BIND_SUCCESS = true;			
			SystemLog("BIND OK ... ...");
		}else{
			IS_BIND_SUCCESS = false;
			SystemLog("BIND FAIL [ERROR CODE : " + RECV_RESULT_CODE + "]");
		}
	}
	
	public void doBind() throws Exception
	{
		SystemLog("BINDING ACME G/W SERVER ... ...");
		
		// 변수 초기화
		initVariable();
		
		// BIND 요청 보내고 대기
		prtc.sendPacket(Bind.BIND_REQUEST_HEADER, Bind.makeRequestBody(SERVICE_ID, SERVICE_PWD, "0"));
		LAST_PACKET_SEND_TIME = System.currentTimeMillis();
		
		// HEADER 수신
		readHeader();
		
		if(IS_HEADER_RECEIVE){
			// HEADER 파싱
			parseHeader();
			
			// HEADER 검증
			checkHeader();
		}else{
			// HEADER 수신 실패
			RECV_RESULT_CODE = 7;
		}		
		
		// BODY 읽기
		if(RECV_RESULT_CODE == 0){
			readBindBody();

			if(IS_BODY_RECEIVE){
				recvBind.position(0);
				// ByteBuffer reads big-endian by default, so the four body bytes 00 00 00 00 give
				// code 0, which means bind success.
				RECV_RESULT_CODE = recvBind.getInt();
			}else{
				RECV_RESULT_CODE = 7;
			}
		}
	}
	
	/**
	 * Each value must be present and non-empty, or the exception aborts initBind. A value of only
	 * spaces passes the check and is trimmed to an empty string.
	 */
	public void loadBindInfo() throws Exception
	{		
		SERVICE_HOST = PropertyLoader.get("SMS.HOST");
		if(SERVICE_HOST!=null && !SERVICE_HOST.equals("")){
			SERVICE_HOST = SERVICE_HOST.trim();
		}else{
			throw new Exception("SMS.HOST INFO IS NOT EXIST");
		}
		
		SERVICE_PORT = PropertyLoader.get("SMS.REPORT.PORT");
		if(SERVICE_PORT!=null && !SERVICE_PORT.equals("")){
			SERVICE_PORT = SERVICE_PORT.trim();
		}else{
			throw new Exception("SMS.REPORT.PORT INFO IS NOT EXIST");
		}
		
		SERVICE_ID = PropertyLoader.get("SMS.ID");
		if(SERVICE_ID!=null && !SERVICE_ID.equals("")){
			SERVICE_ID = SERVICE_ID.trim();
		}else{
			throw new Exception("SMS.ID INFO IS NOT EXIST");
		}
		
		SERVICE_PWD = PropertyLoader.get("SMS.PASSWORD");
		if(SERVICE_PWD!=null && !SERVICE_PWD.equals("")){
			SERVICE_PWD = SERVICE_PWD.trim();
		}else{
			throw new Exception("SMS.PASSWORD INFO IS NOT EXIST");
		}		
	}	
	
	public void loadConfig() throws Exception
	{
		if((System.currentTimeMillis() - LAST_CONFIG_LOAD_TIME) >= Common.LOAD_CONFIG_CYCLE){
			reportDAO.loadXML();
			LAST_CONFIG_LOAD_TIME = System.currentTimeMillis();
		}		
	}
	
	public void checkDBPing() throws Exception
	{
		if((System.currentTimeMillis() - LAST_DB_PING_TIME) >= Common.DB_PING_CYCLE){
			reportDAO.selectTime();
			LAST_DB_PING_TIME = System.currentTimeMillis();
		}		
	}
	
	private boolean isPacketArrived() throws Exception
	{
		boolean isArrived = false;
		
		// Polls at most 100 times with 10 ms sleeps, so an idle connection returns false after
		// roughly one second and doRecvPacket sleeps further.
		for(int loopCnt=0; loopCnt<100; loopCnt++){
			if(prtc.isReady()){
				isArrived = true;
				break;
			}
			
			Thread.sleep(10);
		}
		
		return isArrived;
	}
	
	public void readHeader() throws Exception
	{
		try{
			int delayCount = 1;
			// START_RECV_TIME is set once in initVariable, so the header and the body that follows
			// share a single PACKET_LIMIT_CYCLE budget.
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE){
				if(prtc.isReadable(Common.READ_PACKET_COUNT)){
					recvHeader.put(prtc.read(Common.READ_PACKET_COUNT));
					HEADER_RECV_CNT++;
				}else{
					delayCount++;
				}
				
				if(HEADER_RECV_CNT == 10){
					IS_HEADER_RECEIVE = true;
					break;
				}else if(delayCount % Common.MAX_DELAY_COUNT == 0){
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	public void readBindBody() throws Exception
	{
		try{
			initBindBuffer();
			
			int delayCount = 1;
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE){
				if(prtc.isReadable(Common.READ_PACKET_COUNT)){
					recvBind.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT++;
				}else{
					delayCount++;
				}
				
				if(BODY_RECV_CNT == 4){
					IS_BODY_RECEIVE = true;
					break;
				}else if(delayCount % Common.MAX_DELAY_COUNT == 0){
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}
		}catch(Exception e){
			throw e;
		}
		
	}
	
	public void readLinkBody() throws Exception
	{
		try{
			initLinkBuffer();
			
			int delayCount = 1;
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE){
				if(prtc.isReadable(Common.READ_PACKET_COUNT)){
					recvLink.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT++;
				}else{
					delayCount++;
				}
				
				if(BODY_RECV_CNT == 4){
					IS_LINK_RECEIVE = true;
					break;
				}else if(delayCount % Common.MAX_DELAY_COUNT == 0){
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}
		}catch(Exception e){
			throw e;
		}	
		
	}
	
	/**
	 * The report body is 58 bytes: 20 + 15 + 14 + 5 + 4, the fields read in parseReportBody.
	 */
	public void readReportBody() throws Exception
	{
		try{
			initReportBuffer();
			
			int delayCount = 1;
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE){
				if(prtc.isReadable(Common.READ_PACKET_COUNT)){
					recvReport.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT++;
				}else{
					delayCount++;
				}
				
				// As in readHeader, this counts reads, and the limit equals the 58-byte capacity
				// of recvReport.
				if(BODY_RECV_CNT == 58){
					IS_BODY_RECEIVE = true;
					break;
				}else if(delayCount % Common.MAX_DELAY_COUNT == 0){
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}
		}catch(Exception e){
			throw e;
		}		
	}
	
	public void parseHeader() throws Exception
	{
		try{
			int bufPosition = 0;
			byte[] destArray = null;
			
			// Reads at the absolute offsets 0, 5 and 6. For example, the bytes "SAM20", then "5",
			// then the int 58 give version SAM20, command 5 and body length 58.
			recvHeader.position(bufPosition);
			destArray = new byte[5];
			recvHeader.get(destArray);
			RECV_HEADER_VERSION = MessageUtil.trim(new String(destArray));
			bufPosition += 5;
			
			recvHeader.position(bufPosition);
			destArray = new byte[1];
			recvHeader.get(destArray);
			// new String uses the platform default charset, and MessageUtil.trim is applied to
			// every text field.
			RECV_HEADER_COMMAND = MessageUtil.trim(new String(destArray));
			bufPosition += 1;
			
			recvHeader.position(bufPosition);
			RECV_HEADER_BODY_LEN = recvHeader.getInt();
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Field offsets are 0, 20, 35, 49 and 54. The send status is the big-endian int in bytes
	 * 54–57.
	 */
	public void parseReportBody() throws Exception
	{
		try{
			int bufPosition = 0;
			byte[] destArray = null;
			
			reportData = new ReportInfo();
			
			recvReport.position(bufPosition);
			destArray = new byte[20];
			recvReport.get(destArray);
			reportData.setUserUniqueNo(MessageUtil.trim(new String(destArray)));
			bufPosition += 20;
			
			recvReport.position(bufPosition);
			destArray = new byte[15];
			recvReport.get(destArray);
			reportData.setUserReceiver(MessageUtil.trim(new String(destArray)));
			bufPosition += 15;
			
			recvReport.position(bufPosition);
			destArray = new byte[14];
			recvReport.get(destArray);
			reportData.setUserSendTime(MessageUtil.trim(new String(destArray)));
			bufPosition += 14;
			
			recvReport.position(bufPosition);
			destArray = new byte[5];
			recvReport.get(destArray);
			reportData.setUserTelecom(MessageUtil.trim(new String(destArray)));
			bufPosition += 5;
			
			recvReport.position(bufPosition);
			reportData.setUserSendStatus(recvReport.getInt());		
		}catch(Exception e){
			throw e;
		}
	}
	
	public void checkHeader()
	{
		// Any failure leaves code 7 and skips the remaining checks. A command other than 5, 8 or 2
		// is rejected even when its length is valid.
		if(!RECV_HEADER_VERSION.equals("SAM20")){
			// VERSION INFO가 틀림
			RECV_RESULT_CODE = 7;
			return;
		}
		
		if(RECV_HEADER_COMMAND.equals("5")){
			if(RECV_HEADER_BODY_LEN != 58){
				RECV_RESULT_CODE = 7;
				return;
			}
		} else if(RECV_HEADER_COMMAND.equals("8")){
			if(RECV_HEADER_BODY_LEN != 4){
				RECV_RESULT_CODE = 7;
				return;
			}
		} else if(RECV_HEADER_COMMAND.equals("2")){
			if(RECV_HEADER_BODY_LEN != 4){
				RECV_RESULT_CODE = 7;
				return;
			}
		} else{
			RECV_RESULT_CODE = 7;
			return;
		}
	}
	
	/**
	 * Allocates once and then reuses the buffer. Filling it with SET_DEFAULT_BYTE means a partial
	 * read leaves that byte in the unfilled positions. Resetting the position to 0 lets
	 * readHeader's relative puts start at the front.
	 */
	public void initHeaderBuffer()
	{
		if(recvHeader == null){
			recvHeader = ByteBuffer.allocateDirect(10);
		}
		
		recvHeader.clear();
		
		for(int loopCnt=0; loopCnt<10; loopCnt++){
			recvHeader.put(Common.SET_DEFAULT_BYTE);
		}
		
		recvHeader.position(0);
	}
	
	public void initLinkBuffer()
	{
		if(recvLink == null){
			recvLink = ByteBuffer.allocateDirect(4);
		}
		
		recvLink.clear();
		
		for(int loopCnt=0; loopCnt<4; loopCnt++){
			recvLink.put(Common.SET_DEFAULT_BYTE);
		}
		
		recvLink.position(0);
	}
	
	public void initReportBuffer()
	{
		if(recvReport == null){
			recvReport = ByteBuffer.allocateDirect(58);
		}
		
		recvReport.clear();
		
		for(int loopCnt=0; loopCnt<58; loopCnt++){
			recvReport.put(Common.SET_DEFAULT_BYTE);
		}
		
		recvReport.position(0);
	}
	
	public void initBindBuffer()
	{
		if(recvBind == null){
			recvBind = ByteBuffer.allocateDirect(4);
		}
		
		recvBind.clear();
		
		for(int loopCnt=0; loopCnt<4; loopCnt++){
			recvBind.put(Common.SET_DEFAULT_BYTE);
		}
		
		recvBind.position(0);
	}
	
	/**
	 * Resets only the header buffer; each body buffer is reset by its own read method just before
	 * it is used.
	 */
	public void initVariable()
	{
		initHeaderBuffer();
		
		setStartTime();
		
		IS_HEADER_RECEIVE = false;
		IS_BODY_RECEIVE = false;
		RECV_RESULT_CODE = 0;
		HEADER_RECV_CNT = 0;
		BODY_RECV_CNT = 0;
	}
	
	/**
	 * 현재 시간 셋팅
	 * 
	 */
	private void setStartTime() {
		START_RECV_TIME = System.currentTimeMillis();
	}

}
