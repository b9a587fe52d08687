/*
 * Sends queued LMS and MMS messages from the database to a gateway over one socket and records
 * each outcome. startService loads the DAO, reads connection settings and binds, then repeats
 * doService: reload config on a cycle, send every queued message, and send a link check when the
 * line has been quiet. Each exchange resets shared buffers, flags and the receive timer with
 * initVariable, sends a request, fills fixed-size buffers through readHeader and a body reader,
 * and sets RECV_RESULT_CODE, with 7 for any failed read or header check. Locally rejected or
 * refused messages get a report row, and a broken exchange throws and ends the loop.
 */
package com.mirator.svc;

import com.mirator.dao.MultiDeliverDAO;
import com.mirator.model.ExtendMessage;
import com.mirator.model.ReportInfo;
import com.mirator.protocol.Bind;
import com.mirator.protocol.DeliverMultiMedia;
import com.mirator.protocol.LinkCheck;
import com.mirator.protocol.Protocol;
import com.mirator.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

public class MMSDeliver extends Service {

	// [DECLARATION OBJECT SECTION START]
	private MultiDeliverDAO deliverDAO = null;
	
	// [DECLARATION VARIABLE SECTION START]

	// service variable
	private String SERVICE_HOST = "";
	private String SERVICE_PORT = "";
	private String SERVICE_ID = "";
	private String SERVICE_PWD = "";
	/**
	 * Set by initBind from RECV_RESULT_CODE; startService enters its loop only when this is true.
	 */
	private boolean IS_BIND_SUCCESS = false;
	
	// socket connection variable
	private Protocol prtc = null;
	/**
	 * Result of the current exchange: initVariable resets it to 0, a missing or malformed header
	 * or body sets it to 7, and after a bind it holds the gateway's bind result.
	 */
	private int RECV_RESULT_CODE = 0;
	/**
	 * Time of the last packet sent of any kind; doLinkCheck measures its 30000 ms quiet period
	 * from here.
	 */
	private long LAST_PACKET_SEND_TIME = 0;
	/**
	 * Set once per exchange by initVariable, so the header read and the body read share one
	 * PACKET_LIMIT_CYCLE budget of 3000 ms rather than getting one each.
	 */
	private long START_RECV_TIME = 0;

	// header variable
	private String RECV_HEADER_VERSION = "";
	private String RECV_HEADER_COMMAND = "";
	private int RECV_HEADER_BODY_LEN = 0;
	private ByteBuffer recvHeader = null;
	/**
	 * Counts successful polls into recvHeader; readHeader stops when it reaches 10, the buffer's
	 * capacity.
	 */
	private int HEADER_RECV_CNT = 0;
	private boolean IS_HEADER_RECEIVE = false;

	// body variable
	// - deliver
	private ByteBuffer recvDeliver = null;
	private ByteBuffer recvLink = null;
	private ByteBuffer recvBind = null;
	private int BODY_RECV_CNT = 0;
	private boolean IS_BODY_RECEIVE = false;
	
	// service variable
	private ExtendMessage deliverData = null;
	/**
	 * Message id and result parsed from the 24-byte deliver response; sendDeliver compares the id
	 * with the message it just sent.
	 */
	private String DELIVER_ACK_MSGID = "";
	private int DELIVER_ACK_RESULT = 0;
	/**
	 * Negative offset passed to MessageUtil.getTargetDate for the expiry cutoff; -12 holds until
	 * loadConfig replaces it with the negated configured value.
	 */
	private int DELIVER_TIMEOUT = -12;
	/**
	 * Starts at 0 so the first loadConfig call always loads.
	 */
	private long LAST_CONFIG_LOAD_TIME = 0;
	private StringBuilder logBuffer = null;
	/**
	 * Read by loadBindInfo and used by checkFile as the directory that holds MMS attachments.
	 */
	private String MMS_FILE_PATH = "";
	
	// [DECLARATION VARIABLE SECTION END]

	@Override
	protected void Log(Object message) {
		super.Log(message);
	}

	/**
	 * Closes the DAO and the connection and nulls the fields, so whichever of this and
	 * startService's finally block runs second finds null and skips the close.
	 */
	@Override
	protected void stopService() throws Exception {

		if (deliverDAO != null) {
			deliverDAO.close();
			deliverDAO = null;
		}
		if (prtc != null) {
			prtc.close();
			prtc = null;
		}
		
	}

