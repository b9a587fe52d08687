package com.mirator.svc;

import com.mirator.dao.ShortReportDAO;
import com.mirator.model.ReportInfo;
import com.mirator.protocol.Bind;
import com.mirator.protocol.LinkCheck;
import com.mirator.protocol.Protocol;
import com.mirator.protocol.Report;
import com.mirator.util.MessageUtil;

import java.nio.ByteBuffer;

/**
 * SMSReporter
 * 
 * 이동통신사의 결과 패킷 데이터 
 * DB Server Update 서비스
 * 
 */
public class SMSReporter extends Service {
    private ShortReportDAO reportDAO = null;

    private String SERVICE_HOST          = "";
    private String SERVICE_PORT          = "";
    private String SERVICE_ID            = "";
    private String SERVICE_PWD           = "";
    
    private boolean IS_BIND_SUCCESS  = false;
    
    private Protocol prtc            = null;
    private int RECV_RESULT_CODE     = 0;
    private long LAST_PACKET_SEND_TIME = 0;
    private long START_RECV_TIME       = 0;

    private String RECV_HEADER_VERSION   = "";
    private String RECV_HEADER_COMMAND   = "";
    private int RECV_HEADER_BODY_LEN     = 0;

    private ByteBuffer recvHeader = null;
    private int HEADER_RECV_CNT   = 0;
    private boolean IS_HEADER_RECEIVE = false;

    private ByteBuffer recvReport = null;
    private ByteBuffer recvLink   = null;
    private ByteBuffer recvBind   = null;
    
    private int BODY_RECV_CNT     = 0;
    private boolean IS_BODY_RECEIVE   = false;

    private boolean IS_LINK_SEND    = false;
    private boolean IS_LINK_RECEIVE = false;

    private ReportInfo reportData = null;
    private long LAST_CONFIG_LOAD_TIME = 0;
    private long LAST_DB_PING_TIME     = 0;
    private StringBuilder logBuffer    = null;

    /**
     * Log
     */
    protected void Log(Object obj) {
    	// Log delegates to the base Service logger.
    	super.Log(obj);
    }// end Log
    
    /**
     * stopService
     */
    protected void stopService() throws Exception {
        // This is the same cleanup as the finally block in startService. Each field is nulled
        // after close, so running both paths closes each resource once.
        if(reportDAO != null) {
            reportDAO.close();
            reportDAO = null;
        }// end if
        if(prtc != null) {
            prtc.close();
            prtc = null;
        }// end if
    }// end stopService
    
    /**
     * startService
     */
    public void startService() {
        try {
            /**
             * 1. Data Base Connection
             */
            initDAO();
            /**
             * 2. BIND (Data Base Connection 성공 되면 Bind 실행)
             */
            initBind();
            // On bind failure the service waits 10 seconds and returns. The finally block closes
            // both the DAO and the connection on every exit path.
            if(IS_BIND_SUCCESS) {
                // LINK CHECK 초기화
                IS_LINK_SEND = false;
                IS_LINK_RECEIVE = false;
                // 모든 초기화 이루어 진 후 1초간 대기
                Thread.sleep(Common.IDLE_SLEEP_TIME);
                while(isRun()) {
                    doService();
                }// end while
            } else {
                // BIND FAIL 시 대기 (10초간)
                Thread.sleep(10000);
                return;
            }// end if
        } catch (Exception e) {
            SystemLog(e);
            return;
        } finally {
            if(reportDAO != null) {
                reportDAO.close();
                reportDAO = null;
            }// end if
            if(prtc != null) {
                prtc.close();
                prtc = null;
            }// end if
        }// end try
    }// end startService
    /**
     * doService
     */
    public void doService() throws Exception {
        try {
            /**
             * Config Mode의 변경 사항 업데이트
             */
            loadConfig();
            /**
             * Data Base Ping Check
             * 작업이 없을 때 Data Base Ping Check (1분 경과 시 TEST)
             */
            checkDBPing();
            /**
             * 3. LINK Check 패킷은 약 30초마다 한번 발생 한다.
             */
            doLinkCheck();
            /**
             * 4. 데이터 모두 처리 후 전송할 데이터가 없으면 결과 패킷 수신 대기를 실행 함
             *    전송할 데이터가 없을때 BATCH Mode 처리
             */
            doRecvPacket();
        } catch (Exception e) {
            throw e;
        }// end try
    }// end doService
    
