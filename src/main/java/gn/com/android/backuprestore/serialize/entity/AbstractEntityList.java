/*
 * Shared base for every per-module entity list: entities live in one mutable ArrayList, and
 * subclasses only supply getModuleCode.
 */
package gn.com.android.backuprestore.serialize.entity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract  class AbstractEntityList implements EntityList {

	@JsonIgnore
	List<Entity> list = new ArrayList<Entity>(10);
	

	@JsonIgnore
	@Override
	public List<Entity> getList() {
		return list;
	}

	@JsonIgnore
	@Override
	public void setList(List<Entity> list) {
		// The given list itself is stored, not copied, so later addEntity calls change the
		// caller's list, and a null list makes them throw.
		this.list = list;
	}

	@JsonIgnore
	@Override
	public void addEntity(Entity entity) {
		list.add(entity);
	}

	@JsonIgnore
	@Override
	public void addList(EntityList entityList) {
		// Appends the other list's entities in order.
		list.addAll(entityList.getList());
	}

	
}
