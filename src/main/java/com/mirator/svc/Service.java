package com.mirator.svc;

import com.mirator.util.LogUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 서비스 공통 클래스
 * 
 */
public abstract class Service extends Thread
{
	public static SimpleDateFormat sdf = new SimpleDateFormat("[MM-dd HH:mm:ss]");
	boolean bEndProcess = false;
	public boolean READY_FLAG = false;
	protected boolean KILL_FLAG = false;
	protected boolean STOP_FLAG = false;
	protected boolean RUN_FLAG = false;
	protected String LOG_FILE = null;
	public LogUtil logger = null;

	public Service()
	{
		
	}
	public Service(String ServiceID)
	{
		super(ServiceID);
	}
	
	/**
	 * 프로퍼티 실행 설정 정보 확인
	 * 
	 */
	protected void checkRun()
	{
		// RUN_FLAG is true only when the service's run property is exactly "1".
		RUN_FLAG = "1".equals(getProp(ServiceConfig.getRunConfig(getName())));
	}
	
	/**
	 * 실행 가능 여부 체크
	 * 
	 * @return
	 */
	protected boolean isRun()
	{
		if(RUN_FLAG && !STOP_FLAG && !KILL_FLAG)
			return true;
		else
			return false;
	}
	
	/**
	 * 서비스 준비 여부 반환
	 * 
	 * @return
	 */
	protected boolean isReady()
	{
		return READY_FLAG;
	}
	
	/**
	 * 서비스 로그파일 설정
	 * 
	 * @param sLogFile
	 */
	protected void setLogFile(String sLogFile)
	{
		// Any earlier logger is closed first, so only one stays open.
		if(logger != null)
		{
			logger.close();
			logger = null;
		}
		
		logger = new LogUtil(sLogFile);
	}
	
	/**
	 * 서비스 초기화
	 * 
	 */
	protected void initService() throws Exception
	{
		LOG_FILE = ServiceConfig.getLogFile(getName());
		
		setLogFile(LOG_FILE);
		
		READY_FLAG = true;		
	}	
	
	/**
	 * 서비스 시작 지시
	 * 
	 */
	public synchronized void Start()
	{
		super.start();
	}
	
	/**
	 * 서비스 종료 지시
	 * 
	 */
	protected synchronized void Stop()
	{
		STOP_FLAG = true;
		
		SystemLog("Service Stoping...");
	}
	
	/**
	 * 서비스 죽이기
	 * 
	 */
	protected synchronized void Kill()
	{
		if(!KILL_FLAG)
			SystemLog("Service Killing...");
		
		KILL_FLAG = true;
	}
	
	/**
	 * 서비스 시작
	 * 
	 * @throws Exception
	 */
	protected void startService() throws Exception
	{
		Log("startService() called.");
	}
	
	/**
	 * 서비스 중지
	 * 
	 * @throws Exception
	 */
	protected void stopService() throws Exception
	{
		Log("stopService() called.");
	}
	
	/**
	 * 서비스 리로드
	 * 
	 * @throws Exception
	 */
	protected synchronized void Reload() throws Exception
	{		
	}	

	/**
	 * 서비스 실행
	 * 
	 */
	public void run()
	{
		while(!KILL_FLAG)
		{			
			// STOP_FLAG is cleared on every pass, so Stop() ends only the current run. The service
			// starts again after the 15 s sleep while RUN_FLAG holds, and only Kill() leaves this
			// loop.
			STOP_FLAG = false;
			
			if(isRun())
			{
				try {
					initService();
					
					startService();	
				}
				catch(SQLException e)
				{
					STOP_FLAG = true;
					SystemLog("SQLErrorCode = " + e.getErrorCode());
					SystemLog(e);
				}
				catch(Exception e)
				{
					STOP_FLAG = true;
					SystemLog(e);
				}
				finally
				{
					// The logger closes here, so later Log calls write through the static
					// LogUtil.log to LOG_FILE until initService opens it again.
					READY_FLAG = false;
					SystemLog("Service Stoped.");
					
					if(logger != null)
					{
						logger.close();
						logger = null;
					}
				}
				
			}
			
			if(!KILL_FLAG)
				try	{
					Thread.sleep(15000);
				}catch(Exception e){}	
		}
		
		try {
			// Runs once, only after KILL_FLAG has ended the loop.
			stopService();
		}catch(Exception e){}
		
		SystemLog("Service Killed.");
		ServiceRunner.removeService(getName());
		bEndProcess = true;
	}
	
	
	/**
	 * Thread 종료 대기
	 */
	public void stopThread()
	{
		// Kill() makes run() leave its loop, and the interrupt after each second cuts short a
		// sleep in progress, such as the 15 s wait. The loop ends when run() has finished, or after
		// one second for a thread that is not running.
		bEndProcess = !isAlive();
		Kill();
		
		do{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			
			interrupt();
		}while(!bEndProcess);
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * 시스템 로그 기록(콘솔과 서비스 로그)
	 * @param obj
	 */
	protected void SystemLog(Object obj)
	{
		Log(obj, true);
	}	
	
	/**
	 * 콘솔에는 나오지 않으며 해당 서비스 로그에만 기록
	 * 
	 */
	protected void Log(Object obj)
	{
		Log(obj, false);
	}
	
	/**
	 * 서비스 로그에 기록(bOut 이면 콘솔에도 출력)
	 * 
	 * @param obj
	 * @param bOut
	 */
	protected void Log(Object obj, boolean bOut)
	{
		if(bOut)
		{
			// the services share sdf, which is not thread-safe
			synchronized(sdf) {
				System.out.println(sdf.format(new Date()) + " {{" + getName() + "}} " + obj);
			}
		}
		
		// With no open logger, a throwable goes to LOG_FILE as it is, and other values get the
		// service name as a prefix.
		if(logger != null)
			logger.log(obj);
		else
		{
			if(obj instanceof Throwable)
				LogUtil.log(LOG_FILE, obj);
			else
				LogUtil.log(LOG_FILE, "{{" + getName() + "}} " + obj);
		}
	}
	
	/**
	 * 하나의 서비스에서 사용하는 프로퍼티에 대한 프로퍼티 값 가져오기
	 * 
	 * @param name
	 * @return
	 */
	protected String getProp(String name)
	{
		return PropertyLoader.get(name);
	}
	
	/**
	 * 특정 서비스에서 사용하는 프로퍼티에 대한 프로퍼티 값 가져오기
	 * 
	 * @param svc
	 * @param name
	 * @return
	 */
	public static String getProp(String svc, String name)
	{
		return PropertyLoader.getProp(svc, name);
	}
}
