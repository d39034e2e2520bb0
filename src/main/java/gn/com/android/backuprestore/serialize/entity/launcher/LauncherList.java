/*
 * Entity list type for launcher data; getModuleCode always returns ModuleName.MODULE_LAUNCHER, the
 * same code as Launcher.
 */
package gn.com.android.backuprestore.serialize.entity.launcher;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class LauncherList extends AbstractEntityList {

	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_LAUNCHER;
	}

}
