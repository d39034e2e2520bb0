package gn.com.android.backuprestore.serialize.entity.sms;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SmsList extends AbstractEntityList {

	@JsonIgnore
	@Override
	public long getModuleCode() {
		return 2L;
	}
	
}
