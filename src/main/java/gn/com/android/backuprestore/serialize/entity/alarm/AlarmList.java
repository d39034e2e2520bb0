/*
 * Alarm entity list; the only thing added to the shared base is the MODULE_ALARM code.
 */
package gn.com.android.backuprestore.serialize.entity.alarm;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class AlarmList extends AbstractEntityList {

	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_ALARM;
	}

}
