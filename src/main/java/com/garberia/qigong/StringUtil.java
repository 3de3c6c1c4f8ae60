/*
 * Formats a count of seconds as zero-padded minutes and seconds, e.g. 125 becomes 02:05.
 */
package com.garberia.qigong;

public class StringUtil {
	/**
	 * @param second
	 * @return mm:ss
	 */
	public static String timeToString(int second){
		// Negative input yields 00:00.
		if(second<0)return "00:00";
		StringBuffer sb=new StringBuffer();
		long minutes=second/60;
		sb.append(minutes<10?"0"+minutes:minutes);
		sb.append(":");
		long seconds=second%60;
		sb.append(seconds<10?"0"+seconds:seconds);
		return sb.toString();
	}
}
