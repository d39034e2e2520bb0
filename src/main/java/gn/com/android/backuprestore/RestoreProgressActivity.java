/*
 * Shows restore progress. It binds to RestoreService, registers with ProgressCenter, and mirrors
 * each update in a bar, a percent text, a module label and a position counter. System-data
 * position comes from static counters that the service advances, while APK position comes from the
 * update's own arguments. While this screen is in front the service's notification is off, and
 * onPause turns it on again if the restore is still running. Back and the stop button open a
 * confirm dialog that sets the stop flag; the stopped or finished callback, or onResume if either
 * already happened, then closes the screen with a toast or, for an unknown error, a result intent.
 */
package gn.com.android.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import gn.com.android.backuprestore.aidl.INotificationEnable;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.progress.ProgressItem;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

public class RestoreProgressActivity extends Activity {

    private static final String TAG = "RestoreProgressActivity";

    private Button mStopButton;
    private ProgressBar mProgressBar;
    private TextView mProgressTextView, mPercentTextView;
    private TextView mCurPositionTextView;
    private INotificationEnable mService;
    private static final int DIALOG_STOP_RESTORE_ID = 0;
    private static final int DIALOG_STOP_PROGRESS_ID = 1;
    private Handler handler = new Handler();
    private TextView titleTextView;
    private LinearLayout titleLayout;
    private LinearLayout dividerLayout;
    private LinearLayout topDividerLayout;
    private int apkGroupCount = 0;

