package com.mirator.util;

import java.nio.ByteBuffer;

public class ByteUtil {
	public static final int BYTE_SIZE = 128;

	/**
	 * Convert a byte Array to hex.
	 * 
	 * @param src
	 *            byte Array
	 * @param isLine
	 *            whether to break the line every 16 bytes
	 * @return String
	 */
	public static String byteToHex(byte[] src, boolean isLine) {
		String hex = "";
		hex = "";

		// Two lowercase hex digits and a space per byte, e.g. {0x0A, 0xFF} gives "0a ff ". A line
		// break follows every 16th byte, but only when the array is longer than 16.
		for (int i = 0, j = 1; i < src.length; i++, j++) {
			hex += (pad0(Integer.toHexString(src[i] & 0xFF), 2) + " ");
			
			if (isLine && src.length > 16 && j % 16 == 0)
				hex += "\r\n";
		}
		
		return hex;
	}

	/**
	 * Convert a byte Array to hex.
	 * 
	 * @param src
	 *            byte Array
	 * @return String
	 */
	public static String byteToHex(byte[] src) {
		String hex = "";

		for (int i = 0, j = 1; i < src.length; i++, j++) {
			hex += (pad0(Integer.toHexString(src[i] & 0xFF), 2) + " ");
			if (src.length > 16 && j % 16 == 0)	hex += "\r\n";
		}
		
		return hex;
	}

	/**
	 * Convert a byte Array to hex String with position.
	 * @param src
	 *            byte Array
	 * @param srcPos
	 *            index
	 * @param length
	 * 			  length
	 * @return String
	 */
	public static String byteToHex(byte[] src, int srcPos, int length) {
		String hex = "";
		hex = "\r\n";

		// Output starts with a line break. The break rule tests the whole array's length, not
		// length.
		for (int i = srcPos, j = 1; i < srcPos + length; i++, j++) {
			hex += (pad0(Integer.toHexString(src[i] & 0xFF), 2) + " ");
			if (src.length > 16 && j % 16 == 0) hex += "\r\n";
		}
		
		return hex;
	}

	/**
	 * Convert a int to HEX String.
	 * 
	 * @param src
	 *            the source integer
	 * @return String
	 */
	public static String intToHex(int src) {
		String hex = "0x";
		byte[] bSrc;

		// Big-endian, always 8 digits, e.g. 255 gives "0x000000ff".
		bSrc = intToByte(src);
		for (int i = 0, j = 1; i < bSrc.length; i++, j++) {
			hex += pad0(Integer.toHexString(bSrc[i] & 0xFF), 2);
		}

		return hex;
	}

	/**
	 * Convert an short to a byte Array.
	 * 
	 * @param s
	 *            the source s.
	 * 
	 * @return the destination byte Array.
	 */
	public static byte[] shortToByte(short s) {
		byte[] dest = new byte[2];

		// All the xxxToByte and setXxx methods write big-endian, most significant byte first.
		dest[1] = (byte) (s & 0xFF);
		dest[0] = (byte) ((s >>> 8) & 0xFF);

		return dest;
	}

	/**
	 * Convert an int to an array of bytes.
	 * 
	 * @param i
	 *            the source integer.
	 * 
	 * @return the destination byte array.
	 */
	public static byte[] intToByte(int i) {
		byte[] dest = new byte[4];

		dest[3] = (byte) (i & 0xFF);
		dest[2] = (byte) ((i >>> 8) & 0xFF);
		dest[1] = (byte) ((i >>> 16) & 0xFF);
		dest[0] = (byte) ((i >>> 24) & 0xFF);

		return dest;
	}

	/**
	 * Convert an long to an array of bytes.
	 * 
	 * @param l
	 *            the source long.
	 * 
	 * @return the destination byte array.
	 */
	public static byte[] longToByte(long l) {
		byte[] dest = new byte[8];

		dest[7] = (byte) (l & 0xFF);
		dest[6] = (byte) ((l >>> 8) & 0xFF);
		dest[5] = (byte) ((l >>> 16) & 0xFF);
		dest[4] = (byte) ((l >>> 24) & 0xFF);
		dest[3] = (byte) ((l >>> 32) & 0xFF);
		dest[2] = (byte) ((l >>> 40) & 0xFF);
		dest[1] = (byte) ((l >>> 48) & 0xFF);
		dest[0] = (byte) ((l >>> 56) & 0xFF);

		return dest;
	}

	/**
	 * Convert an float to an array of bytes.
	 * 
	 * @param f
	 *            the source float.
	 * 
	 * @return the destination byte array.
	 */
	public static byte[] floatToByte(float f) {
		byte[] dest = new byte[4];
		return setFloat(dest, 0, f);
	}

