package com.mirator.svc;

import com.mirator.dao.ShortDeliverDAO;
import com.mirator.model.BasicMessage;
import com.mirator.model.ReportInfo;
import com.mirator.protocol.Bind;
import com.mirator.protocol.DeliverShort;
import com.mirator.protocol.LinkCheck;
import com.mirator.protocol.Protocol;
import com.mirator.util.MessageUtil;

import java.nio.ByteBuffer;

/**
 * SMS 단문 발송을 위한 서비스 객체
 */
public class SMSDeliver extends Service {
    /**
     * The DAO, the protocol and the receive buffers below are owned by this service. They are only
     * touched from the startService thread and the stopService call.
     */
    private ShortDeliverDAO  deliverDAO  = null; // 발송 DAO
    private String SERVICE_HOST          = ""; // G/W 연결을 위한 HOST주소
    private String SERVICE_PORT          = ""; // G/W 연결을 위한 PORT번호
    private String SERVICE_ID            = ""; // G/W 연결 클라이언트 ID
    private String SERVICE_PWD           = ""; // G/W 연결 클라이언트 비밀번호
    private boolean IS_BIND_SUCCESS      = false; // G/W BIND가 되었는지 저장
    private Protocol prtc                = null; // G/W 통신을 위한 프로토콜
    private int RECV_RESULT_CODE         = 0;  // G/W로 부터 받은 결과코드가 저장
    private long LAST_PACKET_SEND_TIME   = 0; // 최종 패킷 전송시간
    private long START_RECV_TIME         = 0; // 패킷 수신을 시작한 시간 (3초가 지나면 수신을 중단)
    private String RECV_HEADER_VERSION   = ""; // 패킷 수신시 HEADER의 VERSION이 저장
    private String RECV_HEADER_COMMAND   = ""; // 패킷 수신시 HEADER의 COMMNAD값이 저장
    private int RECV_HEADER_BODY_LEN     = 0; // 패킷 수신시 BODY의 크기가 저장
    private ByteBuffer recvHeader        = null; // 수신시 HEADER를 저장하는 byte buffer
    private int HEADER_RECV_CNT          = 0; // G/W로 부터 수신된 byte의 수를 카운트 (현재까지 몇byte를 읽어들였는가)
    private boolean IS_HEADER_RECEIVE    = false; // HEADER를 수신완성하면 true
    private ByteBuffer recvDeliver       = null; // 수신시 발송응답의 BODY를 저장하는 버퍼
    private ByteBuffer recvLink          = null; // 수신시 링크체크의 BODY를 저장하는 버퍼
    private ByteBuffer recvBind          = null; // 수신시 BIND의 BODY를 저장하는 버퍼
    private int BODY_RECV_CNT            = 0; // G/W로 부터 수신된 byte의 수를 카운트 (현재까지 몇byte를 읽어들였는가)
    private boolean IS_BODY_RECEIVE      = false; // BODY를 수신완성하면 true
    private BasicMessage deliverData     = null; // DB로 조회해온 발송데이터를 저장하는 객체
    private String DELIVER_ACK_MSGID     = ""; // G/W로 부터 전송결과로 수신된 MSGID값이 저장되는 변수
    private int DELIVER_ACK_RESULT       = 0; // G/W로 부터 전송결과로 수신된 전송결과가 저장되는 변수

    /**
     * This is the negated age limit passed to MessageUtil.getTargetDate. It starts at -12 and
     * loadConfig keeps it between -24 and -12.
     */
    private int DELIVER_TIMEOUT          = -12; // 요청일시가 이 기준보다 오래된 메시지는 발송하지 않고 48로 처리
    private long LAST_CONFIG_LOAD_TIME   = 0;  // 최종 CONFIG를 읽어들인 TIME

    private StringBuilder logBuffer      = null; // LOG를 조합할때.. StringBuilder

    protected void Log(Object obj) {
        super.Log(obj);
   }