	/**
	 * Runs until isRun turns false or a call throws; a throw, such as the socket-closed exceptions
	 * from the send methods, is logged, and the finally block closes the DAO and connection.
	 */
	@Override
	public void startService() {
		
		try {
			
			initDAO();
			initBind();
			
			if (IS_BIND_SUCCESS) {
				Thread.sleep(Common.IDLE_SLEEP_TIME);
			} else {
				// After a failed bind this waits MAX_DELAY_COUNT, 10000 ms, and returns without
				// entering the loop.
				Thread.sleep(Common.MAX_DELAY_COUNT);
				return;
			}
			
			while (isRun()) {
				doService();
			}
			
		} catch (Exception e) {
			SystemLog(e);
		}
		finally {
			if (deliverDAO != null) {
				deliverDAO.close();
				deliverDAO = null;
			}
			if (prtc != null) {
				prtc.close();
				prtc = null;
			}
		}
		
		
	}

	public void initDAO() throws Exception {
		SystemLog("DB INFO IS LOADING ... ...");
		deliverDAO = new MultiDeliverDAO(logger);
		SystemLog("DB INFO LOADING COMPLETE... ...");
	}
	
	/**
	 * Bind settings must load before the Protocol is built, since it takes the host and port from
	 * them; IS_BIND_SUCCESS ends true only when doBind leaves RECV_RESULT_CODE at 0.
	 */
	public void initBind() throws Exception {
		SystemLog("CONNECTING ONDINO G/W SERVER ... ...");
		
		IS_BIND_SUCCESS = false;
		
		loadBindInfo();
		
		prtc = new Protocol(SERVICE_HOST, SERVICE_PORT);
		
		SystemLog("CONNECTED ONDINO G/W SERVER ... ...");

		doBind();

		if (RECV_RESULT_CODE == 0) {
			IS_BIND_SUCCESS = true;
			SystemLog("BIND OK ... ...");
		}
		else {
			IS_BIND_SUCCESS = false;
			SystemLog("BIND FAIL [ERROR CODE : " + RECV_RESULT_CODE + "]");
		}

	}
	
	/**
	 * Sends the bind request with the configured id and password, then reads a 10-byte header and
	 * a 4-byte body; the body's int becomes RECV_RESULT_CODE, so a gateway refusal surfaces as its
	 * own nonzero code, while any read or header failure gives 7.
	 */
	public void doBind() throws Exception {

		SystemLog("BINDING ONDINO G/W SERVER ... ...");
		
		initVariable();
		
		prtc.sendPacket(Bind.BIND_REQUEST_HEADER, Bind.makeRequestBody(SERVICE_ID, SERVICE_PWD, "0"));
		LAST_PACKET_SEND_TIME = System.currentTimeMillis();
		
		// received bind response
		readHeader();

		if (IS_HEADER_RECEIVE) {
			parseHeader();
			checkHeader();
		}
		else {
			RECV_RESULT_CODE = 7;
		}

		if (RECV_RESULT_CODE == 0) {
			readBindBody();
			
			if (IS_BODY_RECEIVE) {
				recvBind.position(0);
				RECV_RESULT_CODE = recvBind.getInt();
			} else {
				RECV_RESULT_CODE = 7;
			}
		}
		
	}
	
