/*
 * Builds the link-check frames: a 10-byte header whose length field is 4, bodies prebuilt from
 * intToByte(100), and makeResponseBody for other result codes. The header builders track a running
 * offset: version at 0, command at 5, length at 6.
 */
package com.mirator.protocol;

import com.mirator.util.ByteUtil;

public class LinkCheck {
	public static final int LINK_REQUEST_BODY_LENGTH		= 4;
	public static final int LINK_RESPONSE_BODY_LENGTH	    = 4;

	public static final byte[] LINK_REQUEST_HEADER = makeRequestHeader();
	public static final byte[] LINK_RESPONSE_HEADER = makeResponseHeader();
	/**
	 * Both fixed bodies come from the same value 100, so the request body and the default response
	 * body hold identical bytes.
	 */
	public static final byte[] LINK_REQUEST_BODY = ByteUtil.intToByte(100);
	public static final byte[] LINK_RESPONSE_BODY = ByteUtil.intToByte(100);

	public static byte[] makeRequestHeader() {
		byte[] bt_msgReqHeader = new byte[Header.HEADER_LENGTH];

		// clear header
		ByteUtil.setSpaceAll(bt_msgReqHeader);

		int offset = 0;

		// version
		ByteUtil.setBytes(bt_msgReqHeader,
				offset,
				Header.HEADER_VERSION_VALUE);
		// The offset is now 5, so the one-byte command goes right after the version.
		offset += Header.HEADER_VERSION_LENGTH;


		// command
		ByteUtil.setBytes(bt_msgReqHeader,
				offset,
				Command.LINK_REQUEST_CMD_VALUE);
		// The offset is now 6, and the 4-byte length ends the header at byte 9.
		offset += Header.HEADER_COMMAND_LENGTH;


		// body length
		ByteUtil.setInt(bt_msgReqHeader,
				offset,
				LinkCheck.LINK_REQUEST_BODY_LENGTH);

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
				Command.LINK_RESPONSE_CMD_VALUE);
		offset += Header.HEADER_COMMAND_LENGTH;

		// body length
		ByteUtil.setInt(bt_msgRespHeader,offset,LINK_RESPONSE_BODY_LENGTH);

		return bt_msgRespHeader;
	}

	/**
	 * Unlike the shared LINK_RESPONSE_BODY, this returns a fresh array on each call, so a code
	 * other than 100 can be sent without touching static state.
	 */
	public static byte[] makeResponseBody(int resCode) {
		byte[] bt_respBody = new byte[LINK_RESPONSE_BODY_LENGTH];

		// clear body
		ByteUtil.setSpaceAll(bt_respBody);

		// result code
		ByteUtil.setInt(bt_respBody,0,resCode);

		return bt_respBody;
	}
	
    public static void main(String[] args) {
		// Prints both prebuilt headers in hex for checking.
		System.out.println(ByteUtil.byteToHex(LINK_REQUEST_HEADER));
		System.out.println(ByteUtil.byteToHex(LINK_RESPONSE_HEADER));
    }
}
