/*
 * Measures elapsed wall-clock milliseconds since construction or the last reset call.
 */
package com.mirator.util;

public class ExcuteTimer {
	long sTime = 0;

	public ExcuteTimer() {
		sTime = System.currentTimeMillis();
	}

	public void reset() {
		sTime = System.currentTimeMillis();
	}

	public long getExcutedTime() {
		return System.currentTimeMillis() - sTime;
	}

}
