/*
 * Plain holder for one alarm's settings, read and written through getter and setter pairs, and
 * tagged with MODULE_ALARM as its module.
 */
package gn.com.android.backuprestore.serialize.entity.alarm;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class Alarm extends Entity {

	/**
	 * Values are stored as given, with no range checks on hour, minutes or the flag ints; unset
	 * ints read as 0 and unset strings as null.
	 */
	private int hour, minutes;
	private int daysofweek;
	private int alarmtime;
	private int enabled, vibrate;
	private String message;
	private String alert;

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getHour() {
		return hour;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setDaysofweek(int daysofweek) {
		this.daysofweek = daysofweek;
	}

	public int getDaysofweek() {
		return daysofweek;
	}

	public void setAlarmtime(int alarmtime) {
		this.alarmtime = alarmtime;
	}

	public int getAlarmtime() {
		return alarmtime;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setVibrate(int vibrate) {
		this.vibrate = vibrate;
	}

	public int getVibrate() {
		return vibrate;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getAlert() {
		return alert;
	}

	/**
	 * Returns the same constant as AlarmList, so an alarm and its list report one module.
	 */
	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_ALARM;
	}

}