    /**
     * Each field is set to null after close, so the finally block in startService does not close
     * it a second time.
     */
    protected void stopService() throws Exception{
        if(deliverDAO != null) {
            deliverDAO.close();
            deliverDAO = null;
        }
        if(prtc != null) {
            prtc.close();
            prtc = null;
        }
    }

   /**
     * SMS 발송 서비스를 시작한다.
     */
    public void startService() {
        // Any exception from bind or from doService ends the loop. The finally block then releases
        // the DB and G/W resources.
        try {
            initDAO();
            initBind();
            if(IS_BIND_SUCCESS == true) {
                // The send loop runs only when the bind result code was 0.
                Thread.sleep(Common.IDLE_SLEEP_TIME);
                while(isRun()) {
                    doService();
                }
            } else {
                // When the bind fails, the method waits 10 seconds and returns without sending
                // anything.
                Thread.sleep(10000);
            }
        } catch(Exception e) {
            this.SystemLog(e);
        } finally {
            if(deliverDAO != null) {
                deliverDAO.close();
                deliverDAO = null;
            }
            if(prtc != null) {
                prtc.close();
                prtc = null;
            }
        }
    }

    /**
     * 발송 처리를 위한 DB 정보
     */
    public void initDAO() throws Exception{
        SystemLog("DB INFO IS LOADING ... ...");
        deliverDAO = new ShortDeliverDAO(logger);
        SystemLog("DB INFO LOADING COMPLETE... ...");
    }

    /**
     * 발송을 진행하기 위해 인증을 한다.
     */
    public void initBind() throws Exception{
        SystemLog("CONNECTING ONDINO G/W SERVER ... ...");
        // The flag is cleared first so that an exception from loadBindInfo or from Protocol leaves
        // it false.
        IS_BIND_SUCCESS = false; // 기본값에 BIND 되지 않음
        loadBindInfo(); // CONFIG를 읽어 들인다.
        prtc = new Protocol(SERVICE_HOST, SERVICE_PORT); // 프로토콜을 정의 한다.
        SystemLog("CONNECTED ONDINO G/W SERVER ... ...");
        doBind(); // BIND 작업을 진행한다. (USERID/USERPASSWORD)

        // Both a G/W reply code and the local code 7 for a timeout or bad header count as failure.
        if(RECV_RESULT_CODE == 0) {
            IS_BIND_SUCCESS = true; // BIND에 성공하면 BIND성공의 상태로 만든다.
            SystemLog("BIND OK ... ...");
        } else {
            IS_BIND_SUCCESS = false;
            SystemLog("BIND FAIL [ERROR CODE : " + RECV_RESULT_CODE + "]");
        }
    }

    /**
     * BIND 작업 - 발송과 동일한 구조이나 요청을 송신하고, G/W로부터 응답을 받는부분이 다르다.
     */
    public void doBind() throws Exception {
       SystemLog("BINDING ONDINO G/W SERVER ... ...");
       // This must run before sending, because it also starts the shared 3-second receive window.
       initVariable(); // BIND 작업을 하기 위한 변수 초기화
       prtc.sendPacket(Bind.BIND_REQUEST_HEADER, Bind.makeRequestBody(SERVICE_ID, SERVICE_PWD, "0")); // 전송
       LAST_PACKET_SEND_TIME = System.currentTimeMillis();
       readHeader(); // 헤더를 읽는다.
       if(IS_HEADER_RECEIVE == true) { // 헤더읽기가 완성되었으면
          parseHeader(); // 헤더를 파싱한다.
          checkHeader(); // 파싱이 끝난 헤더값들을 체크 (유효성)
       } else { // 헤더읽기가 완성되지 않았으면
           RECV_RESULT_CODE = 7; // 네트웍 에러코드로 돌린다.
       }
       if(RECV_RESULT_CODE == 0) { // 헤더읽기 및 헤자파싱 체크에 성공하면 부분을 읽는다.
            readBindBody(); // BIND를 위한 BODY
           if(IS_BODY_RECEIVE == true) { // BODY읽기가 완성되었으면
               recvBind.position(0);
               // A bind body is exactly 4 bytes. ByteBuffer reads the int in big-endian order.
               RECV_RESULT_CODE = recvBind.getInt(); // BIND의 바디는 1개의 INT값만 넘어오기 때문에 그 값을 읽으면 된다.
           } else {
                RECV_RESULT_CODE = 7; // 네트워크 에러로 변경
           }
       }
    }

