/*
 * Opens JDBC connections and translates generic error kinds into the vendor error codes of three
 * DBMS names. getErrorCode maps a kind constant to the number that DBMS reports. isDisConnected
 * compares a caught vendor code against the codes of the kinds that mean the connection is lost.
 */
package com.mirator.util;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBUtil {

	/**
	 * These are lookup keys for getErrorCode, not vendor codes themselves.
	 */
	public static final int TABLE_NOT_EXIST = 1;
	public static final int TABLE_ALREADY_EXIST = 2;
	public static final int DUPLICATE_RECORD = 3;
	public static final int REMOVED_SESSION = 4;
	public static final int NOT_RESOLVE_TNSNAME = 5;
	public static final int INVALID_LOGON = 6;
	public static final int BROKEN_NETWORK_CONNECTION = 7;
	public static final int INVALID_CONNECTION = 8;
	public static final int WRONG_HOSTNAME = 9;
	
	public DBUtil() {
		super();
	}

	public static Connection getConnection(String driver, String url,
			String dbUser, String dbPassword) throws Exception {
		// Loads and instantiates the driver class by name before DriverManager resolves the URL.
		Class.forName(driver).newInstance();
		return DriverManager.getConnection(url, dbUser, dbPassword);
	}
	
	/**
	 * The dbms name must match exactly, including case. An unknown name returns -99999, and a
	 * known name with an unmapped kind returns 0. For example, getErrorCode("MySQL",
	 * WRONG_HOSTNAME) gives 2005, while getErrorCode("Oracle", WRONG_HOSTNAME) gives 0.
	 */
	public static int getErrorCode(String dbms, int code) {
		int dbCode = 0;
		
		if( "Oracle".equals(dbms)) {
			switch (code) {
			case TABLE_NOT_EXIST:
				dbCode = 942;
				break;
			case TABLE_ALREADY_EXIST:
				dbCode = 955;
				break;
			case DUPLICATE_RECORD:
				dbCode = 1062;
				break;
			case REMOVED_SESSION:
				dbCode = 28;
				break;
			case NOT_RESOLVE_TNSNAME:
				dbCode = 12154;
				break;
			case INVALID_LOGON:
				dbCode = 1017;
				break;
			case BROKEN_NETWORK_CONNECTION:
				dbCode = 1012;
				break;				
			case INVALID_CONNECTION:
				dbCode = 3113;
				break;
				
			default:
				dbCode = 0;
				break;
			}
		} else if( "Microsoft SQL Server".equals(dbms)) {
			switch (code) {
			case TABLE_NOT_EXIST:
				dbCode = 208;
				break;
			case TABLE_ALREADY_EXIST:
				dbCode = 2714;
				break;
			case DUPLICATE_RECORD:
				dbCode = 1062;
				break;
			case INVALID_LOGON:
				dbCode = 18456;
				break;
				
			default:
				dbCode = 0;
				break;
			}
		} else if( "MySQL".equals(dbms)) {
			switch (code) {
			case TABLE_NOT_EXIST:
				dbCode = 1146;
				break;
			case TABLE_ALREADY_EXIST:
				dbCode = 1050;
				break;
			case DUPLICATE_RECORD:
				dbCode = 1062;
				break;
			case INVALID_LOGON:
				dbCode = 1045;
				break;
			case WRONG_HOSTNAME:
				dbCode = 2005;
				break;				
				
			default:
				dbCode = 0;
				break;
			}			
		} else {
			return -99999;
		}	
		
		return dbCode;
	}
	
	/**
	 * Checks only kinds that each DBMS maps, so the 0 default never matches here; an unknown dbms
	 * name returns false.
	 */
	public static boolean isDisConnected(String dbms, int code) {
		
		//check the connection error codes of each DBMS
		if( "Oracle".equals(dbms)) {
			if(  code == DBUtil.getErrorCode(dbms, DBUtil.REMOVED_SESSION)
					|| code == DBUtil.getErrorCode(dbms, DBUtil.NOT_RESOLVE_TNSNAME)
					|| code == DBUtil.getErrorCode(dbms, DBUtil.INVALID_LOGON)
					|| code == DBUtil.getErrorCode(dbms, DBUtil.BROKEN_NETWORK_CONNECTION)
					|| code == DBUtil.getErrorCode(dbms, DBUtil.INVALID_CONNECTION)
					) {
				return true;
			}
		} else if( "Microsoft SQL Server".equals(dbms)) {
			if(  code == DBUtil.getErrorCode(dbms, DBUtil.INVALID_LOGON)
				) {
				return true;
			}	
		} else if( "MySQL".equals(dbms)) {
			if(  code == DBUtil.getErrorCode(dbms, DBUtil.INVALID_LOGON)
				|| code == DBUtil.getErrorCode(dbms, DBUtil.WRONG_HOSTNAME)
				) {
				return true;
			}
		} 
		return false;
	}
}
