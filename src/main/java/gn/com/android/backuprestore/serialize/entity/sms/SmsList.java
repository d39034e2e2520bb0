/*
 * Entity list type for SMS data whose getModuleCode reports ModuleName.MODULE_SMS.
 */
package gn.com.android.backuprestore.serialize.entity.sms;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SmsList extends AbstractEntityList {

	@JsonIgnore
	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_SMS;
	}
	
}
