/*
 * Carries one delivery report: unique number, receiver, telecom code, send time and an int status.
 * ShortReportDAO binds the status, send time, telecom code and unique number, in that order, into
 * its update statement. The send time is kept as a 14-character value that falls back to
 * MessageUtil.currentDate(), and is returned reformatted only when the database product name is
 * "Microsoft SQL Server".
 */
package com.mirator.model;

import com.mirator.util.MessageUtil;

public class ReportInfo {
	private String 	userUniqueNo 		= "";
	private String 	userReceiver 		= "";
	private String 	userSendTime		= "";	
	private String 	userTelecom			= "";
	/**
	 * Stays 0 until setUserSendStatus is called.
	 */
	private int		userSendStatus;
	
    public String getUserUniqueNo(){
    	return userUniqueNo;
    }
    
    public void setUserUniqueNo( final String userUniqueNo ) {
    	if ( userUniqueNo != null) this.userUniqueNo = userUniqueNo.trim();
    }
    
    public String getUserReceiver(){
    	return userReceiver;
    }
    
    public void setUserReceiver( final String userReceiver ) {
    	if ( userReceiver != null) this.userReceiver = userReceiver.trim();
    }
    
    /**
     * Send time as YYYYMMDDHHMISS
     */
    public String getUserSendTime(){
    	// "etc" matches no product name, so this returns the stored 14-character value unchanged.
    	return getUserSendTime( "etc");
    }

    /**
     * Oracle	: TO_DATE( 'sendtime', 'YYYYMMDDHH24MISS');
     * MS-SQL	: YYYY-MM-DD HH:mm:SS
     */
    public String getUserSendTime( final String dbType){
    	// The getter itself replaces a missing or wrong-length time with the current date and
    	// keeps it, so later calls return that same value.
    	if ( userSendTime == null || userSendTime.length() != 14){
    		userSendTime = MessageUtil.currentDate();
    	}
    	
    	// The names must equal the JDBC product name exactly. Oracle, MySQL and any other name all
    	// get the raw value.
    	if ( "Oracle".equals( dbType)) return userSendTime;
    	else if ( "Microsoft SQL Server".equals( dbType)){
    		final String date	= userSendTime.substring( 0, 8);
    		final String time	= userSendTime.substring( 8, 14);
    		
    		// YYYYMMDDHHMISS becomes "YYYY-MM-DD HH:MI:SS" by splitting at positions 4, 6, 8, 10
    		// and 12.
    		String sendTime		= date.substring( 0, 4)+ "-"+ date.substring( 4, 6)+ "-"+ date.substring( 6, 8);
    		sendTime			= sendTime + " ";
    		sendTime			= sendTime + time.substring( 0, 2)+ ":"+ time.substring( 2, 4)+ ":"+ time.substring( 4, 6);
    		
    		return sendTime;
    	}
    	else if ( "MySQL".equals( dbType)) return userSendTime;
    	else return userSendTime;
    }
    
    public void setUserSendTime( final String userSendTime ) {
    	if ( userSendTime != null) this.userSendTime = userSendTime.trim();
    	
    	// A null argument keeps the previous value, which still goes through doNumber. Any result
    	// that is not 14 long becomes the current date.
    	this.userSendTime = MessageUtil.doNumber( this.userSendTime);
    	if ( this.userSendTime.length() != 14) this.userSendTime = MessageUtil.currentDate();
    }
    
    public String getUserTelecom(){
    	return userTelecom;
    }
    
    public void setUserTelecom( final String userTelecom ) {
    	// A null or blank code becomes "000". Every value is then passed to CutString with 5.
    	if ( userTelecom == null || userTelecom.trim().equals( "")) this.userTelecom = "000";
    	else this.userTelecom = userTelecom.trim();
    	this.userTelecom = MessageUtil.CutString( this.userTelecom, 5);
    }
    
    public int getUserSendStatus(){
    	return userSendStatus;
    }
    
    public void setUserSendStatus( final int userSendStatus ) {
    	this.userSendStatus = userSendStatus;
    }
}
