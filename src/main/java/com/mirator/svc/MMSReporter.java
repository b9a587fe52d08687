/*
 * Runs a client that receives delivery reports. startService loads the DAO, connects and binds to
 * a gateway with configured credentials, then repeats doService until isRun turns false or an
 * exception ends the loop. Each pass reloads config and pings the database on their own timers,
 * sends or checks a link-check request, and reads at most one packet. A packet is a 10-byte header
 * followed by a 58-byte report or a 4-byte link or bind body. Reports are stored through the DAO
 * and acknowledged. Receive state lives in shared fields that initVariable resets, so it must run
 * before every readHeader.
 */
package com.mirator.svc;

import com.mirator.dao.MultiReportDAO;
import com.mirator.model.ReportInfo;
import com.mirator.protocol.Bind;
import com.mirator.protocol.LinkCheck;
import com.mirator.protocol.Protocol;
import com.mirator.protocol.Report;
import com.mirator.util.MessageUtil;

import java.nio.ByteBuffer;

public class MMSReporter extends Service{

	/**
	 * Created by initDAO, and closed and nulled by stopService or by the finally block of
	 * startService.
	 */
	private MultiReportDAO 	reportDAO 				= null;
	private String 			SERVICE_HOST 			= "";
	private String 			SERVICE_PORT 			= "";
	private String 			SERVICE_ID 				= "";
	private String 			SERVICE_PWD 			= "";
	
	private boolean 		IS_BIND_SUCCESS 		= false;
	
	private Protocol 		prtc 					= null;
	/**
	 * 0 after a good read. Set to 7 on any framing failure, or to the int returned in a bind body.
	 * Any nonzero value after a packet makes doRecvPacket throw.
	 */
	private int     		RECV_RESULT_CODE		= 0;
	
	/**
	 * Updated on the bind request, each report acknowledgement and each link request, so report
	 * traffic postpones the next link check.
	 */
	private long			LAST_PACKET_SEND_TIME	= 0;
	/**
	 * Deadline base shared by readHeader and the body readers, so header and body together must
	 * arrive within Common.PACKET_LIMIT_CYCLE.
	 */
	private long 			START_RECV_TIME 		= 0;
	
	
	private String 			RECV_HEADER_VERSION 	= "";
	private String 			RECV_HEADER_COMMAND 	= "";
	private int 			RECV_HEADER_BODY_LEN	= 0;
	
	private ByteBuffer 		recvHeader 				= null;
	/**
	 * Counts successful reads into recvHeader, not polls; ten reads complete the header.
	 */
	private int 			HEADER_RECV_CNT 		= 0;
	private boolean 		IS_HEADER_RECEIVE 		= false;

	private ByteBuffer 		recvReport 				= null;
	private ByteBuffer 		recvLink 				= null;
	private ByteBuffer 		recvBind 				= null;
	
	private int 			BODY_RECV_CNT 			= 0;
	private boolean 		IS_BODY_RECEIVE 		= false;
	
	/**
	 * IS_LINK_SEND marks an outstanding link request; readLinkBody sets IS_LINK_RECEIVE when its
	 * response arrives.
	 */
	private boolean			IS_LINK_SEND 			= false;
	private boolean			IS_LINK_RECEIVE 		= false;
	
	private ReportInfo		reportData				= null;
	
	
	private long			LAST_CONFIG_LOAD_TIME	= 0;
	private long			LAST_DB_PING_TIME		= 0;
	
	
	private StringBuilder logBuffer = null;
	
