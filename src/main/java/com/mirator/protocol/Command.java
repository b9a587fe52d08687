/*
 * Holds the one-character codes for the header's 1-byte command field; each response code is its
 * request code plus one, e.g. bind request "1" pairs with bind response "2".
 */
package com.mirator.protocol;

public class Command {
	public static final String BIND_REQUEST_CMD_VALUE		= "1";
	public static final String BIND_RESPONSE_CMD_VALUE	= "2";
	public static final String DELIVER_REQUEST_CMD_VALUE	= "3";
	public static final String DELIVER_RESPONSE_CMD_VALUE  = "4";
	public static final String REPORT_REQUEST_CMD_VALUE	= "5";
	public static final String REPORT_RESPONSE_CMD_VALUE	= "6";
	public static final String LINK_REQUEST_CMD_VALUE		= "7";
	public static final String LINK_RESPONSE_CMD_VALUE		= "8";
}
