/*
 * Holds one backed-up setting as a Jackson bean that has two uses, chosen by table. Name and value
 * suit key-value entries, and the integer schedule fields suit the timed power and airplane rows.
 * Unused fields keep their defaults, null or 0, and are still written.
 */
package gn.com.android.backuprestore.serialize.entity.settings;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One backed-up setting. table tells SettingsBackupManager which kind it is: name and value are
 * used for the settings tables and the language, font size, wifi and audio profile entries;
 * _id, hour, minutes, daysofweek and enabled for the scheduled power and airplane rows.
 */
public class Settings extends Entity {

	/**
	 * table picks the kind of entry; a missing key reads back as 0.
	 */
	private int table;
	private String name;
	private String value;
	/**
	 * _id, hour, minutes, daysofweek and enabled stay 0 for key-value entries.
	 */
	private int _id;
	private int hour;
	private int minutes;
	/**
	 * daysofweek is stored as one int exactly as given, with no decoding here.
	 */
	private int daysofweek;
	private int enabled;

	public int getTable() {
		return table;
	}

	public void setTable(int table) {
		this.table = table;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Jackson names this property "_id" after the accessor names.
	 */
	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public int getDaysofweek() {
		return daysofweek;
	}

	public void setDaysofweek(int daysofweek) {
		this.daysofweek = daysofweek;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	/**
	 * JsonIgnore keeps the module code out of each setting object in the file.
	 */
	@JsonIgnore
	@Override
	public long getModuleCode() {
		// Must match SettingsList and the factory's code 32.
		return ModuleName.MODULE_SETTINGS;
	}
}