	/**
	 * Order matters: config reloads first so DELIVER_TIMEOUT is current for the expiry check, and
	 * the link check runs last so it sees the send time of any delivery just made.
	 */
	public void doService() throws Exception {
		
		try {
			
			loadConfig();
			
			doDeliver();
			
			doLinkCheck();
			
		}
		catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Drains the batch that selectDeliver loaded into the DAO one message at a time through
	 * deliverData, which checkFile, sendDeliver and saveDeliverLog all read.
	 */
	public void doDeliver() throws Exception {
		
		// select deliver message
		deliverDAO.selectDeliver();
		
		// no remain check
		if (deliverDAO.isRemain() == false) {
			// With nothing queued, waits IDLE_SLEEP_TIME, 1000 ms, before the caller's next cycle.
			Thread.sleep(Common.IDLE_SLEEP_TIME);
			return;
		}
		
		// send message while remain message
		while (deliverDAO.isRemain()) {
			
			deliverData = deliverDAO.popQueue();
			
			if (deliverData == null) {
				break;
			}
			
			// message valid check
			deliverData.validMessage();
			
			// expired message check
			if (deliverData.isValid() && MessageUtil.isBeforeDate(deliverData.getUserRequestDate(), MessageUtil.getTargetDate(DELIVER_TIMEOUT))) {
				// With DELIVER_TIMEOUT at -12, a valid message whose request date falls before
				// MessageUtil.getTargetDate(-12) is marked with status 48.
				deliverData.setSendStatus("48");
			}
			
			checkFile();
			
			if (deliverData.isValid()) {
				sendDeliver();
			}
			// a message refused by the gateway in sendDeliver is reported too
			if (!deliverData.isValid()) {
				// make report
				deliverDAO.updateDeliver(deliverData.getUserMsgID());
				// The report parses the status with Integer.parseInt, so a non-numeric status
				// would throw and end the loop; telecom is fixed at "000" and the send time is
				// now.
				ReportInfo report = new ReportInfo();
				report.setUserReceiver(deliverData.getUserReceiver());
				report.setUserSendStatus(Integer.parseInt(deliverData.getSendStatus()));
				report.setUserSendTime(MessageUtil.currentDate());
				report.setUserTelecom("000");
				report.setUserUniqueNo(deliverData.getUserMsgID());
				deliverDAO.updateReport(report);
				
				// save log
				saveDeliverLog();
			}
		}
		// Short pause after each drained batch before doService moves on to the link check.
		Thread.sleep(100);
	}
	
	/**
	 * Runs the attachment checks for MMS messages only, with each step guarded by isValid so later
	 * checks follow an earlier status.
	 */
	public void checkFile() throws Exception {
		
		if (deliverData == null) {
			return;
		}
		
		if (deliverData.getUserMsgType().equals(Integer.toString(Common.SERVICE_TYPE_MMS))) {
			
			// Length is counted in bytes of the platform default charset, not in characters,
			// against DELIVER_REQUEST_FILENAME_LENGTH.
			if (deliverData.isValid() && deliverData.getUserFileName().getBytes().length > DeliverMultiMedia.DELIVER_REQUEST_FILENAME_LENGTH) {
				deliverData.setSendStatus("46");
			}
			if (deliverData.isValid()) {
				// The extension is the text after the last dot, lowercased: "photo.JPG" gives
				// "jpg" and passes, while "photo" or ".jpg" (dot at index 0) leave it empty and
				// get status 46.
				int index = deliverData.getUserFileName().lastIndexOf(".");
				String extension = "";
				if (index>0) {
					extension = deliverData.getUserFileName().substring(index+1);
					extension = extension.toLowerCase();
				}
				if (!extension.equals("jpg") && !extension.equals("jpeg")) {
					deliverData.setSendStatus("46");
				}
			}
			if (deliverData.isValid()) {
				String sFileName = MMS_FILE_PATH+"/"+deliverData.getUserFileName();
				// Collapses the doubled slash from the join: a path "/data/mms/" and name "a.jpg"
				// give "/data/mms//a.jpg", then "/data/mms/a.jpg".
				sFileName = sFileName.replaceAll("//", "/");
				File file = new File(sFileName);
				
				if (file.exists()) {
					// A missing file or one over DELIVER_REQUEST_FILE_MAX_SIZE gets status 47;
					// otherwise the size and bytes are stored on the message for sendDeliver's MMS
					// packet.
					if (file.length() > DeliverMultiMedia.DELIVER_REQUEST_FILE_MAX_SIZE) {
						deliverData.setSendStatus("47");
					}
					else {
						String tmpValue = Long.toString(file.length());
						deliverData.setUserFileSize(Integer.parseInt(tmpValue));
						FileInputStream fis = new FileInputStream(file);
						byte[] bFileBuf = new byte[Integer.parseInt(tmpValue)];
						fis.read(bFileBuf);
						deliverData.setFileContent(bFileBuf);
						fis.close();
					}
				}
				else {
					deliverData.setSendStatus("47");
				}
			}
		}
	}
	
	/**
	 * MMS requests carry the body plus a file header and the bytes read by checkFile; LMS requests
	 * carry the body only.
	 */
	public void sendDeliver() throws Exception {

		if (deliverData == null) {
			return;
		}
		
		initVariable();
		
		if (deliverData.getUserMsgType().equals(Integer.toString(Common.SERVICE_TYPE_MMS))) {
			prtc.sendPacket(DeliverMultiMedia.DELIVER_REQUEST_HEADER, DeliverMultiMedia.makeRequestBody(deliverData), DeliverMultiMedia.makeRequestFileHeader(deliverData), deliverData.getFileContent());
		} else if (deliverData.getUserMsgType().equals(Integer.toString(Common.SERVICE_TYPE_LMS))) {
			prtc.sendPacket(DeliverMultiMedia.DELIVER_REQUEST_HEADER, DeliverMultiMedia.makeRequestBody(deliverData));
		}

		LAST_PACKET_SEND_TIME = System.currentTimeMillis();

		// received deliver response
		readHeader();

		if (IS_HEADER_RECEIVE) {
			parseHeader();
			checkHeader();
		}
		else {
			RECV_RESULT_CODE = 7;
		}
		
		// From here on a failed header check or short body throws, ending startService's loop;
		// only a well-formed ack with result 0 for this message updates its row and logs it.
		if (RECV_RESULT_CODE == 0) {
			readDeliverBody();
			
			if (IS_BODY_RECEIVE) {
				parseDeliverBody();
				// An ack for another message means the stream is out of step. A refusal keeps the
				// gateway's result as the status, and doDeliver reports it.
				if (!DELIVER_ACK_MSGID.equals(deliverData.getUserMsgID())) {
					throw new Exception("SOCKET IS CLOSED ... ...");
				}
				if (DELIVER_ACK_RESULT != 0) {
					deliverData.setSendStatus(Integer.toString(DELIVER_ACK_RESULT));
					return;
				}
				deliverDAO.updateDeliver(deliverData.getUserMsgID());
				saveDeliverLog();
			} else {
				throw new Exception("SOCKET IS CLOSED ... ...");
			}
		} else {
			throw new Exception("SOCKET IS CLOSED ... ...");
		}
	}
	
	/**
	 * Writes one line of bracketed fields, from MSGID through STATUS, for both sent messages and
	 * reported ones.
	 */
	public void saveDeliverLog() {
		
		if (deliverData == null) {
			return;
		}
		
		logBuffer = new StringBuilder();
		logBuffer.append("[MSGID : " + deliverData.getUserMsgID() + "]");
		logBuffer.append("[SENDER : " + deliverData.getUserSender() + "]");
		logBuffer.append("[RECEIVER : " + deliverData.getUserReceiver() + "]");
		logBuffer.append("[MSG_TYPE : " + deliverData.getUserMsgType() + "]");
		logBuffer.append("[REQUEST_DATE : " + deliverData.getUserRequestDate() + "]");
		logBuffer.append("[STATUS : " + deliverData.getSendStatus() + "]");
		
		Log(logBuffer.toString());
		
	}
	
	/**
	 * Sends a link check only after PACKET_LINKCHECK_CYCLE, 30000 ms, without any packet sent;
	 * every send updates LAST_PACKET_SEND_TIME, so steady delivery postpones it. The reply must be
	 * a valid header with a 4-byte body, or the method throws.
	 */
	public void doLinkCheck() throws Exception {
		
		// link check cycle check
		if (System.currentTimeMillis() - LAST_PACKET_SEND_TIME < Common.PACKET_LINKCHECK_CYCLE) {
			return;
		}

		initVariable();
		
		prtc.sendPacket(LinkCheck.LINK_REQUEST_HEADER, LinkCheck.LINK_REQUEST_BODY);
		LAST_PACKET_SEND_TIME = System.currentTimeMillis();

		// received link response
		readHeader();

		if (IS_HEADER_RECEIVE) {
			parseHeader();
			checkHeader();
		}
		else {
			RECV_RESULT_CODE = 7;
		}
		
		if (RECV_RESULT_CODE == 0) {
			readLinkBody();
			
			if (IS_BODY_RECEIVE) {
				Log("LINK CHECK IS COMPLETE ... ...");
			}
			else {
				RECV_RESULT_CODE = 7;
				throw new Exception("SOCKET IS CLOSED ... ...");
			}
		} else {
			throw new Exception("SOCKET IS CLOSED ... ...");
		}
	}
	
	/**
	 * Reloads at most once per LOAD_CONFIG_CYCLE, 10000 ms. The timeout falls back to 12 when
	 * missing or when MessageUtil.doNumber leaves nothing, is forced to 24 when outside 12 to 24,
	 * and is stored negated: "18" gives -18, "30" gives -24, an empty value gives -12.
	 */
	public void loadConfig() throws Exception {
		if (System.currentTimeMillis() - LAST_CONFIG_LOAD_TIME >= Common.LOAD_CONFIG_CYCLE) {
			deliverDAO.loadXML();

			String timeOut = PropertyLoader.get("DELIVER.TIMEOUT");
			
			if (timeOut == null || timeOut.equals("")) {
				timeOut = "12";
			}
			else {
				timeOut = MessageUtil.doNumber(timeOut);
			}
			
			if (timeOut.equals("")) {
				timeOut = "12";
			}
			
			if ((Integer.parseInt(timeOut) < 12) || (Integer.parseInt(timeOut) > 24)) {
				timeOut = "24";
			}
			
			DELIVER_TIMEOUT = -1 * Integer.parseInt(timeOut);

			LAST_CONFIG_LOAD_TIME = System.currentTimeMillis();
		}
	}
	
	/**
	 * Each of the five properties is required: a null or empty value throws an exception naming
	 * the key, and present values are trimmed before use.
	 */
	public void loadBindInfo() throws Exception {
		
		SERVICE_HOST = PropertyLoader.get("MMS.HOST");
		if (SERVICE_HOST == null || SERVICE_HOST.equals("")) {
			throw new Exception("MMS.HOST INFO IS NOT EXIST");
		} else {
			SERVICE_HOST = SERVICE_HOST.trim();
		}

		SERVICE_PORT = PropertyLoader.get("MMS.DELIVER.PORT");
		if (SERVICE_PORT == null || SERVICE_PORT.equals("")) {
			throw new Exception("MMS.DELIVER.PORT INFO IS NOT EXIST");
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

		MMS_FILE_PATH = PropertyLoader.get("MMS.FILEPATH");
		if (MMS_FILE_PATH == null || MMS_FILE_PATH.equals("")) {
			throw new Exception("MMS.FILEPATH INFO IS NOT EXIST");
		} else {
			MMS_FILE_PATH = MMS_FILE_PATH.trim();
		}
		
	}
	
	
	// [PACKET READ METHOD SECTION START]

	public void readHeader() throws Exception {
		
		// Polls until 10 header units arrive or PACKET_LIMIT_CYCLE, 3000 ms, has passed since
		// START_RECV_TIME; on timeout IS_HEADER_RECEIVE stays false and the caller sets code 7.
		try {
			int delayCount = 1;
			
			while ((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvHeader.put(prtc.read(Common.READ_PACKET_COUNT));
					HEADER_RECV_CNT ++;
				}
				else {
					delayCount++;
				}
				
				if (HEADER_RECV_CNT == 10) {
					IS_HEADER_RECEIVE = true;
					break;
				}
				
				// delayCount grows only on empty polls, so the loop spins and sleeps
				// MAX_DELAY_SLEEP_TIME, 10 ms, once per 10000 empty polls; starting at 1, the
				// first sleep comes after 9999 of them.
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
				
			}
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	public void readBindBody() throws Exception {
		// Same polling as readHeader into recvBind until 4 units arrive; the time budget continues
		// from the header read because START_RECV_TIME is not reset.
		try {
			initBindBuffer();

			int delayCount = 1;
			
			while ((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvBind.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT ++;
				}
				else {
					delayCount++;
				}
				
				if (BODY_RECV_CNT == 4) {
					IS_BODY_RECEIVE = true;
					break;
				}
				
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void readLinkBody() throws Exception {
		// Mirrors readBindBody with recvLink; the link reply body is only counted, never parsed.
		try {
			initLinkBuffer();

			int delayCount = 1;
			
			while ((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvLink.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT ++;
				}
				else {
					delayCount++;
				}
				
				if (BODY_RECV_CNT == 4) {
					IS_BODY_RECEIVE = true;
					break;
				}
				
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void readDeliverBody() throws Exception {
		// Fills the 24-unit recvDeliver that parseDeliverBody splits into a 20-byte id and a
		// 4-byte result.
		try {
			initDeliverBuffer();

			int delayCount = 1;
			
			while ((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE) {
				if (prtc.isReadable(Common.READ_PACKET_COUNT)) {
					recvDeliver.put(prtc.read(Common.READ_PACKET_COUNT));
					BODY_RECV_CNT ++;
				}
				else {
					delayCount++;
				}
				
				if (BODY_RECV_CNT == 24) {
					IS_BODY_RECEIVE = true;
					break;
				}
				
				if (delayCount % Common.MAX_DELAY_COUNT == 0) {
					Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
				}
				
			}
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	// [PACKET READ METHOD SECTION END]

	// [PACKET PARSING METHOD SECTION START]

	public void parseHeader() throws Exception {
		
		// Header layout: 5 bytes of version text, 1 byte of command text, then a 4-byte body
		// length read in ByteBuffer's default big-endian order; text fields use the default
		// charset and pass through MessageUtil.trim.
		try {
			int bufPosition = 0;
			byte[] destArray = null;

			// receive version
			recvHeader.position(bufPosition);
			destArray = new byte[5];
			recvHeader.get(destArray);
			RECV_HEADER_VERSION = MessageUtil.trim(new String(destArray));
			bufPosition += 5;
			
			// receive command
			recvHeader.position(bufPosition);
			destArray = new byte[1];
			recvHeader.get(destArray);
			RECV_HEADER_COMMAND = MessageUtil.trim(new String(destArray));
			bufPosition += 1;
			
			// receive body length
			recvHeader.position(bufPosition);
			RECV_HEADER_BODY_LEN = recvHeader.getInt();
		} catch (Exception e) {
			throw e;
		}
		
	}

	/**
	 * Reads the first 20 bytes as the message id text and the next 4 as a big-endian int result.
	 */
	public void parseDeliverBody() throws Exception {
		
		try {
			int bufPosition = 0;
			byte[] destArray = null;
			
			// get unique_no
			recvDeliver.position(bufPosition);
			destArray = new byte[20];
			recvDeliver.get(destArray);
			DELIVER_ACK_MSGID = MessageUtil.trim(new String(destArray));
			bufPosition += 20;

			// get result_code
			recvDeliver.position(bufPosition);
			DELIVER_ACK_RESULT = recvDeliver.getInt();
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	// [PACKET PARSING METHOD SECTION END]
	
	// [PACKET ANALYSIS METHOD SECTION START]

	public void checkHeader() {

		// Leaves RECV_RESULT_CODE at 0 only when the version matches and the command's declared
		// body length fits: command "4" needs 24, the size readDeliverBody reads, while "8" and
		// "2" need 4; any other command gives 7.
		if (RECV_HEADER_VERSION.equals("SAM20") == false) {
			RECV_RESULT_CODE = 7;
			return;
		}

		if (RECV_HEADER_COMMAND.equals("4")) {
			if (RECV_HEADER_BODY_LEN != 24) {
				RECV_RESULT_CODE = 7;
			}
		} else {
			if ( RECV_HEADER_COMMAND.equals("8") ) {
				if (RECV_HEADER_BODY_LEN != 4) {
					RECV_RESULT_CODE = 7;
				}
			} else if (RECV_HEADER_COMMAND.equals("2")) {
				if (RECV_HEADER_BODY_LEN != 4) {
					RECV_RESULT_CODE = 7;
				}
			} else {
				RECV_RESULT_CODE = 7;
			}
		}
	}

	// [PACKET ANALYSIS METHOD SECTION END]

	// [PACKET BUFFER METHOD SECTION START]
	
	public void initHeaderBuffer() {

		// Allocated once and reused; each reset fills all 10 bytes with spaces and rewinds to 0 so
		// the next read writes from the start.
		if (recvHeader == null) {
			recvHeader = ByteBuffer.allocateDirect(10);
		}
		recvHeader.clear();

		for (int loopCnt = 0; loopCnt < 10; loopCnt++) {
			recvHeader.put(Common.SET_DEFAULT_BYTE);
		}

		recvHeader.position(0);

	}

	/**
	 * Same reset as initHeaderBuffer for a 4-byte buffer; the deliver buffer uses 24 bytes and the
	 * bind buffer 4.
	 */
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
	
	public void initDeliverBuffer() {

		if (recvDeliver == null) {
			recvDeliver = ByteBuffer.allocateDirect(24);
		}
		recvDeliver.clear();

		for (int loopCnt = 0; loopCnt < 24; loopCnt++) {
			recvDeliver.put(Common.SET_DEFAULT_BYTE);
		}

		recvDeliver.position(0);

	}
	
	public void initBindBuffer() {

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
	 * Must run before each request, since it resets the header buffer, receive timer, flags,
	 * result code and shared counters; stale counts would stop the readers from seeing a complete
	 * packet.
	 */
	public void initVariable() {

		initHeaderBuffer();
		setStartTime();

		IS_HEADER_RECEIVE = false;
		IS_BODY_RECEIVE = false;
		RECV_RESULT_CODE = 0;

		// cnt initialize
		HEADER_RECV_CNT = 0;
		BODY_RECV_CNT = 0;
	}

	private void setStartTime() {
		START_RECV_TIME = System.currentTimeMillis();
	}
	
	// [PACKET BUFFER METHOD SECTION END]
}
