package gn.com.android.backuprestore.serialize.entity.launcher;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;

public class LauncherList extends AbstractEntityList {

	/**
	 * This is the same code 128 as Launcher, so list and items share one bit.
	 */
	@Override
	public long getModuleCode() {
		return 128L;
	}

}