    /**
     * saveDeliverLog
     * 발송처리결과 Log 기록
     */
    public void saveDeliverLog() {
        if(reportData == null) return;
        logBuffer = new StringBuilder();
        logBuffer.append("[MSGID : " + reportData.getUserUniqueNo() + "]");
        logBuffer.append("[RECEIVER : " + reportData.getUserReceiver() + "]");
        logBuffer.append("[SEND_TIME : " + reportData.getUserSendTime() + "]");
        logBuffer.append("[TELECOM : " + reportData.getUserTelecom() + "]");
        logBuffer.append("[SEND_STATUS : " + reportData.getUserSendStatus() + "]");
        // 발송 처리결과 Log 를 기록 한다.
        Log(logBuffer.toString());
    }// end saveDeliverLog
    
    /**
     * doRecvPacket
     * 결과 수신
     */
    public void doRecvPacket() throws Exception {
        // isPacketArrived waits at most about 100 ms (10 polls, 10 ms apart) before this idle
        // branch runs.
        if(!isPacketArrived()) {
            if(reportDAO.isBatchMode()) {
                reportDAO.batchProc(true);
            }// end if
            Thread.sleep(Common.IDLE_SLEEP_TIME);
        } else {
            initVariable();
            readHeader();
            if(IS_HEADER_RECEIVE) {
                parseHeader();
                checkHeader();
            } else {
                RECV_RESULT_CODE = 7;
            }// end if
            // Only command 5 (report) and command 8 (link) are acted on here. A code left above 0
            // by either step throws below and ends the session.
            if(RECV_RESULT_CODE == 0 && RECV_HEADER_COMMAND.equals("5")) {
                readReportBody();
                if(IS_BODY_RECEIVE) {
                    // 발송 처리 결과 DB 적용 및 Log 기록
                    reportData = null;
                    // reportData is cleared first, so a parse that throws leaves it null and
                    // saveDeliverLog then logs nothing.
                    parseReportBody();
                    if(reportDAO.isBatchMode()) {
                        reportDAO.pushQueue(reportData);
                    } else {
                        reportDAO.updateReport(reportData);
                    }// end if
                    // The response is sent only after the report has been queued or updated. If
                    // the DB call throws, no response goes out and the exception leaves doService.
                    prtc.sendPacket(Report.REPORT_RESPONSE_HEADER, Report.REPORT_RESPONSE_BODY);
                    saveDeliverLog();
                    LAST_PACKET_SEND_TIME = System.currentTimeMillis();
                    // batchProc is called with false after each report and with true when no
                    // packet is waiting.
                    if(reportDAO.isBatchMode()) {
                        reportDAO.batchProc(false);
                    }// end if
                } else {
                    // a body cut short leaves the stream out of step
                    RECV_RESULT_CODE = 7;
                }// end if
            }// end if
            if(RECV_RESULT_CODE == 0 && RECV_HEADER_COMMAND.equals("8")) {
                readLinkBody();
            }// end if
            if(RECV_RESULT_CODE > 0) {
                throw new Exception("SOCKET IS CLOSED ... ...");
            }// end if
        }// end if
    }// end doRecvPacket
    
