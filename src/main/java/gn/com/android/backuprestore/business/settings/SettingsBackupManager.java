/*
 * Backs up and restores a fixed set of device settings as a sequence of Settings entities that
 * AbstractBackupManager drives. During backup, readDataForBackup re-arms the progress flags and
 * takes a ContentResolver. Each nextEntity call then emits the next item in a fixed order: the
 * Wi-Fi config file, the secure keys, the system keys, the two schpwr rows, the two schairplanes
 * rows, the locale, the font scale and the audio profile key. It returns null when done, and
 * destroyDataForBackup rewinds the read positions. On restore, writeEntity dispatches on each
 * entity's table code, using the assist service, the content resolver or reflective activity
 * manager calls.
 */
package gn.com.android.backuprestore.business.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.assist.aidl.IAssistService;
import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.settings.Settings;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.LogUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

public class SettingsBackupManager extends AbstractBackupManager {
	
	/**
	 * Table codes stored in every entity so that writeEntity knows how to restore it; backup and
	 * restore must agree on these values.
	 */
	private static final int SECURE_TABLE = 0;
	private static final int SYSTEM_TABLE = 1;
	private static final int SCHPWRS_TABLE = 2;
	private static final int SCHAIRPLANES_TABLE = 3;
	private static final int WIFI_CONFIG = 4;
	private static final int LANGUAGE_CONFIG = 5;
	private static final int FONTSIZE_CONFIG = 6;
	private static final int AUDIOPROFILE_CONFIG = 7;

	public static final Uri SCHPWRS_URI = Uri.parse("content://com.android.settings/schpwr");
	
	public static final Uri SCHAIRPLANES_URI = Uri.parse("content://com.android.settings/schairplanes");
	
	/**
	 * Only these secure keys are backed up, and writeEntity refuses any secure name not in this
	 * list.
	 */
	public static final String[] secureKeys = new String [] {
		"install_non_market_apps", //允许未知来源的软件安装
		"wifi_networks_available_notification_on", //开启通知提醒
		"wifi_on", //Wifi开关
		"wifi_watchdog_on"}; //保持Wifi连接
	
	/**
	 * Same role for system settings: the backup walks this list in order, and restore accepts only
	 * these names.
	 */
	public static final String[] systemKeys = new String [] {
		"time_12_24", //日期和时间的格式
		"auto_time", //开启自动时间校对功能
		"date_format", //日期的显示格式
		"screen_brightness", //屏幕亮度调节
		"screen_brightness_mode",  //自动调节亮度
		"screen_off_timeout", //调节屏幕休眠时长
		"stay_on_while_plugged_in", //充电时是否保持屏幕常亮
		"auto_caps",  //自动将句子首字母大写
		"auto_punctuate", //自动标点处理
		"auto_replace", //自动更正
		"wifi_sleep_policy", //Wlan睡眠策略
		"wifi_static_dns1", //以下为静态IP相关设置
		"wifi_static_dns2",
		"wifi_static_gateway",
		"wifi_static_ip",
		"wifi_static_netmask",
		"wifi_use_static_ip" // 是否采用静态IP
	};
	
	public static final String [] audioprofileKey = new String [] {
			"audioprofilesetting"  //系统音效参数
	};
	
	/**
	 * Row _id values queried from the schedule tables; each id produces one entity, in this order.
	 */
	public static final String [] schpwrsIds = new String [] {
			"1", "2"
	};
	
	public static final String [] schairplanesIds = new String [] {
			"1", "2" //重复开启飞行模式
	};
	
