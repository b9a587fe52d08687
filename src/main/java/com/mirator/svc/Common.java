/*
 * Holds shared constants: millisecond cycles and sleeps, batch counts, service type codes and byte
 * defaults. MMSDeliver compares the SERVICE_TYPE codes as strings against a message's type and
 * times its reads, link checks and config reloads with the cycle values.
 */
package com.mirator.svc;

public class Common {

	public static final int PACKET_LIMIT_CYCLE = 3000;
	public static final int PACKET_LINKCHECK_CYCLE = 30000;
	public static final int PACKET_TIMEOUT_CYCLE = 60000;
	public static final int DB_PING_CYCLE = 60000;
	public static final int DELIVER_CHECK_COUNT = 1000;
	public static final int REPORT_CHECK_COUNT = 1000;
	public static final int REPORT_UPDATE_COUNT = 100;
	public static final int COUNT_CHECK_SLEEP_TIME = 10;
	public static final int IDLE_SLEEP_TIME = 1000;
	public static final String FILE_MAX_COUNT = "1";
	public static final int LOAD_CONFIG_CYCLE = 10000;
	public static final int SERVICE_TYPE_SMS = 1;
	public static final int SERVICE_TYPE_URL = 2;
	public static final int SERVICE_TYPE_LMS = 3;
	public static final int SERVICE_TYPE_MMS = 4;
	/**
	 * MMSDeliver uses this both as the number of empty polls between short sleeps and as the pause
	 * in milliseconds after a failed bind.
	 */
	public static final int MAX_DELAY_COUNT =10000;
	public static final int MAX_DELAY_SLEEP_TIME = 10;
	public static final int READ_PACKET_COUNT = 1;

	
	public static final byte SET_DEFAULT_BYTE = 32;		// ' '
	
	public static final String NEW_LINE = "\r\n";
	
}
