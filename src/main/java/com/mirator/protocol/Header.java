/*
 * Defines the common 10-byte header (5-byte version, 1-byte command, 4-byte body length) and maps
 * a request command code to its response code.
 */
package com.mirator.protocol;

public class Header {
    public static final int HEADER_LENGTH				= 10;
	public static final int HEADER_VERSION_LENGTH			= 5;
	public static final int HEADER_COMMAND_LENGTH			= 1;
	public static final int HEADER_BODY_LENGTH			= 4;

	/**
	 * Exactly five characters, so it fills the version field.
	 */
	public static final String HEADER_VERSION_VALUE	     = "SAM20";
	
	/**
	 * For example "5" returns "6". Codes it does not know return "0", and a null argument throws
	 * NullPointerException from equals.
	 */
	public static String getResponseCode(String requestCommand) {
		
		String responseCode = "0";
		
		if(requestCommand.equals(Command.BIND_REQUEST_CMD_VALUE)) {
			responseCode = Command.BIND_RESPONSE_CMD_VALUE;
		} else if(requestCommand.equals(Command.DELIVER_REQUEST_CMD_VALUE)) {
			responseCode = Command.DELIVER_RESPONSE_CMD_VALUE;
		} else if(requestCommand.equals(Command.REPORT_REQUEST_CMD_VALUE)) {
			responseCode = Command.REPORT_RESPONSE_CMD_VALUE;
		} else if(requestCommand.equals(Command.LINK_REQUEST_CMD_VALUE)) {
			responseCode = Command.LINK_RESPONSE_CMD_VALUE;
		}
		
		return responseCode;
	}
}
