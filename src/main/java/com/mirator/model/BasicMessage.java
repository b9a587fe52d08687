/*
 * Holds one outgoing short message. The setters normalize input: ID and type are trimmed, numbers
 * and the request date go through MessageUtil.doNumber, and a null argument keeps the previous
 * value. validMessage resets sendStatus to "0", then checks ID, sender, receiver, type and body in
 * that order. It keeps the code of the first failing check and also trims the body and repairs the
 * request date. isValid is true only while the status is "0".
 */
package com.mirator.model;

import com.mirator.util.MessageUtil;

/**
 * MT short message
 */
public class BasicMessage {
	protected String	userMsgID		= "";
	protected String	userSender		= "";
	protected String	userReceiver	= "";
	protected String	userMessage		= "";
	protected String	userMsgType		= "";
	protected String	userRequestDate	= "";
	/**
	 * Starts at "0" and is rewritten by validMessage. setSendStatus can store any value.
	 */
	protected String	sendStatus		= "0";
	
    public String getUserMsgID(){
    	return userMsgID;
    }
    
    public void setUserMsgID( final String userMsgID ) {
    	if ( userMsgID != null) this.userMsgID = userMsgID.trim();
    }
    
    public String getUserSender(){
    	return userSender;
    }
    
    public void setUserSender( final String userSender ) {
    	if ( userSender != null) this.userSender = MessageUtil.doNumber( userSender);
    }
    
    public String getUserReceiver(){
    	return userReceiver;
    }

    public void setUserReceiver( final String userReceiver ) {
    	if ( userReceiver != null) this.userReceiver = MessageUtil.doNumber( userReceiver);
    }
    
    public String getUserMessage(){
    	return userMessage;
    }
    
    public void setUserMessage( final String userMessage ) {
    	// Unlike the other setters, null becomes "" and the text is not trimmed.
    	if ( userMessage == null) this.userMessage = "";
    	else this.userMessage = userMessage;
    }
    
    public String getUserMsgType(){
    	return userMsgType;
    }
    
    public void setUserMsgType( final String userMsgType ) {
    	if ( userMsgType != null) this.userMsgType = userMsgType.trim();
    }
    
    public String getUserRequestDate(){
    	return userRequestDate;
    }
    
    public void setUserRequestDate( final String userRequestDate ) {
		if ( userRequestDate != null) this.userRequestDate = MessageUtil.doNumber( userRequestDate);
	}
    
    public String getSendStatus(){
    	return sendStatus;
    }
    
    public void setSendStatus( final String sendStatus ) {
    	// No null check here, and a null status makes isValid throw NullPointerException.
    	this.sendStatus = sendStatus;
    }
    
    public boolean isValid(){
    	if ( sendStatus.equals( "0")) return true;
    	else return false;
    }
    
    /**
     * Checks the message fields and sets the send status code
     */
    public void validMessage(){
    	// The reset stops an earlier failure from sticking. Each later check is guarded by
    	// isValid, so only the first failing code survives. The body check at status 44 is not
    	// guarded, so an empty ID and an empty body together end as "44".
    	sendStatus = "0";
    	
    	if ( isValid() && ( userMsgID == null || userMsgID.equals( ""))) sendStatus = "40";
    	else if ( isValid() && userMsgID.getBytes().length > 20) sendStatus = "40";
    	
    	if ( userSender == null) userSender = "";
    	if ( isValid() && userSender.getBytes().length > 15) sendStatus = "41";
    	
    	if ( isValid() && ( userReceiver == null || userReceiver.equals( ""))) sendStatus = "42";
    	else{
        	// The receiver must be 10 to 15 bytes long and start with "0". "01012345678" passes,
        	// while "1012345678" gets status 42.
        	if ( isValid() && userReceiver.getBytes().length < 10) sendStatus = "42";
        	if ( isValid() && userReceiver.getBytes().length > 15) sendStatus = "42";
        	if ( isValid() && ( !userReceiver.startsWith( "0"))) sendStatus = "42";
    	}
    	    	
    	if ( userMsgType == null) userMsgType = "";
    	// Short messages accept only type "1" or "2". Any other value, including "", gives status
    	// 43.
    	if ( isValid() && ( !userMsgType.equals("1") && !userMsgType.equals( "2"))) sendStatus = "43";
    	
    	if ( userMessage == null || userMessage.length() < 1) userMessage = "";    	
    	if ( userMessage == null || userMessage.length() < 1) sendStatus = "44";
    	else{
    		// Only a body longer than 90 characters is passed to MessageUtil.CutString with a
    		// limit of 90.
    		if ( userMessage.length() > 90) userMessage = MessageUtil.CutString( userMessage, 90);    			
    	}
    	
    	userRequestDate 	= MessageUtil.CutString( userRequestDate, 14);
    	// Any value that is not exactly 14 long after cutting, such as an 8-character date, is
    	// replaced by MessageUtil.currentDate().
    	if ( userRequestDate.length() != 14) userRequestDate = MessageUtil.currentDate();    	
    }
}
