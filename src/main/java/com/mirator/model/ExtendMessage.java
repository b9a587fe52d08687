/*
 * Extends BasicMessage with a subject and one attachment made of a name, a size and raw bytes. It
 * overrides validMessage with the same checks in the same order, with three differences: the type
 * must be "3" or "4", the subject gets a fixed default and is cut to 40, and the body limit is
 * 2000 characters instead of 90.
 */
package com.mirator.model;

import com.mirator.util.MessageUtil;

/**
 * MT extended message with subject and attachment
 */
public class ExtendMessage extends BasicMessage{
	private String userSubject 		= "" ;
	private final String userFileCnt 		= "1";
	private String userFileName 		= "";
	private int userFileSize			= 0;
	private byte[] fileContent			= null;	
	
	public String getUserSubject(){
		return userSubject;
	}
	
	public void setUserSubject( final String userSubject ) {
		// Null or empty input stores the fixed default subject. Other input is trimmed, so input
		// made only of spaces becomes "", which validMessage later replaces with the default.
		if ( userSubject == null || userSubject.equals( ""))
			this.userSubject 	= "\uc81c\ubaa9\uc5c6\uc74c";
		else
			this.userSubject 	= userSubject.trim();
	}
	
	public String getUserFileName(){
		return userFileName;
	}
	
	public void setUserFileName( final String userFileName) {
		// Null becomes "" and any other name is trimmed.
		if ( userFileName == null || userFileName.equals( ""))
			this.userFileName	= "";
		else
			this.userFileName 	= userFileName.trim();
	}
	
	public int getUserFileSize(){
		return userFileSize;
	}
	
	public void setUserFileSize( final int userFileSize) {
		this.userFileSize		= userFileSize;
	}
	
	/**
	 * Number of attached files, always one
	 */
	public String getUserFileCnt(){
		return userFileCnt;
	}
		
	public byte[] getFileContent(){
		return fileContent;
	}
	
	public void setFileContent( final byte[] fileContent){
		// The array reference is stored as given.
		this.fileContent = fileContent;
	}
	
	@Override
	/**
	 * Checks the message fields and sets the send status code
	 */
    public void validMessage(){
    	// The status codes follow BasicMessage.validMessage. The unguarded body check at status 44
    	// again overrides any earlier code.
    	sendStatus = "0";
    	
    	if ( isValid() && ( userMsgID == null || userMsgID.equals( ""))) sendStatus = "40";
    	else if ( isValid() && userMsgID.getBytes().length > 20) sendStatus = "40";
    	
    	if ( userSender == null) userSender = "";
    	if ( isValid() && userSender.getBytes().length > 15) sendStatus = "41";
    	
    	if ( isValid() && ( userReceiver == null || userReceiver.equals( ""))) sendStatus = "42";
    	else{
        	if ( isValid() && userReceiver.getBytes().length < 10) sendStatus = "42";
        	if ( isValid() && userReceiver.getBytes().length > 15) sendStatus = "42";
        	if ( isValid() && ( !userReceiver.startsWith( "0"))) sendStatus = "42";
    	}
    	    	
    	if ( userMsgType == null) userMsgType = "";
    	// A type of "1" or "2", which BasicMessage accepts, gets status 43 here.
    	if ( isValid() && ( !userMsgType.equals("3") && !userMsgType.equals( "4"))) sendStatus = "43";
    	
    	// default subject and maximum subject length
    	if ( userSubject == null || userSubject.equals(""))
    		userSubject = "\uc81c\ubaa9\uc5c6\uc74c";    	
    	// Every subject is passed through CutString with 40, not only long ones.
    	userSubject = MessageUtil.CutString( userSubject, 40);
    	
    	if ( userMessage == null || userMessage.length() < 1) userMessage = "";    	
    	if ( userMessage == null || userMessage.length() < 1) sendStatus = "44";
    	else{
    		// Bodies over 2000 characters are cut with MessageUtil.CutString.
    		if ( userMessage.length() > 2000) userMessage = MessageUtil.CutString( userMessage, 2000);    			
    	}
    	
    	userRequestDate 	= MessageUtil.CutString( userRequestDate, 14);
    	if ( userRequestDate.length() != 14) userRequestDate = MessageUtil.currentDate();    	
    }	
}
