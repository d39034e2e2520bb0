/*
 * Holds one calendar event as plain fields for the backup file, written and read through bean
 * getters and setters by the Jackson mapper the JsonIgnore annotation comes from. Times such as
 * dtStart, dtEnd and lastDate are longs and allDay and hasAlarm are ints, stored as given, since
 * no setter checks a range. getModuleCode is kept out of the JSON and ties the entity to the
 * calendar module.
 */
package gn.com.android.backuprestore.serialize.entity.calendar;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One calendar event with its reminders. minutes and method are comma-joined lists, one entry
 * per reminder; they start as "" because restore splits them and the mapper leaves "" out of
 * the file.
 */
public class GnCalendar extends Entity {

	private long calendarId;
	private int allDay;
	private String description;
	private long dtEnd;
	private long dtStart;
	private String eventTimezone;
	private int hasAlarm;
	private String title;
	private long lastDate;
	private String organizer;
	private String rrule;
	/**
	 * duration and rrule are plain strings copied as given; this class never parses them.
	 */
	private String duration;
	/**
	 * Kept parallel with method: minutes "10,30" needs two entries in method as well, or the two
	 * lists no longer line up by index.
	 */
	private String minutes = "";
	private String method = "";

	public long getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(long calendarId) {
		this.calendarId = calendarId;
	}

	public int getAllDay() {
		return allDay;
	}

	public void setAllDay(int allDay) {
		this.allDay = allDay;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getDtEnd() {
		return dtEnd;
	}

	public void setDtEnd(long dtEnd) {
		this.dtEnd = dtEnd;
	}

	public long getDtStart() {
		return dtStart;
	}

	public void setDtStart(long dtStart) {
		this.dtStart = dtStart;
	}

	public String getEventTimezone() {
		return eventTimezone;
	}

	public void setEventTimezone(String eventTimezone) {
		this.eventTimezone = eventTimezone;
	}

	public int getHasAlarm() {
		return hasAlarm;
	}

	public void setHasAlarm(int hasAlarm) {
		this.hasAlarm = hasAlarm;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getLastDate() {
		return lastDate;
	}

	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public String getRrule() {
		return rrule;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getMinutes() {
		return minutes;
	}

	/**
	 * A null value is stored as "", so restore can always split it.
	 */
	public void setMinutes(String minutes) {
		// A mapper reading an explicit null from a file goes through this setter too, so even such
		// files restore to "".
		this.minutes = minutes != null ? minutes : "";
	}

	public String getMethod() {
		return method;
	}

	/**
	 * A null value is stored as "", so restore can always split it.
	 */
	public void setMethod(String method) {
		// Together with the initialiser, this keeps method non-null whatever the file holds.
		this.method = method != null ? method : "";
	}

	/**
	 * JsonIgnore keeps the module code out of each serialized event, and with no setter it is
	 * never read back either; it always comes from the class.
	 */
	@JsonIgnore
	@Override
	public long getModuleCode() {
		// Must match CalendarList and the factory's code 8.
		return ModuleName.MODULE_CALENDAR;
	}
}
