package com.mirator.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	public static byte[] read( InputStream in, int size ) throws IOException {
		byte[] buffer = new byte[size];
		// at end of stream only the bytes read are returned
		int iRead = StreamUtil.read(in, buffer);
		return iRead < size ? java.util.Arrays.copyOf(buffer, iRead) : buffer;
	}

	/**
	 * Reads one byte per call until the buffer is full or the stream ends, and returns the number
	 * of bytes read.
	 */
	public static int read( InputStream in, byte[] buffer ) throws IOException {
		int size = buffer.length;
		int i = 0;
		for ( i = 0; i < size; i++ ){
			if ( in.read(buffer, i, 1) < 0 ) break;
		}
		return i;
	}

	public static boolean readable( InputStream in, int size ) throws IOException {
		if ( size > 0 ){
			// available() counts only the bytes readable without blocking.
			if ( in.available() >= size ){
				return true;
			}
			else{
				return false;
			}
		}
		else return false;
	}

	public static void write( OutputStream out, byte[] buffer ) throws IOException {
		out.write(buffer);
	}

	public static void flush( OutputStream out ) throws IOException {
		out.flush();
	}

	public static void WriteStream2File( InputStream in, String sFileName, int iSize )
			throws IOException {
		WriteStream2File(in, new File(sFileName), iSize);
	}

	/**
	 * <PRE>
	 * WriteStream2File
	 * 스트림 을 파일에 쓰기
	 * </PRE>
	 * @param in
	 * @param file
	 * @param iSize
	 * @throws IOException
	 */
	public static void WriteStream2File( InputStream in, File file, int iSize ) throws IOException {
		// Passing false truncates any existing file.
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false))) {
			byte[] buffer = new byte[1024];
			int iRead = 0;
			int iRemainSize = iSize; // 남아 있는 사이즈

			while (iRemainSize > 0) {
				// 한번에 쓸 수 있는 사이지보다 남아 있는 사이즈가 작으면
				if (iRemainSize < buffer.length) {
					// Shrinking the last chunk makes the writes total exactly iSize bytes.
					buffer = new byte[iRemainSize];
				}
				iRead = StreamUtil.read(in, buffer);
				out.write(buffer, 0, iRead);
				out.flush();
				iRemainSize = iRemainSize - iRead;
				// the stream ended before iSize bytes
				if (iRead < buffer.length) throw new EOFException(iRemainSize + " of " + iSize + " bytes missing");
			}
		}
	}
	
	public static void WriteFile2Stream( OutputStream out, String sFileName)
			throws IOException {
		WriteFile2Stream(out, new File(sFileName));
	}
	public static void WriteFile2Stream( OutputStream out, File file) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			StreamUtil.StreamCopy(in, out);
		}
	}
	/**
	 * <PRE>
	 * StreamCopy
	 * 스트림 을 다른스트림에 복사;
	 * </PRE>
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void StreamCopy(InputStream in, OutputStream out)
			throws IOException {
		StreamCopy(in, out, -1);
	}
	/**
	 * <PRE>
	 * StreamCopy
	 * 스트림 을 다른스트림에 복사;
	 * </PRE>
	 * @param in
	 * @param out
	 * @param size
	 * @throws IOException
	 */
	public static void StreamCopy(InputStream in, OutputStream out, int size)
			throws IOException {
		byte[] buffer = new byte[1024];
		int iRead = 0;
		while (true) {
			iRead = in.read(buffer);
			
			if(iRead <= -1) break;
			
			out.write(buffer, 0, iRead);
			out.flush();
		}
	}
}