	/**
	 * Convert an double to an array of bytes.
	 * 
	 * @param d
	 *            the source double.
	 * 
	 * @return the destination byte array.
	 */
	public static byte[] doubleToByte(double d) {
		byte[] dest = new byte[8];
		return setDouble(dest, 0, d);
	}

	/**
	 * Read a byte from an array at an offset.
	 * 
	 * @param src
	 *            the source array.
	 * @param offset
	 *            the offset at which the byte is located.
	 * 
	 * @return the read byte.
	 */
	public static byte getByte(byte[] src, int offset) {
		return src[offset];
	}

	/**
	 * Get the bytes of a string in the default charset.
	 * 
	 * @param data
	 *            the source string.
	 * 
	 * @return the bytes of the string.
	 */
	public static byte[] getBytes(String data) {
		byte[] b = null;
		
		b =data.getBytes();
		
		return b;
	}
	/**
	 * Get a sub array from a byte array.
	 * 
	 * @param src
	 *            the source array.
	 * @param offset
	 *            the offset at which the Array is located.
	 * @param length
	 *            the length of the Array.
	 * 
	 * @return the read sub Array.
	 */
	public static byte[] getBytes(byte[] src, int offset, int length) {
		byte[] dest = new byte[length];

		System.arraycopy(src, offset, dest, 0, length);

		return dest;
	}

