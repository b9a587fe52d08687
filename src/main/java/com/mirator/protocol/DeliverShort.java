/*
 * Builds the frames for a short text delivery: a 10-byte header announcing a 211-byte body, a body
 * filled from a BasicMessage at fixed offsets, and a 24-byte response carrying the message id and
 * a status. The layout follows DeliverMultiMedia but has no subject or file parts and only a
 * 160-byte text field. Headers are built once during class initialization and shared through
 * static arrays.
 */
package com.mirator.protocol;

import com.mirator.model.BasicMessage;
import com.mirator.util.ByteUtil;

public class DeliverShort {
	
	public static final int DELIVER_MAX_MESSAGE_LENGTH	    = 90;
	public static final int DELIVER_MIN_RECEIVER_LENGTH	   = 10;
	
	/**
	 * 20 + 15 + 15 + 160 + 1 = 211, the value the request header advertises.
	 */
	public static final int DELIVER_REQUEST_BODY_LENGTH	= 211;   
	public static final int DELIVER_REQUEST_MSGID_LENGTH	= 20;
	public static final int DELIVER_REQUEST_SENDER_LENGTH	= 15;
	public static final int DELIVER_REQUEST_RECEIVER_LENGTH = 15;	
	public static final int DELIVER_REQUEST_MESSAGE_LENGTH = 160;
	public static final int DELIVER_REQUEST_MSGTYPE_LENGTH = 1;

	/**
	 * 20-byte message id followed by a 4-byte status int: id in bytes 0–19, status in bytes 20–23.
	 */
	public static final int DELIVER_RESPONSE_BODY_LENGTH	= 24;   // result(4byte),msgid(20byte)	
	public static final int DELIVER_RESPONSE_MSGID_LENGTH	= DELIVER_REQUEST_MSGID_LENGTH;
	public static final int DELIVER_RESPONSE_RESULT_LENGTH	= 4;

	/**
	 * These are shared array instances, so a caller that writes into one changes the header that
	 * every later sender uses.
	 */
	public static final byte[] DELIVER_REQUEST_HEADER = makeRequestHeader();
	public static final byte[] DELIVER_RESPONSE_HEADER = makeResponseHeader();

	/**
	 * Uses the same command code as DeliverMultiMedia's request header; only the body length
	 * written here (211) differs.
	 */
	public static byte[] makeRequestHeader()	{
		byte[] bt_msgReqHeader = new byte[Header.HEADER_LENGTH];

		// clear buffer to space
		ByteUtil.setSpaceAll(bt_msgReqHeader);

		// set verion value
		ByteUtil.setBytes(bt_msgReqHeader, 0,Header.HEADER_VERSION_VALUE);

		// set command value
		ByteUtil.setBytes(bt_msgReqHeader,
				Header.HEADER_VERSION_LENGTH,
				Command.DELIVER_REQUEST_CMD_VALUE);

		// set length
		ByteUtil.setInt(bt_msgReqHeader,
				Header.HEADER_VERSION_LENGTH + Header.HEADER_COMMAND_LENGTH,
				DELIVER_REQUEST_BODY_LENGTH);

		return bt_msgReqHeader;
	}

	public static byte[] makeResponseHeader() {
		byte[]	bt_msgRespHeader = new byte[Header.HEADER_LENGTH];

		// clear buffer to space
		ByteUtil.setSpaceAll(bt_msgRespHeader);

		// set version value
		ByteUtil.setBytes(bt_msgRespHeader,
				0,
				Header.HEADER_VERSION_VALUE);

		// set command value
		ByteUtil.setBytes(bt_msgRespHeader,
				Header.HEADER_VERSION_LENGTH,
				Command.DELIVER_RESPONSE_CMD_VALUE);

		// set length
		ByteUtil.setInt(bt_msgRespHeader,
				Header.HEADER_VERSION_LENGTH + Header.HEADER_COMMAND_LENGTH,
				DELIVER_RESPONSE_BODY_LENGTH);

		return bt_msgRespHeader;
	}

	public static byte[] makeRequestBody(BasicMessage shortMessage) throws Exception { 
		byte[] bt_reqBody = new byte[DELIVER_REQUEST_BODY_LENGTH];

		// clear buffer
		ByteUtil.setSpaceAll(bt_reqBody);

		// Running offsets: message id at 0, sender at 20, receiver at 35, message at 50, type at
		// 210.
		int offset = 0; 

		// msg id 
		ByteUtil.setBytes(bt_reqBody,
				offset,
				shortMessage.getUserMsgID());
		offset += DELIVER_REQUEST_MSGID_LENGTH;

		// sender
		ByteUtil.setBytes(bt_reqBody,
				offset,
				shortMessage.getUserSender());
		offset += DELIVER_REQUEST_SENDER_LENGTH;

		// receiver
		ByteUtil.setBytes(bt_reqBody,
				offset,
				shortMessage.getUserReceiver());
		offset += DELIVER_REQUEST_RECEIVER_LENGTH;

		// short message
		ByteUtil.setBytes(bt_reqBody,
				offset,
				shortMessage.getUserMessage());
		// 50 + 160 = 210, the last byte of the 211-byte body, where the one-byte message type
		// goes.
		offset += DELIVER_REQUEST_MESSAGE_LENGTH;

		// message type
		ByteUtil.setBytes(bt_reqBody,
				offset,
				shortMessage.getUserMsgType());

		return bt_reqBody;  
	}

	public static byte[] makeResponseBody(String userMsgID,int sendStatus) throws Exception {
		byte[] bt_respBody = new byte[DELIVER_RESPONSE_BODY_LENGTH];

		// clear buffer
		ByteUtil.setSpaceAll(bt_respBody);

		// The id goes at 0; the offset then moves to 20 for the status int, which ends the body at
		// byte 23.
		int offset = 0;

		// msg id
		ByteUtil.setBytes(bt_respBody,
				offset,
				userMsgID);
		offset += DELIVER_RESPONSE_MSGID_LENGTH;

		// result status
		ByteUtil.setInt(bt_respBody,
				offset,
				sendStatus);

		return bt_respBody;
	}

	
	
    public static void main(String[] args) {
		// Prints both prebuilt headers in hex for checking.
		System.out.println(ByteUtil.byteToHex(DELIVER_REQUEST_HEADER));
		System.out.println(ByteUtil.byteToHex(DELIVER_RESPONSE_HEADER));
    }
}