    /**
     * doLinkCheck
     * LINK 처리
     */
    public void doLinkCheck() throws Exception {
        // A completed link check is cleared here before the 30-second test below, so a new request
        // can follow in the same pass.
        if(IS_LINK_SEND) {
            if(IS_LINK_RECEIVE) {
                IS_LINK_SEND = false;
                IS_LINK_RECEIVE = false;
                Log("LINK CHECK IS COMPLETE ... ...");
            } else {
                // 3초 이상 응답이 없으면 SOCKET을 닫아서 재접속 한다.
                if((System.currentTimeMillis() - LAST_PACKET_SEND_TIME) >= Common.PACKET_LIMIT_CYCLE) {
                    throw new Exception("SOCKET IS CLOSED ... ...");
                }// end if
            }// end if
        }// end if
        // LAST_PACKET_SEND_TIME is also stamped by bind and by every report response. A link
        // request therefore goes out only after 30 seconds with nothing sent.
        if((System.currentTimeMillis() - LAST_PACKET_SEND_TIME) >= Common.PACKET_LINKCHECK_CYCLE) {
            prtc.sendPacket(LinkCheck.LINK_REQUEST_HEADER, LinkCheck.LINK_REQUEST_BODY);
            LAST_PACKET_SEND_TIME = System.currentTimeMillis();
            IS_LINK_SEND = true;
            IS_LINK_RECEIVE = false;
        }// end if
    }// end doLinkCheck
    
    /**
     * initDAO
     */
    public void initDAO() throws Exception {
        SystemLog("DB INFO IS LOADING ... ...");
        reportDAO = new ShortReportDAO();
        SystemLog("DB INFO LOADING COMPLETE... ...");
        // The timer is seeded here so that checkDBPing does not fire on the first pass.
        LAST_DB_PING_TIME = System.currentTimeMillis();
    }
    /**
     * initBind
     */
    public void initBind() throws Exception {
        SystemLog("CONNECTING ONDINO G/W SERVER ... ...");
        // The flag is reset before any step that can throw, so a thrown exception leaves it false.
        IS_BIND_SUCCESS = false;
        // 1. Load Common Info
        loadBindInfo();
        // 2. Connect To Server
        prtc = new Protocol(SERVICE_HOST, SERVICE_PORT);
        SystemLog("CONNECTED ONDINO G/W SERVER ... ...");
        // 3. Do Bind
        doBind();
        // 4. Check Bind Result
        if(RECV_RESULT_CODE == 0) {
            IS_BIND_SUCCESS = true;
            SystemLog("BIND OK ... ...");
        } else {
            IS_BIND_SUCCESS = false;
            SystemLog("BIND FAIL [ERROR CODE : " + RECV_RESULT_CODE + "]");
        }// end if
    }// end initBind
    /**
     * doBind
     *
     * @throws Exception
     */
    public void doBind() throws Exception {
        SystemLog("BINDING ONDINO G/W SERVER ... ...");
        initVariable();
        prtc.sendPacket(Bind.BIND_REQUEST_HEADER, Bind.makeRequestBody(SERVICE_ID, SERVICE_PWD, "0"));
        LAST_PACKET_SEND_TIME = System.currentTimeMillis();
        // Read Response Header
        readHeader();
        if(IS_HEADER_RECEIVE) {
            parseHeader();
            checkHeader();
        } else {
            // Code 7 stands for every local receive or header failure, whether a timeout, a wrong
            // version, an unknown command or a wrong length.
            RECV_RESULT_CODE = 7;
        }// end if
        if(RECV_RESULT_CODE == 0) {
            readBindBody();
            if(IS_BODY_RECEIVE) {
                recvBind.position(0);
                // The 4-byte bind body is a big-endian result code. 0 means the bind succeeded,
                // and any other value is reported as the bind error code.
                RECV_RESULT_CODE = recvBind.getInt();
            } else {
                RECV_RESULT_CODE = 7;
            }// end if
        }// end if
    }// end doBind
    