	/**
	 * Read a short from an byte array at an offset.
	 * 
	 * @param src
	 *            the source array.
	 * @param offset
	 *            the offset at which the short is located.
	 * 
	 * @return the read short.
	 */
	public static short getShort(byte[] src, int offset) {
		// The & 0xFF keeps a negative byte from sign-extending over the higher bits.
		return (short) (((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF));
	}

	/**
	 * Read an int from a byte array at an offset.
	 * 
	 * @param src
	 *            the source array.
	 * @param offset
	 *            the offset at which the integer is located.
	 * 
	 * @return the read integer.
	 */
	public static int getInt(byte[] src, int offset) {
		return ((src[offset] & 0xFF) << 24)
				| ((src[offset + 1] & 0xFF) << 16)
				| ((src[offset + 2] & 0xFF) << 8)
				| (src[offset + 3] & 0xFF);
	}

	/**
	 * Read a long from a byte array at an offset.
	 * 
	 * @param src
	 *            the source array.
	 * @param offset
	 *            the offset at which the long is located.
	 * 
	 * @return the read long.
	 */
	public static long getLong(byte[] src, int offset) {
		// The low half is masked to 32 bits so its sign does not fill the high half, e.g. bytes
		// 00..00 FF FF FF FF read as 4294967295, not -1.
		return (((long) getInt(src, offset) << 32) | (getInt(src, offset + 4) & 0xFFFFFFFFL));
	}

	/**
	 * Read a float from a byte array at an offset.
	 * 
	 * @param src
	 *            the source array.
	 * @param offset
	 *            the offset at which the float is located.
	 * 
	 * @return the read float.
	 */
	public static float getfloat(byte[] src, int offset) {
		return (Float.intBitsToFloat(getInt(src, offset)));
	}

	/**
	 * Read a double from a byte array at an offset.
	 * 
	 * @param src
	 *            the source array.
	 * @param offset
	 *            the offset at which the double is located.
	 * 
	 * @return the read double.
	 */
	public static double getdouble(byte[] src, int offset) {
		return (Double.longBitsToDouble(getLong(src, offset)));
	}

	/**
	 * Set a byte in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the byte is located.
	 * @param b
	 *            the byte to be set in the array.
	 * 
	 * @return the array after the byte was set.
	 */
	public static byte[] setByte(byte[] dest, int offset, byte b) {
		dest[offset] = b;

		return dest;
	}

	/**
	 * Set the bytes of a string in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the string is located.
	 * @param s
	 *            the string to be set in the array.
	 */
	public static void setBytes(byte[] dest, int offset, String s) {
		// Uses the platform default charset, so the byte count can differ from s.length().
		setBytes(dest, offset, s.getBytes());
	}	
	/**
	 * Set an array in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the array is located.
	 * @param src
	 *            the array to be set in the array.
	 * 
	 * @return the array after the byte was set.
	 */
	public static byte[] setBytes(byte[] dest, int offset, byte[] src) {
		// Throws when src does not fit at offset; dest is returned, not copied.
		System.arraycopy(src, 0, dest, offset, src.length);
		
		return dest;
	}

	public static byte[] setBytes(byte[] dest, int offset, byte[] src, int len) {
		System.arraycopy(src, 0, dest, offset, len);
		
		return dest;
	}

	/**
	 * Set a short in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the short is located.
	 * @param s
	 *            the short to be set in the array.
	 * 
	 * @return the array after the short was set.
	 */
	public static byte[] setShort(byte[] dest, int offset, short s) {
		dest[offset] = (byte) ((s >>> 8) & 0xFF);
		dest[offset + 1] = (byte) (s & 0xFF);

		return dest;
	}

	/**
	 * Set an int in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the int is located.
	 * @param i
	 *            the int to be set in the array.
	 * 
	 * @return the array after the int was set.
	 */
	public static byte[] setInt(byte[] dest, int offset, int i) {
		dest[offset] = (byte) ((i >>> 24) & 0xFF);
		dest[offset + 1] = (byte) ((i >>> 16) & 0xFF);
		dest[offset + 2] = (byte) ((i >>> 8) & 0xFF);
		dest[offset + 3] = (byte) (i & 0xFF);

		return dest;
	}

	/**
	 * Set an long in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the long is located.
	 * @param l
	 *            the long to be set in the array.
	 * 
	 * @return the array after the long was set.
	 */
	public static byte[] setLong(byte[] dest, int offset, long l) {
		setInt(dest, offset, (int) (l >>> 32));
		setInt(dest, offset + 4, (int) (l & 0xFFFFFFFFL));

		return dest;
	}

	/**
	 * Set an float in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the float is located.
	 * @param f
	 *            the float to be set in the array.
	 * 
	 * @return the array after the float was set.
	 */
	public static byte[] setFloat(byte[] dest, int offset, float f) {
		return (setInt(dest, offset, Float.floatToIntBits(f)));
	}

	/**
	 * Set an double in an array at an offset.
	 * 
	 * @param dest
	 *            the destination array.
	 * @param offset
	 *            the offset at which the double is located.
	 * @param d
	 *            the double to be set in the array.
	 * 
	 * @return the array after the double was set.
	 */
	public static byte[] setDouble(byte[] dest, int offset, double d) {
		return (setLong(dest, offset, Double.doubleToLongBits(d)));
	}

    /**
     * @param b the byte array
     * @param s the string
     * @return true, if the byte array is identical to the String 
     * when evaluated byte by byte.
     */
    public static boolean isEquals(byte[] b, String s) {
        // Two nulls compare unequal.
        if (b==null || s==null) return false;
        int slen=s.length();
        if (b.length!=slen) return false;
        for (int i=slen; i-- > 0;) {
            // Compares each signed byte with the char code. A byte at or above 0x80 is negative
            // and never matches any char.
            if (b[i]!=s.charAt(i)) return false;
        }
        return true;
    }
    
    public static boolean isEquals(byte[] a, byte[] b) {
        if (a==null || b==null) return false;
        if (a.length!=b.length) return false;
        for (int i=a.length; i-- > 0;) {
            if (a[i]!=b[i]) return false;
        }
        return true;
    }

	/**
	 * Reads base-128 digits, most significant first, e.g. {1, 2} gives 1*128 + 2 = 130. Bytes are
	 * signed, so one above 127 subtracts. An empty array throws, and more than four digits can
	 * overflow int.
	 */
	public static int hexToInt(byte[] b)
	{
		int sum = 0;
		int len = 0;
		int pos = 0;

		if(b != null)
		{
			len = b.length;

			for(int i=len-1; i>0; i--)
			{
				sum += power(BYTE_SIZE, i)*(b[pos]);
				pos ++;
			}
			sum = sum + b[pos];
		}

		return sum;
	}
	public static int hexToInt(byte[] b, int start, int len)
	{
		int sum = 0;
		int pos = start;

		if(b != null)
		{
			// Reads len digits from start. A len of 0 or 1 still reads b[start].
			for(int i=len-1; i>0; i--)
			{
				sum += power(BYTE_SIZE, i)*(b[pos]);
				pos ++;
			}
			
			sum = sum + b[pos];
		}

		return sum;
	}
	
	/**
	 * Inverse of hexToInt, e.g. intToHex(130, 2) gives {1, 2}. If num is at least 128^digit, the
	 * first digit exceeds 127 and wraps in the byte cast. A digit of 0 throws.
	 */
	public static byte[] intToHex(int num, int digit)
	{
		
		
		byte b[] = new byte[digit];
		int[] intArr = null;
		
		intArr = makeFunction(num, digit, BYTE_SIZE);
		
		for ( int i=0; i < digit; i++) {
			b[i] = (byte)intArr[i];
		}
		return b;
	}
	private static int[] makeFunction(int num, int digit, int base)
	{
		int[] fun = new int[digit];
		int i, quotient, restNum = num;
		int pos = 0;

		for(i=digit-1; i > 0; i--)
		{
			quotient = restNum / power(base, i);
			fun[pos++] = quotient;

			restNum = restNum - quotient*power(base, i);
		}
		fun[pos++] = restNum;

		return fun;
	}
	/**
	 * Returns 0, not 1, for count below 1. The callers here only pass count of 1 or more.
	 */
	private static int power(int num, int count)
	{
		int i, sum = 0;

		sum = (count >= 1)?num:0;
		for(i=1; i<count; i++) sum = sum * num;

		return sum; 
	}
	
	/**
	 * Unlike isEquals, this throws on a null array.
	 */
	public static boolean arrayComp(byte[] src, byte[] obj)
	{
		boolean ret;
		if( src.length == obj.length) {
			ret = true; 
		}else {
			ret = false;
			return ret;
		}
		
		for( int i=0; i < src.length; i++) {
			if( src[i] != obj[i] ) {  
				ret = false;
				return ret;
			}
		}
		
		
		return ret;
	}
	public static String pad0(String str, int size)
	{
		// Throws NegativeArraySizeException when str is already longer than size.
		char[] zeros = new char[size - str.length()];
		for(int i = 0; i < zeros.length; i++)
			zeros[i] = '0';
		return new String(zeros) + str;
	}
	public static byte[] convertCharArrayToByteArray(char[] ca) {
		// ByteBuffer defaults to big-endian, so each char becomes its high byte then its low byte.
		byte[] ba = new byte[ca.length * 2]; // char is primitve type of 2 bytes
		ByteBuffer.wrap(ba).asCharBuffer().put(ca); // Wrap the array and ask for
													// its CharBuffer
		return ba;
	}

	public static char[] convertByteArrayToCharArray(byte[] ba) {
		// An odd trailing byte is dropped.
		char[] ca = new char[ba.length / 2];
		ByteBuffer.wrap(ba).asCharBuffer().get(ca); // Wrap the array and ask for
													// its CharBuffer
		return ca;
	}
	
	public static byte[] setNull(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] = 0x00;
		}
		return b;
	}

	/**
	 * 
	 * @param value 4byte array, big endian
	 * @return int
	 */
	public static int toInt(byte[] value) {
		int ret;
		// The masks strip the sign extension from the int casts. Reading {0x80, 0, 0, 1} gives
		// -2147483647.
		ret = (0x000000ff & (int) value[3])
				| (0x0000ff00 & ((int) value[2] << 8))
				| (0x00ff0000 & ((int) value[1] << 16))
				| (0xff000000 & ((int) value[0] << 24));

		return ret;
	}

	/**
	 * 
	 * @param value
	 *            interger value
	 * @return byte[] 4byte array, big endian
	 */
	public static byte[] toBytes(int value) {
		byte[] ret = new byte[4];
		ret[3] = (byte) (value & 0x000000ff);
		ret[2] = (byte) ((value >> 8) & 0x000000ff);
		ret[1] = (byte) ((value >> 16) & 0x000000ff);
		ret[0] = (byte) ((value >> 24) & 0x000000ff);

		return ret;
	}

	/**
	 * 
	 * @param value 4byte array, little endian
	 * @return int
	 */
	public static int toInt2(byte[] value) {
		int ret;
		// Same as toInt with the byte order reversed: value[0] is the least significant.
		ret = (0x000000ff & (int) value[0])
				| (0x0000ff00 & ((int) value[1] << 8))
				| (0x00ff0000 & ((int) value[2] << 16))
				| (0xff000000 & ((int) value[3] << 24));

		return ret;
	}
	
	/**
	 * 
	 * @param value
	 *            interger value
	 * @return byte[] 4byte array, little endian
	 */
	public static byte[] toBytes2(int value) {
		byte[] ret = new byte[4];
		ret[0] = (byte) (value & 0x000000ff);
		ret[1] = (byte) ((value >> 8) & 0x000000ff);
		ret[2] = (byte) ((value >> 16) & 0x000000ff);
		ret[3] = (byte) ((value >> 24) & 0x000000ff);

		return ret;
	}	
	
	/**
	 * set all space. 
	 * @param data byte[]
	 * @return byte[]
	 */
	public static byte[] setSpaceAll(byte[] data) {
		// The fill methods below change data in place and return the same array.
		return setAll(data, (byte)0x20);
	}
	
	/**
	 * set all byte. 
	 * @param data byte[]
	 * @param bt byte 
	 * @return byte[]
	 */
	public static byte[] setAll(byte[] data, byte bt) {
		int len = data.length;
		for (int i = 0; i < len; i++) {
			data[i] = bt;
		}
		return data;
	}
	
	/**
	 * replace all byte. 
	 * @param data byte[]
	 * @param from byte src byte
	 * @param to byte desc byte
	 * @return byte[]
	 */
	public static byte[] replaceAll(byte[] data, byte from, byte to) {
		int len = data.length;
		for (int i = 0; i < len; i++) {
			if (data[i] == from) data[i] = to;
		}
		return data;
	}
}
