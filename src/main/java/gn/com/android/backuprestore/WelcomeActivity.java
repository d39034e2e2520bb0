/*
 * Adds three action-bar tabs whose fragments are put into R.id.pager once and then detached and
 * reattached as tabs change, so each keeps its instance. The launch intent, a new intent or a
 * returned result can pick a tab through its "tab" extra. Data loading runs in InitDataTask at
 * creation and again whenever GlobalServices reports the assist service connected. When started
 * for a result, a new intent carrying the updater's result code ends this screen with that code.
 */
package gn.com.android.backuprestore;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

/**
 * The launcher screen. It hosts the Backup, Restore and Settings tabs, fills the shared system
 * data group off the main thread, keeps the assist service bound while it lives, and takes the
 * results of the backup and restore progress screens.
 */
public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";
    private static final String EXTRA_TAB = "tab";
    private static final String BACKUP_TAG = "backup_tag";
    private static final String RESTORE_TAG = "restore_tag";
    private static final String SETTING_TAG = "setting_tag";
    private static final String EXTRA_OTA_RESULT = "gn.com.android.update.MSG.RESULT_CODE_FOR_OTA";

    /**
     * True while the screen was started for a result, as the system updater does before an
     * update.
     */
    public static boolean fromOTA = false;
    /**
     * Static and never cleared here, so once any load has finished it stays true for later
     * instances in the same process.
     */
    private static boolean initFinished = false;

    private BackupListActivity mBackupFragment;

    public static boolean getInitFinished() {
        return initFinished;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log(TAG, Utils.getFunctionName());
        // getCallingActivity is non-null only when the screen was started for a result, so a plain
        // launch resets the static flag left by an earlier instance.
        fromOTA = getCallingActivity() != null;
        setContentView(R.layout.main);

        mBackupFragment = new BackupListActivity();
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(actionBar, R.string.backup, BACKUP_TAG, mBackupFragment);
        addTab(actionBar, R.string.restore, RESTORE_TAG, new RestoreListActivity());
        addTab(actionBar, R.string.settings, SETTING_TAG, new BackupSettingActivity());
        // Runs after the tabs are added, because selection matches the extra against their tags.
        selectTab(getIntent());

        // Set before binding, so the callback is in place by the time a connection can be
        // reported.
        GlobalServices.getInstance().setThingsAfterServiceConnected(
                new GlobalServices.ThingsAfterServiceConnected() {
                    @Override
                    public void updateGroupData() {
                        new InitDataTask().execute();
                    }
                });
        GlobalServices.getInstance().bindAssistService(this);
        // Loads once now without waiting for the service; a later connection loads again through
        // the callback.
        new InitDataTask().execute();
    }

    private void addTab(ActionBar actionBar, int text, String tag, Fragment fragment) {
        actionBar.addTab(actionBar.newTab().setText(text).setTag(tag)
                .setTabListener(new TabListener(fragment, tag)));
    }

    private void selectTab(Intent intent) {
        String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAB);
        if (tag == null) {
            return;
        }
        ActionBar actionBar = getActionBar();
        // Every tab whose tag matches is selected; an unknown tag selects nothing.
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            if (tag.equals(actionBar.getTabAt(i).getTag())) {
                actionBar.selectTab(actionBar.getTabAt(i));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An updater result is honoured only when this instance was started for a result;
        // otherwise the intent is treated as a tab choice.
        if (fromOTA && intent.hasExtra(EXTRA_OTA_RESULT)) {
            finishForOTA(intent);
            return;
        }
        selectTab(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.log(TAG, Utils.getFunctionName() + " requestCode = " + requestCode
                + " resultCode = " + resultCode);
        if ((requestCode != 100 && requestCode != 200) || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The returned Intent may carry a "tab" extra, so the same selection used for launch
        // intents applies to it.
        selectTab(data);
        if (!data.getBooleanExtra("showFinishDialog", false)) {
            return;
        }
        // An error message takes precedence: when both an error and a file path are present, only
        // the dialog appears.
        String error = data.getStringExtra("error_string");
        if (error != null) {
            // The title may arrive as a string resource id or as text, so it is read untyped and
            // passed to the matching setTitle overload; with no title the dialog has none.
            Object title = data.getExtras().get("error_title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (title instanceof Integer) {
                builder.setTitle((Integer) title);
            } else if (title != null) {
                builder.setTitle(title.toString());
            }
            builder.setMessage(error).setPositiveButton(android.R.string.ok, null).show();
        } else if (data.getStringExtra("filePath") != null) {
            Intent report = new Intent(this, BackupReportActivity.class);
            report.putExtra("filePath", data.getStringExtra("filePath"));
            startActivity(report);
        }
    }

    /**
     * Hands the updater's result code back to the caller that started this screen.
     */
    private void finishForOTA(Intent data) {
        setResult(data.getIntExtra(EXTRA_OTA_RESULT, RESULT_CANCELED));
        finish();
    }

    @Override
    protected void onDestroy() {
        LogUtils.log(TAG, Utils.getFunctionName());
        // The callback is cleared first so a late connection report does not start a load for this
        // destroyed screen.
        GlobalServices.getInstance().setThingsAfterServiceConnected(null);
        GlobalServices.getInstance().unbindAssistService(this);
        super.onDestroy();
    }

    /**
     * Fills the shared system data group, then lets the Backup tab show the counts.
     */
    private class InitDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            BackupListGroups.getInstance(WelcomeActivity.this).getSystemDataGroup().updateData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread; the flag is set even when the Backup tab is not showing, so
            // getInitFinished reports the load as done.
            initFinished = true;
            // Skipped while the Backup fragment is not added, since it has no views to update
            // then.
            if (mBackupFragment.isAdded()) {
                mBackupFragment.updateGroupItemViews(WelcomeActivity.this);
            }
        }
    }

    private class TabListener implements ActionBar.TabListener {
        private final Fragment mFragment;
        private final String mTag;

        TabListener(Fragment fragment, String tag) {
            mFragment = fragment;
            mTag = tag;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The first selection adds the fragment under its tag; later ones reattach the same
            // detached instance, so its state survives tab switches.
            if (mFragment.isDetached()) {
                ft.attach(mFragment);
            } else {
                ft.add(R.id.pager, mFragment, mTag);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Detach keeps the fragment in the manager instead of removing it, which is why
            // onTabSelected can reattach it.
            ft.detach(mFragment);
        }

        /**
         * Reselecting the current tab does nothing.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
