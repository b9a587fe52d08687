package com.mirator.util;

import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * <PRE>
 * 문자열 관련 유틸리티
 * 
 * </PRE>
 */
public class StringUtil {

	/**
	 * Evaluated once at class load. A writer over System.out reports the platform default encoding
	 * name.
	 */
	public final static String SystemEncoding = StringUtil.getSystemEncoding();

	/**
	 * <PRE>
	 * getSystemEncoding
	 *   현재 시스템의 디폴트 캐릭터셋 을 반환 한다.
	 * </PRE>
	 * @return
	 */
	static public String getSystemEncoding(){
		return new OutputStreamWriter(System.out).getEncoding();
	}
	/**
	 * <PRE>
	 * trim
	 *   문자열의 선/후행 공백을 제거한다. null 값의 경우 빈문자열("")로 치환 후 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String trim(byte[] obj){
		if (obj == null || obj.length == 0) {
			return "";
		}
		else {
			// new String(byte[]) decodes with the platform default charset.
			return new String(obj).trim();
		}
		
	}
	/**
	 * <PRE>
	 * trim
	 * 	문자열의 선/후행 공백을 제거한다. null 값의 경우 빈문자열("")로 치환 후 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String trim(Object obj){
		return trim(obj, "");
	}
	/**
	 * <PRE>
	 * trim
	 *   문자열의 선/후행 공백을 제거한다. null 값의 경우 대체문자열로 치환 후 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @param dflt
	 * @return
	 */
	static public String trim(Object obj, String dflt){
		if ( obj == null) {
			return dflt;
		}
		// A non-String obj throws ClassCastException.
		return ((String)obj).trim();
	}
	/**
	 * <PRE>
	 * ltrim
	 *   문자열의 선행 공백을 제거한다. 
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String ltrim(byte[] obj){
		return ltrim(new String(obj));
	}
	/**
	 * <PRE>
	 * ltrim
	 *   문자열의 선행 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String ltrim(String obj){
		return ltrim(obj.toCharArray());
	}
	/**
	 * <PRE>
	 * ltrim
	 *   문자열의 선행 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String ltrim(char[] obj){
		int len = obj.length;
		int idx = 0;

		// Any char up to ' ' counts as blank, the same rule String.trim uses.
		while ((idx < len) && (obj[idx] <= ' ')) {
			idx++;
		}

		return new String(obj, idx, len - idx);
	}
	/**
	 * <PRE>
	 * rtrim
	 *   문자열의 후행 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String rtrim(byte[] obj){
		return rtrim(new String(obj));
	}
	/**
	 * <PRE>
	 * rtrim
	 *   문자열의 후행 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String rtrim(String obj){
		return rtrim(obj.toCharArray());
	}
	/**
	 * <PRE>
	 * rtrim
	 *   문자열의 후행 공백을 제거한다.
	 * </PRE>
	 * @param obj
	 * @return
	 */
	static public String rtrim(char[] obj){
		int len = obj.length;
		int idx = len - 1;

		while ((idx >= 0) && (obj[idx] <= ' ')) {
			idx--;
		}
		// An all-blank input leaves idx at -1 and yields "".
		return new String(obj, 0, idx + 1);
	}
	/**
	 * <PRE>
	 * replaceAll
	 *   문자열중 원하는 문자열을 변경하고자 할 경우 사용한다.
	 * </PRE>
	 * @param src 전체 문자열
	 * @param from 변환전 문자열
	 * @param to 변환후 문자열
	 * @return
	 */
	static public String replaceAll(String src, String from, String to){
		StringBuilder sbuf = new StringBuilder();
        int idx = 0;
        // from must not be empty. With length 0, stx never advances past the match and the loop
        // does not end.
        int len = from.length();
        int stx = 0;

        // Matching is literal, unlike String.replaceAll, so regex characters in from need no
        // escaping.
        while ((idx = src.indexOf(from, stx)) > -1) {
            sbuf.append(src.substring(stx, idx));
            sbuf.append(to);
            stx = idx + len;
        }

        sbuf.append(src.substring(stx));

        return sbuf.toString();
	}
	/**
	 * <PRE>
	 * split
		문자열에서 구분문자로 문자열을 분리한다.
	 * <PRE>
	 * @param sSrc 원본 문자열
	 * @param sDelim 구분문자열
	 * @return
	 */
	static public String[] split(String sSrc, String sDelim){
		ArrayList aList = new ArrayList();
		int idx = 0;
        int len = sDelim.length();
        int stx = 0;

        // Empty fields are kept, including a trailing one: ("a,,b,", ",") gives "a", "", "b", "".
        while ((idx = sSrc.indexOf(sDelim, stx)) > -1) {
        	String sTmp =sSrc.substring(stx, idx);
            aList.add(sTmp);
            stx = idx + len;
        }
        
        if(stx <= sSrc.length()){
        	aList.add(sSrc.substring(stx));
        }
        String[] sRet = new String[aList.size()];
        for(int i=0;i<aList.size();i++){
        	sRet[i] = (String)aList.get(i);
        }
        return sRet;
	}
	
