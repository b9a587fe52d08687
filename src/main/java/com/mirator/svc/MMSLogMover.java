/*
 * Drives a MultiMoveLogDAO in a loop, and starts only when the MMS_DELIVER run setting is "1".
 * Each doService pass runs logExpire at most once per PACKET_TIMEOUT_CYCLE, 60000 ms, then
 * logMove, and sleeps 1000 ms when the two together returned 0.
 */
package com.mirator.svc;

import com.mirator.dao.MultiMoveLogDAO;

public class MMSLogMover extends Service {

	// [DECLARATION OBJECT SECTION START]

	private MultiMoveLogDAO moveDAO = null;

	// [DECLARATION VARIABLE SECTION START]

	// service variable
	private long LAST_EXPIRE_MOVE_TIME = 0;
	private StringBuilder logBuffer = null;
	private int CNT_MOVE_LOG = 0;
	
	// [DECLARATION VARIABLE SECTION END]

	@Override
	protected void Log(Object message) {
		super.Log(message);
	}

	@Override
	protected void stopService() throws Exception {
		if (moveDAO != null) {
			moveDAO.close();
			moveDAO = null;
		}
	}

	@Override
	public void startService() {

		try {
			if (isMoveRun()) {
				initDAO();
				Thread.sleep(Common.IDLE_SLEEP_TIME);
			}
			else {
				Thread.sleep(Common.IDLE_SLEEP_TIME);
				return;
			}

			while (isRun()) {
				doService();
			}
			
		} catch (Exception e) {
			SystemLog(e);
		} finally {
			if (moveDAO != null) {
				moveDAO.close();
				moveDAO = null;
			}
		}
	}

	public boolean isMoveRun() {
		// A null property value gives false, because equals is called on the literal.
		return "1".equals(getProp(ServiceConfig.getRunConfig("MMS_DELIVER")));
	}

	
	public void initDAO() throws Exception {
		SystemLog("DB INFO IS LOADING ... ...");
		moveDAO = new MultiMoveLogDAO(logger);
		SystemLog("DB INFO LOADING COMPLETE... ...");
	}
	
	public void doService() throws Exception {
		
		try {
			
			CNT_MOVE_LOG = 0;
			
			// make logging data
			// -- expired message (periodically)
			// -- moved log

			if (System.currentTimeMillis() - LAST_EXPIRE_MOVE_TIME >= Common.PACKET_TIMEOUT_CYCLE) {
				// LAST_EXPIRE_MOVE_TIME starts at 0, so the first pass always runs logExpire; the
				// counts returned by both calls add up in CNT_MOVE_LOG.
				CNT_MOVE_LOG += moveDAO.logExpire();
				LAST_EXPIRE_MOVE_TIME = System.currentTimeMillis();
			}
			CNT_MOVE_LOG += moveDAO.logMove();
			
			if (CNT_MOVE_LOG == 0) {
				Thread.sleep(Common.IDLE_SLEEP_TIME);
			}
			
		} catch (Exception e) {
			throw e;
		}
		
	}
}
