package gn.com.android.backuprestore.serialize.entity.email;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;

public class AccountList extends AbstractEntityList {

	@Override
	public long getModuleCode() {
		// Must match Account.getModuleCode() and the factory's code 64.
		return 64L;
	}

}
