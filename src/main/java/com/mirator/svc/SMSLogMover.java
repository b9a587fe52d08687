package com.mirator.svc;

import com.mirator.dao.ShortMoveLogDAO;

/**
 * SMS 단문의 유효기간 만료 및 로그 이관을 위한 객체
 */
public class SMSLogMover extends Service {
    private ShortMoveLogDAO      moveDAO      = null; // 로그 이관 DAO
    private long LAST_EXPIRE_MOVE_TIME = 0; // 최종 유효기간 만료 처리 시간
    private StringBuilder logBuffer      = null; // LOG를 조합할때...
    private int CNT_MOVE_LOG             = 0; // 이관로그 카운트

    protected void Log(Object obj) {
        super.Log(obj);
    }

    /**
     * The field is set to null after close, so the finally block in startService does not close it
     * again.
     */
    protected void stopService() throws Exception{
        if(moveDAO != null) {
            moveDAO.close();
            moveDAO = null;
        }
    }

   /**
     * SMS 단문의 유효기간 만료 및 로그 이관 서비스를 시작한다.
     */
    public void startService() {
        try {
            // When moving is disabled, the method pauses 1 second and returns without opening the
            // DB.
            if(isMoveRun() == true) {
                initDAO();
                Thread.sleep(Common.IDLE_SLEEP_TIME);
                while(isRun()) {
                    doService();
                }
            } else {
                Thread.sleep(Common.IDLE_SLEEP_TIME);
            }
        } catch(Exception e) {
            this.SystemLog(e);
        } finally {
            if(moveDAO != null) {
                moveDAO.close();
                moveDAO = null;
            }
        }
    }

    /**
     * 로그 이관 및 유효기간 만료 처리가 가능한지 확인
     */
    public boolean isMoveRun() {
        String IS_RUN = this.getProp(ServiceConfig.getRunConfig("SMS_DELIVER"));
        // Only the exact value "1" enables moving. A null or any other value disables it.
        if("1".equals(IS_RUN)) return true;
        return false;
    }

    /**
     * 로그 이관 및 유효기간 만료 처리를 위한 DB 정보
     */
    public void initDAO() throws Exception{
        SystemLog("DB INFO IS LOADING ... ...");
        moveDAO = new ShortMoveLogDAO(logger);
        SystemLog("DB INFO LOADING COMPLETE... ...");
    }

    /**
     * 유효기간 처리 및 로그이관 처리를 한다.
     */
    public void doService() throws Exception {
        try {
            // The count is reset on each pass and decides whether this pass sleeps.
            CNT_MOVE_LOG = 0;
            // LAST_EXPIRE_MOVE_TIME starts at 0, so expiry runs on the first pass and then at most
            // once every 60 seconds.
            if((System.currentTimeMillis() - LAST_EXPIRE_MOVE_TIME) >= Common.PACKET_TIMEOUT_CYCLE) {
                CNT_MOVE_LOG = CNT_MOVE_LOG + moveDAO.logExpire(); // 유효기간 만료 대상이 되는 메시지를 처리한다.
                LAST_EXPIRE_MOVE_TIME = System.currentTimeMillis(); // 1분마다 한번씩 돌도록 한다.
            }
            // Moving runs on every pass, whether or not expiry ran.
            CNT_MOVE_LOG = CNT_MOVE_LOG + moveDAO.logMove(); // 로그를 이관한다.
            // The loop sleeps 1 second only when nothing was expired or moved. Otherwise it loops
            // again at once to drain the backlog.
            if(CNT_MOVE_LOG == 0) Thread.sleep(Common.IDLE_SLEEP_TIME); // 1초간 휴식
        } catch(Exception e) {
            throw e;
        }
    }
}
