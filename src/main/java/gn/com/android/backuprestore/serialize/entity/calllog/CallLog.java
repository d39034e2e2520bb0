/*
 * Holds one call log row as a Jackson bean. Setters fill it on backup and getters are read on
 * restore. getModuleCode ties every instance to the call log module, so rows of this class are
 * grouped with the other call log rows.
 */
package gn.com.android.backuprestore.serialize.entity.calllog;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One call log row; newCall holds the provider's "new" column.
 */
public class CallLog extends Entity {

	private String number;
	private long date;
	private long duration;
	/**
	 * type and newCall keep the provider's integer codes as they are; nothing here checks their
	 * range.
	 */
	private int type;
	private int newCall;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNewCall() {
		return newCall;
	}

	public void setNewCall(int newCall) {
		this.newCall = newCall;
	}

	/**
	 * JsonIgnore keeps the module code out of each serialized row, so it is neither written to nor
	 * read back from the JSON.
	 */
	@JsonIgnore
	@Override
	public long getModuleCode() {
		// Must match CallLogList and the factory's code 4.
		return ModuleName.MODULE_CALLLOG;
	}
}