	private String backupPath;
	private ContentResolver cr;
	/**
	 * Phase flags: at most one of isSecure, isSystem, isSchpwrs and isSchairplanes is true, and
	 * the last step of each phase hands over to the next.
	 */
	private boolean isSecure = true;
	private boolean isSystem = false;
	private boolean isSchpwrs = false;
	private boolean isSchairplanes = false;
	/**
	 * Index of the last item read in each list; -1 means nothing has been read yet, so the next
	 * nextEntity call increments to 0 before reading.
	 */
	private int readSecurePos = -1;
	private int readSystemPos = -1;
	private int readSchpwrsPos = -1;
	private int readSchairplanesPos = -1;
	private int readAudioprofilePos = -1;
	/**
	 * One-shot flags for the single-entity steps, cleared by readDataForBackup so that each backup
	 * emits each of these items once.
	 */
	private boolean haveBackupedWifiConfig = false;
	private boolean haveBackupedLanConfig = false;
	private boolean haveBackupedFontSizeConfig = false;
	private boolean havaBackupedAudioProfile = false;
	private Context context;

	public SettingsBackupManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Must be set before the first nextEntity call, because the Wi-Fi step calls endsWith on this
	 * value.
	 */
	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	@Override
	protected void readDataForBackup(Context context) {
		// Only isSecure is re-armed here; the other phase flags are already false once a previous
		// pass has run through the schairplanes step.
		cr = context.getContentResolver();
		haveBackupedWifiConfig = false;
		isSecure = true;
		haveBackupedLanConfig = false;
		haveBackupedFontSizeConfig = false;
		havaBackupedAudioProfile = false;
	}

	@Override
	protected void destroyDataForBackup() {
		// Rewinding the positions here is what lets the next backup start at index 0 of every
		// list.
		readSecurePos = -1;
		readSystemPos = -1;
		readSchpwrsPos = -1;
		readSchairplanesPos = -1;
		readAudioprofilePos = -1;
		cr = null;
	}

