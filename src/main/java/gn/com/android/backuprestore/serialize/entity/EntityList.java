/*
 * Contract for one module's entity collection: its module code, plus reading, replacing, adding
 * one and appending another list, all hidden from Jackson.
 */
package gn.com.android.backuprestore.serialize.entity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface EntityList {

	@JsonIgnore
	public abstract long getModuleCode();
	
	@JsonIgnore
	public abstract List<Entity> getList();

	@JsonIgnore
	public abstract void setList(List<Entity> list);

	@JsonIgnore
	public abstract void addEntity(Entity entity);

	@JsonIgnore
	public abstract void addList(EntityList entityList);

}
