package com.mirator.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One file per day: prefix + "_yyyyMMdd" + ".log". A null prefix writes to the console.
 */
public class LogUtil {
	private static final String sTimeFormat = "[HH:mm:ss.SSS] ";
	private static final String sDateFormat = "_yyyyMMdd";
	private static final String sFileExt    = ".log";

	private String sLogFile;
	private PrintWriter out;
	// out writes to System.out, which close() leaves open
	private boolean bConsole;
	private String sDate;
	
	

	/**
	 * Constructor for LogUtil.
	 * 
	 * @param sLogFile
	 *            log file path prefix; the date (${sDateFormat}) and ${sFileExt} are appended,
	 *            null logs to the console
	 */
	public LogUtil(String sLogFile) {
		this.sLogFile = sLogFile;

		if (sLogFile != null){
			FileUtil.mkdirs(sLogFile, true);
		}
	}

	private void open() {
		// Falls back to System.out if the day's file cannot be opened.
		close();
		if (sLogFile != null) {
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(sLogFile + sDate + sFileExt, true)),
					true);
			} catch (Exception e) {
				out = null;
			}
		}
		bConsole = (out == null);
		if (out == null)
			out = new PrintWriter(System.out, true);
	}

	public void close() {
		// Never closes System.out, whether logging to the console or falling back to it.
		if (out != null && !bConsole)
			try {
				out.close();
				out = null;
			} catch (Exception e) {}
	}

	/**
	 * @param sFile
	 *            log file path prefix
	 * @param oLog
	 *            log message or exception
	 */
	public static void log(String sFile, Object oLog) {
		// Opens, appends and closes the file for every message.
		LogUtil	logger = new LogUtil(sFile);
				logger.log(oLog);
				logger.close();
	}

	/**
	 * Writen log data into a log file.
	 * 
	 * @param oLog
	 *            log message or exception
	 */
	public synchronized void log(Object oLog) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		Date date = new Date();

		sdf.applyPattern(sDateFormat);
		String sDates = sdf.format(date);

		sdf.applyPattern(sTimeFormat);
		String sTime = sdf.format(date);

		try {
			// The writer is opened on the first call and reopened when the date changes.
			if (!sDates.equals(sDate)) {
				sDate = sDates;
				open();
			}

			if (oLog instanceof Exception) {
				out.print(sTime);
				((Exception) oLog).printStackTrace(out);

				// On the console the trace also goes to standard error.
				if (sLogFile == null)
					((Exception) oLog).printStackTrace();
			} else {
				out.println(sTime + oLog);
			}
			out.flush();
		} catch (Exception e) {
			// Any write failure closes the writer, and the message is lost.
			close();
		}
	}
}