	/**
	 * <PRE>
	 *   idx 위치부터 byte 기준 length 길이까지 문자열을 자른다. <br>
	 *   즉, 한글은 byte-bite 환경에서 2byte이나 내부 logic 상에서는 1바이트 길이 이다.
	 * </PRE>
	 * @param obj
	 * @param idx
	 * @param length
	 * @return
	 */
	static public String substring(String obj, int idx, int length){
		if( obj.getBytes().length <= idx) {
			return "";
		}

		// A string whose total byte length fits in length is returned whole from idx.
		if( obj.getBytes().length <= length) {
			return obj.substring(idx);
		}

		// Byte counts use the default charset, so the cut depends on it. ("ab가나", 0, 4) gives "ab"
		// under UTF-8, where 가 is 3 bytes, but "ab가" where Korean takes 2 bytes.
		int totallen = 0;
		int i = idx;
		for(i = idx; i < obj.length(); i++) {
			totallen += obj.substring(i, i+1).getBytes().length;
			if( length < totallen) break;
		}

		return obj.substring(idx, i);

	}
	/**
	 * <PRE>
	 *  Input 문자열을 Byte 단위로 앞에서 부터 정해진 문자열 까지 자른다.
	 *   즉, 전화번호 등 substring(input문자열, 10) 이면 Input문자열의 0 번째 index(즉 첫번째)에서 부터 10개까지를 부모열로 추출한다.
	 *   자세한 내용은  substring(String obj, int idx, int length) 내용 참조
	 * </PRE>
	 * @param obj
	 * @param length
	 * @return
	 */
	static public String substring(String obj, int length){
		return substring(obj, 0, length);
	}
	/**
	 * <PRE>
	 *  String에서 number가 아닌 모든 것을 제외시킴 <br>
	 *  ex) String src = "+X(32.A.1.BtsAlarmRandomTimeGab.1,2,3표표표)"<br>
	 *        => result = "3211123"
	 * </PRE>
	 * @param src
	 * @return
	 */
	public static String numFilter(String src){
		// The regex removes everything except ASCII digits.
		return src.replaceAll("[^0-9]", "");
	}
	/**
	 * <PRE>
	 * toNumberFormat
	 *   숫자형 문자를 별도의 포멧 형식에 맞추어 반환 한다.
	 * </PRE>
	 * @param obj obj으로 받은 객체를 format형식으로 변경
	 * @param fmt
	 * @return
	 */
	public static String toNumberFormat(Object obj,String fmt){
		
		DecimalFormat df = new DecimalFormat(fmt);
		
		// DecimalFormat.format needs a Number; other objects throw IllegalArgumentException.
		return df.format(obj);
	}
	/**
	 * <PRE>
	 * pad0
	 *   해당 문자열이 size 길이 미만인 경우 size길이까지 0을 앞에 채운다. ex) pad0("abc",10) -> 0000000abc
	 * </PRE>
	 * @param str
	 * @param size
	 * @return
	 */
	public static String pad0(String str, int size) {
		// size must be at least str.length(), otherwise the array size is negative and this
		// throws. Equal sizes return str unchanged.
		char[] zeros = new char[size - str.length()];
		for (int i = 0; i < zeros.length; i++) {
			zeros[i] = '0';
		}
		return ((new String(zeros)) + str);
	}
}
