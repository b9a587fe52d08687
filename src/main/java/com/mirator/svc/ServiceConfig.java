package com.mirator.svc;

/**
 * The four arrays are parallel: index i of SERVICE_NAME picks entry i of each of the others, so
 * add or reorder entries in all of them together. SMS_DELIVER and SMS_REPORTER share
 * AGENT.SMS.USE, so one property switches both.
 */
public class ServiceConfig
{
	/** 서비스 설치 경로 */
	public static final String SERVICE_HOME = ServiceRunner.getRootPath();
	
	/** 실행시킬 서비스 클래스 갯수 */
	public static final int SERVICE_LIST_CNT = 6;
	
	/** 실행시킬 서비스 명 */
	public static final String[] SERVICE_NAME =
	{
		"SMS_DELIVER",
		"MMS_DELIVER",
		"SMS_REPORTER",
		"MMS_REPORTER",
		"SMS_LOGMOVER",
		"MMS_LOGMOVER"
	};
	
	/** 실행시킬 서비스 클래스 명 */
	public static final String[] SERVICE_CLASS = 
	{
		"com.mirator.svc.SMSDeliver",
		"com.mirator.svc.MMSDeliver",
		"com.mirator.svc.SMSReporter",
		"com.mirator.svc.MMSReporter",
		"com.mirator.svc.SMSLogMover",
		"com.mirator.svc.MMSLogMover"
	};
	
	/** 프러퍼티에서 설정한 서비스별 실행 지시자 */
	public static final String[] SERVICE_RUN_FLAG =
	{
		"AGENT.SMS.USE",
		"AGENT.MMS.USE",
		"AGENT.SMS.USE",
		"AGENT.MMS.USE",
		"LOGMOVE.USE",
		"LOGMOVE.USE",
	};
	
	/** 서비스별 로그 파일 */
	public static final String[] SERVICE_LOG_FILE =
	{
		SERVICE_HOME + "/logs/SMSDeliver/smsDeliver",
		SERVICE_HOME + "/logs/MMSDeliver/mmsDeliver",
		SERVICE_HOME + "/logs/SMSReporter/smsReporter",
		SERVICE_HOME + "/logs/MMSReporter/mmsReporter",
		SERVICE_HOME + "/logs/SMSLogMover/smsLogMove",
		SERVICE_HOME + "/logs/MMSLogMover/mmsLogMove"		
	};
	
	
	
	/**
	 * 클래스 Index 반환(배열의 순서 반환)
	 * 
	 * @param svcName
	 * @return
	 */
	public static int getServiceIndex(String svcName)
	{
		int clsIndex = -1;		
		
		// The loop is bounded by SERVICE_LIST_CNT, not the array length, so that count must equal
		// the number of entries (6). A null svcName throws NullPointerException at trim().
		for(int loopCnt=0; loopCnt<SERVICE_LIST_CNT; loopCnt++){
			if(SERVICE_NAME[loopCnt].equals(svcName.trim())){
				clsIndex = loopCnt;
				break;
			}
		}
		
		// Returns -1 when no name matches, and the getters below then return null.
		return clsIndex;
	}
	
	/**
	 * 서비스명에 해당하는 실제 클래스명 반환
	 * 
	 * @param svcName
	 * @return
	 */
	public static String getServiceClass(String svcName)
	{
		String className = null;		
		int clsIndex = getServiceIndex(svcName);
		
		if(clsIndex >= 0){
			className = SERVICE_CLASS[clsIndex];
		}		
		
		return className;
	}
	
	/**
	 * 서비스 실행에 관한 프로퍼티명 반환
	 * 
	 * @param svcName
	 * @return
	 */
	public static String getRunConfig(String svcName)
	{
		String tmpValue = null;		
		int clsIndex = getServiceIndex(svcName);
		
		if(clsIndex >= 0){
			tmpValue = SERVICE_RUN_FLAG[clsIndex];
		}		
		
		return tmpValue;
	}	
	
	/**
	 * 서비스별 로그 파일명 반환
	 * 
	 * @param svcName
	 * @return
	 */
	public static String getLogFile(String svcName)
	{
		String tmpValue = null;		
		int clsIndex = getServiceIndex(svcName);
		
		if(clsIndex >= 0){
			tmpValue = SERVICE_LOG_FILE[clsIndex];
		}		
		
		return tmpValue;
	}
}
