package com.mirator.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers for escaping message fields and for handling 14-digit yyyyMMddHHmmss date
 * strings.
 */
public class MessageUtil {

	public static final String DATE_FORMAT_14 = "yyyyMMddHHmmss";
	/**
	 * Milliseconds per minute. A millisecond difference divided by this gives whole minutes.
	 */
	public static final int TIMEOUT_DIVIDE = 1000 * 60;
	
	/**
	 * <PRE>
	 * cutNewLine
	 * 문자열의 모든 개행을 제거한다. 
	 * </PRE>
	 * @param msg
	 * @return
	 */
	public static String cutNewLine( String msg ){
		String encString = "";
		if ( msg != null ){
			encString = msg.replaceAll("\r", "");
			encString = encString.replaceAll("\n", "");
		}
		return encString;
	}
	/**
	 * <PRE>
	 * encodeNewLine
	 * \n을 ⓝⓛ로 변환한다. 
	 * </PRE>
	 * @param msg
	 * @return
	 */
	public static String encodeNewLine( String msg ){
		String encString = "";
		if ( msg != null ){
			// Dropping CR first turns "\r\n" into a single marker, and decodeNewLine restores only
			// "\n".
			encString = msg.replaceAll("\r", "");
			encString = encString.replaceAll("\n", "ⓝⓛ");
		}
		return encString;
	}
	/**
	 * <PRE>
	 * decodeNewLine
	 * ⓝⓛ를 \n으로 변환한다. 
	 * </PRE>
	 * @param msg
	 * @return
	 */
	public static String decodeNewLine( String msg ){
		String encString = "";
		if ( msg != null ){
			encString = msg.replaceAll("ⓝⓛ", "\n");
		}
		return encString;
	}
	/**
	 * <PRE>
	 * encodeComma
	 * 큰따옴표를 ⓒⓞⓜⓜⓐ 로 변환한다. 
	 * </PRE>
	 * @param msg
	 * @return
	 */
	public static String encodeComma( String msg ){
		String encString = "";
		if ( msg != null ){
			// Only double quotes are replaced here; commas pass through unchanged.
			encString = msg.replaceAll("\"", "ⓒⓞⓜⓜⓐ");
		}
		return encString;
	}
	/**
	 * <PRE>
	 * decodeComma
	 * ⓒⓞⓜⓜⓐ를 큰따옴표로 변환한다. 
	 * </PRE>
	 * @param msg
	 * @return
	 */
	public static String decodeComma( String msg ){
		String decString = "";
		if ( msg != null ){
			decString = msg.replaceAll("ⓒⓞⓜⓜⓐ", "\"");
		}
		return decString;
	}
	/**
	 * <PRE>
	 * 내부 확인용(delivery확인)
	 * 
	 * msg를 ⓜⓢ 자료별 null check
	 * </PRE>
	 * @param msgStr
	 * @return true : null message 있음, false : null message 없음
	 */
	public static boolean checkMsgNull( String msgStr ){
		String[] msgArray = null;
		int msgArrayLen = 0;
		boolean isValid = false;
		
		// The limit -1 keeps trailing empty fields, so "aⓜⓢ", "ⓜⓢa" and "aⓜⓢ ⓜⓢb" each report a
		// blank field. A null msgStr throws.
		msgArray = msgStr.split("ⓜⓢ", -1);
		msgArrayLen = msgArray.length;
		for ( int i = 0; i < msgArrayLen; i++ ) {
			msgArray[i] = msgArray[i].trim();
			// True here means a field was blank after trim, as the javadoc return describes.
			if ( msgArray[i].length() < 1 ){
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	/**
	 * <PRE>
	 * CutString
	 * 최대 길이 만큼의 문자열까지 리팀한다. 
	 * </PRE>
	 * @param str
	 * @param limit 
	 * @return
	 */
	public static String CutString(String str, int limit){
		// 길이 체크용
		int len = str.length();
		int sumLength = 0;
		// 자르기
		String cutString = null;
		
		// The overall test uses the default-charset byte length, but the loop below weighs each
		// char as 1 or 2. With limit 5, "ab가나" counts 1, 2, 4, 6 and returns "ab가".
		byte[] toByte = str.getBytes();
		//최대 길이 확인
		if(limit < 2){
			return "";
		}
		//원본이 최대 길이를 넘었는지 확인
		if(toByte.length > limit){
			//자를 길이 설정
			int cnt = 0;
			//자원 수만큼 문자열을 분리
			for(; cnt < len; cnt++){
				//분리된 문자열이 한글인지 아닌지 판별 & 길이 누적
				if((str.charAt(cnt) & 0xff00) == 0) {
					sumLength++;
				} else {
					sumLength += 2;
				}
				if(sumLength > limit) {
					cutString = str.substring(0, cnt);
					return cutString;
				}
			}
		}else{
			//원본이 짧을 경우
			cutString = str;
		}
		// When the byte length exceeds limit but the weighted sum never does, the loop ends and
		// the whole string fits.
		if(cutString == null) cutString = str;
		return cutString;
	}
	/**
	 * <PRE>
	 * substringDate
	 * to Day 시작과 시작 인덱스를 기준으로 일자 조회 
	 * </PRE>
	 * @param inDate
	 * @param beginIndex
	 * @param lastIndex
	 * @return
	 */
	public static int substringDate( String inDate, int beginIndex, int lastIndex ){
		// Non-digits are stripped first, so "2013-12-06" becomes "20131206" and (4, 6) gives 12.
		// The result is -1 unless exactly 8 digits remain, beginIndex < lastIndex and lastIndex <=
		// 8.
		int subDate = -1; // 입력 날자가 없을 경우 -1 리턴
		inDate = doNumber(inDate);
		// 시작 시간과 끝시간이 같지 않는 경우만 유효 날자를 리턴
		if ( inDate.length() == 8 ){
			if ( beginIndex < lastIndex ){
				if ( lastIndex <= 8 ){
					subDate = Integer.parseInt(inDate.substring(beginIndex, lastIndex));
				}
			}
		}
		return subDate;
	}
	/**
	 * <PRE>
	 * substringTime
	 * to Time 시작과 시작 인덱스를 기준으로 시간 조회 
	 * </PRE>
	 * @param inTime
	 * @param beginIndex
	 * @param lastIndex
	 * @return
	 */
	public static int substringTime( String inTime, int beginIndex, int lastIndex ){
		int subDate = -1; // 입력 날자가 없을 경우 -1 리턴
		inTime = doNumber(inTime);
		// Same rule as substringDate but for exactly 6 digits: "12:34:56" with (2, 4) gives 34.
		if ( inTime.length() == 6 ){
			// 시작 시간과 끝시간이 같지 않는 경우만 유효 날자를 리턴
			if ( beginIndex < lastIndex ){
				if ( lastIndex <= 6 ){
					subDate = Integer.parseInt(inTime.substring(beginIndex, lastIndex));
				}
			}
		}
		return subDate;
	}
	/**
	 * <PRE>
	 * validDate
	 * to Day 와 to Time을 조회 해서 날자 유효 성 검사 
	 * </PRE>
	 * @param fullDate yyyyMMddhhmmss 형식 날자 문자열
	 * @return true - 유요한 경우 false -유효하지 않은 경우
	 */
	public static boolean validDate( String fullDate ){
		boolean validFlag = true;
		// Separators are tolerated because only digits are kept, so "2013-12-06 12:12:12" passes.
		fullDate = doNumber(fullDate);
		if ( fullDate.length() != 14 ){
			// 입력 데이터가 14자리 중고 아닌경우
			validFlag = false;
		}else if ( !isValidDay(fullDate.substring(0,8)) || !isValidTime(fullDate.substring(8,14))){
			// 입력 데이터가 유요하지 않은 날자
			validFlag = false;
		}
		return validFlag;
	}
	/**
	 * <PRE>
	 * isValidDay
	 * to Day 조회 해서 날자의 유효 성이 있는지 여부 
	 * </PRE>
	 * @param inDate yyyyMMdd 형식 날자 문자열
	 * @return true - 유요한 경우 false -유효하지 않은 경우
	 */
	public static boolean isValidDay( String inDate ){
		boolean validFlag = true;
		int year = substringDate(inDate, 0, 4);
		// 2013년 이전 정보는 조회 않되도록함
		if ( year < 2013 ){
			validFlag = false;
		}
		int month = substringDate(inDate, 4, 6);
		int day = substringDate(inDate, 6, 8);
		if ( month < 1 || month > 12 ){
			validFlag = false;
		}
		if ( day < 1 || day > 31){
			validFlag = false;
		}
		if ( (month == 4 || month == 6 || month == 9 || month == 11) ){
			if ( day == 31 ){
				validFlag = false;
			}
		}
		
		if ( month == 2 ){ 
			// Gregorian rule: 2016 and 2000 are leap years, 2100 is not.
			boolean isleap = (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)); 
			if (day>29 || (day==29 && !isleap)) { 
				validFlag = false; 
			} 
		}
		
		return validFlag;
	}
	/**
	 * <PRE>
	 * isValidTime
	 * to Time 조회 해서 날자의 유효 성이 있는지 여부 
	 * </PRE>
	 * @param inTime HHmmss 형식 시간 문자열
	 * @return true - 유요한 경우 false -유효하지 않은 경우
	 */
	public static boolean isValidTime( String inTime ){
		boolean validFlag = true;
		int hour = substringTime(inTime, 0, 2);
		int minute = substringTime(inTime, 2, 4);
		int second = substringTime(inTime, 4, 6);
		// The -1 sentinel is below 0, so a malformed time fails every range check.
		if ( hour < 0 || hour > 23 ){
			validFlag = false;
		}
		if ( minute < 0 || minute > 59 ){
			validFlag = false;
		}
		if ( second < 0 || second > 59 ){
			validFlag = false;
		}
		return validFlag;
	}
	/**
	 * <PRE>
	 * isBeforeDate
	 * 파라메터 1의 Date가 파라메터2의 Date 보다 이전인지 판단한다. 
	 * </PRE>
	 * @param srcDate yyyyMMddhhmmss 형식 날자 문자열
	 * @param destDate yyyyMMddhhmmss 형식 날자 문자열
	 * @return	각 파라메터중 null 값 혹은 유효하지 않은 경우 true를 리턴한다.
	 * 			그외의 경우 srcDate가 destDate보다 이전 정보일 경우에만 true를 리턴한다.
	 */
	public static boolean isBeforeDate( String srcDate, String destDate ) {
		boolean validFlag = false;
		Calendar srcCal = getCalendar(srcDate);
		Calendar destCal = getCalendar(destDate);
		// If either string fails getCalendar the result is true, as the javadoc states.
		if ( srcCal == null || destCal == null ){
			validFlag = true;
		}else{
			if ( srcCal.before(destCal) ){
				validFlag = true;
			}
		}
		return validFlag;
	}
	/**
	 * <PRE>
	 * getCalendar
	 * hour 기준의 Date를 판독한다. 
	 * </PRE>
	 * @param hour
	 * @return
	 */
	public static Calendar getCalendar(int hour) {
		Calendar thisCal = Calendar.getInstance();
		// A negative hour moves back in time, and day, month and year roll over as needed.
		thisCal.add(Calendar.HOUR, hour);
		return thisCal;
	}
	/**
	 * <PRE>
	 * getCalendar
	 * String 기준의 Date를 판독한다. 
	 * </PRE>
	 * @param inDate
	 * @return
	 */
	public static Calendar getCalendar( String inDate ){
		Calendar thisCal = null;
		inDate = doNumber(inDate);
		// 입력 데이터의 형식이 14 자리이고 유효한 경우만 유효 데이터를 만든다.
		if ( (inDate.length() == 14) && (validDate(inDate)) ){
			String date = inDate.substring(0,8);
			String time = inDate.substring(8,14);
			int year = substringDate(date, 0, 4);
			int month = substringDate(date, 4, 6);
			int day = substringDate(date, 6, 8);
			int hour = substringTime(time, 0, 2);
			int minute = substringTime(time, 2, 4);
			int second = substringTime(time, 4, 6);
			// Calendar.set leaves MILLISECOND at the current clock value, so it is cleared: two
			// calendars built from the same string are equal.
			thisCal = Calendar.getInstance();
			thisCal.set(year, month-1, day, hour, minute, second); // 월은 0부터 시작함으로 1을 채감함
			thisCal.set(Calendar.MILLISECOND, 0);
		}
		return thisCal;
	}
	/**
	 * <PRE>
	 * currentTime
	 * 현재 시간을 반환한다. 
	 * </PRE>
	 * @return
	 */
    public static String  currentTime(){
    	Calendar currDate = Calendar.getInstance();
    	SimpleDateFormat dateForm = new SimpleDateFormat( "HHmmss" );
    	return dateForm.format(currDate.getTime());
    }
    /**
     * <PRE>
     * getLastDate
     * 해당년/월의 마지막 날 날자를 구한다. 
     * </PRE>
     * @param year
     * @param month
     * @param day
     * @return
     */
    public static String  getLastDate(String year, String month, String day){
    	String dateStr = null;
    	String lastDay = null;
    	Calendar currDate = Calendar.getInstance();
    	// The day argument only positions the calendar and must fit the month, because the lenient
    	// Calendar rolls an overflow into the next month. The result joins year and month as given
    	// with the unpadded last day: ("2014","02","10") gives "20140228".
    	currDate.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
    	lastDay = Integer.toString(currDate.getActualMaximum(Calendar.DAY_OF_MONTH));
    	dateStr = year+month+lastDay;
    	return dateStr;
    }
    /**
	 * <PRE>
	 * currentDay
	 * 현재 날자를 반환한다. 
	 * </PRE>
	 * @return
	 */
    public static String  currentDay(){
    	Calendar currDate = Calendar.getInstance();
    	SimpleDateFormat dateForm = new SimpleDateFormat( "yyyyMMdd" );
    	return dateForm.format(currDate.getTime());
    }
	/**
	 * <PRE>
	 * currentDate
	 * 현재 날자를 반환한다. 
	 * </PRE>
	 * @return
	 */
    public static String  currentDate(){
    	Calendar currDate = Calendar.getInstance();
    	SimpleDateFormat dateForm = new SimpleDateFormat( DATE_FORMAT_14 );
    	
    	return dateForm.format(currDate.getTime());
    }
    /**
	 * <PRE>
	 * currentLogDate
	 * 현재 log용 날자를 반환한다. 
	 * </PRE>
	 * @return
	 */
    public static String  currentLogDate(){
    	Calendar currDate = Calendar.getInstance();
    	SimpleDateFormat dateForm = new SimpleDateFormat( "[yyyy-MM-dd][HH:mm:ss]" );
    	
    	return dateForm.format(currDate.getTime());
    }
    
    /**
	 * <PRE>
	 * formatDate
	 * 현재 날자를 format형태로 반환한다. 
	 * </PRE>
	 * @return
	 */
    public static String  formatDate(String format){
    	Calendar currDate = Calendar.getInstance();
    	SimpleDateFormat dateForm = new SimpleDateFormat( format );
    	
    	return dateForm.format(currDate.getTime());
    }
	/**
	 * <PRE>
	 * getTargetDate
	 * hour 기준으로 변경된 날자를 반환한다. 
	 * </PRE>
	 * @param term
	 * @return
	 */
	public static String  getTargetDate( int term){
	Calendar currDate = Calendar.getInstance();
	// term is in hours; -24 gives this time yesterday.
	currDate.add(Calendar.HOUR, term);
	SimpleDateFormat dateExt = new SimpleDateFormat( DATE_FORMAT_14 );
	return dateExt.format(currDate.getTime());
	}
	/**
	 * <PRE>
	 * getTargetDateExt
	 * hour 기준으로 변경된 날자를 반환한다. 
	 * </PRE>
	 * @param term
	 * @return
	 */
	public static String  getTargetDateExt( int term){

	Calendar currDate = Calendar.getInstance();
	currDate.add(Calendar.HOUR, term);
	SimpleDateFormat dateExt = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	return dateExt.format(currDate.getTime());
	}
	/**
	 * <PRE>
	 * getTargetDay
	 * hour 기준으로 변경된 날자를 반환한다. 
	 * </PRE>
	 * @param term
	 * @return
	 */
	public static String  getTargetDay( int term){
	Calendar currDate = Calendar.getInstance();
	currDate.add(Calendar.HOUR, term);
	SimpleDateFormat dateForm = new SimpleDateFormat( "yyyyMMdd" );
	return dateForm.format(currDate.getTime());
	}
	/**
	 * <PRE>
	 * parseDate14
	 * 형식의 날자를 문자열로 받아 파싱하여 Date 값을 반환한다.
	 * </PRE>
	 * @param sDay
	 * @return
	 */
	public static Date parseDate14(String sDay){
		Date date = null;
		// Only the length is checked. The default lenient parser rolls out-of-range fields over,
		// so month 13 becomes January of the next year. A ParseException leaves null.
		if ( sDay != null && sDay.length() == 14 ){
			SimpleDateFormat dateForm = new SimpleDateFormat( DATE_FORMAT_14 );
			try {
				date = dateForm.parse(sDay);
			} catch (ParseException e) {
			}
		}
		return date;
	}
	/**
	 * <PRE>
	 * validTimeOut
	 * 두 날자 사이의 시간 간격을 구한다. 
	 * 시간 간격은 분을 단위로 한다.
	 * </PRE>
	 * @param sDay
	 * @return
	 */
	public static int validTimeOut( String sDay ){
		// 100000 minutes is returned when sDay is null, not 14 chars long, or unparsable.
		int interval = 100000;
		Date fromDate = parseDate14(sDay);
		// Formatting now and parsing it back drops milliseconds, so both ends are whole seconds.
		Date toDate = parseDate14(currentDate());
		if ( (fromDate != null) && (toDate != null) ){
			long duration = (toDate.getTime() - fromDate.getTime());
			// Gives whole minutes since sDay, truncated toward zero: 150 s gives 2, and a future
			// sDay gives a negative value.
			interval = (int) (duration / MessageUtil.TIMEOUT_DIVIDE);
		}
		return interval;
	}
	
    /**
     * Keeps only ASCII digits. Null or blank input gives "".
     */
    public static String doNumber(String spell){
		String phoneNumber = "";
		
		if (spell == null) return phoneNumber;
		
		spell = spell.trim();
		int spell_Length = spell.length();
		
		if(spell_Length < 1) return phoneNumber;
		
		for(int i=0;i<spell_Length;i++){
		    char eachChar = spell.charAt(i);
		    if('0' <= eachChar && eachChar <= '9'){
		        phoneNumber = phoneNumber + eachChar;
		    }
		}
        return phoneNumber;
    }
	
	/**
	 * Returns "" when there is no '.' or when '.' is the first char. The fraction is cut to digit
	 * places without rounding: ("12.3456", 2) gives "12.34", and "12." gives "12.0".
	 */
	public static String cutFloatNumber(String srcNum, int digit) {
        String headNum = "";
        String tailNum = "";
        String retNum = "";

        if (srcNum == null || srcNum.trim().equals("")) {
            return retNum;
        }
        srcNum = srcNum.trim();
        
        int index = 0;
        
        index = srcNum.indexOf(".");
       
        if (index > 0) {
            headNum = srcNum.substring(0, index);
            tailNum = srcNum.substring(index + 1, srcNum.length());
            if (tailNum.length() == 0) {
                tailNum = "0";
            }
            if ( tailNum.length() > digit) {
                tailNum = tailNum.substring(0, digit);
            }
            retNum = headNum + "." + tailNum;
        }

        return retNum;
    }
	
	public static boolean CheckPhone(String src) {
        // The length test uses the trimmed string but the prefix test does not, so leading spaces
        // fail. Only the length and the leading '0' are checked, not the digits.
        if (src == null || src.trim().length() < 10) {
            return false;
        }
        
        if(!src.startsWith("0")) {
        	return false;
        }
        return true;
        
    }
	/**
	 * Delegates to StringUtil.trim(Object), so null gives "".
	 */
	public static String trim(String obj){
		return StringUtil.trim(obj);
	}
	
	/**
	 * <PRE>
	 * 메인 실행 함수
	 * </PRE>
	 * @param args
	 */
	public static void main(String[] args){
		System.out.println(MessageUtil.isBeforeDate("20131206121212","20131207121212"));
		System.out.println("하루전 : " + MessageUtil.getTargetDay(-24));
		System.out.println(MessageUtil.currentLogDate());
		System.out.println("validTimeOut() : " + MessageUtil.validTimeOut("20141209154558"));
	}
}
