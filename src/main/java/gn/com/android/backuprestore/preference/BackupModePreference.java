/*
 * Radio-button preference row for choosing one backup mode. All rows share a static active key and
 * a static reference to the checked button. The constructor loads the active key from default
 * shared preferences, with "manual_mode" as the default, and getView checks this row's button when
 * its key matches. A click goes through onClick to setChecked; the check change then unchecks the
 * previous button, stores the new key and notifies the optional listener.
 */
package gn.com.android.backuprestore.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import gn.com.android.backuprestore.IRadioChangeListener;
import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.autotask.AutoTaskUtil;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

public class BackupModePreference extends Preference implements CompoundButton.OnCheckedChangeListener {

    private String title = null;
    private String summary = null;

    private TextView titleTextView = null;
    private TextView summaryTextView = null;
    /**
     * Static, so every row compares against the same choice; each constructor reloads it from
     * preferences.
     */
    private static String activeKey = null;
    private IRadioChangeListener iRadioChangeListener;
    private static final String ACTIVEKEY_STRING = "activekey_string";
    private RadioButton mCheckboxButton = null;
    /**
     * The one button checked across all rows; it is unchecked when another row becomes checked.
     */
    private static CompoundButton mCurrentChecked = null;

    public BackupModePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LogUtils.log("AutoTaskService", Utils.getFunctionName());
        if (super.getTitle() != null) {
            title = super.getTitle().toString();
        }
        if (super.getSummary() != null) {
            summary = super.getSummary().toString();
        }
        setLayoutResource(R.layout.backup_rules_item_backupmode);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        activeKey = preferences.getString(ACTIVEKEY_STRING, "manual_mode");
        // A new screen's rows are built anew, so the button of an earlier screen is let go.
        mCurrentChecked = null;
    }

    public IRadioChangeListener getiRadioChangeListener() {
        return iRadioChangeListener;
    }

    public void setiRadioChangeListener(IRadioChangeListener iRadioChangeListener) {
        this.iRadioChangeListener = iRadioChangeListener;
    }

    public BackupModePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackupModePreference(Context context) {
        this(context, null);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        mCheckboxButton = (RadioButton) view.findViewById(R.id.radiobutton);
        if (mCheckboxButton != null) {
            mCheckboxButton.setOnCheckedChangeListener(this);
            // This runs after the listener is attached, so binding the active row fires
            // onCheckedChanged, which records the row as the current button and stores its key
            // again.
            mCheckboxButton.setChecked(isChecked());
            mCheckboxButton.setClickable(false);//set false when add onCheck
        }
        titleTextView = (TextView) view.findViewById(R.id.textview_backupmode);
        if (title != null) {
            titleTextView.setText(title);
        }

        summaryTextView = (TextView) view.findViewById(R.id.textview_summary);
        if (summary != null) {
            summaryTextView.setText(summary);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The listener hears every change, checked or unchecked, so one switch of mode notifies it
        // twice: once for the new button and once for the old.
        if(iRadioChangeListener != null) {
            iRadioChangeListener.notifyChange();
        }
        if (isChecked) {
            if (mCurrentChecked != null) {
                // Unchecking the old button calls this method again with false, which only
                // notifies the listener.
                mCurrentChecked.setChecked(false);
            }
            mCurrentChecked = buttonView;
            activeKey = getKey();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(ACTIVEKEY_STRING, activeKey);
            // commit writes synchronously, so the new mode is saved before this callback returns.
            editor.commit();
        }
    }

    public boolean isChecked() {
        // A row counts as checked when its key equals the shared active key. For example, with
        // "auto_mode" stored, only the row keyed "auto_mode" returns true.
        return activeKey != null ? getKey().equals(activeKey) : false;
    }

    public boolean isRadioChecked() {
        return mCheckboxButton != null ? mCheckboxButton.isChecked() : false;
    }

    public RadioButton getRadioButton() {
        return mCheckboxButton != null ? mCheckboxButton : null;
    }

    public void setChecked() {
        activeKey = getKey();
        // With no bound button, only the in-memory key changes; nothing is saved until a button's
        // check change runs.
        if (mCheckboxButton != null) {
            // The next time is recomputed only when an unchecked row for auto or remind mode is
            // being checked, never for manual mode or for a row already checked.
            if (!mCheckboxButton.isChecked()
                    && (getKey().equals("auto_mode") ||
                        getKey().equals("remind_mode"))) {
                AutoTaskUtil.recomputeNextTime(getContext());
            }
            mCheckboxButton.setChecked(true);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
        if (summaryTextView != null) {
            summaryTextView.setText(summary);
        }
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    protected void onClick() {
        super.onClick();
        setChecked();
    }
}
