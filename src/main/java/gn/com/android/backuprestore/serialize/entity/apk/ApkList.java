package gn.com.android.backuprestore.serialize.entity.apk;

import gn.com.android.backuprestore.serialize.entity.AbstractEntityList;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ApkList extends AbstractEntityList {

	@JsonIgnore
	@Override
	public long getModuleCode() {
		// Must match Apk.getModuleCode() and the factory's code 16.
		return 16L;
	}

}
