/*
 * Holds one application entry: label, icon, summary text, package name, and the APK and data sizes
 * set by ApkGroup. The backup and restore summaries return the same text, both counts are always
 * 0, and setBackupCount ignores its input. Equality and hash code depend only on the package name,
 * so two items for one package match even with different labels.
 */
package gn.com.android.backuprestore.group;

import android.graphics.drawable.Drawable;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class ApkGroupItem implements GroupItem {

	private String appLabel;
	private Drawable icon;
	private String summary;
	private String packageName;
	/**
	 * -1 when ApkGroup could not learn the size, 0 after a failure while reading it.
	 */
	private int apkSize;
	private int dataSize;
	
	public int getApkSize() {
		return apkSize;
	}

	public void setApkSize(int apkSize) {
		this.apkSize = apkSize;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	@Override
	public long getId() {
		return ModuleName.MODULE_APK;
	}

	@Override
	public void initData() {

	}

	@Override
	public int getBackupCount() {
		return 0;
	}

	@Override
	public int getRestoreCount() {
		return 0;
	}

	@Override
	public String getBackupSummary() {
		return summary;
	}

	@Override
	public String getRestoreSummary() {
		return summary;
	}

	public void setSummary(String capacity) {
		this.summary = capacity;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setName(String appLabel) {
		this.appLabel = appLabel;
	}

	@Override
	public String getName() {
		return appLabel;
	}
	
	@Override
	public void setBackupCount(int backupCount) {
		
	}
	
	@Override
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	@Override
	public Drawable getIcon() {
		return icon;
	}
	
	@Override
	public int hashCode() {
		String packageName = getPackageName();
		// Every item without a package name hashes to 1.
		return packageName != null ? getPackageName().hashCode() : 1;
	}
	
	@Override
	public boolean equals(Object o) {
		ApkGroupItem you = (ApkGroupItem) o;
		String yourPackageName = you.getPackageName();
		String myPackageName = getPackageName();
		// An item with no package name equals nothing, not even itself.
		if (yourPackageName == null || myPackageName == null) {
			return false;
		}
		return yourPackageName.equals(myPackageName);
	}

}
