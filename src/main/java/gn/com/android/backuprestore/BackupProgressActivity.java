/*
 * Shows the progress of a running backup and lets the user stop it. onCreate binds to
 * BackupService and registers an observer with the ProgressCenter singleton, and onDestroy undoes
 * both. While the screen is visible the service notification is switched off, and onPause switches
 * it back on only when the backup is still running. Progress reaches the screen in three ways: the
 * observer's update callback, a catch-up read of ProgressCenter's current item in onResume and on
 * service connection, and the "currentProgress" extra in onNewIntent. The observer's finished and
 * stopped callbacks set a result intent for WelcomeActivity and close the screen after 500 ms.
 */
package gn.com.android.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import gn.com.android.backuprestore.aidl.INotificationEnable;
import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.progress.ProgressItem;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

public class BackupProgressActivity extends Activity {
    private static final String TAG = "BackupProgressActivity";

    private ImageView backupImageView;
    private LinearLayout dividerLayout;
    private LinearLayout titleLayout;
    private LinearLayout topDividerLayout;

    private Button mStopButton;
    private ProgressBar mProgressBar;
    private TextView pathTextView;
    private TextView titleTextView;

    // progress related
    private TextView mProgressTextView;
    private TextView mCurPositionTextView;
    private TextView mPercentTextView;
    /**
     * Null until onServiceConnected runs, because binding is asynchronous; onResume and onPause
     * check for null for that reason.
     */
    private INotificationEnable mService;

    private Handler handler = new Handler();

    /**
     * Shown as the "(current/total)" part of the system position text, for example "(3/10)"; this
     * class only reads these statics and never writes them.
     */
    public static int currentSystemCount = 0;

    public static int systemGroupCount = 0;

    /**
     * Read from the launching intent's "apkGroupCount" extra, and -1 when that extra is absent.
     */
    private int apkGroupCount;

