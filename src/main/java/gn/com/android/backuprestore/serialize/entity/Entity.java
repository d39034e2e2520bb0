/*
 * Abstract base for one backed-up record: each subclass reports its module code, and an effective
 * flag starts true until setEffective changes it.
 */
package gn.com.android.backuprestore.serialize.entity;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class Entity {

	@JsonIgnore
	private boolean isEffective = true;

	@JsonIgnore
	public boolean isEffective() {
		return isEffective;
	}

	public void setEffective(boolean isEffective) {
		this.isEffective = isEffective;
	}

	public void dump() {

	}
	
	@JsonIgnore
	abstract public long getModuleCode();
	
}
