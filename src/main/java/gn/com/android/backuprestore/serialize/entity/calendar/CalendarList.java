/*
 * Calendar entity list; the only thing added to the shared base is the MODULE_CALENDAR code.
 */
package gn.com.android.backuprestore.serialize.entity.calendar;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class CalendarList extends AbstractEntityList {

	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_CALENDAR;
	}

}