	@Override
	protected Entity nextEntity() {
		// Each call builds exactly one entity; the if/else chain runs the phases in a fixed order,
		// and null ends the sequence after 29 items, matching getDataCount.
		Settings entity = new Settings();
		if (!haveBackupedWifiConfig) {
			entity.setTable(WIFI_CONFIG);
			entity.setName("backup_path");
			// Example: "/sdcard/backup" becomes "/sdcard/backup/wpa_supplicant.conf".
			if (!backupPath.endsWith(File.separator)) backupPath += File.separator;
			entity.setValue(backupPath + "wpa_supplicant.conf");
			haveBackupedWifiConfig = true;
			IAssistService assistService = GlobalServices.getInstance().getAssistService();
			try {
				// The copy runs with the settings app's uid. Any failure, including that package
				// not being found, clears the value, and writeEntity rejects a null source.
				int settingsUID = context.getPackageManager().getApplicationInfo("com.android.settings", PackageManager.GET_UNINSTALLED_PACKAGES).uid;
				assistService.FileCopy("/data/misc/wifi/wpa_supplicant.conf", entity.getValue(), settingsUID);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				entity.setValue(null);
			} catch (Exception e) {
				e.printStackTrace();
				entity.setValue(null);
			}
		} else if (isSecure) {
			// Increment before reading: with 4 secure keys the calls read indexes 0 to 3, and the
			// call that reads index 3 also switches to the system phase, so no call is spent
			// without data.
			readSecurePos++;
			if(readSecurePos == secureKeys.length - 1){
				isSecure = false;
				isSystem  = true;
			}
			Cursor cur = null;
			// A missing row or a failed query leaves the value as an empty string rather than
			// null.
			String value = "";
			try {
				cur = cr.query(android.provider.Settings.Secure.CONTENT_URI, new String[]{"name", "value"}, "name = ?", new String[]{secureKeys[readSecurePos]}, null);
				if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
					value = cur.getString(cur.getColumnIndex("value"));
				}
			} catch (Exception e) {
				LogUtil.e(e) ;
			} finally{
				try {
					if(cur != null){
						cur.close();
					}
				} catch(Exception e) {
					LogUtil.e("游标关闭失败") ;
					LogUtil.e(e) ;
				}
			}
			entity.setTable(SECURE_TABLE);
			entity.setName(secureKeys[readSecurePos]);
			entity.setValue(value);
		} else if (isSystem){
			// Same pattern over the 17 system keys; the call that reads the last key hands over to
			// the schpwr rows.
			readSystemPos++;
			if(readSystemPos == systemKeys.length - 1){
				isSystem = false;
				isSchpwrs = true;
			}
			Cursor cur = null;
			String value = "";
			try {
				cur = cr.query(android.provider.Settings.System.CONTENT_URI, null, "name = ?", new String[]{systemKeys[readSystemPos]}, null);
				if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
					value = cur.getString(cur.getColumnIndex("value"));
				}
			} catch (Exception e) {
				LogUtil.e(e) ;
			} finally{
				try {
					if(cur != null){
						cur.close();
					}
				} catch(Exception e) {
					LogUtil.e("游标关闭失败") ;
					LogUtil.e(e) ;
				}
			}
			entity.setTable(SYSTEM_TABLE);
			entity.setName(systemKeys[readSystemPos]);
			entity.setValue(value);
		} else if(isSchpwrs){
			// Each of the two ids yields one entity; when the row is absent, every field stays 0,
			// including _id.
			readSchpwrsPos++;
			if(readSchpwrsPos == schpwrsIds.length - 1){
				isSchpwrs = false;
				isSchairplanes = true;
			}
			Cursor cur = null;
			int _id = 0;
			int hour  = 0;
			int minutes  = 0;
			int daysofweek = 0;
			int enabled  = 0;
			try {
				cur = cr.query(SCHPWRS_URI, null, "_id = ?", new String[]{schpwrsIds[readSchpwrsPos]}, null);
				if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
					_id = cur.getInt(cur.getColumnIndex("_id"));
					hour = cur.getInt(cur.getColumnIndex("hour"));
					minutes = cur.getInt(cur.getColumnIndex("minutes"));
					daysofweek = cur.getInt(cur.getColumnIndex("daysofweek"));
					enabled = cur.getInt(cur.getColumnIndex("enabled"));
				}
			} catch (Exception e) {
				LogUtil.e(e) ;
			} finally{
				try {
					if(cur != null){
						cur.close();
					}
				} catch(Exception e) {
					LogUtil.e("游标关闭失败") ;
					LogUtil.e(e) ;
				}
			}
			entity.setTable(SCHPWRS_TABLE);
			entity.set_id(_id);
			entity.setHour(hour);
			entity.setMinutes(minutes);
			entity.setDaysofweek(daysofweek);
			entity.setEnabled(enabled);
		}else if(isSchairplanes){
			// The last schairplanes row clears the flag without arming another phase, so later
			// calls fall through to the one-shot steps below.
			readSchairplanesPos++;
			if(readSchairplanesPos == schairplanesIds.length - 1){
				isSchairplanes = false;
			}
			Cursor cur = null;
			try {
				cur = cr.query(SCHAIRPLANES_URI, null, "_id = ?", new String[]{schairplanesIds[readSchairplanesPos]}, null);
				int _id = 0;
				int hour  = 0;
				int minutes  = 0;
				int daysofweek = 0;
				int enabled  = 0;
				if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
					_id = cur.getInt(cur.getColumnIndex("_id"));
					hour = cur.getInt(cur.getColumnIndex("hour"));
					minutes = cur.getInt(cur.getColumnIndex("minutes"));
					daysofweek = cur.getInt(cur.getColumnIndex("daysofweek"));
					enabled = cur.getInt(cur.getColumnIndex("enabled"));
				}
				entity.setTable(SCHAIRPLANES_TABLE);
				entity.set_id(_id);
				entity.setHour(hour);
				entity.setMinutes(minutes);
				entity.setDaysofweek(daysofweek);
				entity.setEnabled(enabled);
			} catch (Exception e) {
				LogUtils.loge("SettingManager", "" + e);
			} finally {
				if(cur != null){
					cur.close();
				}
			}
		} else if (!haveBackupedLanConfig){
			// Language goes in the name and country in the value, for example "zh" and "CN";
			// writeEntity rebuilds them as new Locale(name, value).
			String country = context.getResources().getConfiguration().locale.getCountry();
			String language = context.getResources().getConfiguration().locale.getLanguage();
			entity.setTable(LANGUAGE_CONFIG);
			entity.setName(language);
			entity.setValue(country);
			haveBackupedLanConfig = true;
		} else if(!haveBackupedFontSizeConfig){
			// Stored in the float's string form, for example 1.15 becomes "1.15", which
			// Float.parseFloat reads back on restore.
			float fontSize = context.getResources().getConfiguration().fontScale;
			entity.setTable(FONTSIZE_CONFIG);
			entity.setValue(String.valueOf(fontSize));
			haveBackupedFontSizeConfig = true;
		} else if(!havaBackupedAudioProfile){
			// Walks audioprofileKey like the other lists; with one key, the first call sets the
			// done flag.
			readAudioprofilePos ++;
			if(readAudioprofilePos == audioprofileKey.length - 1){
				havaBackupedAudioProfile = true;
			}
			String audioProfile = null;
			entity.setTable(AUDIOPROFILE_CONFIG);
			entity.setName(audioprofileKey[readAudioprofilePos]);
			entity.setValue(audioProfile);
		} else {
			// All phases are done, so null tells the caller the sequence is finished.
			entity = null;
		}
		return entity;
	}

	@Override
	protected void writeEntity(Context context, Entity entity) throws Exception {
		// The cast assumes entities produced by this module.
		Settings settings = (Settings) entity;
		ContentValues values = new ContentValues();
		values.put("name", settings.getName());
		values.put("value", settings.getValue());
		IAssistService assist = GlobalServices.getInstance().getAssistService();
		// The assist service is required for every table, even those restored only through the
		// content resolver, so without it the whole write fails.
		if(assist == null) throw new Exception("Assist service is null!");
		// AUDIOPROFILE_CONFIG entities match no branch below and are not written anywhere.
		int table = settings.getTable();
		if (table == SECURE_TABLE) {
			// Names are checked against the same lists used for backup, so only listed keys reach
			// writeSetting; unknown names are logged and skipped.
			if (!isKnownKey(secureKeys, settings.getName())) {
				LogUtils.loge("SettingManager", "unknown secure setting: " + settings.getName());
				return;
			}
			assist.writeSetting("Secure", settings.getName(), settings.getValue());
		} else if (table == SYSTEM_TABLE) {
			if (!isKnownKey(systemKeys, settings.getName())) {
				LogUtils.loge("SettingManager", "unknown system setting: " + settings.getName());
				return;
			}
			assist.writeSetting("System", settings.getName(), settings.getValue());
		} else if (table == SCHPWRS_TABLE) {
			// Schedule rows are replaced whole by updateValue, keeping the backed-up _id.
			updateValue(SCHPWRS_URI, settings.get_id(), settings.getHour(), settings.getMinutes(), settings.getDaysofweek(), settings.getEnabled());
		} else if (table == SCHAIRPLANES_TABLE) {
			updateValue(SCHAIRPLANES_URI, settings.get_id(), settings.getHour(), settings.getMinutes(), settings.getDaysofweek(), settings.getEnabled());
		} else if(table == WIFI_CONFIG) {
			String source = settings.getValue();
			// The source must contain no ".." anywhere, and its last path element must be exactly
			// wpa_supplicant.conf; anything else is logged and ignored.
			if (source == null || source.contains("..") || !"wpa_supplicant.conf".equals(new File(source).getName())) {
				LogUtils.loge("SettingManager", "unexpected wifi config file: " + source);
				return;
			}
			int settingsUID = context.getPackageManager().getApplicationInfo("com.android.settings", PackageManager.GET_UNINSTALLED_PACKAGES).uid;
			assist.FileCopy(settings.getValue(), "/data/misc/wifi/wpa_supplicant.conf", settingsUID);
			// After the copy, the file's owner and group are set to system and wifi.
			assist.changeOwnerAndGroupOfOneFile("/data/misc/wifi/wpa_supplicant.conf", "system", "wifi");
		} else if(table == LANGUAGE_CONFIG){
			String language =settings.getName();
			String country = settings.getValue();
			updateLanguage(new Locale(language, country));
		} else if(table == FONTSIZE_CONFIG){
			Configuration target = context.getResources().getConfiguration();
			// Changes fontScale on the current Configuration before pushing it; a non-numeric
			// value makes parseFloat throw out of writeEntity.
			target.fontScale = Float.parseFloat(settings.getValue());
			setFontSize(target);
		}
	}

	@Override
	protected void afterWriteAllToSystem(Context context) {

	}

	@Override
	protected int getDataCount() {
		// Must equal the number of non-null entities nextEntity returns: 4 + 17 + 2 + 2 + 2 + 1 +
		// 1 = 29.
		return secureKeys.length 
				+ systemKeys.length 
				+ schpwrsIds.length 
				+ schairplanesIds.length 
				+ 2  // wifi_config 与 language_config
				+ 1 //audioprofile
				+ 1; //fontsize
	}

	@Override
	protected void beforeWriteDataToSystem(Context context) {

	}

	@Override
	public long getModule() {
		return ModuleName.MODULE_SETTINGS;
	}
	
	/**
	 * Gets the system-wide configuration through reflective calls on the activity manager, swaps
	 * in the locale and calls updateConfiguration. Any failure is only printed, so the restore
	 * continues with the old locale.
	 */
	private void updateLanguage(Locale locale) {  
        try {  
            Class<?> iActMag = Class.forName("android.app.IActivityManager");  
            Class<?> actMagNative = Class.forName("android.app.ActivityManagerNative");  
            Method getDefault = actMagNative.getDeclaredMethod("getDefault");  
            Object objIActMag = getDefault.invoke(actMagNative);  
            Method getConfiguration =  iActMag.getDeclaredMethod("getConfiguration");  
            Configuration config = (Configuration) getConfiguration.invoke(objIActMag);  
            config.locale = locale;  
            Class<?>[] clzParams = { Configuration.class };  
            Method updateConfiguration = iActMag.getDeclaredMethod("updateConfiguration", clzParams);  
            updateConfiguration.invoke(objIActMag, config);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }
	
	private void setFontSize(Configuration target) {
        try {
            Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            // The method is resolved on the runtime class of the object that getDefault returns;
            // exceptions other than the reflective ones caught below propagate to writeEntity.
            Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
            am.getClass().getMethod("updatePersistentConfiguration", Configuration.class).invoke(am, target);
        }  catch (ClassNotFoundException e) {
           e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e){
			e.printStackTrace();
		}
    }
	
	/**
	 * Delete-then-insert replaces any existing row with the same _id. Errors are logged and
	 * swallowed, so one bad row does not stop the restore.
	 */
	private void updateValue(Uri uri, int _id, int hour, int minutes, int daysofweek, int enabled) {		
		ContentValues values = new ContentValues();
			
		values.put("_id", _id);
		values.put("hour", hour);
		values.put("minutes", minutes);
		values.put("daysofweek", daysofweek);
		values.put("enabled", enabled);
			
		try {
			if (exist(uri, _id)) 
				context.getContentResolver().delete(uri, "_id = ?", new String[]{String.valueOf(_id)});
			context.getContentResolver().insert(uri, values);
		} catch (Exception e) {
			LogUtils.loge("SettingManager", "" + e);
		} 
	}
	
	private static boolean isKnownKey(String[] keys, String name) {
		// A null name is never known; matching is exact and case-sensitive.
		return name != null && Arrays.asList(keys).contains(name);
	}
	
	//判断是否存在
	private boolean exist(Uri uri, int id){
		// Returns true only when the query yields at least one row; a thrown query or a null
		// cursor counts as absent, so updateValue just inserts.
		boolean ret = true;
		Cursor cursor = null;		
		try {
			cursor = context.getContentResolver().query(uri, null, "_id = ?", new String[]{String.valueOf(id)}, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(cursor == null || cursor.getCount() == 0)
			ret = false;
		if(cursor != null)
			cursor.close();
		
		return ret;
	}
}
