/*
 * Runs a settings screen where the user picks one of three backup modes (manual, reminder,
 * automatic) and sets the automatic schedule: interval, time of day and which items to back up.
 * onCreateView inflates the layout and wires three mode rows and three schedule rows, tagging each
 * row with a string that the click handlers dispatch on. onResume then reads the default
 * SharedPreferences to fill summaries, backgrounds and the checked mode, so the views must exist
 * before it runs. Every choice is written back to the default preferences, and schedule changes
 * call AutoTaskUtil.resetAutoTask and/or recomputeNextTime after the commit.
 */
package gn.com.android.backuprestore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import gn.com.android.backuprestore.autotask.AutoTaskUtil;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BackupSettingActivity extends Fragment {

    private static final String TAG = "BackupRulesActivity";
    /**
     * Preference key whose value is one of MANUAL_KEY, REMIND_KEY or AUTO_KEY; when it is absent
     * every reader falls back to MANUAL_KEY.
     */
    private static final String ACTIVEKEY_STRING = "activekey_string";

    private static final String MANUAL_KEY = "manual_mode";
    private static final String REMIND_KEY = "remind_mode";
    private static final String AUTO_KEY = "auto_mode";
    /**
     * Preference key for a string set holding the entries of auto_backup_item_values that are
     * selected for automatic backup.
     */
    private static final String MULTI_KEY = "auto_backup_option";
    private static final String DAYTIME_KEY = "regular_daytime";

    private Activity mActivity;
    /**
     * Row tags are compared with equals() in the click handlers, so each must stay distinct from
     * the others, including the three auto-row tags below.
     */
    private final String VIEW_TAG_MANUAL_MODLE = "VIEW_TAG_MANUAL_MODLE";
    private final String VIEW_TAG_REMINDER_MODLE = "VIEW_TAG_REMINDER_MODLE";
    private final String VIEW_TAG_AUTO_MODLE = "VIEW_TAG_AUTO_MODLE";

    private final String VIEW_TAG_AUTO_OPTION = "VIEW_TAG_AUTO_OPTION";
    private final String VIEW_TAG_AUTO_DAY = "VIEW_TAG_AUTO_DAY";
    private final String VIEW_TAG_AUTO_TIME = "VIEW_TAG_AUTO_TIME";

    /**
     * Filled in mModePreferenceIds order by initModeViews, so the POSITION_*_BACKP constants below
     * index straight into it.
     */
    private ArrayList<ViewGroup> mModePreferences = new ArrayList<ViewGroup>();

    private int[] mModePreferenceIds = {
            R.id.manualModePreference,
            R.id.remindModePreference,
            R.id.autoModePreference
    };

    /**
     * These positions must match the order of mModePreferenceIds, mTvbackupmodeTitleIds,
     * mTvbackupmodeSummaryIds and getModleTagByIndex.
     */
    private final static int POSITION_MANUAL_BACKP = 0;
    private final static int POSITION_REMINDER_BACKP = 1;
    private final static int POSITION_AUTO_BACKP = 2;

    private int[] mTvbackupmodeTitleIds = {
            R.string.manual_backup_title,
            R.string.remind_backup_title,
            R.string.auto_backup_title
    };

    private int[] mTvbackupmodeSummaryIds = {
            R.string.manual_backup_summary,
            R.string.remind_backup_summary,
            R.string.auto_backup_summary
    };

    /**
     * Filled in mAutoPreferenceIds order by initAutoViews and indexed by the POSITION_AUTO_*
     * constants.
     */
    private ArrayList<ViewGroup> mAutoPreferences = new ArrayList<ViewGroup>();

    private int[] mAutoPreferenceIds = {
            R.id.autoOptionPreference,
            R.id.autoDayPreference,
            R.id.autoTimePreference
    };

    private final static int POSITION_AUTO_OPTION = 0;
    private final static int POSITION_AUTO_DAY = 1;
    private final static int POSITION_AUTO_TIME = 2;

    private int[] mTvAutoTitleIds = {
            R.string.auto_backup_option_title,
            R.string.auto_backup_day_option_title,
            R.string.auto_backup_time_option_title
    };
    /**
     * The day and time rows start with null_string as their summary; initAutoDayAndTimePreference
     * replaces it with the stored interval and time on each resume.
     */
    private int[] mTvAutoSummaryIds = {
            R.string.auto_backup_option_summary,
            R.string.null_string,
            R.string.null_string
    };

    private View mRootView;


    /**
     * Checked state of the item dialog, one flag per entry. showAutoOptionDialog rebuilds it from
     * the stored set each time it opens, and the dialog's listeners read and write it while the
     * dialog is shown.
     */
    private boolean[] selected = new boolean[]{false, false, false, false, false};
    /**
     * Kept so the multi-choice listener can reach the dialog's OK button; it is replaced on every
     * opening of the item dialog.
     */
    private AlertDialog mAlertDialog = null;

    private Button positiveButton = null;

    /**
     * Summary text for the interval row, chosen in initAutoDayAndTimePreference from the stored
     * interval.
     */
    private String day;
    /**
     * Stored daily backup time in epoch milliseconds; calendar mirrors it, and the time dialog
     * starts from and edits calendar.
     */
    private long time;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Interval dialog, built on the first call of showAutoDayIntervalDialog and reused afterwards.
     */
    private AlertDialog mAlert;

    /**
     * Set in onCreate and read by the mode-selection code; the other methods fetch the same
     * default preferences again with PreferenceManager.
     */
    SharedPreferences preferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.logd(TAG, Utils.getFunctionName());
        // mActivity is captured first because every later preference lookup and AutoTaskUtil call
        // in this class passes it as the context.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // On the first run the item set is missing, so it is seeded with four default values and
        // saved; getBackupItems repeats this check for a cleared key.
        Set<String> set = preferences.getStringSet(MULTI_KEY, null);
        if (set == null) {
            LogUtils.log(TAG, Utils.getFunctionName() + " set is null,first create");
            Set<String> mSet = new HashSet<String>();
            mSet.add("1");
            mSet.add("2");
            mSet.add("4");
            mSet.add("8");
            set = mSet;
            saveBackupItems(set);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.gn_backup_rules, container, false);
        // initViews must come before setListeners, because the listener loops walk the row lists
        // that initViews fills.
        initViews();
        setListeners();
        return mRootView;
    }

    /**
     * Called from onResume, so summaries, backgrounds and the checked mode are refreshed every
     * time the screen comes back to the front.
     */
    private void initContent() {
        initBackground();
        initAutoDayAndTimePreference();
        initModleSeleted();
    }

    /**
     * The first mode row gets the top selector and the last schedule row the bottom selector, so
     * the six rows render as one grouped list with rounded ends.
     */
    private void initBackground(){
        int size = mModePreferenceIds.length;
        for (int i = 0; i < size; i++) {
            if (i == POSITION_MANUAL_BACKP) {
                mModePreferences.get(i).setBackgroundResource(R.drawable.toplist_background_selector);
            } else {
                mModePreferences.get(i).setBackgroundResource(R.drawable.list_background_selector);
            }
        }
        size = mAutoPreferenceIds.length;
        for (int i = 0; i < size; i++) {
            if (i == POSITION_AUTO_TIME) {
                mAutoPreferences.get(i).setBackgroundResource(R.drawable.bottomlist_background_selector);
            } else {
                mAutoPreferences.get(i).setBackgroundResource(R.drawable.list_background_selector);
            }
        }
    }

    /**
     * Loads the stored backup time and interval into the fields and into the summaries of the day
     * and time rows.
     */
    private void initAutoDayAndTimePreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        long currentTimes = System.currentTimeMillis();
        // Uses the current time as the default, so the equality test below detects a missing key.
        time = preferences.getLong("regular_time_long", currentTimes);//设置每天备份时间，默认当前时间
        
        // Only true when no time was stored, or the stored value equals this exact millisecond.
        // The current time is then saved as the daily backup time and the scheduler is refreshed
        // so the next run is computed from it.
        if (time == currentTimes) {
        	Editor editor = preferences.edit();
        	editor.putLong("regular_time_long", currentTimes);
        	editor.commit();

        	//计算下次备份操作的时间，单位:毫秒
        	AutoTaskUtil.resetAutoTask(mActivity);
        	// resetAutoTask runs before recomputeNextTime here, the same order used by the time
        	// and interval dialogs.
        	AutoTaskUtil.recomputeNextTime(mActivity);
        }

        calendar.setTimeInMillis(time);

        // The default interval is 7 * 24 one-hour intervals, that is 604,800,000 ms, the same
        // value getDayTimePickerIndex computes with INTERVAL_DAY * 7.
        long dayTimes = preferences.getLong("regular_day", AlarmManager.INTERVAL_HOUR * 24 * 7);//设置周期天数，默认7天
        // A stored interval that is not 7, 14 or 30 days leaves day unchanged, so the row then
        // shows whatever day held before.
        if (dayTimes == AlarmManager.INTERVAL_HOUR * 24 * 7) {
            day = this.getString(R.string.regular_day_7);
        } else if (dayTimes == AlarmManager.INTERVAL_HOUR * 24 * 14) {
            day = this.getString(R.string.regular_day_14);
        } else if (dayTimes == AlarmManager.INTERVAL_HOUR * 24 * 30) {
            day = this.getString(R.string.regular_day_30);
        }
        // Here the summary shows the bare resource string; the interval dialog writes it through
        // getDayString, which adds a prefix.
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setText(day);
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_TIME)).setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));
    }

    private void initModleSeleted() {
        String modelKey = preferences.getString(ACTIVEKEY_STRING, MANUAL_KEY);
        // viewClick is false, so restoring the stored mode never calls recomputeNextTime.
        handleModleClickedByTag(getViewTagByModlePreferenceKey(modelKey), false);
    }

    private String getViewTagByModlePreferenceKey(String modelKey) {
        String viewTag = modelKey.equals(MANUAL_KEY) ? VIEW_TAG_MANUAL_MODLE :
                modelKey.equals(REMIND_KEY) ? VIEW_TAG_REMINDER_MODLE :
                        modelKey.equals(AUTO_KEY) ? VIEW_TAG_AUTO_MODLE : VIEW_TAG_MANUAL_MODLE;//default is manual backup
        return viewTag;
    }

    private void initViews() {
        initModeViews();
        initAutoViews();
    }

    private void setListeners() {
        setModleListeners();
        setAutoListeners();
    }

    private void setModleListeners() {
        for (ViewGroup vp : mModePreferences) {
            // Each row's tag, set in initModeViews, tells the shared handler which mode was
            // tapped.
            vp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String viewTag = (String) v.getTag();
                    handleModleClickedByTag(viewTag, true);
                }
            });
        }
    }

    /**
     * viewClick is true for a user tap and false when the selection is restored from onResume.
     * Only a tap that changes the stored mode to remind or auto triggers recomputeNextTime. All
     * radio buttons are cleared first so that exactly one ends up checked.
     */
    private void handleModleClickedByTag(String viewTag, boolean viewClick) {
        // Read before the edit below, so a tap can be compared with the mode stored until now.
        String lastKey = preferences.getString(ACTIVEKEY_STRING, MANUAL_KEY);
        for (ViewGroup vp : mModePreferences) {
            RadioButton rb = getBackupModleRb(vp);
            rb.setChecked(false);
        }
        Editor editor = preferences.edit();
        // Manual disables all three schedule rows, reminder enables interval and time but not
        // items, and auto enables all three. A tag that matches none leaves every radio button
        // unchecked and commits an empty edit.
        if (viewTag.equals(VIEW_TAG_MANUAL_MODLE)) {
            setAutoDayAndTimeEnabledFalse();
            setAutoOptionEnabledFalse();
            getBackupModleRb(mModePreferences.get(POSITION_MANUAL_BACKP)).setChecked(true);
            editor.putString(ACTIVEKEY_STRING, MANUAL_KEY);
        } else if (viewTag.equals(VIEW_TAG_REMINDER_MODLE)) {
            setAutoDayAndTimeEnabledTrue();
            setAutoOptionEnabledFalse();
            editor.putString(ACTIVEKEY_STRING, REMIND_KEY);
            if (viewClick && !lastKey.equals(REMIND_KEY)) {
                AutoTaskUtil.recomputeNextTime(mActivity);
            }
            getBackupModleRb(mModePreferences.get(POSITION_REMINDER_BACKP)).setChecked(true);
        } else if (viewTag.equals(VIEW_TAG_AUTO_MODLE)) {
            setAutoDayAndTimeEnabledTrue();
            setAutoOptionEnabledTrue();
            editor.putString(ACTIVEKEY_STRING, AUTO_KEY);
            if (viewClick && !lastKey.equals(AUTO_KEY)) {
                AutoTaskUtil.recomputeNextTime(mActivity);
            }
            getBackupModleRb(mModePreferences.get(POSITION_AUTO_BACKP)).setChecked(true);
        }
        // A single commit writes the new mode key synchronously.
        editor.commit();
    }


    private void setAutoListeners() {
        for (ViewGroup vp : mAutoPreferences) {
            vp.setOnClickListener(new View.OnClickListener() {
                // Each row's tag, set in initAutoViews, picks which dialog opens.
                public void onClick(View v) {
                    String viewTag = (String) v.getTag();
                    handleAutoClickedByTag(viewTag);
                }
            });
        }
    }

    private void handleAutoClickedByTag(String viewTag) {
        if (viewTag.equals(VIEW_TAG_AUTO_OPTION)) {//"Auto backup options"
            showAutoOptionDialog();
        } else if (viewTag.equals(VIEW_TAG_AUTO_DAY)) {//"Regular daytime"
            showAutoDayIntervalDialog();
        } else if (viewTag.equals(VIEW_TAG_AUTO_TIME)) {
            showAutoTimeDialog();
        } else {
            LogUtils.loge(TAG, "handleAutoClickedByTag异常");
        }
    }

    private CharSequence getDayString(int resourceId) {
        // Prepends a fixed literal to the resource text, for example giving prefix + 14-day label
        // when the user picks the second option.
        CharSequence every_time = "每隔" + getString(resourceId);
        return every_time;
    }

    /**
     * Maps the stored interval to the dialog item to pre-check: 7 days gives 0, 14 gives 1, 30
     * gives 2; any other value is logged and also gives 0.
     */
    private int getDayTimePickerIndex() {
        int index = 0;
        long dayTimes = PreferenceManager.getDefaultSharedPreferences(mActivity).getLong("regular_day", AlarmManager.INTERVAL_DAY * 7L);//设置周期天数，默认7天
        if (dayTimes == AlarmManager.INTERVAL_DAY * 7L) {
            index = 0;
        } else if (dayTimes == AlarmManager.INTERVAL_DAY * 14L) {
            index = 1;
        } else if (dayTimes == AlarmManager.INTERVAL_DAY * 30L) {
            index = 2;
        } else {
            LogUtils.loge(TAG, "getDayTimePickerIndex异常");
        }
        return index;
    }

    /**
     * Row and both text views are switched one by one, because View.setEnabled on a ViewGroup does
     * not change its children.
     */
    private void setAutoDayAndTimeEnabledFalse() {
        mAutoPreferences.get(POSITION_AUTO_DAY).setEnabled(false);
        getAutoModleTlTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setEnabled(false);
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setEnabled(false);

        mAutoPreferences.get(POSITION_AUTO_TIME).setEnabled(false);
        getAutoModleTlTv(mAutoPreferences.get(POSITION_AUTO_TIME)).setEnabled(false);
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_TIME)).setEnabled(false);
    }

    private void setAutoDayAndTimeEnabledTrue() {
        mAutoPreferences.get(POSITION_AUTO_DAY).setEnabled(true);
        getAutoModleTlTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setEnabled(true);
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setEnabled(true);

        mAutoPreferences.get(POSITION_AUTO_TIME).setEnabled(true);
        getAutoModleTlTv(mAutoPreferences.get(POSITION_AUTO_TIME)).setEnabled(true);
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_TIME)).setEnabled(true);
    }

    private void setAutoOptionEnabledFalse() {
        mAutoPreferences.get(POSITION_AUTO_OPTION).setEnabled(false);
        getAutoModleTlTv(mAutoPreferences.get(POSITION_AUTO_OPTION)).setEnabled(false);
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_OPTION)).setEnabled(false);
    }

    private void setAutoOptionEnabledTrue() {
        mAutoPreferences.get(POSITION_AUTO_OPTION).setEnabled(true);
        getAutoModleTlTv(mAutoPreferences.get(POSITION_AUTO_OPTION)).setEnabled(true);
        getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_OPTION)).setEnabled(true);
    }

    private void initAutoViews() {
        // A new list is built each time onCreateView runs, so the rows of a recreated view replace
        // the old references rather than being appended.
        mAutoPreferences = new ArrayList<ViewGroup>();
        int index = 0;
        for (int id : mAutoPreferenceIds) {
            ViewGroup viewGroup = (ViewGroup) mRootView.findViewById(id);

            TextView tv1 = getAutoModleTlTv(viewGroup);
            // Titles and summaries come from the parallel arrays at the same index as the view id.
            tv1.setText(mTvAutoTitleIds[index]);

            TextView tv2 = getAutoModleSyTv(viewGroup);
            tv2.setText(mTvAutoSummaryIds[index]);

            mAutoPreferences.add(viewGroup);
            setAutoTag(index, viewGroup);
            index++;
        }
    }

    private TextView getAutoModleSyTv(ViewGroup viewGroup) {
        return (TextView) viewGroup.findViewById(R.id.textview_auto_option_summary);
    }

    private TextView getAutoModleTlTv(ViewGroup viewGroup) {
        return (TextView) viewGroup.findViewById(R.id.textview_auto_option_title);
    }

    private void setAutoTag(int index, ViewGroup viewGroup) {
        viewGroup.setTag(getAutoTagByIndex(index));
    }

    /**
     * index must be 0 to 2; the array order matches mAutoPreferenceIds.
     */
    private String getAutoTagByIndex(int index) {
        String[] modleTag = new String[]{
                VIEW_TAG_AUTO_OPTION,
                VIEW_TAG_AUTO_DAY,
                VIEW_TAG_AUTO_TIME
        };
        return modleTag[index];
    }

    private void initModeViews() {
        mModePreferences = new ArrayList<ViewGroup>();
        int index = 0;
        for (int id : mModePreferenceIds) {
            ViewGroup viewGroup = (ViewGroup) mRootView.findViewById(id);

            TextView tv1 = getBackupModleTlTv(viewGroup);
            tv1.setText(mTvbackupmodeTitleIds[index]);

            TextView tv2 = getBackupModleSyTv(viewGroup);
            tv2.setText(mTvbackupmodeSummaryIds[index]);

            getBackupModleRb(viewGroup);
            mModePreferences.add(viewGroup);
            setModleTag(index, viewGroup);
            index++;
        }
    }

    private void setModleTag(int index, ViewGroup viewGroup) {
        viewGroup.setTag(getModleTagByIndex(index));
    }

    /**
     * index must be 0 to 2; the array order matches mModePreferenceIds.
     */
    private String getModleTagByIndex(int index) {
        String[] modleTag = new String[]{
                VIEW_TAG_MANUAL_MODLE,
                VIEW_TAG_REMINDER_MODLE,
                VIEW_TAG_AUTO_MODLE
        };
        return modleTag[index];
    }

    private RadioButton getBackupModleRb(ViewGroup viewGroup) {
        return (RadioButton) viewGroup.findViewById(R.id.radiobutton);
    }

    private TextView getBackupModleSyTv(ViewGroup viewGroup) {
        return (TextView) viewGroup.findViewById(R.id.textview_summary);
    }

    private TextView getBackupModleTlTv(ViewGroup viewGroup) {
        return (TextView) viewGroup.findViewById(R.id.textview_backupmode);
    }

    /**
     * Returns the position of the first entry of auto_backup_item_values equal to str, or -1 when
     * none matches; that position is also the dialog item index.
     */
    private int findValueIndex(String str) {
        int index = -1;
        String[] all = getResources().getStringArray(R.array.auto_backup_item_values);
        for (int i = 0; i < all.length; i++) {
            if (str.equals(all[i])) {
                return i;
            }
        }
        return index;
    }

    /**
     * Returns the stored item set, seeding and saving the four defaults if the key is missing. An
     * empty set is logged and returned unchanged.
     */
    private Set<String> getBackupItems() {
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(mActivity).getStringSet(MULTI_KEY, null);
        LogUtils.log(TAG, " set is not null...");
        if (set == null) {
            LogUtils.log(TAG, " set is null,first create");
            Set<String> mSet = new HashSet<String>();
            mSet.add("1");
            mSet.add("2");
            mSet.add("4");
            mSet.add("8");
            set = mSet;
            saveBackupItems(set);
        }

        if (set.isEmpty()) {
            LogUtils.log(TAG, " set is empty ");
        }
        LogUtils.log(TAG, " hashSet size " + set.size());
        return set;
    }

    private void saveBackupItems(Set<String> set) {
        LogUtils.log(TAG, "save set count = " + set.size());
        // commit writes synchronously, so the set is on disk when this returns.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        Editor editor = preferences.edit();
        editor.putStringSet(MULTI_KEY, set);
        editor.commit();
    }

    /**
     * Shows a time picker that starts at calendar's hour and minute and, on confirm, saves the new
     * time and refreshes the scheduler.
     */
    private void showAutoTimeDialog() {
        OnTimeSetListener t = new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {//这里的hourOfDay,minute是点设置后的时间值
                // Only hour and minute change; the date part of calendar stays. A stored 09:30
                // changed to 22:15 is saved as the same day at 22:15.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                Editor editor = preferences.edit();
                editor.putLong("regular_time_long", calendar.getTimeInMillis());
                editor.commit();

                // The summary is updated only if the row still contains its summary text view.
                if (getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_TIME)) != null) {
                    getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_TIME)).setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));
                }

                AutoTaskUtil.resetAutoTask(mActivity);
                AutoTaskUtil.recomputeNextTime(mActivity);
            }
        };
        TimePickerDialog tpd = new TimePickerDialog(mActivity, 6, t, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(mActivity));
        tpd.show();
    }

    private void showAutoOptionDialog() {
        Set<String> mSet = getBackupItems();
        if (mSet != null) {
            Iterator<String> iterator = mSet.iterator();
            // The flags are rebuilt from the stored set on every opening, so edits left over from
            // a cancelled dialog are dropped.
            selected = new boolean[]{false, false, false, false, false};
            String str;

            while (iterator.hasNext()) {
                str = iterator.next();
                // Stored values not found in the values array are skipped and leave no flag set.
                int postion = findValueIndex(str);
                if (postion != -1) {
                    selected[postion] = true;
                }
            }
            LogUtils.log(TAG, Utils.getFunctionName() + " selected length = " + selected.length);

            // Builds a line such as "[0=true] [1=false] ..." for the log only.
            StringBuffer pb = new StringBuffer();
            for (int i = 0; i < selected.length; i++) {
                pb.append("[");
                pb.append(i);
                pb.append("=" + selected[i]);
                pb.append("]");
                pb.append(" ");
            }
            LogUtils.log(TAG, " selected[] = " + pb.toString());


            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.auto_backup_option_title);
            OnMultiChoiceClickListener mutiListener = new OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The same array was passed to setMultiChoiceItems, so it always matches what
                    // the user has ticked.
                    selected[which] = isChecked;
                    boolean selectOne = false;
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            selectOne = true;
                        }
                    }

                    // OK is disabled whenever the last tick is removed and enabled again once any
                    // item is ticked. The check runs only on a toggle, not when the dialog opens.
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        positiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (positiveButton != null) {
                            if (selectOne) {
                                positiveButton.setEnabled(true);
                            } else {
                                positiveButton.setEnabled(false);
                            }
                        }
                    }
                }
            };
            builder.setMultiChoiceItems(R.array.auto_backup_item_entries, selected, mutiListener);

            OnClickListener btnListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Builds the set in values-array order from the ticked flags and replaces the
                    // stored set. No scheduler call is made here.
                    Set<String> hashSet = new HashSet<String>();
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            hashSet.add(getResources().getStringArray(R.array.auto_backup_item_values)[i]);
                        }
                    }
                    saveBackupItems(hashSet);

                }
            };

            builder.setPositiveButton(android.R.string.ok, btnListener);
            // Cancel saves nothing; the flags may still hold the cancelled edits until the next
            // opening resets them.
            builder.setNegativeButton(android.R.string.cancel, null);
            mAlertDialog = null;
            // Assigned before show(), so the multi-choice listener sees a non-null dialog when the
            // user taps an item.
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    /**
     * Lets the user pick a 7, 14 or 30 day interval. A tap saves the interval, updates the row
     * summary, refreshes the scheduler and closes the dialog.
     */
    private void showAutoDayIntervalDialog() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.selecte_backup_day_interval));
        // Pre-checks the item that matches the stored interval, falling back to the 7-day item.
        int index = getDayTimePickerIndex();
        CharSequence[] dayitems = new CharSequence[]{getString(R.string.regular_day_7), getString(R.string.regular_day_14),
                getString(R.string.regular_day_30)};

        builder.setSingleChoiceItems(dayitems, index,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Editor editor = preferences.edit();
                        // item is the tapped position in dayitems, which holds three entries.
                        switch (item) {
                            case 0:
                                // 7 days is 7 * INTERVAL_DAY = 604,800,000 ms, the value
                                // initAutoDayAndTimePreference and getDayTimePickerIndex compare
                                // against.
                                editor.putLong("regular_day", AlarmManager.INTERVAL_DAY * 7L);
                                if (getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)) != null) {
                                    getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setText(getDayString(R.string.regular_day_7));
                                }
                                break;
                            case 1:
                                editor.putLong("regular_day", AlarmManager.INTERVAL_DAY * 14L);
                                if (getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)) != null) {
                                    getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setText(getDayString(R.string.regular_day_14));
                                }
                                break;
                            case 2:
                                editor.putLong("regular_day", AlarmManager.INTERVAL_DAY * 30L);
                                if (getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)) != null) {
                                    getAutoModleSyTv(mAutoPreferences.get(POSITION_AUTO_DAY)).setText(getDayString(R.string.regular_day_30));
                                }
                                break;
                            case 3:
                                return;
                            default:
                                break;
                        }
                        // The interval is committed before resetAutoTask and recomputeNextTime
                        // run, so they can read the new value from preferences.
                        editor.commit();

                        AutoTaskUtil.resetAutoTask(mActivity);
                        AutoTaskUtil.recomputeNextTime(mActivity);
                        // A single tap both applies the choice and closes the dialog; there are no
                        // OK or Cancel buttons.
                        mAlert.dismiss();
                    }
                });
        // The dialog is built only on the first call; on later calls the new builder, with its
        // fresh pre-checked index, is discarded and the first dialog is shown again.
        if (mAlert == null) {
            mAlert = builder.create();
        }
        mAlert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has filled the row lists, which initContent depends on.
        initContent();
    }
}
