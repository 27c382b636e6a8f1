package net.nordedex;

import android.util.Log;

import java.util.Calendar;

/**
 * A wrapper around android.util.Log that tags debug messages by {@link LOG_TYPE}
 * and splits messages longer than 4000 characters into several log lines.
 * <p>For example:</p>
 * <code>{@code
    * DLog.d(DLog.class, "Method in debug", LOG_TYPE.CHANGE_OF_DETAILS);
 * }</code>
 */
public class DLog {
	
	/**
	 * When false, d, e and w log nothing; printTime logs regardless of this flag.
	 */
	public static final boolean DEBUG = true;

	public enum LOG_TYPE {
		GENERAL("pop_generic"),
		API("pop_api"),
		CHANGE_OF_DETAILS("chage_of_detail"),
		SYS_TIME("sys_time");
		String logcatId;
		private LOG_TYPE(String logcatId) {
			this.logcatId = logcatId;
	}
		public String getLogcatId(){
			return logcatId;
		}
	}

	public static void d(String message) {
		d(DLog.class, message, LOG_TYPE.GENERAL);
	}

	/**
	 * Pass an instance: the tag is its runtime class name, so a Class argument here would be
	 * tagged java.lang.Class.
	 */
	public static void d(Object clazz, String msg) {
		d(clazz.getClass(), msg, LOG_TYPE.GENERAL);
	}

	public static void d(Object clazz, String msg, LOG_TYPE type) {
		d(clazz.getClass(), msg, type);
	}

	public static void d(Class<? extends Object> clazz, String msg, LOG_TYPE type) {
		if (DEBUG) {
			logAll(clazz, msg, type);
		}
	}

	public static void e(Object clazz, String msg, Exception e) {
		if (DEBUG) {
			Log.e(clazz.getClass().getName(), msg, e);
		}
	}

	public static void w(Object clazz, String msg) {
		if(DEBUG) {
			Log.w(clazz.getClass().getName(), msg);
		}
	}

	public static void logAll( Class<? extends Object> clazz, String msg, LOG_TYPE type) {

		// A message of 4000 characters or fewer goes out as a single line.
		if(msg.length() > 4000)
		{
			// For example, 9000 characters gives limit 2 and chunks 0-4000, 4000-8000, then 8000
			// to the end.
			int limit_of_loop = msg.length() / 4000 ;
			for( int i = 0; i <= limit_of_loop; i++) {
				// The last chunk takes the remainder, so no index runs past the string.
				if( (i+1) * 4000 >= msg.length()) {
					Log.d( type.getLogcatId(), clazz.getName() + "|" + msg.substring(i * 4000 ));
				}
				else {
					Log.d( type.getLogcatId(), clazz.getName() + "|" + msg.substring(i * 4000 , (i+1) * 4000 ));
				}
			}
		}
		else {
			Log.d( type.getLogcatId(), clazz.getName() + "|" + msg);

		}
	}

	/*
         * This function prints current time with appropriate prefixes and returns current time. When the second argument 'isAppReg' is false it also prints
         * the difference between the current time and prevTimeStamp.
         */
	public static long printTime(String msg, boolean isAppReg) {
		return printTime(msg,isAppReg,0);
	}


	/**
	 * Through the two-argument overload prevTimeStamp is 0, so "Time consumed" equals the full
	 * epoch time in milliseconds.
	 */
	public static long printTime(String msg, boolean isAppReg, long prevTimeStamp) {
		long currtime = Calendar.getInstance().getTimeInMillis();
		Log.d("pop_profiling", (msg != null ? msg : "") + (isAppReg ? " Start time-" : "End time-") + currtime);
		if (isAppReg == false) {
			Log.d("pop_profiling", (msg != null ? msg : "") + "Time consumed - " + (currtime - prevTimeStamp));
		}
		return currtime;
	}

}
