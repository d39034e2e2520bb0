/*
 * Shows the progress and outcome of a backup or restore run as one status-bar notification, always
 * posted under R.id.notification_id, so each call replaces whatever the previous call showed.
 * notifyProgress posts an entry that cannot be cleared and shows a percentage. finish or stop then
 * swap it for an entry that disappears when tapped, with text chosen from ProgressCenter's current
 * mode. cancel removes the entry.
 */
package gn.com.android.backuprestore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.progress.ProgressCenter;

public class NotificationProgressManager {
	private NotificationManager notificationManager;
	private Context applicationContext;
	private PendingIntent pendingIntent;

	public NotificationProgressManager(Context c, PendingIntent intent) {
		// The application context is used for every later string lookup, intent and pending
		// intent, so none of them depends on the caller's context.
		applicationContext = c.getApplicationContext();
		notificationManager = (NotificationManager) applicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.pendingIntent = intent;
	}

	public void notifyProgress(long max, int currentProgress, String title,
			boolean isBackup) {
		int icon = R.drawable.backup_icon;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		CharSequence contentTitle = title;
		// Only currentProgress is displayed, as a percentage: for example, 42 becomes "42%".
		CharSequence contentText = currentProgress + "%";
		Class cls = isBackup ? BackupProgressActivity.class
				: RestoreProgressActivity.class;

		Intent notificationIntent = new Intent(applicationContext, cls);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		notificationIntent.putExtra("currentProgress", currentProgress);
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent that already
		// exists is reused with its extras replaced, so tapping the entry delivers the latest
		// currentProgress.
		PendingIntent contentIntent = PendingIntent.getActivity(
				applicationContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(applicationContext, contentTitle,
				contentText, contentIntent);
		// FLAG_NO_CLEAR stops the user from clearing the entry while the run is still going.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notificationManager.notify(R.id.notification_id, notification);
	}

	public void finish(boolean backup) {
		int icon = R.drawable.backup_icon;

		CharSequence tickerText;
		// Auto-backup mode takes priority over the backup flag, so the auto-backup completion text
		// is shown even when backup is false.
		if (ProgressCenter.getInstance().getCurrentMode() == BackupOperationType.AUTO_BACKUP) {
			tickerText = applicationContext
					.getString(R.string.auto_backup_is_complete);
		} else {
			tickerText = backup ? applicationContext
					.getString(R.string.backup_is_complete) : applicationContext
					.getString(R.string.restore_is_complete);
		}

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Hide the notification after its selected
		CharSequence contentTitle = tickerText;
		CharSequence contentText = "";
		Intent viewBackupIntent = new Intent(applicationContext,
				WelcomeActivity.class);
		viewBackupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(applicationContext);
		String bkFullPath = pref.getString(
				"last_backup_path_full", "");
		// The filePath extra is added only when a full backup path was saved under
		// last_backup_path_full; otherwise WelcomeActivity gets no such extra.
		if (!bkFullPath.equals("")) {
			viewBackupIntent.putExtra("filePath", bkFullPath);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(
				applicationContext, 0, viewBackupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// a restore opens the restore tab instead
		if (ProgressCenter.getInstance().getCurrentMode() == BackupOperationType.MANUAL_RESTORE) {
			Intent viewRestoreIntent = new Intent(applicationContext,
					WelcomeActivity.class);
			viewRestoreIntent.putExtra("tab", "restore_tag");
			viewRestoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// This replaces the pending intent built above, so in manual-restore mode the saved
			// backup path is not passed on.
			contentIntent = PendingIntent.getActivity(applicationContext, 0,
					viewRestoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		notification.setLatestEventInfo(applicationContext, contentTitle,
				contentText, contentIntent);

		// FLAG_AUTO_CANCEL removes the entry once tapped. The earlier FLAG_NO_CLEAR entry does not
		// linger, because this notification replaces it under the same id.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(R.id.notification_id, notification);
	}

	public void stop(boolean backup) {
		int icon = R.drawable.backup_icon;

		String tickerText;
		if (ProgressCenter.getInstance().getCurrentMode() == BackupOperationType.AUTO_BACKUP) {
			tickerText = applicationContext
					.getString(R.string.backup_auto_halt_ok_tips);
		} else {
			tickerText = applicationContext.getString(R.string.backup_is_stopped);
		}
		// A false backup flag discards the mode-based text, so a stopped restore always reads
		// restore_is_stopped, even in auto-backup mode.
		tickerText = backup ? tickerText : applicationContext
				.getString(R.string.restore_is_stopped);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Hide the notification after its selected
		CharSequence contentTitle = tickerText;
		CharSequence contentText = "";
		Intent notificationIntent = new Intent(applicationContext,
				WelcomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(
				applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(applicationContext, contentTitle,
				contentText, contentIntent);

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(R.id.notification_id, notification);
	}

	public void cancel() {
		// All three notify paths share this id, so this removes whichever entry is showing.
		notificationManager.cancel(R.id.notification_id);
	}
}
