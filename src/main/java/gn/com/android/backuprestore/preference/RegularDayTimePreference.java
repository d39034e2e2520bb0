/*
 * Preference row for the regular backup schedule: one button picks the interval from a popup menu,
 * and another opens a time picker for the time of day. Both values live in default shared
 * preferences, "regular_day" as an interval in milliseconds and "regular_time_long" as a timestamp
 * mirrored in the calendar field. Every change is committed, then AutoTaskUtil.resetAutoTask and
 * recomputeNextTime run so the scheduled task follows the new settings.
 */
package gn.com.android.backuprestore.preference;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TimePicker;

import gn.com.android.backuprestore.ListItemMenu;
import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.autotask.AutoTaskUtil;

import java.util.Calendar;

public class RegularDayTimePreference extends Preference {

    private Button setDayButton = null;
    private Button setTimeButton = null;

    private String day;
    private long time;
    /**
     * Holds the stored time. Its date part comes from the stored value, and the picker changes
     * only its hour and minute.
     */
    private Calendar calendar = Calendar.getInstance();

    public RegularDayTimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.backup_rules_item_daytime);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long currentTimes = System.currentTimeMillis();
        // Passing the current time as the default lets the equality below detect a missing key. In
        // that case the current time is stored as the backup time and the task is rescheduled.
        time = preferences.getLong("regular_time_long", currentTimes);
        if (time == currentTimes) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("regular_time_long", currentTimes);
            editor.commit();
            // time set for the first time or preference data was deleted
            AutoTaskUtil.resetAutoTask(getContext());
            AutoTaskUtil.recomputeNextTime(getContext());
        }
        calendar.setTimeInMillis(time);
        // backup interval in milliseconds: 7, 14 or 30 days
        long dayTimes = preferences.getLong("regular_day",
                604800000L);
        // 604800000 ms is 7 × 24 × 3600 × 1000; 1209600000 is 14 days and 2592000000 is 30 days.
        // Any other stored value leaves day null.
        if (dayTimes == 604800000L) {
            day = getContext().getString(R.string.regular_day_7);
        } else if (dayTimes == 1209600000L){
            day = getContext().getString(R.string.regular_day_14);
        } else if (dayTimes == 2592000000L) {
            day = getContext().getString(R.string.regular_day_30);
        }
    }

    public RegularDayTimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegularDayTimePreference(Context context) {
        this(context, null);
    }

    private View.OnClickListener setTimeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Only hour and minute are replaced. For example, a stored 08:00 changed to
                    // 21:30 keeps the stored date, seconds and milliseconds.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    SharedPreferences preferences = PreferenceManager.
                            getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("regular_time_long",
                            calendar.getTimeInMillis());
                    editor.commit();
                    if (setTimeButton != null) {
                        setTimeButton.setText(DateFormat.getTimeFormat(getContext()).
                                format(calendar.getTime()));
                    }
                    // Reset then recompute, so the schedule uses the new time at once; the same
                    // pair runs after an interval change.
                    AutoTaskUtil.resetAutoTask(getContext());
                    AutoTaskUtil.recomputeNextTime(getContext());
                }
            };
            // The picker opens at the stored hour and minute, in 12- or 24-hour form to match the
            // device setting.
            new TimePickerDialog(getContext(), t, calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
        }
    };

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        setDayButton = (Button) view.findViewById(R.id.set_day_button);
        setTimeButton = (Button) view.findViewById(R.id.set_time_button);
        // The buttons are looked up on every bind and kept in fields, so the time and menu
        // listeners update the row view bound last.
        setTimeButton.setOnClickListener(setTimeOnClickListener);
        setDayButton.setText(day);
        setTimeButton.setText(
                DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
        ListItemMenu customMenu = new ListItemMenu(getContext());
        // The day_selection menu's item ids map to the three interval values handled below.
        customMenu.addDropDownMenu(setDayButton, R.menu.day_selection);
        customMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                        getContext());
                SharedPreferences.Editor editor = preferences.edit();
                switch(item.getItemId()) {
                    case R.id.item_7_days:
                        editor.putLong("regular_day",
                                604800000L);
                        if (setDayButton != null) {
                            setDayButton.setText(R.string.regular_day_7);
                        }
                        break;
                    case R.id.item_14_days:
                        editor.putLong("regular_day",
                                1209600000L);
                        if (setDayButton != null) {
                            setDayButton.setText(R.string.regular_day_14);
                        }
                        break;
                    case R.id.item_30_days:
                        editor.putLong("regular_day",
                                2592000000L);
                        if (setDayButton != null) {
                            setDayButton.setText(R.string.regular_day_30);
                        }
                        break;
                }
                // This runs even when the clicked id matches no case, so an unknown item still
                // commits an empty edit and reschedules.
                editor.commit();
                AutoTaskUtil.resetAutoTask(getContext());
                AutoTaskUtil.recomputeNextTime(getContext());
                // Returning false tells PopupMenu the click was not consumed.
                return false;
            }
        });

        return view;
    }
}
