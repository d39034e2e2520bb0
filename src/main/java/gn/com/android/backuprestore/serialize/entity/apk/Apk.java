/*
 * Holds one app's package name, storage path, label, capacity and icon bytes; it is built empty
 * and then filled through setters, or all at once through the five-argument constructor.
 */
package gn.com.android.backuprestore.serialize.entity.apk;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Apk extends Entity {

	private String packageName;
	private String storagePath;
	private String appLabel;
	private String capacity;
	private byte[] icon;
	
	/**
	 * Leaves every field null, so the object can be created first and filled through setters.
	 */
	public Apk(){
		
	}
	
	/**
	 * The label argument goes into appLabel, and the icon array is stored as passed, so changes to
	 * it later show through getIcon.
	 */
	public Apk(String packageName, String storagePath, String label, String capacity, byte[] icon){
		this.packageName = packageName;
		this.storagePath = storagePath;
		this.appLabel = label;
		this.capacity = capacity;
		this.icon = icon;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String label) {
		this.appLabel = label;
	}

	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	@JsonIgnore
	@Override
	public long getModuleCode() {
		return ModuleName.MODULE_APK;
	}
}
