/*
 * Lays out the frames for delivering a message that carries a subject and an attached file: a
 * 10-byte header, a 2091-byte body, a 45-byte file header and a 24-byte response body. Headers are
 * prebuilt once into statics. The body and the file header are filled from an ExtendMessage, with
 * each field placed at a running offset that advances by that field's fixed width.
 * Protocol.sendPacket's four-array form writes header, body, file header and file data in that
 * order, matching these builders.
 */
package com.mirator.protocol;

import com.mirator.model.ExtendMessage;
import com.mirator.util.ByteUtil;

public class DeliverMultiMedia {
	public static final int DELIVER_MIN_RECEIVER_LENGTH	   = 10;

	/**
	 * 20 + 15 + 15 + 40 + 2000 + 1 = 2091; changing any field width means changing this sum,
	 * because the request header advertises it.
	 */
	public static final int DELIVER_REQUEST_BODY_LENGTH	    = 2091;   
	public static final int DELIVER_REQUEST_MSGID_LENGTH	= 20;
	public static final int DELIVER_REQUEST_SENDER_LENGTH	= 15;
	public static final int DELIVER_REQUEST_RECEIVER_LENGTH = 15;
	public static final int DELIVER_REQUEST_SUBJECT_LENGTH  = 40;
	public static final int DELIVER_REQUEST_MESSAGE_LENGTH  = 2000;
	public static final int DELIVER_REQUEST_MSGTYPE_LENGTH  = 1;
	/**
	 * 1 (file count) + 40 (file name) + 4 (file size) = 45.
	 */
	public static final int DELIVER_REQUEST_FILE_HEADER_LENGTH  = 45;
	public static final int DELIVER_REQUEST_FILENCT_LENGTH  = 1;
	public static final int DELIVER_REQUEST_FILENAME_LENGTH = 40;		 
	public static final int DELIVER_REQUEST_FILESIZE_LENGTH = 4;
	public static final int DELIVER_REQUEST_FILE_MAX_SIZE	= 300000;

	/**
	 * 4-byte status plus 20-byte message id; makeResponseBody puts the id in bytes 0–19 and the
	 * status int in bytes 20–23.
	 */
	public static final int DELIVER_RESPONSE_BODY_LENGTH	 = 4 + DELIVER_REQUEST_MSGID_LENGTH;   // result(4byte),msgid(20byte)
	public static final int DELIVER_RESPONSE_MSGID_LENGTH	= DELIVER_REQUEST_MSGID_LENGTH;
	public static final int DELIVER_RESPONSE_RESULT_LENGTH	= 4;

	public static final byte[] DELIVER_REQUEST_HEADER = makeRequestHeader();
	public static final byte[] DELIVER_RESPONSE_HEADER = makeResponseHeader();

	/**
	 * Uses the same command code as DeliverShort's request header; only the length field (2091
	 * versus 211) tells the two apart.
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
	
	public static byte[] makeRequestBody(ExtendMessage shortMessage) throws Exception { 
		// The fill comes first so that any bytes a short value leaves unwritten keep the fill and
		// not leftover data.
		byte[] bt_reqBody = new byte[DELIVER_REQUEST_BODY_LENGTH];

		// clear buffer
		ByteUtil.setSpaceAll(bt_reqBody);

		// Running offsets: message id at 0, sender at 20, receiver at 35, subject at 50, text at
		// 90, message type at 2090.
		int offset = 0; 

		// msg id 
		ByteUtil.setBytes(bt_reqBody,
				offset,
				shortMessage.getUserMsgID()); 
		// Each step adds the field's fixed width, not the length of the value written, so every
		// field starts at the same place whatever the values are.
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

		// subject
		ByteUtil.setBytes(bt_reqBody,
				offset,
			    shortMessage.getUserSubject());
		offset += DELIVER_REQUEST_SUBJECT_LENGTH;

		// text message
		ByteUtil.setBytes(bt_reqBody,
				offset,
			    shortMessage.getUserMessage());
		// After this step the offset is 90 + 2000 = 2090, which leaves exactly the one-byte
		// message-type slot.
		offset += DELIVER_REQUEST_MESSAGE_LENGTH;

		// message type
		ByteUtil.setBytes(bt_reqBody,
				offset,
				shortMessage.getUserMsgType());

		return bt_reqBody;  
	}
	
	public static byte[] makeRequestFileHeader(ExtendMessage message) {
        byte[] bt_reqFileHeader = new byte[DELIVER_REQUEST_FILE_HEADER_LENGTH];

        // 전체 파일 헤더 초기화
        ByteUtil.setSpaceAll(bt_reqFileHeader);

        // Running offsets: file count at 0, file name at 1, file size at 41.
        int offset = 0;

        // 파일의 총 개수
        ByteUtil.setBytes(bt_reqFileHeader, offset, message.getUserFileCnt());
        offset += DELIVER_REQUEST_FILENCT_LENGTH;

        // 파일이름
        ByteUtil.setBytes(bt_reqFileHeader, offset, message.getUserFileName());
        // Moves to 41, where the file size goes in as an int filling the last four bytes, 41–44.
        offset += DELIVER_REQUEST_FILENAME_LENGTH;

        // 파일의 원본 사이즈
        ByteUtil.setInt(bt_reqFileHeader, offset, message.getUserFileSize());

        return bt_reqFileHeader;
    }

	public static byte[] makeResponseBody(String userMsgID,int sendStatus) throws Exception {
		byte[] bt_respBody = new byte[DELIVER_RESPONSE_BODY_LENGTH];

		// clear buffer
		ByteUtil.setSpaceAll(bt_respBody);

		// The id goes at 0 and the status at 20, which fills the 24-byte body exactly.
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
		// Prints both prebuilt headers in hex for a visual check of the layout.
		System.out.println(ByteUtil.byteToHex(DELIVER_REQUEST_HEADER));
		System.out.println(ByteUtil.byteToHex(DELIVER_RESPONSE_HEADER));
    }
}
