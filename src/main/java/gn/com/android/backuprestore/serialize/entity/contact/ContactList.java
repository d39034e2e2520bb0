/*
 * Contact entity list; it adds only the MODULE_CONTACT code to the shared base and hides that
 * getter from Jackson.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ContactList extends AbstractEntityList {

	@JsonIgnore
	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_CONTACT;
	}

}
