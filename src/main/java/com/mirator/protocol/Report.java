/*
 * Builds the delivery-report frames: a 10-byte header announcing a 58-byte body, a body filled
 * from a ReportInfo at fixed offsets, and a response whose header and body are both prebuilt
 * statics. No builder here takes a response code; the response body is REPORT_RESPONSE_BODY,
 * encoded from the value 100.
 */
package com.mirator.protocol;

import com.mirator.model.ReportInfo;
import com.mirator.util.ByteUtil;

public class Report {

	/**
	 * 20 + 15 + 14 + 5 + 4 = 58, the value the request header advertises.
	 */
	public static final int REPORT_REQUEST_BODY_LENGTH		= 58;
	public static final int REPORT_REQUEST_MSGID_LENGTH	= 20;	
	public static final int REPORT_REQUEST_RECEIVER_LENGTH = 15;
	public static final int REPORT_REQUEST_SENDTIME_LENGTH = 14;
	public static final int REPORT_REQUEST_TELECOM_LENGTH  = 5;
	public static final int REPORT_REQUEST_SENDSTATUS_LENGTH = 4;
	
	public static final int REPORT_RESPONSE_BODY_LENGTH    = 4;
	/**
	 * This fixed result value is encoded into REPORT_RESPONSE_BODY once, during class
	 * initialization.
	 */
	public static final int REPORT_RESPONSE_BODY_VALUE	    = 100;

	/**
	 * These are built in textual order during class initialization; the lengths and the value they
	 * read are compile-time constants, so they are already set.
	 */
	public static final byte[] REPORT_REQUEST_HEADER = makeRequestHeader();
	public static final byte[] REPORT_RESPONSE_HEADER = makeResponseHeader();
	public static final byte[] REPORT_RESPONSE_BODY = ByteUtil.intToByte(REPORT_RESPONSE_BODY_VALUE);

	public static byte[] makeRequestHeader() {
		byte[] bt_msgReqHeader = new byte[Header.HEADER_LENGTH];

		// clear header
		ByteUtil.setSpaceAll(bt_msgReqHeader);

		int offset = 0;

		// version
		ByteUtil.setBytes(bt_msgReqHeader,
				            0,
				            Header.HEADER_VERSION_VALUE);
		// The offset is now 5, where the one-byte command goes; the length then starts at 6.
		offset += Header.HEADER_VERSION_LENGTH;


		// command
		ByteUtil.setBytes(bt_msgReqHeader,
				            offset,
				            Command.REPORT_REQUEST_CMD_VALUE);
		offset += Header.HEADER_COMMAND_LENGTH;


		// body length
		ByteUtil.setInt(bt_msgReqHeader,
				          offset,
				          Report.REPORT_REQUEST_BODY_LENGTH);

		return bt_msgReqHeader;
	}

	public static byte[] makeResponseHeader() {
		byte[] bt_msgRespHeader = new byte[Header.HEADER_LENGTH];

		// clear header
		ByteUtil.setSpaceAll(bt_msgRespHeader);

		int offset = 0;

		// version
		ByteUtil.setBytes(bt_msgRespHeader,
				offset,
				Header.HEADER_VERSION_VALUE);
		offset += Header.HEADER_VERSION_LENGTH;


		// command
		ByteUtil.setBytes(bt_msgRespHeader,
				offset,
				Command.REPORT_RESPONSE_CMD_VALUE);
		offset += Header.HEADER_COMMAND_LENGTH;


		// body length
		ByteUtil.setInt(bt_msgRespHeader,
				offset,
				REPORT_RESPONSE_BODY_LENGTH);

		return bt_msgRespHeader;
	}

	public static byte[] makeRequestBody(ReportInfo reportInfo) throws Exception { 
		// The fill comes first so that bytes a short value does not reach keep the fill rather
		// than leftover data.
		byte[] bt_reqBody = new byte[Report.REPORT_REQUEST_BODY_LENGTH];

		// clear buffer
		ByteUtil.setSpaceAll(bt_reqBody);

		// Running offsets: message id at 0, receiver at 20, send time at 35, telecom at 49, status
		// at 54.
		int offset = 0; 
		  
		
		// msg id 
		ByteUtil.setBytes(bt_reqBody,
				           offset,
				           reportInfo.getUserUniqueNo());
		offset += REPORT_REQUEST_MSGID_LENGTH;

		// receiver
		ByteUtil.setBytes(bt_reqBody,
				offset,
				reportInfo.getUserReceiver());
		offset += REPORT_REQUEST_RECEIVER_LENGTH;

		// send time
		ByteUtil.setBytes(bt_reqBody,
				offset,
				reportInfo.getUserSendTime());
		offset += REPORT_REQUEST_SENDTIME_LENGTH;

		// telecom
		ByteUtil.setBytes(bt_reqBody,
				offset,
				reportInfo.getUserTelecom());
		// The offset reaches 49 + 5 = 54, and the status int then fills bytes 54–57, ending the
		// body exactly.
		offset += REPORT_REQUEST_TELECOM_LENGTH ;

		// result status
		ByteUtil.setInt(bt_reqBody,
				offset,
				reportInfo.getUserSendStatus());

		return bt_reqBody;  
	}

	
    public static void main(String[] args) { 
		// Prints both prebuilt headers in hex so the layout can be checked.
		System.out.println(ByteUtil.byteToHex(REPORT_REQUEST_HEADER));
		System.out.println(ByteUtil.byteToHex(REPORT_RESPONSE_HEADER));
    }
}
