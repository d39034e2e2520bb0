/*
 * Preference row for an automatic-backup option that draws its title and summary into a custom
 * layout. Text from XML is copied into string fields at construction and written into the row's
 * text views each time getView binds it. The String setters update both the field and any bound
 * view.
 */
package gn.com.android.backuprestore.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gn.com.android.backuprestore.R;

public class AutoBackupOptionPreference extends Preference {
    private String title = null;
    private String summary = null;
    private TextView titleTextView = null;
    private TextView summaryTextView = null;

    public AutoBackupOptionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // super.getTitle is needed because the getTitle override below returns the field, which is
        // still null at this point.
        if (super.getTitle() != null) {
            title = super.getTitle().toString();
        }
        if (super.getSummary() != null) {
            summary = super.getSummary().toString();
        }
        setLayoutResource(R.layout.backup_rules_item_autobackup_option);
    }

    public AutoBackupOptionPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoBackupOptionPreference(Context context) {
        this(context, null);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        titleTextView = (TextView) view.findViewById(R.id.textview_auto_option_title);
        if (title != null) {
            titleTextView.setText(title);
        }
        summaryTextView = (TextView) view.findViewById(R.id.textview_auto_option_summary);
        if (summary != null) {
            summaryTextView.setText(summary);
        }

        return view;
    }

    /**
     * This overloads, and does not override, the inherited CharSequence setter. A call with a
     * non-String CharSequence goes to the inherited setter and leaves the field this row displays
     * unchanged.
     */
    public void setTitle(String title) {
        this.title = title;
        // The view is whichever one the last getView bound. Before the first bind only the field
        // changes, and getView applies it later.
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
}
