/*
 * Schedules and tracks the automatic backup from values kept in the default shared preferences.
 * The configured time is read from regular_time_long, and only its hour and minute are used.
 * setAutoTask turns it into a daily RTC_WAKEUP alarm that starts AutoTaskService, and
 * removeAutoTask cancels that alarm through a matching PendingIntent. A separate next check time
 * is stored under NEXT_CHECK_TIME_KEY. checkNextTime, delayOneDay and recomputeNextTime each
 * rewrite it as a future day snapped to the configured hour and minute. Each scheduling change may
 * show a toast, but only under the storage conditions checked in showAutoBackupToast.
 */
package gn.com.android.backuprestore.autotask;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.util.Calendar;

public class AutoTaskUtil {
	private final static String TAG = "AutoTaskReceiver";
	/**
	 * Preference key shared by saveNextCheckTime and getNextCheckTime.
	 */
	private static final String NEXT_CHECK_TIME_KEY = "next_check_time_key";
	/**
	 * One day in milliseconds; 24*3600*1000 is 86,400,000, which fits in an int, so the int
	 * product does not overflow before it is widened to long.
	 */
	public static final long ONE_DAY = 24*3600*1000;

	/**
	 * Kept in step with the stored next check time by checkNextTime and recomputeNextTime;
	 * delayOneDay updates only the preference.
	 */
	private static long nextAutoTime = 0;
	/**
	 * Arms the repeating alarm for the next occurrence of the configured hour and minute; with no
	 * stored time (0) it returns without touching any existing alarm.
	 */
	public static void setAutoTask(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName());
		Calendar checkCalendar = Calendar.getInstance();
		/**
		 * Get the auto task time from preferences.
		 */
		long checkTime = getAutoBackupTime(context);
		if (0 == checkTime) {
			LogUtils.log(TAG, Utils.getFunctionName() + " auto time is not set !!! ");
			return;
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(checkTime);
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			checkCalendar.setTimeInMillis(System.currentTimeMillis());
			// Keeps today's date but takes the configured hour and minute, zeroing seconds and
			// milliseconds so the alarm fires exactly on the minute.
			checkCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			checkCalendar.set(Calendar.MINUTE, minute);
			checkCalendar.set(Calendar.SECOND, 0);
			checkCalendar.set(Calendar.MILLISECOND, 0);
			// If the auto backup time (current day) is before the current system time
			// The auto backup time should set to the next day.
			if (System.currentTimeMillis() >= checkCalendar.getTimeInMillis()) {
				// Example: configured 22:30 and now 23:00 gives today 22:30, which is already
				// past, so the date moves to tomorrow 22:30. Equality also moves it, so the first
				// alarm is never the current instant. Adding one to DATE relies on the lenient
				// Calendar to roll over month and year ends.
				checkCalendar.set(Calendar.DATE, checkCalendar.get(Calendar.DATE) + 1);
			}
			LogUtils.logd(TAG, Utils.getFunctionName() + printCalendar(checkCalendar));
			// / set alarm time...
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			/**
			 * The auto backup intent is set to repeating, the time of periodic backup is one day(ONE_DAY)
			 * When the set time arrive, the system will send the intent, thus to call AutoTaskService
			 * the auto backup task will be executed in service.
			 */
			am.setRepeating(AlarmManager.RTC_WAKEUP, checkCalendar.getTimeInMillis(), ONE_DAY, getPendingIntent(context));
			Log.d("AutoTaskService", "Set RTC at " + printTime(checkCalendar.getTimeInMillis()));
		}
	}

	/**
	 * Works because getPendingIntent rebuilds an equal PendingIntent (same target service and
	 * request code) to the one setAutoTask registered.
	 */
	public static void removeAutoTask(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName());
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getPendingIntent(context));
	}

	public static PendingIntent getPendingIntent(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName());
		Intent intent = new Intent(context, AutoTaskService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
		// PendingIntent, so setRepeating replaces the existing alarm and cancel finds it rather
		// than a new one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Epoch milliseconds of the chosen time, or 0 when none is saved; callers use only the hour
	 * and minute of this value.
	 */
	public static long getAutoBackupTime(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName());
		long time = PreferenceManager.getDefaultSharedPreferences(context).getLong(
				"regular_time_long", 0L);
		return time;
	}

	/**
	 * Interval used by recomputeNextTime; the default of 604800000 ms equals 7 * ONE_DAY.
	 */
	public static long getAutoBackupInterval(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName());
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				"regular_day", 604800000L);
	}

	/**
	 * Last backup dates are only read here, with 0 when absent; this class never writes them.
	 */
	public static long getLastAutoBackupDate(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName());
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				"last_auto_backup_date", 0L);
	}
	public static long getLastManualBackupDate(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName());
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				"last_manual_backup_date", 0L);
	}
	/**
	 * Cancelling first matters when the configured time has been cleared to 0: setAutoTask then
	 * returns early, and the old alarm is still gone.
	 */
	public static void resetAutoTask(Context context) {
		LogUtils.log(TAG, Utils.getFunctionName() + " reset auto task >");
		removeAutoTask(context);
		setAutoTask(context);
		LogUtils.log(TAG, Utils.getFunctionName() + " reset auto task <");
	}

	/**
	 * Dash-separated, unpadded year, month, day, hour, minute, second and millisecond; the month
	 * is shifted by one because Calendar months start at 0.
	 */
	public static String printCalendar(Calendar calendar) {
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int second = calendar.get(Calendar.SECOND);
		int mill = calendar.get(Calendar.MILLISECOND);
		return year + "-" + (month + 1) + "-" + day +  "-" + hourOfDay + "-" + minute + "-" + second
				+ "-" + mill;
	}
	/**
	 * Same format as printCalendar, for an epoch-millisecond value in the default time zone.
	 */
	public static String printTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int second = calendar.get(Calendar.SECOND);
		int mill = calendar.get(Calendar.MILLISECOND);
		return year + "-" + (month + 1) + "-" + day +  "-" + hourOfDay + "-" + minute + "-" + second
				+ "-" + mill;
	}
	/**
	 * @param context
	 */
	public static void checkNextTime(Context context){
		// When the stored next check time has passed, or was never saved (0), it is replaced by
		// tomorrow at the configured hour and minute; otherwise the pending time is only shown.
		nextAutoTime = getNextCheckTime(context);
		long nowTimes = System.currentTimeMillis();
		if (nowTimes >= nextAutoTime) {
			/**
			 * Get the auto task time from preferences.
			 */
			Calendar setCalendar = Calendar.getInstance();
			long checkTime = getAutoBackupTime(context);
			setCalendar.setTimeInMillis(checkTime);
			int hourOfDay = setCalendar.get(Calendar.HOUR_OF_DAY);
			int minute = setCalendar.get(Calendar.MINUTE);

			Calendar nextCalendar = Calendar.getInstance();
			// Adding a day before overwriting hour and minute always lands on tomorrow's date,
			// even when the configured time is still ahead today: now 07:00 with 08:00 configured
			// gives tomorrow 08:00, not today.
			nextCalendar.setTimeInMillis(ONE_DAY+nowTimes);
			nextCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			nextCalendar.set(Calendar.MINUTE, minute);
			nextCalendar.set(Calendar.SECOND, 0);
			nextCalendar.set(Calendar.MILLISECOND, 0);
			saveNextCheckTime(context,nextCalendar.getTimeInMillis());
			LogUtils.logd(TAG,  Utils.getFunctionName() + "nowTime   = "+printTime(nextCalendar.getTimeInMillis()));
			showAutoBackupToast(context, nextCalendar.getTimeInMillis(), "Delay:");
		}else{
			showAutoBackupToast(context, nextAutoTime, "NextTime:");
		}
	}  
	/**
     * @param context
     */
    public static void delayOneDay(Context context) {
    	// Unconditionally moves the stored next check time to tomorrow at the configured hour and
    	// minute, computed the same way as in checkNextTime; the nextAutoTime field is left
    	// unchanged.
    	LogUtils.log(TAG, Utils.getFunctionName());
    	if (null==context) {
			return;
		}
		long nowTimes = System.currentTimeMillis();
         /**
         * Get the auto task time from preferences.
         */
            long setTime = getAutoBackupTime(context);
            Calendar setCalendar = Calendar.getInstance();
            setCalendar.setTimeInMillis(setTime);
            int hourOfDay = setCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = setCalendar.get(Calendar.MINUTE);

            Calendar nextCalendar = Calendar.getInstance();
            nextCalendar.setTimeInMillis(ONE_DAY + nowTimes);
            nextCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            nextCalendar.set(Calendar.MINUTE, minute);
            nextCalendar.set(Calendar.SECOND, 0);
            nextCalendar.set(Calendar.MILLISECOND, 0);
            //set next....
            saveNextCheckTime(context, nextCalendar.getTimeInMillis());
            LogUtils.logd(TAG, Utils.getFunctionName() + "nowTime = " + printTime(nextCalendar.getTimeInMillis()));
            /**
			 * Show the auto backup scheduled time to the user.
			 */
			showAutoBackupToast(context, nextCalendar.getTimeInMillis(), "Delay one day:");
    }
    
    /**
     * @param context
     */
    public static void recomputeNextTime(Context context) {
        // Places the next check one backup interval after now, snapped to the configured hour and
        // minute. Example: a 7 * ONE_DAY interval, now 10:00 and 02:00 configured gives the date
        // seven days ahead at 02:00, which is eight hours short of a full interval.
        LogUtils.log(TAG, Utils.getFunctionName());
        if(null == context){
            return;
        }
        /**
         * Get the auto task time from preferences.
         */
        long checkTime = getAutoBackupTime(context);
        if(checkTime==0){
            return;
        }
        Calendar setCalendar = Calendar.getInstance();
        setCalendar.setTimeInMillis(checkTime);
        int hourOfDay = setCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = setCalendar.get(Calendar.MINUTE);
        long nowTime = System.currentTimeMillis();
        Calendar nextCalendar = Calendar.getInstance();
        nextCalendar.setTimeInMillis(getAutoBackupInterval(context) + nowTime);
        nextCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        nextCalendar.set(Calendar.MINUTE, minute);
        nextCalendar.set(Calendar.SECOND, 0);
        nextCalendar.set(Calendar.MILLISECOND, 0);
        nextAutoTime = nextCalendar.getTimeInMillis();
        saveNextCheckTime(context, nextCalendar.getTimeInMillis());
        showAutoBackupToast(context, nextCalendar.getTimeInMillis(), "Recompute:");
    } 
    /**
     * Only saves the preference; the alarm follows the new time only after setAutoTask or
     * resetAutoTask runs.
     */
    public static void saveRegulartimeValue(Context context,long time){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor =preferences.edit();
    	editor.putLong("regular_time_long", time);
    	// commit writes synchronously, so a following getAutoBackupTime sees the new value.
    	editor.commit();
    }
    public static void saveNextCheckTime(Context context, long time) {
    	LogUtils.log(TAG, Utils.getFunctionName());
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor =preferences.edit();
    	editor.putLong(NEXT_CHECK_TIME_KEY, time);
    	editor.commit();
    	LogUtils.log("AutoTaskService", "Next backup time = "+printTime(time));
    }
    public static long getNextCheckTime(Context context){
    	LogUtils.log(TAG, Utils.getFunctionName());
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when nothing was saved, which checkNextTime treats as already due.
        long time = preferences.getLong(NEXT_CHECK_TIME_KEY, 0);
    	return time;
    }
    /**
     * Shows the message and time as a short toast only when external storage is mounted and a file
     * named gnbackup1234567890test exists at its root. Any exception is swallowed, so the toast
     * can never break the scheduling code that calls it.
     */
    public static void showAutoBackupToast(final Context context, final long time,
			final String msg) {
		try {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return;
			} else {
			    String storagepath=getExternalStorageDirectory();
			    File testfile=new File(storagepath+"gnbackup1234567890test");
			    if(testfile.exists())
				Toast.makeText(context, msg + " " + printTime(time), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

		}
	}
    /**
     * Appends a trailing separator when missing, so a file name can be concatenated directly.
     */
    private static String getExternalStorageDirectory() {
		String rootpath = Environment.getExternalStorageDirectory().getPath();
		if (!rootpath.endsWith(File.separator)) {
		    rootpath+=File.separator;
		}
		return rootpath;
		}
}
