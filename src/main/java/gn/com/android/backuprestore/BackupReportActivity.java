/*
 * Shows a report after a backup: the current time, the number of system data modules, and the
 * application count read from the header of the backup file named by the "filePath" extra. If no
 * storage is usable, it goes straight back to WelcomeActivity without building the summary. The
 * finish button and the Back key take the same route, to finishOTABackupTask when
 * WelcomeActivity.fromOTA is set and to startWelcomeActivity otherwise.
 */
package gn.com.android.backuprestore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

public class BackupReportActivity extends Activity {
    private static final String TAG = "BackupReportActivity";

    private ImageView backupImageView;
    private Button finishButton;
    private LinearLayout titleLayout;
    private TextView titleTextView;
    private LinearLayout dividerLayout;
    private LinearLayout topDividerLayout;

    private TextView textViewSummary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.log(TAG, Utils.getFunctionName());
        setTheme(R.style.GnBackupLightTheme);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.backup_report);

		backupImageView = (ImageView) findViewById(R.id.backup_over_image);
		finishButton = (Button) findViewById(R.id.backup_report_ok);
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		titleTextView = (TextView) findViewById(R.id.report_title);
		dividerLayout = (LinearLayout) findViewById(R.id.line_bottom);
		topDividerLayout = (LinearLayout) findViewById(R.id.line);

		backupImageView.setImageResource(R.drawable.backup_over_light);
		finishButton.setTextColor(Color.WHITE);
		titleLayout.setBackgroundResource(R.drawable.gn_tab_dark_bg);
		titleTextView.setTextColor(Color.WHITE);
		if (dividerLayout != null) {
		    dividerLayout.setVisibility(View.GONE);
        }
		if (topDividerLayout != null) {
		    topDividerLayout.setVisibility(View.GONE);
        }
		textViewSummary = (TextView) findViewById(R.id.backup_summary);

        // Without usable storage the summary is never built and no click listener is attached,
        // because the activity leaves at once.
        if (!GBKStorageManager.getInstance(getApplication())
                .isAnyStorageCanUse()) {
			startWelcomeActivity();
		} else {
			setBackupSummary();
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (WelcomeActivity.fromOTA) {
						finishOTABackupTask();
					} else {
						startWelcomeActivity();
					}
				}
			});
		}
	}

	@Override
	protected void onStart() {
		LogUtils.log(TAG, Utils.getFunctionName());
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		LogUtils.log(TAG, Utils.getFunctionName());
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtils.log(TAG, Utils.getFunctionName());
		super.onPause();
	}

	/**
	 * CLEAR_TOP brings an existing WelcomeActivity forward and removes the activities above it;
	 * this one also finishes itself.
	 */
	public void startWelcomeActivity() {
		LogUtils.log(TAG, Utils.getFunctionName());
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.putExtra("tab", "restore_tag");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Unlike the progress screen, this starts WelcomeActivity with OTA result code 1 instead of
	 * returning it through setResult.
	 */
	public void finishOTABackupTask() {
		LogUtils.log(TAG, Utils.getFunctionName());
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.putExtra("gn.com.android.update.MSG.RESULT_CODE_FOR_OTA",
				1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	public void setBackupSummary() {
		LogUtils.log(TAG, Utils.getFunctionName());
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The time shown is the moment the report is built, not a time read from the backup file.
		String backupTime = sdf.format(new Date());
		Intent intent = getIntent();
		String path = intent.getStringExtra("filePath");
		FileInputStream fis = null;
		GBKHeaderReader reader;
		try {
			// A missing "filePath" extra makes new File(null) throw NullPointerException, which
			// the generic catch turns into the incorrect_file message.
			File file = new File(path);
			if (!file.exists()) {
				textViewSummary
						.setText(getString(R.string.backup_file_not_found));
				return;
			}
			fis = new FileInputStream(file);
			reader = new GBKHeaderReader();
			// Any failure other than FileNotFoundException while parsing the header is reported as
			// incorrect_file.
			reader.read(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			textViewSummary.setText(getString(R.string.backup_file_not_found));
			return;
		} catch (Exception e) {
			e.printStackTrace();
			textViewSummary.setText(getString(R.string.incorrect_file));
			return;
		} finally {
			// The stream is closed on every exit, including the early returns; for the not-found
			// return, fis is still null.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		int mSystemDataCount = 0;
		int mApkDataCount = 0;

		// The system count is the number of modules, minus one if MODULE_APK is present; for
		// example, modules {A, B, APK} with an APK count of 7 give 2 system items and 7
		// applications.
		TreeSet<Long> moduleSet = reader.getModules();
		mSystemDataCount = moduleSet.size();
		// module 16 holds the applications, every other module is system data
		for (long module : moduleSet) {
			if (module != ModuleName.MODULE_APK) {
				continue;
			} else {
				mSystemDataCount--;
				mApkDataCount = reader.getCount(module);
				break;
			}
		}

		textViewSummary
				.setText(backupTime
						+ "\n"
						+ mSystemDataCount
						+ getString(R.string.system_data_count)
						+ "\n"
						+ mApkDataCount
						+ getString(R.string.apk_data_count));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back takes the same path as the finish button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (WelcomeActivity.fromOTA) {
				finishOTABackupTask();
			} else {
				startWelcomeActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
