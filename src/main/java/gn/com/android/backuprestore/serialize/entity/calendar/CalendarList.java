package gn.com.android.backuprestore.serialize.entity.calendar;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;

public class CalendarList extends AbstractEntityList {

	@Override
	public long getModuleCode() {
		// Must match the factory's code 8.
		return 8L;
	}

}
