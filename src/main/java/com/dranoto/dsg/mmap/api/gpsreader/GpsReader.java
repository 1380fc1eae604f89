/*
 * Reads GPS data from a media file through native calls. init passes the path and a start and end
 * time, and returns a SummaryInfo it handed to native code. getMapPoints, getGpsInfoAt and
 * getGpsInfoBetween then query points and records, and close ends the session. getCreationTime is
 * static and turns the native numeric timestamp into a UTC Date.
 */
package com.dranoto.dsg.mmap.api.gpsreader;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GpsReader {

	private static final String TAG = GpsReader.class.getCanonicalName();

	static {
		System.loadLibrary("mmap_jni");
	}

	public SummaryInfo init(String strInputPath, long nStartTime, long nEndTime) { 
		SummaryInfo summaryInfo = new SummaryInfo();
		// The int status is dropped. The caller receives the same SummaryInfo instance that was
		// passed in, holding whatever native code wrote into it.
		nativeInit(strInputPath, summaryInfo, nStartTime,
				nEndTime);
		return summaryInfo;
	}

	public MapPoint[] getMapPoints() {
		MapPoint[] mapPoints = nativeGetMapPoints();
		return mapPoints;
	}

	public GpsInfo getGpsInfoAt(double inputTime) {
		GpsInfo gpsInfo = new GpsInfo();
		// The query time reaches native code inside the GpsInfo object itself, and that object is
		// returned.
		gpsInfo.inputTime = inputTime;
		nativeGetGpsInfoAt(gpsInfo);
		return gpsInfo;
	}

	public GpsInfo[] getGpsInfoBetween(double inputTime1,
			double inputTime2) {
		GpsInfo[] gpsInfos = nativeGetGpsInfoBetween(inputTime1,
				inputTime2);
		return gpsInfos;
	}
	
	public static Date getCreationTime(String strInputPath)
	{
		// native value is encoded as yyyyMMddHHmmss
		String strCreationTime = String.format("%014.0f", nativeGetCreationTime(strInputPath));
		
		// The "%014.0f" format above drops the fraction and left-pads the number with zeros to 14
		// digits, e.g. 12345.0 becomes 00000000012345. The fixed substrings below rely on that
		// width. The Calendar starts at the current instant in GMT, and each field is then
		// overwritten.
		Calendar calendar = Calendar.getInstance(TimeZone
				.getTimeZone("GMT+00:00"));
		calendar.set(Calendar.YEAR,
				Integer.valueOf(strCreationTime.substring(0, 4)));
		calendar.set(Calendar.MONTH,
				Integer.valueOf(strCreationTime.substring(4, 6)) - 1);
		calendar.set(Calendar.DAY_OF_MONTH,
				Integer.valueOf(strCreationTime.substring(6, 8)));
		calendar.set(Calendar.HOUR_OF_DAY,
				Integer.valueOf(strCreationTime.substring(8, 10)));
		calendar.set(Calendar.MINUTE,
				Integer.valueOf(strCreationTime.substring(10, 12)));
		calendar.set(Calendar.SECOND,
				Integer.valueOf(strCreationTime.substring(12, 14)));
		// Zeroing milliseconds removes the leftover fraction of the current instant, and a zero
		// zone offset keeps the fields read as UTC.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.ZONE_OFFSET, 0);
		return calendar.getTime();
	}

	public void close() {
		nativeClose();
	}

	private native int nativeInit(String strInputPath,
			SummaryInfo summaryInfo, long nStartTime, long nEndTime);

	private native MapPoint[] nativeGetMapPoints();

	private native int nativeGetGpsInfoAt(GpsInfo gpsInfo);

	private native GpsInfo[] nativeGetGpsInfoBetween(double nStartTime,
			double nEndTime);
	
	private static native double nativeGetCreationTime(String strInputPath);

	private native int nativeClose();

}