    /**
     * On connection, turns off the notification and fills the progress bar and module text from
     * ProgressCenter's current item; the percent and position texts are refreshed in onResume and
     * update instead.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            LogUtils.log(TAG, Utils.getFunctionName());
            mService = INotificationEnable.Stub.asInterface(service);
            try {
                // onResume can run before the binding completes, while mService is still null, so
                // the notification is also disabled here on first display.
                mService.enableNotification(false);
                ProgressItem item = ProgressCenter.getInstance().getCurrentItem();
                if (item != null) {
                    long type = item.getType();
                    mProgressBar.setProgress(item.getProgress());
                    mProgressTextView.setText(Utils.getProgressString(
                            BackupProgressActivity.this, type, true));
                }
            } catch (RemoteException e) {
                LogUtils.loge(TAG, e.getMessage());
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(R.style.GnBackupLightTheme);

        super.onCreate(icicle);
        // requestWindowFeature has to be called before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.backup_progress);

        // initViews fills the fields that the colour and background calls below dereference, so it
        // must run first.
        initViews();
        pathTextView.setTextColor(Color.WHITE);
        titleTextView.setTextColor(Color.WHITE);
        titleLayout.setBackgroundResource(R.drawable.gn_title_dark_bg);
        // These divider views may not exist in the layout, hence the null checks.
        if (dividerLayout != null) {
            dividerLayout.setVisibility(View.GONE);
        }
        if (topDividerLayout != null) {
            topDividerLayout.setVisibility(View.GONE);
        }

        // handle intent here
        handleIntent();
        // Registered only after the views exist, because every observer callback writes to them.
        ProgressCenter.getInstance().registerProgressObserver(observer);
        LogUtil.i("BackupProgressActivity onCreate end");
    }

    @Override
    protected void onDestroy() {
        LogUtil.i("BackupProgressActivity onDestroy start");
        // Unregistering stops ProgressCenter from calling into the views of a destroyed activity.
        ProgressCenter.getInstance().unRegisterProgressObserver(observer);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i("BackupProgressActivity onResume start");
        try {
            if (mService != null) {
                mService.enableNotification(false);
            }

            // When no item is current, nothing on screen is changed.
            ProgressItem item = ProgressCenter.getInstance().getCurrentItem();
            if (item != null) {
                long type = item.getType();
                mProgressBar.setProgress(item.getProgress());
                mPercentTextView.setText(item.getProgress() + "");
                mProgressTextView.setText(Utils.getProgressString(BackupProgressActivity.this, type, true));
                mCurPositionTextView.setText(getString(R.string.current_position_system) + "(" + currentSystemCount + "/"
                        + systemGroupCount + ")");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtils.loge(TAG, e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int current = intent.getIntExtra("currentProgress", 0);
        mPercentTextView.setText(current + "");
    }

    @Override
    protected void onPause() {
        try {
            if (mService != null) {
                // The notification comes back only while the backup is still running, so a stopped
                // or finished backup leaves none behind.
                if (!ProgressCenter.getInstance().isStopped() && !ProgressCenter.getInstance().isFinished()) {
                    mService.enableNotification(true);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtils.loge(TAG, e.getMessage());
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        showAlertDialog();
    }

    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 6);
        // Not cancelable, so the user has to choose a button; cancel only dismisses the dialog.
        builder.setCancelable(false);
        builder.create();
        builder.setTitle(R.string.backup_halt_title);
        builder.setMessage(R.string.backup_halt_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the stop dialog appears, StopFlag is set; this activity closes later from
                // the observer's stopped callback, not from here.
                showStopProgressDialog();
                StopFlag.stop();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public void showStopProgressDialog() {
        // The dialog has no buttons and stays up while the stop takes effect.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
        builder.setView(view);
        TextView tv = (TextView) view.findViewById(R.id.textview_progress);
        tv.setText(R.string.backup_stop_progress);

        builder.show();
    }

    private void handleIntent() {
        LogUtils.log(TAG, Utils.getFunctionName());
        Intent intent = new Intent(this, BackupService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives later
        // in serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        apkGroupCount = getIntent().getIntExtra("apkGroupCount", -1); // init
                                                                      // apk
                                                                      // count
    }

    private void initViews() {
        dividerLayout = (LinearLayout) findViewById(R.id.bottom_layout_divider);
        topDividerLayout = (LinearLayout) findViewById(R.id.line);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mProgressTextView = (TextView) findViewById(R.id.current_model);
        mPercentTextView = (TextView) findViewById(R.id.percent);
        mCurPositionTextView = (TextView) findViewById(R.id.current_position);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        pathTextView = (TextView) findViewById(R.id.path_textview);
        // The save path is read once, at creation, for the "backup to" label.
        String currentPath = GBKStorageManager.getInstance(this).getCurrentSavePathForRead();
        pathTextView.setText(getString(R.string.backup_to) + currentPath);
        titleTextView = (TextView) findViewById(R.id.progress_title);
        mStopButton = (Button) findViewById(R.id.stop_backup);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a stop has been requested, further presses are ignored so the confirmation
                // does not appear again.
                if (StopFlag.isStop()) {
                    return;
                }
                showAlertDialog();
            }
        });
    }

    /**
     * Compared in update to decide which position text to show; its default is 0.
     */
    public static long lastBackupModule = 0L;
    public ProgressCenter.UpdateProgressObserver observer = new ProgressCenter.UpdateProgressObserver() {
        @Override
        public void update(long name, int progress, String progressStr, int currentTotal, int totalnum) {
            LogUtils.log(TAG, Utils.getFunctionName());
            LogUtils.log(TAG, "set progress to " + progress);
            mProgressBar.setProgress(progress);
            mPercentTextView.setText(progress+"");
            mProgressTextView.setText(Utils.getProgressString(
                    BackupProgressActivity.this, name, true));
            mCurPositionTextView.setText(getString(R.string.current_position_system) + "(" + currentSystemCount + "/"
                    + systemGroupCount + ")");
            // module 16 is the application (apk) group
            if (name != ModuleName.MODULE_APK
                    && name != lastBackupModule) {
                mCurPositionTextView.setText(getString(R.string.current_position_system) + "(" + currentSystemCount
                        + "/" + systemGroupCount + ")");
            } else if (name == ModuleName.MODULE_APK) {
                mCurPositionTextView.setText(getString(R.string.current_position_apk) + "(" + currentTotal + "/"
                        + totalnum + ")");
            }
        }

        @Override
        public void finished() {

            // The closing work is posted to the handler, which was created with the activity on
            // the main thread, so it runs on the UI thread after 500 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An empty "last_backup_path_full" preference means no result intent is set,
                    // so the caller gets the default RESULT_CANCELED.
                    String path = PreferenceManager.getDefaultSharedPreferences(BackupProgressActivity.this).getString(
                            "last_backup_path_full", "");
                    if (!path.equals("")) {
                        // Both branches only hand the intent back through setResult rather than
                        // starting it; the OTA branch adds result code 1 and NEW_TASK, and the
                        // other selects the restore tab with CLEAR_TOP.
                        if (WelcomeActivity.fromOTA) {
                            Intent intent2 = new Intent(BackupProgressActivity.this, WelcomeActivity.class);
                            intent2.putExtra("gn.com.android.update.MSG.RESULT_CODE_FOR_OTA", 1);
                            intent2.putExtra("showFinishDialog", true);
                            intent2.putExtra("filePath", path);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            setResult(Activity.RESULT_OK, intent2);
                        } else {
                        Intent intent2 = new Intent(BackupProgressActivity.this, WelcomeActivity.class);
                        intent2.putExtra("tab", "restore_tag");
                        intent2.putExtra("showFinishDialog", true);
                        intent2.putExtra("filePath", path);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setResult(Activity.RESULT_OK, intent2);
                        }
                    }

                    finish();
                }

            }, 500);
        }

        @Override
        public void stopped() {
            handler.postDelayed(new Runnable() {
                // The mode is captured when stopped() is called and the runnable is built, not
                // when it runs 500 ms later.
                int mode = ProgressCenter.getInstance().getCurrentMode();

                @Override
                public void run() {
                    // Stopping an automatic backup only shows a toast and returns RESULT_CANCELED,
                    // whatever the stop reason.
                    if (mode == BackupOperationType.AUTO_BACKUP) {
                        Toast.makeText(BackupProgressActivity.this, getString(R.string.backup_auto_halt_ok_tips),
                                Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else {
                        String reason = StopFlag.getReason();
                        // A stop reason of "unknown_error" returns RESULT_OK with failure text for
                        // the backup tab; any other reason is treated as a user halt.
                        if (reason.equals("unknown_error")) {
                            Intent intent = new Intent(BackupProgressActivity.this, WelcomeActivity.class);
                            intent.putExtra("tab", "backup_tag");
                            intent.putExtra("showFinishDialog", true);
                            intent.putExtra("error_string",
                                    getString(R.string.backup_fail));
                            intent.putExtra("error_title",
                                    getString(R.string.backup_report));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(BackupProgressActivity.this, getString(R.string.backup_halt_ok_tips),
                                    Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }
                }
            }, 500);
        }
    };
}