    /**
     * loadBindInfo
     */
    public void loadBindInfo() throws Exception {
        SERVICE_HOST = PropertyLoader.get("SMS.HOST");
        // Each setting is checked for null or empty before it is trimmed. A missing setting throws
        // and aborts startService.
        if(SERVICE_HOST == null || SERVICE_HOST.equals("")) {
            throw new Exception("SMS.HOST INFO IS NOT EXIST");
        }// end if
        SERVICE_HOST = SERVICE_HOST.trim();
        SERVICE_PORT = PropertyLoader.get("SMS.REPORT.PORT");
        if(SERVICE_PORT == null || SERVICE_PORT.equals("")) {
            throw new Exception("SMS.REPORT.PORT INFO IS NOT EXIST");
        }// end if
        SERVICE_PORT = SERVICE_PORT.trim();
        SERVICE_ID = PropertyLoader.get("SMS.ID");
        if(SERVICE_ID == null || SERVICE_ID.equals("")) {
            throw new Exception("SMS.ID INFO IS NOT EXIST");
        }// end if
        SERVICE_ID = SERVICE_ID.trim();
        SERVICE_PWD = PropertyLoader.get("SMS.PASSWORD");
        if(SERVICE_PWD == null || SERVICE_PWD.equals("")) {
            throw new Exception("SMS.PASSWORD INFO IS NOT EXIST");
        }// end if
        SERVICE_PWD = SERVICE_PWD.trim();
    }// end loadBindInfo
    
    /**
     * loadConfig
     */
    public void loadConfig() throws Exception {
        // LAST_CONFIG_LOAD_TIME starts at 0, so the first pass always reloads. After that it
        // reloads every 10 seconds.
        if((System.currentTimeMillis() - LAST_CONFIG_LOAD_TIME) >= Common.LOAD_CONFIG_CYCLE) {
            reportDAO.loadXML();
            LAST_CONFIG_LOAD_TIME = System.currentTimeMillis();
        }// end if
    }// end loadConfig
    
    /**
     * checkDBPing
     */
    public void checkDBPing() throws Exception {
        // The timer is seeded in initDAO, so the first DB ping comes 60 seconds after the DAO is
        // created.
        if((System.currentTimeMillis() - LAST_DB_PING_TIME) >= Common.DB_PING_CYCLE) {
            reportDAO.selectTime();
            LAST_DB_PING_TIME = System.currentTimeMillis();
        }// end if
    }// end checkDBPing
    
    /**
     * isPacketArrived
     */
    private boolean isPacketArrived() throws Exception {
        boolean isArrived = false;
        for(int loopCnt = 0; loopCnt < 10; loopCnt++) {
            if(prtc.isReady()) {
                isArrived = true;
                break;
            }// end if
            Thread.sleep(10);
        }// end for
        return isArrived;
    }// end isPacketArrived
    
