package com.mirator.svc;

import com.mirator.dao.MultiReportDAO;
import com.mirator.model.ReportInfo;
import com.mirator.protocol.Bind;
import com.mirator.protocol.LinkCheck;
import com.mirator.protocol.Protocol;
import com.mirator.protocol.Report;
import com.mirator.util.MessageUtil;

import java.nio.ByteBuffer;

/**
 * Binds to the gateway, then loops receiving report packets (command "5") and link-check replies
 * (command "8"). It sends a link check after 30 s without any outgoing packet.
 */
public class MMSReporter_BAK extends Service {

	private MultiReportDAO reportDAO	= null;							// DAO

	private String SERVICE_HOST		= "";
	private String SERVICE_PORT		= "";
	private String SERVICE_ID		= "";
	private String SERVICE_PWD		= "";
	private boolean IS_BIND_SUCCESS	= false;

	private Protocol prtc			= null;							// 프로토콜	

	private int RECV_RESULT_CODE	= 0;							// 수신된 결과코드
	private long LAST_PACKET_SEND_TIME = 0;							// 패킷을 전송한 마지막 시간
	private long START_RECV_TIME	= 0;							// 패킷을 수신하기 시작한 시간
	private String RECV_HEADER_VERSION = "";						// 수신된 헤더 버전
	private String RECV_HEADER_COMMAND = "";						// 수신된 헤더 커멘드
	private int RECV_HEADER_BODY_LEN = 0;							// 수신된 바디 길이

	private ByteBuffer recvHeader		= null;						// Header 수신을 위한 ByteBuffer
	private int HEADER_RECV_CNT			= 0;						// Header 수신된 byte 개수
	private boolean IS_HEADER_RECEIVE	= false;					// Header 수신 여부

	private ByteBuffer recvReport		= null;						// Report 수신을 위한 ByteBuffer
	private ByteBuffer recvLink			= null;						// Link 수신을 위한 ByteBuffer
	private ByteBuffer recvBind			= null;						// Bind 수신을 위한 ByteBuffer
	private int BODY_RECV_CNT			= 0;						// 수신된 byte 개수
	private boolean IS_BODY_RECEIVE		= false;					// Body 수신 여부
	private boolean IS_LINK_SEND		= false;					// Link 전송 여부
	private boolean IS_LINK_RECEIVE		= false;					// Link 수신 여부

	private ReportInfo reportData		= null;						// Report 정보

	private long LAST_CONFIG_LOAD_TIME	= 0L;						// 설정파일 마지막 로딩시간
	private long LAST_DB_PING_TIME	= 0L;							// DB PING 마지막 수행시간

	private StringBuilder logBuffer		= null;						// 로그 Buffer
	
	protected void Log(Object oLog) {
		super.Log(oLog);
	}

	protected void stopService() throws Exception {
		if (reportDAO != null) {
			reportDAO.close();
			reportDAO = null;
		}

		if (prtc != null) {
			prtc.close();
			prtc = null;
		}
	}

	public void startService() {
		try {
			initDAO();
			initBind();

			if (IS_BIND_SUCCESS) {
				// A fresh bind starts with no outstanding link check.
				IS_LINK_SEND = false;
				IS_LINK_RECEIVE = false;
				Thread.sleep(Common.IDLE_SLEEP_TIME);
				while (isRun()) {
					doService();
				}
			} else {
				// On bind failure, waits 10 s before returning, so a restart does not retry at
				// once.
				Thread.sleep(10000);
			}
				
		} catch (Exception e) {
			SystemLog(e);
		} finally {
			// Runs on every exit, including exceptions thrown from doService.
			if (reportDAO != null) {
				reportDAO.close();
				reportDAO = null;
			}

			if (prtc != null) {
				prtc.close();
				prtc = null;
			}
		}
	}
	
