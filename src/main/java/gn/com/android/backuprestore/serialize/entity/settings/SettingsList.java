/*
 * Entity list type for settings data; getModuleCode always returns ModuleName.MODULE_SETTINGS,
 * whatever the list holds.
 */
package gn.com.android.backuprestore.serialize.entity.settings;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class SettingsList extends AbstractEntityList {

	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_SETTINGS;
	}

}