	@Override
	protected void Log(Object obj) 
	{
		super.Log(obj);
	}
	
	
	/**
	 * The null checks and nulling let this method and the finally block of startService both run
	 * without closing anything twice.
	 */
	@Override
	protected void 	stopService()	throws Exception
	{
	
		if(reportDAO != null)
		{
			reportDAO.close();			reportDAO = null;
		}
		
		if(prtc != null)
		{
			prtc.close();          		prtc = null;
		}
	}
	
	
	@Override
	public void startService()
	{
		try
		{
			initDAO();
			initBind();
						
			// On bind failure the method waits ten seconds and returns, and the finally block
			// closes the connection.
			if(IS_BIND_SUCCESS)
			{
				IS_LINK_SEND 			= false;
				IS_LINK_RECEIVE 		= false;
				
				Thread.sleep(Common.IDLE_SLEEP_TIME);
				
				// An exception from doService escapes the loop and is logged by the catch, and the
				// finally block then closes both resources.
				while(isRun())
				{
					doService();
				}
			}
			else
			{
				Thread.sleep(10000);
			}
			
		}
		catch(Exception e)
		{
			SystemLog(e);
		}
		finally
		{
			if(reportDAO != null)
			{
				reportDAO.close();		reportDAO = null;				
			}
			
			if(prtc != null)
			{
				prtc.close();			prtc = null;	
			}
		}
	}
	
	
	public void doService()	throws Exception
	{
		try
		{
			loadConfig();
			checkDBPing();
			doLinkCheck();
			doRecvPacket();
			
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	
	public void saveDeliverLog()
	{
		// Nothing is logged until a report has been parsed.
		if(reportData == null) return;
		
		logBuffer = new StringBuilder();		
		
		logBuffer.append("[MSGID : " + reportData.getUserUniqueNo() + "]");
		logBuffer.append("[RECEIVER : " + reportData.getUserReceiver() + "]");
		logBuffer.append("[SEND_TIME : " + reportData.getUserSendTime() + "]");
		logBuffer.append("[TELECOM : " + reportData.getUserTelecom() + "]");
		logBuffer.append("[SEND_STATUS : " + reportData.getUserSendStatus() + "]");
		
		Log(logBuffer.toString());

	}
	
	
	
	
	
	public void doRecvPacket()	throws Exception
	{		
		
		// isPacketArrived waits about 100 ms at most, so an idle connection still comes back here
		// regularly for link checks and batch work.
		if(isPacketArrived())
		{
			initVariable();
			
			readHeader();
			
			if(IS_HEADER_RECEIVE)
			{
				// checkHeader relies on the fields that parseHeader has just set.
				parseHeader();		 checkHeader();
			}
			else
			{
				RECV_RESULT_CODE = 7;
			}
			
			
			if((RECV_RESULT_CODE == 0) && (RECV_HEADER_COMMAND.equals("5")))
			{
				readReportBody();
				
				if(IS_BODY_RECEIVE)
				{
					reportData = null;
					
					parseReportBody();	

					// In batch mode the report is only queued. batchProc(false) runs after the
					// acknowledgement, while the idle branch below calls batchProc(true).
					if(reportDAO.isBatchMode())
					{
						reportDAO.pushQueue(reportData);
					}
					else
					{
						reportDAO.updateReport(reportData);
					}
					
					
					// The acknowledgement follows storing or queuing, so a DAO exception ends the
					// loop before the report is acknowledged.
					prtc.sendPacket(Report.REPORT_RESPONSE_HEADER, Report.REPORT_RESPONSE_BODY);
					
					saveDeliverLog();
					
					LAST_PACKET_SEND_TIME = System.currentTimeMillis();					
					
					if(reportDAO.isBatchMode())
					{
						reportDAO.batchProc(false);
					}
				}
				else
				{
					// a body cut short leaves the stream out of step
					RECV_RESULT_CODE = 7;
				}
			}
						
			if((RECV_RESULT_CODE == 0) && (RECV_HEADER_COMMAND.equals("8")))
			{
				// No error is raised if this times out. doLinkCheck then throws once
				// Common.PACKET_LIMIT_CYCLE has passed since the request.
				readLinkBody();
			}
			
			// Any framing failure is treated as a lost connection and ends the service loop.
			if(RECV_RESULT_CODE > 0)
			{		
				throw new Exception("SOCKET IS CLOSED ... ...");
			}
				
		}
		else
		{
			if(reportDAO.isBatchMode())
			{
				reportDAO.batchProc(true);
			}
			
			Thread.sleep(Common.IDLE_SLEEP_TIME);
		}
	}
	
	
	public void doLinkCheck()	throws Exception
	{	
		
		// Example: if a request is sent at time T and no reply has arrived, this throws at T +
		// Common.PACKET_LIMIT_CYCLE. A reply clears both flags first.
		if(IS_LINK_SEND)
		{
			if(IS_LINK_RECEIVE)
			{
				IS_LINK_SEND = false;
				IS_LINK_RECEIVE = false;
				
				Log("LINK CHECK IS COMPLETE ... ...");
			}
			else
			{
				if(System.currentTimeMillis() - LAST_PACKET_SEND_TIME >= Common.PACKET_LIMIT_CYCLE)
				{
					throw new Exception("SOCKET IS CLOSED ... ...");
				}
			}
		}		
		
		// Runs after the pending check, so a check can complete and a new request can go out in
		// the same pass.
		if(System.currentTimeMillis() - LAST_PACKET_SEND_TIME >= Common.PACKET_LINKCHECK_CYCLE)
		{
			prtc.sendPacket(LinkCheck.LINK_REQUEST_HEADER, LinkCheck.LINK_REQUEST_BODY);
			
			LAST_PACKET_SEND_TIME = System.currentTimeMillis();	
			
			IS_LINK_SEND = true;
			IS_LINK_RECEIVE = false;
		}
	}
	
	
	public void initDAO()	throws Exception
	{		
		SystemLog("DB INFO IS LOADING ... ...");
		
		reportDAO = new MultiReportDAO(logger);
		
		SystemLog("DB INFO LOADING COMPLETE... ...");
		
		// Starting the ping timer here delays the first ping by one full Common.DB_PING_CYCLE.
		LAST_DB_PING_TIME = 	System.currentTimeMillis();
	}
	
	
	
	public void initBind()	throws Exception
	{				
		SystemLog("CONNECTING ONDINO G/W SERVER ... ...");
		
		IS_BIND_SUCCESS = false;
		
		loadBindInfo();
		
		
		prtc = new Protocol(SERVICE_HOST, SERVICE_PORT);
		
		SystemLog("CONNECTED ONDINO G/W SERVER ... ...");
		
		doBind();
		
		// RECV_RESULT_CODE holds either 7 for a framing failure or the code taken from the bind
		// body.
		if(RECV_RESULT_CODE == 0)
		{
			IS_BIND_SUCCESS = true;
			
			SystemLog("BIND OK ... ...");
		}
		else
		{
			IS_BIND_SUCCESS = false;
			
			SystemLog("BIND FAIL [ERROR CODE : " + RECV_RESULT_CODE + "]");			
		}
		
	}
	
	
	public void doBind() throws Exception
	{		
		SystemLog("BINDING ONDINO G/W SERVER ... ...");
		
		// Resets the header buffer, the counters and the deadline before the bind response is
		// read.
		initVariable();
		
		prtc.sendPacket(Bind.BIND_REQUEST_HEADER,		Bind.makeRequestBody(SERVICE_ID, SERVICE_PWD, "0"));
		
		LAST_PACKET_SEND_TIME = System.currentTimeMillis();

		readHeader();
		
		if(IS_HEADER_RECEIVE)
		{
			parseHeader();		 checkHeader();
		}
		else
		{
			RECV_RESULT_CODE = 7;
		}
		
		if(RECV_RESULT_CODE == 0)
		{
			readBindBody();
			
			if(IS_BODY_RECEIVE)
			{
				// The reads leave the position at 4, so it is rewound first. getInt reads
				// big-endian, so body bytes 00 00 00 00 give 0, a successful bind.
				recvBind.position(0);
				RECV_RESULT_CODE = recvBind.getInt();
			}
			else
			{
				RECV_RESULT_CODE = 7;
			}
		}		
	}
	
	
	
	public void loadBindInfo()		throws Exception
	{
		// Each value must be present and non-empty before it is trimmed. The first missing value
		// throws and leaves the later fields unchanged.
		SERVICE_HOST 			= 	PropertyLoader.get("MMS.HOST");
		
		if(SERVICE_HOST == null || SERVICE_HOST.equals(""))
		{
			throw new Exception("MMS.HOST INFO IS NOT EXIST");
		}
		
		SERVICE_HOST = 				SERVICE_HOST.trim();
		
		
		
		SERVICE_PORT			=	PropertyLoader.get("MMS.REPORT.PORT");
		
		if(SERVICE_PORT == null || SERVICE_PORT.equals(""))
		{
			throw new Exception("MMS.REPORT.PORT INFO IS NOT EXIST");
		}
		
		SERVICE_PORT = 				SERVICE_PORT.trim();
		
		
		
		
		SERVICE_ID 				=	PropertyLoader.get("MMS.ID");
		
		if(SERVICE_ID == null || SERVICE_ID.equals(""))
		{
			throw new Exception("MMS.ID INFO IS NOT EXIST");
		}
		
		SERVICE_ID = 				SERVICE_ID.trim();
		
		
		
		SERVICE_PWD 			=	PropertyLoader.get("MMS.PASSWORD");
		
		if(SERVICE_PWD == null || SERVICE_PWD.equals(""))
		{
			throw new Exception("MMS.PASSWORD INFO IS NOT EXIST");
		}
					
		SERVICE_PWD	= 				SERVICE_PWD.trim();
	}
	
	
	public void loadConfig() throws Exception
	{
		// LAST_CONFIG_LOAD_TIME starts at 0, so the first pass always reloads.
		if(System.currentTimeMillis() - LAST_CONFIG_LOAD_TIME >= Common.LOAD_CONFIG_CYCLE)
		{
			reportDAO.loadXML();
			
			LAST_CONFIG_LOAD_TIME = System.currentTimeMillis();
		}
	}
	
	
	public void checkDBPing() throws Exception
	{
		if(System.currentTimeMillis() - LAST_DB_PING_TIME >= Common.DB_PING_CYCLE)
		{
			reportDAO.selectTime();
			
			LAST_DB_PING_TIME = System.currentTimeMillis();
		}
	}
	
	
	private boolean isPacketArrived()	throws Exception
	{																	
		int loopCnt = 0;
		
		boolean isArrived = false;
		
		// Polls up to ten times with a 10 ms sleep after each miss, about 100 ms at most.
		for(loopCnt = 0; loopCnt < 10; loopCnt++)
		{
			if(prtc.isReady())
			{
				isArrived = true;
				
				break;
			}
			
			Thread.sleep(10);
		}

		return isArrived;
	}
	
	
	public void readHeader() throws Exception
	{
		try
		{
			int delayCount = 1;
			
			// The loop stops on a full header or when the shared deadline passes. A timeout only
			// leaves IS_HEADER_RECEIVE false, and callers turn that into code 7.
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE)
			{
				if(prtc.isReadable(Common.READ_PACKET_COUNT))
				{
					recvHeader.put(prtc.read(Common.READ_PACKET_COUNT));
					HEADER_RECV_CNT++;					
				}
				else
				{
					delayCount	++;
				}
				
				if(HEADER_RECV_CNT == 10) { IS_HEADER_RECEIVE = true; break;}
		
				// delayCount starts at 1 and grows only on empty polls. Whenever it sits on a
				// multiple of Common.MAX_DELAY_COUNT, the thread sleeps before polling again.
				if(delayCount % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	public void readBindBody()	throws Exception
	{
		try
		{
			initBindBuffer();
			
			int delayCount = 1;
			
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE)
			{
				if(prtc.isReadable(Common.READ_PACKET_COUNT))
				{
					recvBind.put(prtc.read(Common.READ_PACKET_COUNT));

					BODY_RECV_CNT++;					
				}
				else
				{
					delayCount	++;
				}
				
				// Four reads complete the bind body. If the deadline passes first, IS_BODY_RECEIVE
				// stays false.
				if(BODY_RECV_CNT == 4) { IS_BODY_RECEIVE = true; break;}
				
				if(delayCount % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	
	
	public void readLinkBody()	throws Exception
	{
		try
		{
			initLinkBuffer();
			
			int delayCount = 1;
			
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE)
			{
				if(prtc.isReadable(Common.READ_PACKET_COUNT))
				{
					recvLink.put(prtc.read(Common.READ_PACKET_COUNT));

					BODY_RECV_CNT++;					
				}
				else
				{
					delayCount	++;
				}
				
				// Success is reported through IS_LINK_RECEIVE rather than IS_BODY_RECEIVE, so
				// doLinkCheck sees it on the next pass.
				if(BODY_RECV_CNT == 4) { IS_LINK_RECEIVE = true; break;}
				
				if(delayCount % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}	
	
	
	public void readReportBody()	throws Exception
	{
		try
		{
			initReportBuffer();
			
			int delayCount = 1;
			
			while((System.currentTimeMillis() - START_RECV_TIME) <= Common.PACKET_LIMIT_CYCLE)
			{
				if(prtc.isReadable(Common.READ_PACKET_COUNT))
				{
					recvReport.put(prtc.read(Common.READ_PACKET_COUNT));

					BODY_RECV_CNT++;					
				}
				else
				{
					delayCount	++;
				}
				
				// 58 reads complete the body, matching the length that checkHeader requires for
				// command 5.
				if(BODY_RECV_CNT == 58) { IS_BODY_RECEIVE = true; break;}
				
				if(delayCount % Common.MAX_DELAY_COUNT == 0) Thread.sleep(Common.MAX_DELAY_SLEEP_TIME);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	
	
	
	public void parseHeader()	throws Exception
	{
		try
		{	
			int 	bufPosition 	= 	0;
			byte[]  destArray 		= 	null;
			
			// header: version (5 bytes), command (1 byte), body length (int)
			recvHeader.position(bufPosition);		destArray = new byte[5];		recvHeader.get(destArray);
			RECV_HEADER_VERSION = 					MessageUtil.trim(new String(destArray));		bufPosition = bufPosition + 5;
			
			recvHeader.position(bufPosition);		destArray = new byte[1];			recvHeader.get(destArray);
			RECV_HEADER_COMMAND = 					MessageUtil.trim(new String(destArray));		bufPosition++;
			
			recvHeader.position(bufPosition);
			// The int occupies bytes 6 to 9 in big-endian order; for example 00 00 00 3A gives 58.
			// Bytes become strings in the platform default charset.
			RECV_HEADER_BODY_LEN = 	recvHeader.getInt();
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	
	
	public void parseReportBody()	throws Exception
	{
		try
		{			
			int 	bufPosition 	= 	0;
			byte[]  destArray 		= 	null;

			// body: unique no (20), receiver (15), send time (14), telecom (5), send status (int)
			reportData = new ReportInfo();
			
			
			// Field offsets run 0, 20, 35, 49 and 54. The status int fills bytes 54 to 57, ending
			// exactly at the 58-byte limit.
			recvReport.position(bufPosition);			destArray = new byte[20];			recvReport.get(destArray);
			reportData.setUserUniqueNo(MessageUtil.trim(new String(destArray)));		bufPosition = bufPosition + 20;
			
			recvReport.position(bufPosition);			destArray = new byte[15];			recvReport.get(destArray);
			reportData.setUserReceiver(MessageUtil.trim(new String(destArray)));		bufPosition = bufPosition + 15;

			recvReport.position(bufPosition);			destArray = new byte[14];			recvReport.get(destArray);
			reportData.setUserSendTime(MessageUtil.trim(new String(destArray)));		bufPosition = bufPosition + 14;
			
			recvReport.position(bufPosition);			destArray = new byte[5];			recvReport.get(destArray);
			reportData.setUserTelecom(MessageUtil.trim(new String(destArray)));		bufPosition = bufPosition + 5;
			
			recvReport.position(bufPosition);
			reportData.setUserSendStatus(recvReport.getInt());		
		}		
		catch(Exception e)
		{
			throw e;
		}
	}
	
	
	
	public void checkHeader()
 	{
		
		// Each failure sets 7 and returns, so 0 remains only when version, command and length all
		// match.
		if(RECV_HEADER_VERSION.equals("SAM20") == false)
		{ RECV_RESULT_CODE = 7;	return;	}
		
		// 5: report, 8: link check response, 2: bind response
		if(RECV_HEADER_COMMAND.equals("5"))
		{
			// Example: command 5 with length 58 passes, while command 5 with length 4 fails.
			if(RECV_HEADER_BODY_LEN != 58) { RECV_RESULT_CODE = 7;	return;	}
		}
		else if(RECV_HEADER_COMMAND.equals("8"))
		{
			if(RECV_HEADER_BODY_LEN != 4) { RECV_RESULT_CODE = 7;		return;	}
		}
		else if(RECV_HEADER_COMMAND.equals("2"))
		{
			if(RECV_HEADER_BODY_LEN != 4) { RECV_RESULT_CODE = 7;	 return;		}
		}
		else
		{
			RECV_RESULT_CODE = 7;		return;
		}
 	}
	
	
	
	
	
	public void initHeaderBuffer()
	{		
		// The buffer is allocated once and reused. Clearing it, filling it with
		// Common.SET_DEFAULT_BYTE and rewinding leaves all 10 bytes at the default and the next
		// put at index 0.
		if(recvHeader == null) 		recvHeader = ByteBuffer.allocateDirect(10);		
		
		recvHeader.clear();
		
		for(int loopCnt = 0; loopCnt < 10; loopCnt++)
		{
			recvHeader.put(Common.SET_DEFAULT_BYTE);
		}
		
		recvHeader.position(0);
	}
	

	public void initLinkBuffer()
	{
		// Same reset pattern as initHeaderBuffer, sized for the 4-byte link body; the report and
		// bind buffers below follow it too.
		if(recvLink == null) 		recvLink = ByteBuffer.allocateDirect(4);		
		recvLink.clear();		
		for(int loopCnt = 0; loopCnt < 4; loopCnt++)
		{
			recvLink.put(Common.SET_DEFAULT_BYTE);
		}
		recvLink.position(0);
	}	
	
	public void initReportBuffer()
	{
		if(recvReport == null) 		recvReport = ByteBuffer.allocateDirect(58);		
		recvReport.clear();		
		for(int loopCnt = 0; loopCnt < 58; loopCnt++)
		{
			recvReport.put(Common.SET_DEFAULT_BYTE);
		}
		recvReport.position(0);
	}
	
	public void initBindBuffer()
	{
		if(recvBind == null) 		recvBind = ByteBuffer.allocateDirect(4);		
		recvBind.clear();		
		for(int loopCnt = 0; loopCnt < 4; loopCnt++)
		{
			recvBind.put(Common.SET_DEFAULT_BYTE);
		}
		recvBind.position(0);
	}	
	
	/**
	 * Leaves the link flags and body buffers alone; each body reader resets its own buffer before
	 * reading.
	 */
	public void initVariable()
	{		
		initHeaderBuffer();
		
		setStartTime();
		
		IS_HEADER_RECEIVE 	= 	false;
		IS_BODY_RECEIVE		= 	false;
		
		RECV_RESULT_CODE	=	0;
		
		HEADER_RECV_CNT		= 	0;
		BODY_RECV_CNT		= 	0;
	}
	
	private void setStartTime()
	{
		START_RECV_TIME = System.currentTimeMillis();
	}	
}
