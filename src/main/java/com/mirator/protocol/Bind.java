/*
 * Builds the fixed-size frames of the bind exchange: a 10-byte header (version, command, body
 * length) and a 33-byte body. Each array is filled first, then written field by field at fixed
 * offsets. Both headers are computed once into static arrays, while bodies are built on each call
 * from the caller's id, password and encrypt type.
 */
package com.mirator.protocol;

import com.mirator.util.ByteUtil;

public class Bind {
	/**
	 * The body is 16 (id) + 16 (password) + 1 (encrypt type) = 33 bytes, and this sum is what the
	 * request header advertises in its length field.
	 */
	public static final int BIND_REQUEST_BODY_LENGTH		= 33;
	public static final int BIND_REQUEST_AUTHID_LENGTH	= 16;
	public static final int BIND_REQUEST_AUTHPWD_LENGTH	= 16;
	public static final int BIND_REQUEST_ENCRYPT_LENGTH   = 1;

	public static final int BIND_RESPONSE_BODY_LENGTH     = 4;

	/**
	 * These run during class initialization; the int constants they use are compile-time
	 * constants, so they already hold their values when these calls run.
	 */
	public static final byte[] BIND_REQUEST_HEADER = makeRequestHeader();
	public static final byte[] BIND_RESPONSE_HEADER = makeResponseHeader();

	/**
	 * The length field starts at 5 + 1 = 6, right after the version and command, and runs to the
	 * end of the 10-byte header.
	 */
	public static byte[] makeRequestHeader() {
		// The fill must come before the field writes; done afterwards it would overwrite them.
		byte[]	bt_msgReqHeader = new byte[Header.HEADER_LENGTH];

		// clear header
		ByteUtil.setSpaceAll(bt_msgReqHeader);

		// set version
		ByteUtil.setBytes(bt_msgReqHeader,
				0,
				Header.HEADER_VERSION_VALUE);

		// set cmd
		ByteUtil.setBytes(bt_msgReqHeader,
				Header.HEADER_VERSION_LENGTH,
				Command.BIND_REQUEST_CMD_VALUE);

		// set body length
		ByteUtil.setInt(bt_msgReqHeader,
				Header.HEADER_VERSION_LENGTH + Header.HEADER_COMMAND_LENGTH,
				BIND_REQUEST_BODY_LENGTH);

		return bt_msgReqHeader;
	}

	public static byte[] makeResponseHeader() {
		byte[]	bt_msgRespHeader = new byte[Header.HEADER_LENGTH];

		// clear header
		ByteUtil.setSpaceAll(bt_msgRespHeader);

		// set version
		ByteUtil.setBytes(bt_msgRespHeader,
				0,
				Header.HEADER_VERSION_VALUE);

		// set cmd
		ByteUtil.setBytes(bt_msgRespHeader,
				Header.HEADER_VERSION_LENGTH,
				Command.BIND_RESPONSE_CMD_VALUE);

		// set length
		ByteUtil.setInt(bt_msgRespHeader,
				Header.HEADER_VERSION_LENGTH + Header.HEADER_COMMAND_LENGTH,
				BIND_RESPONSE_BODY_LENGTH);

		return bt_msgRespHeader;
	}

	/**
	 * The id goes at byte 0, the password at 16 and the encrypt type at 16 + 16 = 32, the last
	 * byte of the body.
	 */
	public static byte[] makeRequestBody(String id,String pw,String encType) throws Exception {
		byte[] bt_reqBody = new byte[BIND_REQUEST_BODY_LENGTH];

		// clear body
		ByteUtil.setSpaceAll(bt_reqBody);

		// user id
		ByteUtil.setBytes(bt_reqBody,
				0,
				id);

		// user password
		ByteUtil.setBytes(bt_reqBody,
				BIND_REQUEST_AUTHID_LENGTH,
				pw);

		// encrypt type
		ByteUtil.setBytes(bt_reqBody,
				BIND_REQUEST_AUTHID_LENGTH + BIND_REQUEST_AUTHPWD_LENGTH,
				encType);

		return bt_reqBody;
	}

	/**
	 * The result code is written as an int at offset 0 and covers the whole 4-byte body.
	 */
	public static byte[] makeResponseBody(int result) {
		byte[] bt_respBody = new byte[BIND_RESPONSE_BODY_LENGTH];

		// clear body
		ByteUtil.setSpaceAll(bt_respBody);

		// result code
		ByteUtil.setInt(bt_respBody,
				0,
				result);

		return bt_respBody;
	}

	
	
    public static void main(String[] args) {
		// Prints both prebuilt headers in hex so the layout can be checked by eye.
		System.out.println(ByteUtil.byteToHex(BIND_REQUEST_HEADER));
		System.out.println(ByteUtil.byteToHex(BIND_RESPONSE_HEADER));
    }
}
