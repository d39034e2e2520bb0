/*
 * Shows the automatic-backup settings screen and keeps its choices in the default
 * SharedPreferences. The choices are the backup mode, the set of item values to back up, the
 * interval in days and the time of day. onCreate loads the preference XML, looks up the
 * preferences and shows the stored day and time. It seeds the item set on first run and then wires
 * click and radio listeners. Each dialog writes its own key and updates the matching summary.
 * Interval and time changes also call AutoTaskUtil.resetAutoTask then recomputeNextTime, so the
 * scheduled task follows the new values.
 */
package gn.com.android.backuprestore;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import gn.com.android.backuprestore.autotask.AutoTaskUtil;
import gn.com.android.backuprestore.group.SystemDataGroup;
import gn.com.android.backuprestore.preference.AutoBackupOptionPreference;
import gn.com.android.backuprestore.preference.BackupModePreference;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * @ClassName: BackupRulesActivity
 * @Description:自动备份设置界面。
 */

public class BackupRulesActivity extends PreferenceFragment {
    private static final String TAG = "BackupRulesActivity";
    private static final String MANUAL_KEY = "manual_mode";
    private static final String REMIND_KEY = "remind_mode";
    private static final String AUTO_KEY = "auto_mode";
    private static final String MULTI_KEY = "auto_backup_option";
    private static final String DAY_KEY = "regular_day";
    private static final String TIME_KEY = "regular_time";
    private BackupModePreference manualModePreference;
    private BackupModePreference remindModePreference;
    private BackupModePreference autoModePreference;
    private Preference optionPreference;
    private AutoBackupOptionPreference dayPreference;
    private AutoBackupOptionPreference timePreference;
    /**
     * Checked state of the item dialog, one slot per position in auto_backup_item_values;
     * showDialog rebuilds it from the stored set each time it opens.
     */
    private boolean[] selected = new boolean[] {false, false, false, false, false};
    /**
     * The item dialog currently showing; the multi-choice listener reads it to reach the OK
     * button.
     */
    private AlertDialog alertDialog;
    /**
     * The interval dialog; it is created on the first showDayDialog call and reused by later
     * calls.
     */
    private AlertDialog mAlert = null;
    private Button positiveButton = null;
    /**
     * Holds the chosen time of day. It is loaded from the stored time in
     * initAutoDayAndTimePreference and changed by the time picker, whose initial hour and minute
     * come from here.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "onCreate");
        addPreferencesFromResource(R.xml.backup_rules_main);
        // initView must run first, because initAutoDayAndTimePreference and the listeners below
        // use the preference fields it fills.
        initView();
        initAutoDayAndTimePreference();
        printValue();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Set<String> set = sp.getStringSet(MULTI_KEY, null);
        // First run: store the default values "1", "2", "4" and "8" so that the item dialog and
        // later reads find a set; getBackupItems seeds the same defaults if the key is still
        // absent.
        if(set == null) {
            LogUtils.log(TAG, Utils.getFunctionName() + " set is null,first create");
            Set<String> set1 = new HashSet<String>();
            String string1 = "1";
            String string2 = "2";
            String string3 = "4";
            String string4 = "8";
            set1.add(string1);
            set1.add(string2);
            set1.add(string3);
            set1.add(string4);
            saveBackupItems(set1);
        }
        printValue();
        optionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                printValue();
                showDialog();
                // Returning false leaves the click to the normal preference handling after the
                // dialog is shown.
                return false;
            }
        });
        dayPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                printValue();
                showDayDialog();
                return false;
            }
        });
        timePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                printValue();
                showTimeDialog();
                return false;
            }
        });
        manualModePreference
                .setiRadioChangeListener(new IRadioChangeListener() {//滑动手动备份

                    @Override
                    public void notifyChange() {
                        RadioButton radioButton = manualModePreference
                                .getRadioButton();
                        if (radioButton != null && radioButton.isChecked()) {
                            optionPreference.setEnabled(false);
                            dayPreference.setEnabled(false);
                            timePreference.setEnabled(false);
                        }
                    }
                });
        remindModePreference
                .setiRadioChangeListener(new IRadioChangeListener() {//滑动提醒备份
                    @Override
                    public void notifyChange() {
                        RadioButton radioButton = remindModePreference
                                .getRadioButton();
                        if (radioButton != null && radioButton.isChecked()) {
                            optionPreference.setEnabled(false);
                            dayPreference.setEnabled(true);
                            timePreference.setEnabled(true);
                        }
                    }
                });
        autoModePreference
                .setiRadioChangeListener(new IRadioChangeListener() {//滑动自动备份
                    @Override
                    public void notifyChange() {
                        RadioButton radioButton = autoModePreference
                                .getRadioButton();
                        if (radioButton != null && radioButton.isChecked()) {
                            optionPreference.setEnabled(true);
                            dayPreference.setEnabled(true);
                            timePreference.setEnabled(true);
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the hosting activity has a view with the list id by the time onResume runs;
        // otherwise the padding call throws a NullPointerException.
        ListView listView = (ListView) (getActivity().findViewById(android.R.id.list));
        listView.setPadding(8, 8, 8, 8);
    }

    private void initView() {
        manualModePreference = (BackupModePreference) findPreference(MANUAL_KEY);
        remindModePreference = (BackupModePreference) findPreference(REMIND_KEY);
        autoModePreference = (BackupModePreference) findPreference(AUTO_KEY);
        optionPreference = findPreference(MULTI_KEY);
        dayPreference = (AutoBackupOptionPreference) findPreference(DAY_KEY);
        timePreference = (AutoBackupOptionPreference) findPreference(TIME_KEY);
    }

    /**
     * Opens the multi-choice item dialog, pre-checked from the stored set; OK replaces the stored
     * set with the checked values.
     */
    private void showDialog() {
        Set<String> mSet = getBackupItems();
        if (mSet != null) {
            Iterator<String> iterator = mSet.iterator();
            selected = new boolean[]{false, false, false, false, false};
            while(iterator.hasNext()) {
                String value = iterator.next();
                // Maps a stored value to its index in auto_backup_item_values; a value that is not
                // in that array returns -1 and stays unchecked.
                int postion = findValueIndex(value);
                if(postion != -1) {
                    selected[postion] = true;
                }
            }
            LogUtils.log(TAG, Utils.getFunctionName() + " selected length = " + selected.length);
            StringBuffer sb = new StringBuffer();
            for(int i = 0;i < selected.length;i++) {
                sb.append("[");
                sb.append(i);
                sb.append("=" +selected[i]);
                sb.append("]");
                sb.append(" ");
            }
            LogUtils.log(TAG, Utils.getFunctionName() + " selected[] = " + sb.toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.auto_backup_option_title);

            DialogInterface.OnMultiChoiceClickListener mutiListener = new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // After each toggle, OK is enabled only while at least one box is checked. For
                    // example, unchecking the last checked item disables it.
                    selected[which] = isChecked;
                    boolean selectOne = false;
                    for(int i = 0;i < selected.length;i++) {
                        if(selected[i]) {
                            selectOne = true;
                        }
                    }
                    // The dialog is assigned to alertDialog after create, so this lookup reaches
                    // the dialog that is showing.
                    if ((alertDialog != null) && alertDialog.isShowing()) {
                        positiveButton = alertDialog
                                .getButton(AlertDialog.BUTTON_POSITIVE);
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
            CharSequence[] items = null;
            boolean can = SystemDataGroup.gnCanlendarFlag;
            boolean email = SystemDataGroup.gnEmailFlag;
            // The label array depends on the calendar and email flags. Both true gives the full
            // list, neither gives the without_all list, only email gives without_calendar, and
            // only calendar gives without_email.
            if (can && email) {
                items = getResources().getTextArray(R.array.auto_backup_item_entries);
            } else if (!can) {
                if (!email) {
                    items = getResources().getTextArray(R.array.auto_backup_item_entries_without_all);
                } else {
                    items = getResources().getTextArray(R.array.auto_backup_item_entries_without_calendar);
                }
            } else {
                items = getResources().getTextArray(R.array.auto_backup_item_entries_without_email);
            }
            builder.setMultiChoiceItems(items, selected, mutiListener);

            DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Set<String> hashSet = new HashSet<String>();
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            // Index i of selected is turned back into the stored value at the same
                            // index of auto_backup_item_values, so the label arrays must keep that
                            // order.
                            hashSet.add(getResources().getStringArray(R.array.auto_backup_item_values)[i]);
                        }
                    }
                    saveBackupItems(hashSet);
                }
            };
            builder.setPositiveButton(android.R.string.ok, btnListener);
            builder.setNegativeButton(android.R.string.cancel, null);

            alertDialog = null;
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Shows a time picker and stores the picked hour and minute as a millisecond timestamp under
     * regular_time_long. That is the same key as TIME_KEY + "_long", which
     * initAutoDayAndTimePreference reads.
     */
    protected void showTimeDialog() {
        TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change; the date part of the stored timestamp is kept
                // from the earlier value in calendar.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("regular_time_long", calendar.getTimeInMillis());
                editor.commit();
                timePreference.setSummary(DateFormat.getTimeFormat(
                        getActivity()).format(calendar.getTime()));
                AutoTaskUtil.resetAutoTask(getActivity());
                AutoTaskUtil.recomputeNextTime(getActivity());

            }
        };
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                6, t, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
        dialog.show();
    }

    /**
     * Shows a single-choice list of 7, 14 and 30 days and stores the chosen interval in
     * milliseconds under DAY_KEY.
     */
    protected void showDayDialog() {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.selecte_backup_day_interval));
        // The pre-selected row comes from the stored interval; see getDayTimePickerIndex.
        int index = getDayTimePickerIndex();
        CharSequence[] dayitems = new CharSequence[]{
                getString(R.string.regular_day_7),
                getString(R.string.regular_day_14),
                getString(R.string.regular_day_30)};


        builder.setSingleChoiceItems(dayitems, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences.Editor editor = preferences.edit();
                switch (item) {
                    case 0://7 days
                        // The 1000L literal keeps the math in long. This matters for the 30-day
                        // case: 1000*60*60*24*30 = 2,592,000,000 is above the int maximum of
                        // 2,147,483,647.
                        editor.putLong(DAY_KEY, 1000L * 60 * 60 * 24 * 7);
                        dayPreference.setSummary(getActivity().getString(R.string.regular_day_7));
                        break;
                    case 1://14 days
                        editor.putLong(DAY_KEY, 1000L * 60 * 60 * 24 * 14);
                        dayPreference.setSummary(getActivity().getString(R.string.regular_day_14));
                        break;
                    case 2://30 days
                        editor.putLong(DAY_KEY, 1000L * 60 * 60 * 24 * 30);
                        dayPreference.setSummary(getActivity().getString(R.string.regular_day_30));
                        break;
                    case 3:
                        return;
                    default:
                        break;
                }
                // Commit before rescheduling, so that resetAutoTask and recomputeNextTime read the
                // new interval.
                editor.commit();
                AutoTaskUtil.resetAutoTask(getActivity());
                AutoTaskUtil.recomputeNextTime(getActivity());
                // The dialog is closed by hand right after a row is picked, since the builder sets
                // no buttons.
                mAlert.dismiss();
            }
        });
        if (mAlert == null) {
            mAlert = builder.create();
        }
        mAlert.show();
    }

    /**
     * Turns the stored interval into a list row: 604,800,000 ms gives 0 (7 days), 1,209,600,000
     * gives 1 and 2,592,000,000 gives 2. Any other value is logged and falls back to row 0.
     */
    private int getDayTimePickerIndex() {
        long daytTimes = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getLong(DAY_KEY,
                        1000L * 60 * 60 * 24 * 7);
        int index = 0;
        if (daytTimes == 1000L * 60 * 60 * 24 * 7) {// 7天
            index = 0;
        } else if (daytTimes == 1000L * 60 * 60 * 24 * 14) {// 14天
            index = 1;
        } else if (daytTimes == 1000L * 60 * 60 * 24 * 30) {//30 days
            index = 2;
        } else {
            LogUtils.loge(TAG, "getDayTimePickerIndex异常");
        }
        return index;
    }

    /**
     * Linear search of auto_backup_item_values by equals; the first match wins and -1 means no
     * match.
     */
    private int findValueIndex(String value) {
        int index = -1;
        String[] all = getResources().getStringArray(R.array.auto_backup_item_values);
        for(int i = 0 ;i < all.length;i++) {
            if(value.equals(all[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Reads the stored item set. If the key is absent, it stores and returns the same four
     * defaults that onCreate seeds. An empty stored set is returned as is, only logged.
     */
    private Set<String> getBackupItems() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Set<String> set = null;
        set = sp.getStringSet(MULTI_KEY, null);
        LogUtils.log(TAG, Utils.getFunctionName() + " set is not null...");
        if (set == null) {
            LogUtils.log(TAG, Utils.getFunctionName() + " set is null,first create");
            Set<String> set1 = new HashSet<String>();
            String string1 = "1";
            String string2 = "2";
            String string3 = "4";
            String string4 = "8";
            set1.add(string1);
            set1.add(string2);
            set1.add(string3);
            set1.add(string4);
            set = set1;
            saveBackupItems(set);
        }
        if(set.isEmpty()) {
            LogUtils.log(TAG, Utils.getFunctionName() + " set is empty ");
        }
        LogUtils.log(TAG, Utils.getFunctionName() + " hashSet size " + set.size());
        return set;
    }

    /**
     * Replaces the whole stored set under MULTI_KEY and commits at once.
     */
    private void saveBackupItems(Set<String> set) {
        LogUtils.log(TAG, Utils.getFunctionName() + "save set count = " + set.size());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = sp.edit();
        edit.putStringSet(MULTI_KEY, set);
        edit.commit();
    }

    /**
     * Logging only: writes the stored item set and its size, or notes that it is absent.
     */
    private void printValue() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Set<String> set = sp.getStringSet(MULTI_KEY, null);
        if(set == null) {
            LogUtils.log(TAG, Utils.getFunctionName() + " set is null");
            return;
        }
        Iterator<String> iterator = set.iterator();
        StringBuilder sb =new StringBuilder();
        sb.append("[");
        while(iterator.hasNext()) {
            sb.append(" "+iterator.next()+" ");
        }
        sb.append("]");
        LogUtils.log(TAG,Utils.getFunctionName()+"set size:"+set.size()+":"+sb.toString());
    }

    /**
     * Loads the stored time and interval into calendar and the two summaries.
     */
    private void initAutoDayAndTimePreference() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long defaultTimes = System.currentTimeMillis();
        // Falls back to the current time when nothing is stored.
        long time = sp.getLong(TIME_KEY + "_long", defaultTimes);
        // A stored value matching this exact millisecond means the key was absent in practice.
        // That first-run case saves the current time and schedules the task once.
        if (time == defaultTimes) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(TIME_KEY + "_long", defaultTimes);
            editor.commit();
            AutoTaskUtil.resetAutoTask(getActivity());
            AutoTaskUtil.recomputeNextTime(getActivity());
        }
        calendar.setTimeInMillis(time);
        long daytTimes = sp.getLong(DAY_KEY, 1000L * 60 * 60 * 24 * 7);
        // An interval outside the three known values leaves the day summary empty.
        String key = "";
        if (daytTimes == 1000L * 60 * 60 * 24 * 7) {//7天
            key = getString(R.string.regular_day_7);
        } else if (daytTimes == 1000L * 60 * 60 * 24 * 14) {//14天
            key = getString(R.string.regular_day_14);
        } else if (daytTimes == 1000L * 60 * 60 * 24 * 30) {//30天
            key = getString(R.string.regular_day_30);
        }
        dayPreference.setSummary(key);
        timePreference.setSummary(DateFormat.getTimeFormat(getActivity()).format(calendar.getTime()));
    }
}