    /**
     * Shared with RestoreService, which sets lastBackupModule and increments currentSystemCount
     * each time a new non-APK module reports; read here to build the position text.
     */
    public static int systemGroupCount = 0;
    public static int currentSystemCount = 0;
    public static long lastBackupModule = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.GnBackupLightTheme);
        super.onCreate(savedInstanceState);
        // 隐藏掉系统的title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.restore_progress);
        initViews();
        titleLayout.setBackgroundResource(R.drawable.gn_title_dark_bg);
        titleTextView.setTextColor(Color.WHITE);
        if (dividerLayout != null) {
            dividerLayout.setVisibility(View.GONE);
        }
        if (topDividerLayout != null) {
            topDividerLayout.setVisibility(View.GONE);
        }
        // Binding is asynchronous; mService stays null until onServiceConnected, so onResume and
        // onPause skip the service call until then.
        bindRestoreService();
        ProgressCenter.getInstance().registerProgressObserver(observer);

        apkGroupCount = getIntent().getIntExtra("apkGroupCount", 0);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(TAG, Utils.getFunctionName());
            // Runs once binding completes. It turns the notification off while this screen is
            // shown and seeds the bar and label from the current item, so they are not left blank
            // until the next update.
            mService = INotificationEnable.Stub.asInterface(service);
            try {
                mService.enableNotification(false);
                ProgressItem item = ProgressCenter.getInstance().getCurrentItem();
                if (item != null) {
                    long module = item.getType();
                    mProgressBar.setProgress(item.getProgress());
                    mProgressTextView.setText(Utils.getProgressString(RestoreProgressActivity.this, module, false));
                }

            } catch (RemoteException e) {
                LogUtils.loge(TAG, e.getMessage());
            }

        }
    };

    public ProgressCenter.UpdateProgressObserver observer = new ProgressCenter.UpdateProgressObserver() {

        @Override
        public void update(long module, int progress, String packageName, int current, int systemData) {
            LogUtils.log(TAG, Utils.getFunctionName());
            LogUtils.log(TAG, "set progress to " + progress);
            mProgressBar.setProgress(progress);

            mPercentTextView.setText(progress + "");
            mProgressTextView.setText(Utils.getProgressString(RestoreProgressActivity.this, module, false));
            // Every update first shows the system counters; the APK branch below then replaces
            // them with the update's own counts.
            mCurPositionTextView.setText(getString(R.string.current_position_system) + "(" + currentSystemCount + "/" + systemGroupCount + ")");
            if (module != ModuleName.MODULE_APK && module != lastBackupModule) {
                mCurPositionTextView.setText(getString(R.string.current_position_system) + "(" + currentSystemCount + "/" + systemGroupCount + ")");
            } else if (module == ModuleName.MODULE_APK) {
                LogUtils.log(TAG, Utils.getFunctionName() + " APK current" + current + ", all = " + systemData);
                mCurPositionTextView.setText(getString(R.string.current_position_apk) + "(" + current + "/" + systemData + ")");
            }
        }

        @Override
        public void finished() {

            // The toast and finish are delayed by 500 ms.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(RestoreProgressActivity.this, R.string.restore_is_complete, Toast.LENGTH_LONG).show();
                    RestoreProgressActivity.this.finish();
                }
            }, 500);
        }

        @Override
        public void stopped() {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // An unknown_error reason hands the caller a result intent aimed at
                    // WelcomeActivity with the restore tab and failure dialog extras; any other
                    // reason only shows the stopped toast.
                    if (StopFlag.getReason().equals("unknown_error")) {
                        Intent intent = new Intent(RestoreProgressActivity.this, WelcomeActivity.class);
                        intent.putExtra("tab", "restore_tag");
                        intent.putExtra("showFinishDialog", true);
                        intent.putExtra("error_string", getString(R.string.restore_fail));
                        intent.putExtra("error_title", R.string.restore_report);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        RestoreProgressActivity.this.setResult(Activity.RESULT_OK, intent);
                        RestoreProgressActivity.this.finish();
                    } else {
                        Toast.makeText(RestoreProgressActivity.this, R.string.restore_is_stopped, Toast.LENGTH_LONG).show();
                        RestoreProgressActivity.this.finish();
                    }
                }
            }, 500);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the percent text is updated, from the currentProgress extra, which defaults to 0.
        int tmp = intent.getIntExtra("currentProgress", 0);
        mPercentTextView.setText(tmp + "");
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        ProgressCenter.getInstance().unRegisterProgressObserver(observer); // 移除观察者
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles a restore that had already ended when this screen resumes, with the same
        // outcomes as the stopped and finished callbacks but without the delay.
        if (ProgressCenter.getInstance().isFinished() || ProgressCenter.getInstance().isStopped()) {
            if (StopFlag.getReason().equals("unknown_error")) {
                Intent intent = new Intent(RestoreProgressActivity.this, WelcomeActivity.class);
                intent.putExtra("tab", "restore_tag");
                intent.putExtra("showFinishDialog", true);
                intent.putExtra("error_string", getString(R.string.restore_fail));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RestoreProgressActivity.this.setResult(Activity.RESULT_OK, intent);
                RestoreProgressActivity.this.finish();
            } else if (ProgressCenter.getInstance().isFinished()) {
                Toast.makeText(this, R.string.restore_is_complete, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, R.string.restore_is_stopped, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        try {
            if (mService != null) {
                mService.enableNotification(false);
            }
            // Refreshes the views from the current item on each resume. The position text always
            // shows the system counters, even for an APK item.
            ProgressItem item = ProgressCenter.getInstance().getCurrentItem();
            if (item != null) {
                long module = item.getType();
                mProgressBar.setProgress(item.getProgress());
                mPercentTextView.setText(item.getProgress() + "");
                mProgressTextView.setText(Utils.getProgressString(this, module, false));

                mCurPositionTextView.setText(getString(R.string.current_position_system) + "(" + currentSystemCount + "/" + systemGroupCount + ")");
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtils.loge(TAG, e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // Drops both managed dialogs so a later showDialog rebuilds them through onCreateDialog.
        removeDialog(DIALOG_STOP_PROGRESS_ID);
        removeDialog(DIALOG_STOP_RESTORE_ID);
        try {
            // Notification is shown only for a restore still running. After a stop or the end
            // there is nothing to report.
            if (mService != null && !ProgressCenter.getInstance().isStopped()
                    && !ProgressCenter.getInstance().isFinished()) {
                mService.enableNotification(true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtils.loge(TAG, e.getMessage());
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation instead of leaving, whatever the stop flag says.
        showDialog(DIALOG_STOP_RESTORE_ID);
    }

    public AlertDialog showAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 6);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.backup_halt_title);
        builder.setMessage(R.string.restore_halt_message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog appears before the stop flag is set. It stays until onPause
                // removes it or the activity finishes through the stopped callback.
                showDialog(DIALOG_STOP_PROGRESS_ID);
                StopFlag.stop(); // 设置中止标志

            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public AlertDialog showStopProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
        builder.setView(view);
        TextView messageView = (TextView) view.findViewById(R.id.textview_progress);
        messageView.setText(R.string.restore_stop_progress);
        return builder.create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_STOP_RESTORE_ID:
            dialog = showAlertDialog();
            break;
        case DIALOG_STOP_PROGRESS_ID:
            dialog = showStopProgressDialog();
            break;

        default:
            break;
        }
        return dialog;
    }

    private void bindRestoreService() {
        LogUtils.log(TAG, Utils.getFunctionName());
        Intent i = new Intent(this, RestoreService.class);
        // BIND_AUTO_CREATE creates the service if needed, but binding does not call
        // onStartCommand, so no restore is started here.
        bindService(i, serviceConnection, BIND_AUTO_CREATE);

    }

    private void initViews() {
        dividerLayout = (LinearLayout) findViewById(R.id.bottom_layout_divider);
        topDividerLayout = (LinearLayout) findViewById(R.id.line);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mProgressTextView = (TextView) findViewById(R.id.current_model);
        mPercentTextView = (TextView) findViewById(R.id.percent);
        mCurPositionTextView = (TextView) findViewById(R.id.current_position);

        mStopButton = (Button) findViewById(R.id.stop_restore);
        mStopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once a stop has been requested the button no longer reopens the confirm dialog.
                if (!StopFlag.isStop()) {
                    showDialog(DIALOG_STOP_RESTORE_ID);
                }

            }
        });
        titleTextView = (TextView) findViewById(R.id.progress_title);
        titleLayout = (LinearLayout) findViewById(R.id.title_panel);
    }

}