	public void doService() throws Exception {
		try {
			loadConfig();		// Config 로딩
			checkDBPing();		// DB 연결 유지
			doLinkCheck();		// Link 전송 & 수신
			doRecvPacket();		// 패킷 수신
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void saveDeliverLog() {

		if (reportData == null) {
			return;
		}

		this.logBuffer = new StringBuilder();
		
		logBuffer.append("[MSGID : " + this.reportData.getUserUniqueNo() + "]");
		logBuffer.append("[RECEIVER : " + this.reportData.getUserReceiver() + "]");
		logBuffer.append("[SEND_TIME : " + this.reportData.getUserSendTime() + "]");
		logBuffer.append("[TELECOM : " + this.reportData.getUserTelecom() + "]");
		logBuffer.append("[SEND_STATUS : " + this.reportData.getUserSendStatus() + "]");

		// 최종 결과를 화면에 출력
		Log(logBuffer.toString());
	}
	
	public void doRecvPacket() throws Exception {

		if (isPacketArrived()) {
			// 변수 초기화
			initVariable();

			// 헤더 Byte를 수신
			readHeader();

			if (IS_HEADER_RECEIVE) {
				// 헤더 Byte 분석
				parseHeader();
				// 헤더 항목 검사
				checkHeader();
			} else {
				// 헤더 수신 실패
				this.RECV_RESULT_CODE = 7;
			}

			// Only a valid header with command "5" leads to reading the 58-byte report body.
			if (this.RECV_RESULT_CODE == 0 && this.RECV_HEADER_COMMAND.equals("5")) {
				// 리포트 수신
				readReportBody();
				if (IS_BODY_RECEIVE) {
					// Report 초기화
					this.reportData = null;
					// Body 분석
					parseReportBody();
					// Update
					this.reportDAO.updateReport(reportData);

					// The response goes out only after the DB update returns. If the update
					// throws, no response is sent and the exception ends the loop.
					this.prtc.sendPacket(Report.REPORT_RESPONSE_HEADER, Report.REPORT_RESPONSE_BODY);

					saveDeliverLog();

					// Any sent packet resets the 30 s link-check timer, so steady report traffic
					// postpones link checks.
					LAST_PACKET_SEND_TIME = System.currentTimeMillis();
				} else {
					// a body cut short leaves the stream out of step
					this.RECV_RESULT_CODE = 7;
				}
			}

			if (this.RECV_RESULT_CODE == 0 && this.RECV_HEADER_COMMAND.equals("8")) {
				readLinkBody();
			}

			// Any nonzero code, such as a short or invalid header, ends the service loop.
			// startService then closes the DAO and socket.
			if (this.RECV_RESULT_CODE > 0) {
				// 에러 발생
				throw new Exception("SOCKET IS CLOSED ... ...");
			}
		} else {
			// 데이터가 준비되지 않았음
			Thread.sleep(Common.IDLE_SLEEP_TIME);
		}
	}

	public void doLinkCheck() throws Exception {
		// 링크가 전송된 경우
		if (IS_LINK_SEND) {
			// 수신처리된 경우
			if (IS_LINK_RECEIVE) {
				IS_LINK_SEND		= false;
				IS_LINK_RECEIVE		= false;
				Log("LINK CHECK IS COMPLETE ... ...");
			} else {
				// The link reply must arrive within 3000 ms of the request, otherwise the
				// connection is treated as closed.
				if (System.currentTimeMillis() - LAST_PACKET_SEND_TIME >= Common.PACKET_LIMIT_CYCLE) {
					throw new Exception("SOCKET IS CLOSED ... ...");
				}
			}
		}

		// 링크 송신
		if (System.currentTimeMillis() - LAST_PACKET_SEND_TIME >= Common.PACKET_LINKCHECK_CYCLE) {		
			prtc.sendPacket(LinkCheck.LINK_REQUEST_HEADER, LinkCheck.LINK_REQUEST_BODY);
			LAST_PACKET_SEND_TIME	= System.currentTimeMillis();
			IS_LINK_SEND			= true;
			IS_LINK_RECEIVE			= false;
		}
	}
	
	/**
	 * DAO 초기화 함수
	 * 
	 * @throws Exception
	 */
	public void initDAO() throws Exception {
		SystemLog("DB INFO IS LOADING ... ...");
		reportDAO = new MultiReportDAO(logger);
		SystemLog("DB INFO LOADING COMPLETE... ...");		
		LAST_DB_PING_TIME = System.currentTimeMillis();
	}
	
	public void initBind() throws Exception {
		SystemLog("CONNECTING ONDINO G/W SERVER ... ...");
		IS_BIND_SUCCESS = false;
		// 설정파일로부터 IP와 포트를 확인
		loadBindInfo();
		prtc = new Protocol(SERVICE_HOST, SERVICE_PORT);
		SystemLog("CONNECTED ONDINO G/W SERVER ... ...");
		// 연결이 끝난 상태에서는 바인드
		doBind();

		// Code 7 covers both a bad header and a missing body; otherwise the gateway's own bind
		// code is kept.
		if (RECV_RESULT_CODE == 0) {
			IS_BIND_SUCCESS = true;
			SystemLog("BIND OK ... ...");
		} else {
			IS_BIND_SUCCESS = false;
			SystemLog("BIND FAIL [ERROR CODE : " + RECV_RESULT_CODE + "]");
		}
	}
	
	public void doBind() throws Exception {
		SystemLog("BINDING ONDINO G/W SERVER ... ...");
		// 변수 초기화
		initVariable();

		// Bind Request 전송
		prtc.sendPacket(Bind.BIND_REQUEST_HEADER, Bind.makeRequestBody(this.SERVICE_ID , this.SERVICE_PWD, "0"));
		LAST_PACKET_SEND_TIME = System.currentTimeMillis();

		// 헤더 바이트를 수신
		readHeader();
		
		if (IS_HEADER_RECEIVE) {
			// 헤더 Byte 분석
			parseHeader();
			// 헤더 항목 검사
			checkHeader();
		} else {
			// 헤더 수신 실패
			this.RECV_RESULT_CODE = 7;
		}

		if (this.RECV_RESULT_CODE == 0) {
			// Bind Body 수신
			readBindBody();

			if (IS_BODY_RECEIVE) {
				// 수신된 값을 통해 bind code를 파악
				recvBind.position(0);
				// The 4-byte bind body is read as a big-endian int. initBind treats 0 as success.
				this.RECV_RESULT_CODE = recvBind.getInt();
			} else {
				// 수신 실패
				this.RECV_RESULT_CODE = 7;
			}
		}
	}
	
	/**
	 * A missing or empty key throws before any connection is opened. Values are trimmed only after
	 * the emptiness check.
	 */
	public void loadBindInfo() throws Exception {
		SERVICE_HOST = PropertyLoader.get("MMS.HOST");
		if (SERVICE_HOST == null || SERVICE_HOST.equals("")) {
			throw new Exception("MMS.HOST INFO IS NOT EXIST");
		} else {
			SERVICE_HOST = SERVICE_HOST.trim();
		}

		SERVICE_PORT = PropertyLoader.get("MMS.REPORT.PORT");
		if (SERVICE_PORT == null || SERVICE_PORT.equals("")) {
			throw new Exception("MMS.REPORT.PORT INFO IS NOT EXIST");
		} else {
			SERVICE_PORT = SERVICE_PORT.trim();
		}

		SERVICE_ID = PropertyLoader.get("MMS.ID");
		if (SERVICE_ID == null || SERVICE_ID.equals("")) {
			throw new Exception("MMS.ID INFO IS NOT EXIST");
		} else {
			SERVICE_ID = SERVICE_ID.trim();
		}

		SERVICE_PWD = PropertyLoader.get("MMS.PASSWORD");
		if (SERVICE_PWD == null || SERVICE_PWD.equals("")) {
			throw new Exception("MMS.PASSWORD INFO IS NOT EXIST");
		} else {
			SERVICE_PWD = SERVICE_PWD.trim();
		}
	}
	
	public void loadConfig() throws Exception {
		// 10초마다 한번씩만 로딩처리 수행
		if (System.currentTimeMillis() - LAST_CONFIG_LOAD_TIME >= Common.LOAD_CONFIG_CYCLE) {
			this.reportDAO.loadXML();
			LAST_CONFIG_LOAD_TIME = System.currentTimeMillis();
		}
	}
	
	/**
	 * DB 객체연결을 유지하기 위해 1분마다 한번씩 수행
	 */
	public void checkDBPing() throws Exception {
		// The 60 s interval counts from initDAO or the previous ping.
		if (System.currentTimeMillis() - LAST_DB_PING_TIME >= Common.DB_PING_CYCLE) {
			this.reportDAO.selectTime();
			LAST_DB_PING_TIME = System.currentTimeMillis();
		}
	}
	
	/**
	 * 패킷이 도착된 경우 True 반환
	 * 
	 * @return
	 * @throws Exception
	 */
	private boolean isPacketArrived() throws Exception {

		boolean isArrived = false;

		// Polls up to 100 times at 10 ms, about 1 s. If nothing arrives, doRecvPacket sleeps
		// another second.
		for (int loopCnt = 0; loopCnt < 100; loopCnt++) {
			if (prtc.isReady()) {
				isArrived = true;
				break;
			}
			
			Thread.sleep(10);
		}

		return isArrived;
	}
	
	/**
	 * Reads one byte at a time until 10 bytes arrive or 3000 ms pass since START_RECV_TIME. That
	 * start time is set once in initVariable, so the header and the body that follows share one 3
	 * s deadline.
	 */
	public void readHeader() throws Exception {
		try {
			int delayCount = 1;			// Delay 회수

			while (true) {
				if (System.currentTimeMillis() - this.START_RECV_TIME > Common.PACKET_LIMIT_CYCLE) {
					break;
				}

				// Header의 Length 만큼 수신
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvHeader.put(prtc.read(Common.READ_PACKET_COUNT));
					HEADER_RECV_CNT++;
				} else {
					delayCount++;
				}

				// 10 = 5-byte version + 1-byte command + 4-byte body length.
				if (this.HEADER_RECV_CNT == 10) {
					this.IS_HEADER_RECEIVE = true;
					break;
				}

				// Delay 처리를 해야 하는지 확인
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	public void readBindBody() throws Exception {
		try {
			initBindBuffer();

			int delayCount = 1;			// Delay 회수

			while (true) {
				if (System.currentTimeMillis() - this.START_RECV_TIME > Common.PACKET_LIMIT_CYCLE) {
					break;
				}

				// body length 만큼 수신
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvBind.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT++;
				} else {
					delayCount++;
				}

				if (this.BODY_RECV_CNT == 4) {
					this.IS_BODY_RECEIVE = true;
					break;
				}

				// Delay 처리를 해야 하는지 확인
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	public void readLinkBody() throws Exception {
		try {
			initLinkBuffer();

			int delayCount = 1;			// Delay 회수

			while (true) {
				if (System.currentTimeMillis() - this.START_RECV_TIME > Common.PACKET_LIMIT_CYCLE) {
					break;
				}

				// body length 만큼 수신
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvLink.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT++;
				} else {
					delayCount++;
				}

				if (this.BODY_RECV_CNT == 4) {
					this.IS_LINK_RECEIVE = true;
					break;
				}

				// Delay 처리를 해야 하는지 확인
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Report Body를 수신한다.
	 * 
	 * @throws Exception		Exception
	 */
	public void readReportBody() throws Exception {
		try {
			// 프로토콜 report byte를 수신하기 위한 byte 버퍼 초기화
			initReportBuffer();

			int delayCount = 1;			// Delay 회수

			while (true) {
				if (System.currentTimeMillis() - this.START_RECV_TIME > Common.PACKET_LIMIT_CYCLE) {
					break;
				}
				// body length 만큼 수신
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvReport.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT++;
				} else {
					delayCount++;
				}

				// Must equal the 58-byte length that checkHeader enforces for command "5".
				if (this.BODY_RECV_CNT == 58) {
					this.IS_BODY_RECEIVE = true;
					break;
				}

				// Delay 처리를 해야 하는지 확인
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Header Byte를 분석하고 각 변수에 assign한다.
	 * 
	 * @throws Exception		Exception
	 */
	public void parseHeader() throws Exception {
		try {
			int bufPosition 				= 0;
			byte[] destArray				= null;

			// Header layout: bytes 0-4 are the version, byte 5 is the command, bytes 6-9 are the
			// body length. The length is read as a big-endian int, ByteBuffer's default order.
			recvHeader.position(bufPosition);
			destArray = new byte[5];
			recvHeader.get(destArray);
			RECV_HEADER_VERSION				= MessageUtil.trim(new String(destArray));
			bufPosition += 5;

			recvHeader.position(bufPosition);
			destArray = new byte[1];
			recvHeader.get(destArray);
			RECV_HEADER_COMMAND				= MessageUtil.trim(new String(destArray));		
			bufPosition += 1;

			recvHeader.position(bufPosition);
			RECV_HEADER_BODY_LEN			= recvHeader.getInt();

		} catch (Exception e) {
			throw e;
		}

	}
	
	/**
	 * Report Body 값을 분석한다.
	 * 
	 * @throws Exception		Exception
	 */
	public void parseReportBody() throws Exception {
		try {
			int bufPosition 			= 0;
			byte[] destArray			= null;

			this.reportData = new ReportInfo();

			// Report layout: 0-19 unique no, 20-34 receiver, 35-48 send time, 49-53 telecom, 54-57
			// status as a big-endian int. 20+15+14+5+4 = 58.
			recvReport.position(bufPosition);
			destArray = new byte[20];
			recvReport.get(destArray);
			this.reportData.setUserUniqueNo(MessageUtil.trim(new String(destArray)));
			bufPosition += 20;

			recvReport.position(bufPosition);
			destArray = new byte[15];
			recvReport.get(destArray);
			this.reportData.setUserReceiver(MessageUtil.trim(new String(destArray)));
			bufPosition += 15;

			recvReport.position(bufPosition);
			destArray = new byte[14];
			recvReport.get(destArray);
			this.reportData.setUserSendTime(MessageUtil.trim(new String(destArray)));
			bufPosition += 14;

			recvReport.position(bufPosition);
			destArray = new byte[5];
			recvReport.get(destArray);
			this.reportData.setUserTelecom(MessageUtil.trim(new String(destArray)));
			bufPosition += 5;

			recvReport.position(bufPosition);
			this.reportData.setUserSendStatus(recvReport.getInt());

		} catch (Exception e) {
			throw e;
		}
	}

	public void checkHeader() {

		// Any failure sets code 7. The version must be "SAM20" after trimming. Command "5" needs
		// body length 58; "8" and "2" need 4; any other command fails.
		if (!this.RECV_HEADER_VERSION.equals("SAM20")) {
			this.RECV_RESULT_CODE = 7;
			return;
		}

		if (this.RECV_HEADER_COMMAND.equals("5")) {
			if (this.RECV_HEADER_BODY_LEN != 58) {
				this.RECV_RESULT_CODE = 7;
				return;
			}
		} else if (this.RECV_HEADER_COMMAND.equals("8")) {
			if (this.RECV_HEADER_BODY_LEN != 4) {
				this.RECV_RESULT_CODE = 7;
				return;
			}
		} else if (this.RECV_HEADER_COMMAND.equals("2")) {
			if (this.RECV_HEADER_BODY_LEN != 4) {
				this.RECV_RESULT_CODE = 7;
				return;
			}
		} else {
			this.RECV_RESULT_CODE = 7;
			return;
		}
	}
	
	/**
	 * Buffers are allocated once and reused. They are pre-filled with spaces (0x20) so unreceived
	 * bytes trim away as blanks. Position returns to 0 so put() writes from the start.
	 */
	public void initHeaderBuffer() {
		// 프로토콜 header byte를 수신하기 위한 byte 버퍼 초기화
		if (recvHeader == null) {
			recvHeader = ByteBuffer.allocateDirect(10);
		}
		recvHeader.clear();
		for (int loopCnt = 0; loopCnt < 10; loopCnt++) {
			recvHeader.put(Common.SET_DEFAULT_BYTE);
		}
		recvHeader.position(0);
	}

	public void initLinkBuffer() {
		if (recvLink == null) {
			recvLink = ByteBuffer.allocateDirect(4);
		}
		recvLink.clear();
		for (int loopCnt = 0; loopCnt < 4; loopCnt++) {
			recvLink.put(Common.SET_DEFAULT_BYTE);
		}
		recvLink.position(0);
	}

	public void initReportBuffer() {
		if (recvReport == null) {
			recvReport = ByteBuffer.allocateDirect(58);
		}
		recvReport.clear();
		for (int loopCnt = 0; loopCnt < 58; loopCnt++) {
			recvReport.put(Common.SET_DEFAULT_BYTE);
		}
		recvReport.position(0);
	}

	public void initBindBuffer() {
		// 프로토콜 bind_response byte를 수신하기 위한 byte 버퍼 초기화
		if (recvBind == null) {
			recvBind = ByteBuffer.allocateDirect(4);
		}
		recvBind.clear();
		for (int loopCnt = 0; loopCnt < 4; loopCnt++) {
			recvBind.put(Common.SET_DEFAULT_BYTE);
		}
		recvBind.position(0);
	}

	/**
	 * 각 변수들이 값을 재설정한다.
	 */
	public void initVariable() {
		// 프로토콜 header byte를 수신하기 위한 byte 버퍼 초기화
		initHeaderBuffer();

		// Starts the 3 s receive deadline and clears the header/body state. It must run before
		// every readHeader.
		setStartTime();
		IS_HEADER_RECEIVE = false;
		IS_BODY_RECEIVE = false;
		this.RECV_RESULT_CODE = 0;
		this.HEADER_RECV_CNT = 0;
		this.BODY_RECV_CNT = 0;
	}

	private void setStartTime() {
		START_RECV_TIME = System.currentTimeMillis();
	}
}