    /**
     * readHeader
     */
    public void readHeader() throws Exception {
        try {
            int delayCount = 1;
            // The 3-second window runs from START_RECV_TIME, which only initVariable sets, so the
            // header and the body that follows it share one window rather than getting 3 seconds
            // each.
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                // 10 BYTE 수신 대기
                if(prtc.isReadable(Common.READ_PACKET_COUNT)) {
                    recvHeader.put(prtc.read(Common.READ_PACKET_COUNT));
                    HEADER_RECV_CNT += 1;
                } else {
                    delayCount++;
                }// end if
                // 10 BYTE 수신 완료 시 체크
                if(HEADER_RECV_CNT == 10) {
                    IS_HEADER_RECEIVE = true;
                    break;
                }// end if
                // Polling is a busy loop. It sleeps 10 ms only after every 10000 empty polls, so a
                // quiet socket keeps the thread spinning for most of the window.
                if(delayCount % Common.MAX_DELAY_COUNT == 0){
                    Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
                }// end if
            }// end while
        } catch (Exception e) {
            throw e;
        }// end try
    }// end readHeader
    
    /**
     * readBindBody
     */
    public void readBindBody() throws Exception {
        try {
            initBindBuffer();
            int delayCount = 1;
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                // 4 BYTE 수신 대기
                if(prtc.isReadable(Common.READ_PACKET_COUNT)) {
                    recvBind.put(prtc.read(Common.READ_PACKET_COUNT));
                    BODY_RECV_CNT += 1;
                } else {
                    delayCount++;
                }// end if
                // 4 BYTE 수신 완료 시 체크
                if(BODY_RECV_CNT == 4) {
                    IS_BODY_RECEIVE = true;
                    break;
                }// end if
                if(delayCount % Common.MAX_DELAY_COUNT == 0){
                    Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
                }// end if
            }// end while
        } catch (Exception e) {
            throw e;
        }// end try
    }// end readBindBody
    
    /**
     * readLinkBody
     */
    public void readLinkBody() throws Exception {
        try {
            initLinkBuffer();
            int delayCount = 1;
            // BODY_RECV_CNT was zeroed by initVariable before the header was read. The body count
            // starts at 0 only because header bytes go to HEADER_RECV_CNT.
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                // 4 BYTE 수신 대기
                if(prtc.isReadable(Common.READ_PACKET_COUNT)) {
                    recvLink.put(prtc.read(Common.READ_PACKET_COUNT));
                    BODY_RECV_CNT += 1;
                } else {
                    delayCount++;
                }// end if
                // 4 BYTE 수신 완료 시 체크
                if(BODY_RECV_CNT == 4) {
                    // This sets IS_LINK_RECEIVE rather than IS_BODY_RECEIVE. doLinkCheck reads
                    // that flag on the next pass to close out the pending link check.
                    IS_LINK_RECEIVE = true;
                    break;
                }// end if
                if(delayCount % Common.MAX_DELAY_COUNT == 0){
                    Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
                }// end if
            }// end while
        } catch (Exception e) {
            throw e;
        }// end try
    }// end readLinkBody
    
    /**
     * readReportBody
     */
    public void readReportBody() throws Exception {
        try {
            initReportBuffer();
            int delayCount = 1;
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                // 58 BYTE 수신 대기
                if(prtc.isReadable(Common.READ_PACKET_COUNT)) {
                    recvReport.put(prtc.read(Common.READ_PACKET_COUNT));
                    BODY_RECV_CNT += 1;
                } else {
                    delayCount++;
                }// end if
                // 58 BYTE 수신 완료 시 체크
                if(BODY_RECV_CNT == 58) {
                    IS_BODY_RECEIVE = true;
                    break;
                }// end if
                if(delayCount % Common.MAX_DELAY_COUNT == 0){
                    Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
                }// end if
            }// end while
        } catch (Exception e) {
            throw e;
        }// end try
    }// end readReportBody
    
    /**
     * parseHeader
     * 헤더 데이터를 파싱한다.
     */
    public void parseHeader() throws Exception {
        try {
            int bufPosition = 0;
            byte[] destArray = null;
            recvHeader.position(bufPosition);
            destArray = new byte[5];
            recvHeader.get(destArray);
            RECV_HEADER_VERSION = MessageUtil.trim(new String(destArray));
            bufPosition += 5;
            recvHeader.position(bufPosition);
            destArray = new byte[1];
            recvHeader.get(destArray);
            RECV_HEADER_COMMAND = MessageUtil.trim(new String(destArray));
            bufPosition += 1;
            recvHeader.position(bufPosition);
            // ByteBuffer.getInt reads big-endian by default, so the body length is taken as a
            // 4-byte big-endian integer.
            RECV_HEADER_BODY_LEN = recvHeader.getInt();
        } catch (Exception e) {
            throw e;
        }// end try
    }// end parseHeader
    
    /**
     * parseReportBody
     * 수신 결과를 파싱한다.
     */
    public void parseReportBody() throws Exception {
        try {
            int bufPosition = 0;
            byte[] destArray = null;
            reportData = new ReportInfo();
            // MSG_ID
            recvReport.position(bufPosition);
            destArray = new byte[20];
            recvReport.get(destArray);
            reportData.setUserUniqueNo(MessageUtil.trim(new String(destArray)));
            bufPosition += 20;
            // RECEIVER
            recvReport.position(bufPosition);
            destArray = new byte[15];
            recvReport.get(destArray);
            reportData.setUserReceiver(MessageUtil.trim(new String(destArray)));
            bufPosition += 15;
            // SEND_TIME
            recvReport.position(bufPosition);
            destArray = new byte[14];
            recvReport.get(destArray);
            reportData.setUserSendTime(MessageUtil.trim(new String(destArray)));
            bufPosition += 14;
            // TELECOM
            recvReport.position(bufPosition);
            destArray = new byte[5];
            recvReport.get(destArray);
            reportData.setUserTelecom(MessageUtil.trim(new String(destArray)));
            bufPosition += 5;
            // SEND_STATUS
            recvReport.position(bufPosition);
            // Field widths are 20 + 15 + 14 + 5 + 4 = 58, matching the report body length required
            // by checkHeader.
            reportData.setUserSendStatus(recvReport.getInt());
        } catch (Exception e) {
            throw e;
        }// end try
    }// end parseReportBody
    
    /**
     * checkHeader
     * 수신된 명령코드에 따른 헤더 수신값을 체크한다.
     */
    public void checkHeader() {
        // Any mismatch sets result code 7. Only command 5 with a 58-byte body, or command 8 or 2
        // with a 4-byte body, leaves the code at 0.
        if(!RECV_HEADER_VERSION.equals("SAM20")) {
            RECV_RESULT_CODE = 7;
            return;
        }// end if
        if(RECV_HEADER_COMMAND.equals("5")) {
            if(RECV_HEADER_BODY_LEN != 58) {
                RECV_RESULT_CODE = 7;
                return;
            }// end if
        } else if(RECV_HEADER_COMMAND.equals("8")) {
            if(RECV_HEADER_BODY_LEN != 4) {
                RECV_RESULT_CODE = 7;
                return;
            }// end if
        } else if(RECV_HEADER_COMMAND.equals("2")) {
            if(RECV_HEADER_BODY_LEN != 4) {
                RECV_RESULT_CODE = 7;
                return;
            }// end if
        } else {
            RECV_RESULT_CODE = 7;
            return;
        }// end if
    }// end checkHeader

    /**
     * The header buffer is allocated once and reused. It is filled with spaces and rewound so that
     * readHeader's puts overwrite from position 0.
     */
    public void initHeaderBuffer() {
        if(recvHeader == null) {
            recvHeader = ByteBuffer.allocateDirect(10);
        }// end if
        recvHeader.clear();
        for(int loopCnt = 0; loopCnt < 10; loopCnt++) {
            recvHeader.put(Common.SET_DEFAULT_BYTE);
        }// end for
        recvHeader.position(0);
    }// end initHeaderBuffer

    public void initLinkBuffer() {
        if(recvLink == null) {
            recvLink = ByteBuffer.allocateDirect(4);
        }// end if
        recvLink.clear();
        for(int loopCnt = 0; loopCnt < 4; loopCnt++) {
            recvLink.put(Common.SET_DEFAULT_BYTE);
        }// end for
        recvLink.position(0);
    }// end initLinkBuffer

    /**
     * Capacity 58 equals the report body length. Writing a 59th byte would overflow, and
     * readReportBody stops at exactly 58.
     */
    public void initReportBuffer() {
        if(recvReport == null) {
            recvReport = ByteBuffer.allocateDirect(58);
        }// end if
        recvReport.clear();
        for(int loopCnt = 0; loopCnt < 58; loopCnt++) {
            recvReport.put(Common.SET_DEFAULT_BYTE);
        }// end for
        recvReport.position(0);
    }// end initReportBuffer

    public void initBindBuffer() {
        if(recvBind == null) {
            recvBind = ByteBuffer.allocateDirect(4);
        }// end if
        recvBind.clear();
        for(int loopCnt = 0; loopCnt < 4; loopCnt++) {
            recvBind.put(Common.SET_DEFAULT_BYTE);
        }// end for
        recvBind.position(0);
    }// end initBindBuffer

    /**
     * This must run before each read sequence. It restarts the 3-second receive window and zeroes
     * both byte counters and the result code.
     */
    public void initVariable() {
        initHeaderBuffer();
        setStartTime();
        IS_HEADER_RECEIVE = false;
        IS_BODY_RECEIVE = false;
        RECV_RESULT_CODE = 0;
        HEADER_RECV_CNT = 0;
        BODY_RECV_CNT = 0;
    }// end initVariable

    private void setStartTime() {
        START_RECV_TIME = System.currentTimeMillis();
    }// end setStartTime
}// end SMSReporter
