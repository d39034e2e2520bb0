/*
 * Turns a module code into a new, empty list of the matching type, so a caller that knows only the
 * code gets a container to fill.
 */
package gn.com.android.backuprestore.serialize.entity;

import gn.com.android.backuprestore.serialize.entity.alarm.AlarmList;
import gn.com.android.backuprestore.serialize.entity.apk.ApkList;
import gn.com.android.backuprestore.serialize.entity.calendar.CalendarList;
import gn.com.android.backuprestore.serialize.entity.calllog.CallLogList;
import gn.com.android.backuprestore.serialize.entity.contact.ContactList;
import gn.com.android.backuprestore.serialize.entity.email.AccountList;
import gn.com.android.backuprestore.serialize.entity.launcher.LauncherList;
import gn.com.android.backuprestore.serialize.entity.settings.SettingsList;
import gn.com.android.backuprestore.serialize.entity.sms.SmsList;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class EntityListFactory {

	/**
	 * Compares the code with each ModuleName constant in turn and returns a new list for the first
	 * match; for example MODULE_SMS gives an SmsList. A code that matches none leaves entity null,
	 * so callers must check the result before use. Each call builds a fresh instance, so no state
	 * is shared between calls.
	 */
	public static EntityList newEntityList(long moduleCode){
		EntityList entity = null;
		if(moduleCode == ModuleName.MODULE_CONTACT){
			entity = new ContactList();
		} else if(moduleCode == ModuleName.MODULE_SMS){
			entity = new SmsList();
		} else if(moduleCode == ModuleName.MODULE_CALLLOG){
			entity = new CallLogList();
		} else if(moduleCode == ModuleName.MODULE_APK){
			entity = new ApkList();
		} else if(moduleCode == ModuleName.MODULE_CALENDAR){
			entity = new CalendarList();
		} else if(moduleCode == ModuleName.MODULE_EMAIL){
			entity = new AccountList();
		} else if(moduleCode == ModuleName.MODULE_SETTINGS){
			entity = new SettingsList();
		} else if(moduleCode == ModuleName.MODULE_LAUNCHER){
			entity = new LauncherList();
		} else if(moduleCode == ModuleName.MODULE_ALARM){
			entity = new AlarmList();
		} 
		return entity;
	}
}