    /**
     * 메시지 서비스 (발송및 링크체크)
     */
    public void doService() throws Exception{
        try {
            loadConfig(); // CONFIG를 읽는다.
            doDeliver(); // 발송처리를 한다.
            // The link check comes after the send pass, so a pass that sent messages has already
            // refreshed LAST_PACKET_SEND_TIME.
            doLinkCheck(); // 링크체크 한다.
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * 발송 대상을 조회하여 처리한다.
     */
    public void doDeliver() throws Exception {
        deliverDAO.selectDeliver(); // 발송 대상을 조회한다.
        if(!deliverDAO.isRemain()) { // 처리할 데이터가 없으면
            Thread.sleep(Common.IDLE_SLEEP_TIME); // 1초간 휴식
            return;
        }
        while(deliverDAO.isRemain()) {
            deliverData = deliverDAO.popQueue(); // DB로 부터 읽어온 데이터를 꺼낸다.
            if(deliverData == null) break; // 더 이상 없는 경우 break
            deliverData.validMessage(); // 유효성 체크
            // Only messages that passed validation are aged. isValid is checked again on the next
            // line after the status change.
            if((deliverData.isValid() == true) && (MessageUtil.isBeforeDate(deliverData.getUserRequestDate(), MessageUtil.getTargetDate(DELIVER_TIMEOUT)) == true)) {
               deliverData.setSendStatus("48");
            }
            if(deliverData.isValid() == true) { // 유효성을 통과 했으면
                sendDeliver(); // 발송한다.
            }
            if(deliverData.isValid() == false) { // 유효성을 통과 하지 못했거나 G/W가 거부했으면
               // A message that is not sent, or that the gateway refused, is still written to the
               // deliver table and the report table. Its telecom is fixed at "000".
               deliverDAO.updateDeliver(deliverData.getUserMsgID()); // 발송결과를 업데이트만 한다.
               ReportInfo report = new ReportInfo();
               report.setUserReceiver(deliverData.getUserReceiver());
               // The status must be numeric. A NumberFormatException here ends the service loop
               // through startService.
               report.setUserSendStatus(Integer.parseInt(deliverData.getSendStatus()));
               report.setUserSendTime(MessageUtil.currentDate());
               report.setUserTelecom("000");
               report.setUserUniqueNo(deliverData.getUserMsgID());
               deliverDAO.updateReport(report); // 결과테이블에 결과처리한다.
               saveDeliverLog(); // 로그를 남긴다.
            }
        }
        // A full batch is followed by a 0.1-second pause. An empty query instead pauses 1 second
        // and returns above.
        Thread.sleep(100); // 0.1초간 휴식
    }

    /**
     * 발송한다.
     */
    public void sendDeliver() throws Exception {
        if(deliverData == null) return;
        // Counters, flags, the header buffer and the receive start time are reset for this
        // request/response pair.
        initVariable(); // 발송 작업을 하기 위한 변수 초기화
        prtc.sendPacket(DeliverShort.DELIVER_REQUEST_HEADER, DeliverShort.makeRequestBody(deliverData)); // 전송
        LAST_PACKET_SEND_TIME = System.currentTimeMillis();

        readHeader(); // 헤더를 읽는다.
        if(IS_HEADER_RECEIVE == true) { // 헤더읽기가 완성되었으면
           parseHeader(); // 헤더를 파싱한다.
           checkHeader(); // 파싱이 끝난 헤더값들을 체크 (유효성)
        } else { // 헤더읽기가 완성되지 않았으면
            RECV_RESULT_CODE = 7; // 네트웍 에러코드로 돌린다.
        }

        if(RECV_RESULT_CODE == 0) { // 헤더읽기 및 헤자파싱 체크에 성공하면 부분을 읽는다.
            readDeliverBody(); // 발송응답을 위한 BODY
            if(IS_BODY_RECEIVE == true) { // BODY읽기가 완성되었으면
                parseDeliverBody(); // 발송후 오는 전송결과를 파싱한다.
                // An ack for another message means the stream is out of step. A refusal keeps the
                // gateway's result as the status, and doDeliver reports it.
                if(!DELIVER_ACK_MSGID.equals(deliverData.getUserMsgID())) throw new Exception("SOCKET IS CLOSED ... ...");
                if(DELIVER_ACK_RESULT != 0) {
                    deliverData.setSendStatus(Integer.toString(DELIVER_ACK_RESULT));
                    return;
                }
                // The row is updated only after a complete response body has been read.
                deliverDAO.updateDeliver(deliverData.getUserMsgID()); // 발송을 마쳤으면 deliver에 있는 데이터들도 업데이트한다.
                saveDeliverLog(); // 각 건에 대한 결과로그를 서비스 로그에 적어준다.
            } else {
                // Throwing here ends the doService loop, and startService then closes the socket
                // and the DAO.
                throw new Exception("SOCKET IS CLOSED ... ..."); // 예외처리 BODY를 읽지 못한부분으로 임의로 예외처리
            }
        } else {
            throw new Exception("SOCKET IS CLOSED ... ..."); // 예외처리 헤더를 읽지 못한부분으로 임의로 예외처리
        }
    }

    /**
     * LOG를 설정한다.
     */
    public void saveDeliverLog() {
        if(deliverData == null) return;
        logBuffer = new StringBuilder();
        logBuffer.append("[MSGID : " + deliverData.getUserMsgID() + "]"); // MSGID
        logBuffer.append("[SENDER : " + deliverData.getUserSender() + "]"); // 발신번호
        logBuffer.append("[RECEIVER : " + deliverData.getUserReceiver() + "]"); // 수신번호
        logBuffer.append("[MSG_TYPE : " + deliverData.getUserMsgType() + "]"); // 메시지 유형
        logBuffer.append("[REQUEST_DATE : " + deliverData.getUserRequestDate() + "]"); // 요청일자
        logBuffer.append("[STATUS : " + deliverData.getSendStatus() + "]"); // 결과값
        Log(logBuffer.toString());
    }

    /**
     * 마지막 패킷 전송 후 30초가 지나면 연결된 SOCKET의 유무를 구분하기 위해서 링크체크 패킷을 전송한다.
     */
    public void doLinkCheck() throws Exception {
        // LAST_PACKET_SEND_TIME is refreshed by every send, so a link check goes out only after 30
        // seconds with no packet sent.
        if((System.currentTimeMillis() - LAST_PACKET_SEND_TIME) >= Common.PACKET_LINKCHECK_CYCLE) {
            initVariable(); // HEADER 수신을 위한 변수 초기화
            prtc.sendPacket(LinkCheck.LINK_REQUEST_HEADER, LinkCheck.LINK_REQUEST_BODY); // LINK 패킷 전송
            LAST_PACKET_SEND_TIME = System.currentTimeMillis(); // 최종 패킷 전송시간 갱신

            readHeader(); // 헤더를 읽는다.
            if(IS_HEADER_RECEIVE == true) { // 헤더읽기가 완성되었으면
               parseHeader(); // 헤더를 파싱한다.
               checkHeader(); // 파싱이 끝난 헤더값들을 체크 (유효성)
            } else { // 헤더읽기가 완성되지 않았으면
                RECV_RESULT_CODE = 7; // 네트웍 에러코드로 돌린다.
            }
            if(RECV_RESULT_CODE == 0) { // 헤더읽기 및 헤자파싱 체크에 성공하면 부분을 읽는다.
                readLinkBody(); // 링크체크를 위한 BODY
                if(IS_BODY_RECEIVE == true) { // BODY읽기가 완성되었으면
                    Log("LINK CHECK IS COMPLETE ... ...");
                } else {
                    RECV_RESULT_CODE = 7; // 네트워크 에러로 변경
                    throw new Exception("SOCKET IS CLOSED ... ..."); // 예외처리 BODY를 읽지 못한부분으로 임의로 예외처리
                }
            } else {
                throw new Exception("SOCKET IS CLOSED ... ..."); // 예외처리 헤더를 읽지 못한부분으로 임의로 예외처리
            }
        }
    }

    /**
     * 10초마다 각종 CONFIG를 읽어들임
     */
    public void loadConfig() throws Exception {
        // LAST_CONFIG_LOAD_TIME starts at 0, so the first call always loads.
        if((System.currentTimeMillis() - LAST_CONFIG_LOAD_TIME) >= Common.LOAD_CONFIG_CYCLE) {
            deliverDAO.loadXML();
            String key = "";
            key = PropertyLoader.get("DELIVER.TIMEOUT");
            if(key == null || key.equals("")) {
                key = "12";
            } else {
                key = MessageUtil.doNumber(key);
            }
            // This covers a value that doNumber reduces to an empty string.
            if(key.equals("")) key = "12";
            // Values out of range are not clamped to the nearest bound. For example, 30 and 5 both
            // become 24.
            if((Integer.parseInt(key) < 12) || (Integer.parseInt(key) > 24)) key = "24";
            // For example, "18" gives -18, a missing key gives -12, and "6" gives -24.
            DELIVER_TIMEOUT = -1 * Integer.parseInt(key);
            LAST_CONFIG_LOAD_TIME = System.currentTimeMillis();
        }
    }

    /**
     * G/W와 연결하기 위한 환경정보를 읽는다.
     */
    public void loadBindInfo() throws Exception {
       SERVICE_HOST = PropertyLoader.get("SMS.HOST");
       if(SERVICE_HOST == null || SERVICE_HOST.equals("")) {
           throw new Exception("SMS.HOST INFO IS NOT EXIST");
       }

       // Each value is checked for null and empty before it is trimmed.
       SERVICE_HOST = SERVICE_HOST.trim();
       SERVICE_PORT = PropertyLoader.get("SMS.DELIVER.PORT");
       if(SERVICE_PORT == null || SERVICE_PORT.equals("")) {
           throw new Exception("SMS.DELIVER.PORT INFO IS NOT EXIST");
       }

       SERVICE_PORT = SERVICE_PORT.trim();
       SERVICE_ID = PropertyLoader.get("SMS.ID");
       if(SERVICE_ID == null || SERVICE_ID.equals("")) {
           throw new Exception("SMS.ID INFO IS NOT EXIST");
       }

       SERVICE_ID = SERVICE_ID.trim();
       SERVICE_PWD = PropertyLoader.get("SMS.PASSWORD");
       if(SERVICE_PWD == null || SERVICE_PWD.equals("")) {
           throw new Exception("SMS.PASSWORD INFO IS NOT EXIST");
       }
       SERVICE_PWD = SERVICE_PWD.trim();
    }

    /**
     * G/W로 부터 헤더를 읽어들인다. (소켓으로 부터 데이터를 읽어들임.)
     */
    public void readHeader() throws Exception {
        try {
            int loopCnt = 1;
            // START_RECV_TIME is set once in initVariable. The header and body reads together
            // share one 3000 ms budget from the moment of sending.
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                if(prtc.isReadable(Common.READ_PACKET_COUNT) == true) {
                    // Bytes are read one at a time, so the 10-byte buffer never receives more than
                    // it holds.
                    recvHeader.put(prtc.read(Common.READ_PACKET_COUNT));
                    HEADER_RECV_CNT++;
                } else {
                    loopCnt++;
                }
                if(HEADER_RECV_CNT == 10) {
                    IS_HEADER_RECEIVE = true;
                    break;
                }
                // The loop yields for 10 ms after every 10000 empty polls, instead of spinning
                // without pause.
                if(loopCnt % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
            }
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * G/W로 부터 BIND 바디를 읽어들인다. (소켓으로 부터 데이터를 읽어들임.)
     */
    public void readBindBody() throws Exception {
        try {
            initBindBuffer();
            int loopCnt = 1;
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                if(prtc.isReadable(Common.READ_PACKET_COUNT) == true) {
                    recvBind.put(prtc.read(Common.READ_PACKET_COUNT));
                    BODY_RECV_CNT++;
                } else {
                    loopCnt++;
                }
                // A bind body is 4 bytes, which matches the int read in doBind.
                if(BODY_RECV_CNT == 4) {
                    IS_BODY_RECEIVE = true;
                    break;
                }
                if(loopCnt % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
            }
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * G/W로 부터 링크체크 바디를 읽어들인다. (소켓으로 부터 데이터를 읽어들임.)
     */
    public void readLinkBody() throws Exception {
        try {
            initLinkBuffer();
            int loopCnt = 1;
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                if(prtc.isReadable(Common.READ_PACKET_COUNT) == true) {
                    recvLink.put(prtc.read(Common.READ_PACKET_COUNT));
                    BODY_RECV_CNT++;
                } else {
                    loopCnt++;
                }
                if(BODY_RECV_CNT == 4) {
                    IS_BODY_RECEIVE = true;
                    break;
                }
                if(loopCnt % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
            }
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * G/W로 부터 발송응답 바디를 읽어들인다. (소켓으로 부터 데이터를 읽어들임.)
     */
    public void readDeliverBody() throws Exception {
        try {
            initDeliverBuffer();
            int loopCnt = 1;
            while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
                if(prtc.isReadable(Common.READ_PACKET_COUNT) == true) {
                    recvDeliver.put(prtc.read(Common.READ_PACKET_COUNT));
                    BODY_RECV_CNT++;
                } else {
                    loopCnt++;
                }
                // 24 bytes are made up of a 20-byte MSGID and a 4-byte result, which
                // parseDeliverBody reads.
                if(BODY_RECV_CNT == 24) {
                    IS_BODY_RECEIVE = true;
                    break;
                }
                if(loopCnt % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
            }
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * G/W로 부터 받은 값을 파싱한다. (공통 헤더부분)
     */
    public void parseHeader() throws Exception {
        try {
            int pos = 0;
            byte tempArray[] = null;
            // Header layout: bytes 0-4 are the version, byte 5 is the command, and bytes 6-9 are
            // the body length as a big-endian int, for 10 bytes in total.
            recvHeader.position(pos);
            tempArray = new byte[5];
            recvHeader.get(tempArray);
            RECV_HEADER_VERSION = MessageUtil.trim(new String(tempArray));
            pos = pos+5;
            recvHeader.position(pos);
            tempArray = new byte[1];
            recvHeader.get(tempArray);
            RECV_HEADER_COMMAND = MessageUtil.trim(new String(tempArray));
            pos = pos+1;
            recvHeader.position(pos);
            RECV_HEADER_BODY_LEN = recvHeader.getInt();
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * G/W로 부터 받은 값을 파싱한다. (발송응답 바디부분)
     */
    public void parseDeliverBody() throws Exception {
        try {
            int pos = 0;
            byte tempArray[] = null;
            recvDeliver.position(pos);
            // Any bytes not received stay 0x20 from initDeliverBuffer, so a short MSGID trims to
            // what arrived.
            tempArray = new byte[20];
            recvDeliver.get(tempArray);
            DELIVER_ACK_MSGID = MessageUtil.trim(new String(tempArray));
            pos = pos+20;
            recvDeliver.position(pos);
            DELIVER_ACK_RESULT = recvDeliver.getInt();
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * G/W로 부터 받은 값에 대한 유효성 체크를 한다. (공통 헤더부분)
     */
    public void checkHeader() {
        // This do/while runs only once. Each break is an early exit after RECV_RESULT_CODE has
        // been set to 7.
        do {
            // VERSION 확인
            if(RECV_HEADER_VERSION.equals("SAM20") == false) {
                RECV_RESULT_CODE = 7;
                break;
            }

            // The expected body length for each command must match the size that the body reader
            // counts up to: 24 for command 4, and 4 for commands 8 and 2.
            if(RECV_HEADER_COMMAND.equals("4") == true) {
                if(RECV_HEADER_BODY_LEN != 24) {
                    RECV_RESULT_CODE = 7;
                    break;
                }
            } else if(RECV_HEADER_COMMAND.equals("8") == true) {
                if(RECV_HEADER_BODY_LEN != 4) {
                    RECV_RESULT_CODE = 7;
                    break;
                }
            } else if(RECV_HEADER_COMMAND.equals("2") == true) {
                if(RECV_HEADER_BODY_LEN != 4) {
                    RECV_RESULT_CODE = 7;
                    break;
                }
            } else {
                RECV_RESULT_CODE = 7;
                break;
            }
            break;
        } while(true);
    }

    /**
     * 헤더를 읽기이전에 버퍼를 새로 만들고, 초기화한다. (공통 헤더부분)
     */
    public void initHeaderBuffer() {
        if(recvHeader == null) {
            // The buffer is allocated once and reused for each request.
            recvHeader = ByteBuffer.allocateDirect(10);
        }
        recvHeader.clear();
        // The buffer is pre-filled with spaces so that unreceived bytes parse as blanks. The
        // position then goes back to 0 so that reads fill it from the start.
        for(int i=0; i<10; i++) recvHeader.put(Common.SET_DEFAULT_BYTE);
        recvHeader.position(0);
    }

    /**
     * 링크체크 이전에 버퍼를 새로 만들고, 초기화한다. (링크체크 바디부분)
     */
    public void initLinkBuffer() {
        if(recvLink == null) {
            recvLink = ByteBuffer.allocateDirect(4);
        }
        recvLink.clear();
        for(int i=0; i<4; i++) recvLink.put(Common.SET_DEFAULT_BYTE);
        recvLink.position(0);
    }

    /**
     * 발송응답 이전에 버퍼를 새로 만들고, 초기화한다. (발송응답 바디부분)
     */
    public void initDeliverBuffer() {
        if(recvDeliver == null) {
            recvDeliver = ByteBuffer.allocateDirect(24);
        }
        recvDeliver.clear();
        for(int i=0; i<24; i++) recvDeliver.put(Common.SET_DEFAULT_BYTE);
        recvDeliver.position(0);
    }

    /**
     * BIND이전에 버퍼를 새로 만들고, 초기화한다. (BIND 바디부분)
     */
    public void initBindBuffer() {
        if(recvBind == null) {
            recvBind = ByteBuffer.allocateDirect(4);
        }
        recvBind.clear();
        for(int i=0; i<4; i++) recvBind.put(Common.SET_DEFAULT_BYTE);
        recvBind.position(0);
    }

    /**
     * 전송시 필요한 전역변수를 초기화한다.
     */
    public void initVariable() {
        initHeaderBuffer();
        setStartTime();
        IS_HEADER_RECEIVE = false;
        IS_BODY_RECEIVE = false;
        // RECV_RESULT_CODE stays 0 unless a timeout or checkHeader sets it to 7, or doBind stores
        // the bind reply.
        RECV_RESULT_CODE = 0;
        HEADER_RECV_CNT = 0;
        BODY_RECV_CNT = 0;
    }


    /**
     * 패킷을 수신하기 위한 시작시간 셋팅
     */
    private void setStartTime() {
        START_RECV_TIME = System.currentTimeMillis();
    }
}
