/*
 * Builds the list of applications shown in the APK group, with one strategy chosen by constructor.
 * With only a context, it scans the package manager, skips this app and system apps that were
 * never updated, and builds items whose summary shows program and data sizes obtained from the
 * assist service. With a ParserManager, it reads the APK module from a backup file and builds
 * items from the stored label, capacity text, package name and icon bytes. Both strategies append
 * their items to the group's item list, and updateData reruns the installed strategy.
 */
package gn.com.android.backuprestore.group;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.assist.aidl.IAssistService;
import gn.com.android.backuprestore.serialize.ParserManager;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.apk.Apk;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.PerformanceLog;
import gn.com.android.backuprestore.util.Utils;

import java.util.List;

/**
 * 应用程序分组
 * 
 */
public class ApkGroup extends Group {
	private static final String TAG = "ApkGroup";

	public ApkGroup(Context ctx) {
		super(ctx);
		this.changeDataInitStrategy(new ApkGroupReadSystemDataStrategy(this));
		setGroupName(R.string.apk_data);
	}

	public ApkGroup(Context ctx, ParserManager parserManager) {
		super(ctx);
		this.changeDataInitStrategy(new ApkGroupReadGbkFileStrategy(this, parserManager));
		setGroupName(R.string.apk_data);
	}
	
	public void updateData() {
		// Reruns whichever strategy the constructor installed.
		this.initData();
	}
	
	public static class ApkGroupReadSystemDataStrategy extends Group.GroupDataInitStrategy {

		public ApkGroupReadSystemDataStrategy(ApkGroup apkGroup) {
			super(apkGroup);
		}

		@Override
		public void initData(Context context) {
			ApkGroup apkGroup = (ApkGroup) getGroup();

			// 设置组名
			if (apkGroup != null && context != null) {
				apkGroup.setGroupName(R.string.apk_data);
			}

			// 添加列表
			// 过滤掉系统自带的和本程序
			PackageManager pm = context.getPackageManager();
			PerformanceLog.logBegin("获取应用程序信息", 4);
			// GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept their
			// data, so those can become items too.
			List<ApplicationInfo> listApplications = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			PerformanceLog.logEnd();
			for (ApplicationInfo applicationInfo : listApplications) {
				if (applicationInfo.packageName.equals(context.getPackageName())) {
					continue;
				}
				
				// System apps are kept only if updated: a preinstalled app with an installed
				// update stays, while an untouched preinstalled app is skipped. Apps without the
				// system flag pass straight through.
				if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
					if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
						continue;
					}
				}
				
				PerformanceLog.logBegin("添加APK项目" + applicationInfo.packageName, 3);
				addApkGroupItem(context, applicationInfo, pm);
				PerformanceLog.logEnd();
			}
		}

		private void addApkGroupItem(Context context,
				ApplicationInfo applicationInfo, PackageManager pm) {
			
			ApkGroupItem item = new ApkGroupItem();
			item.setName(applicationInfo.loadLabel(pm).toString());
			item.setIcon(applicationInfo.loadIcon(pm));
			
			IAssistService assist = GlobalServices.getInstance().getAssistService();
			// -1 marks an unknown size; both stay -1 when the assist service is absent, and the
			// summary then shows the unknown label.
			int apkSize = -1;
			int dataSize = -1;
			try {
				LogUtils.log(TAG, "begin addApkGroupItem");
				if (assist != null) {
			        PerformanceLog.logBegin("获取apk文件大小(ApkGroup)" + applicationInfo.packageName, 2);
					apkSize = assist.getApkFileSize(applicationInfo.sourceDir);
					PerformanceLog.logEnd();
					
			        PerformanceLog.logBegin("获取apk系统文件大小(ApkGroup)" + applicationInfo.packageName, 2);
					// The data size is measured over the package's directory under /data/data,
					// computed by the assist service instead of this process.
					String filePath = "/data/data/" + applicationInfo.packageName;
					dataSize = assist.getTotelFileSystemSize(filePath);
					PerformanceLog.logEnd();
				} else {
					LogUtil.e("AssistService不存在");
				}

				item.setApkSize(apkSize);
				item.setDataSize(dataSize);

				String apkSizeString;
				// Example: an apkSize of 2048 is formatted by Utils.formatFileLength, while -1
				// gives the unknown string.
				if (apkSize < 0) {
					apkSizeString = context.getString(R.string.unKnown);
				} else {
					apkSizeString = Utils.formatFileLength(apkSize);
				}
				
				String dataSizeString;
				if (dataSize < 0) {
					dataSizeString = context.getString(R.string.unKnown);
				} else {
					dataSizeString = Utils.formatFileLength(dataSize);
				}
				
				// The summary has two lines, program size then data size.
				String summary = context.getString(R.string.program) + ": " + apkSizeString + "\n" + 
						context.getString(R.string.data) + ": " + dataSizeString;
				item.setSummary(summary);
			} catch (Exception e) {
				// Any failure, including a remote call error, sets both sizes to 0 and both
				// summary parts to unknown, and the item is still added below.
				String summary = context.getString(R.string.program) + ": " + context.getString(R.string.unKnown) + "\n" + 
						context.getString(R.string.data) + ": " + context.getString(R.string.unKnown);
				item.setSummary(summary);
				item.setApkSize(0);
				item.setDataSize(0);
				e.printStackTrace();
				LogUtil.e(e);
			}
			// The package name is set outside the try, so every item added here has one;
			// ApkGroupItem equality depends on it.
			item.setPackageName(applicationInfo.packageName);
			this.getGroup().getItems().add(item);
		}
	}

	public static class ApkGroupReadGbkFileStrategy extends Group.GroupDataInitStrategy {

		private ParserManager parserManager;

		public ApkGroupReadGbkFileStrategy(ApkGroup apkGroup,
				ParserManager parserManager) {
			super(apkGroup);
			this.parserManager = parserManager;
		}

		@Override
		public void initData(Context context) {
			ApkGroup apkGroup = (ApkGroup) getGroup();

			// 设置组名
			if (apkGroup != null && context != null) {
				apkGroup.setGroupName(R.string.apk_data);
			}
			// 添加列表
			EntityList list = null;
			try{
                // A read failure is logged and leaves list null, so no items are added.
                list = parserManager.readModuleDataIgnoreStop(ModuleName.MODULE_APK);
            }catch(Exception e){
                LogUtils.loge(TAG,"read Module Data Failed!",e);
            }
            if (null != list) {
                List<Entity> entityList = list.getList();
                for(Entity entity : entityList) {
                	// Every entity of MODULE_APK is cast to Apk.
                	Apk apk = (Apk)entity;
                	addItem(apk);
                }
            }
		}

		private void addItem(Apk apk) {
			ApkGroupItem item = new ApkGroupItem();
			item.setName(apk.getAppLabel());
			// The summary here is the capacity text stored in the backup, not sizes measured on
			// this device.
			item.setSummary(apk.getCapacity());
			item.setPackageName(apk.getPackageName());
			byte[] bytes = apk.getIcon();
			// The icon is rebuilt from the bytes stored in the backup.
			item.setIcon(Utils.bytes2Drawable(bytes));
			this.getGroup().getItems().add(item);
		}

	}
}
