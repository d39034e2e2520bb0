/*
 * Email account entity list; the only thing added to the shared base is the MODULE_EMAIL code.
 */
package gn.com.android.backuprestore.serialize.entity.email;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class AccountList extends AbstractEntityList {

	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_EMAIL;
	}

}
