/*
 * Builds the system data group of backup items, and picks at construction where its items come
 * from. The one-argument constructor installs a strategy that creates items for contacts, SMS and
 * call log, plus calendar and email when device properties allow, and loads them from the phone.
 * The reader constructor installs a strategy that creates only the items whose module ids appear
 * in a backup file header. Either strategy runs through the inherited initData, which updateData
 * calls, and fills the group through addItem.
 */
package gn.com.android.backuprestore.group;

import android.content.Context;
import android.os.SystemProperties;

import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;

import java.util.List;
import java.util.TreeSet;

public class SystemDataGroup extends Group {
    /**
     * Read once when the class loads. It is true only when the system property reads exactly
     * "yes", and it gates the email item in the on-device strategy only.
     */
    public static final boolean gnEmailFlag = SystemProperties.get("ro.gn.email.prop").equals("yes");
    /**
     * The same rule holds for the calendar item; the backup-file strategy ignores both flags and
     * goes by the file header.
     */
    public static final boolean gnCanlendarFlag = SystemProperties.get("ro.gn.calendar.prop").equals("yes");
    public SystemDataGroup(Context context) {
        super(context);
        setGroupName(R.string.system_data);
        // Nothing is loaded here; items are created only when initData or updateData runs.
        changeDataInitStrategy(new SystemGroupReadFromSystemStrategy(this));
    }

    public SystemDataGroup(Context context, GBKHeaderReader reader) {
        super(context);
        setGroupName(R.string.system_data);
        // The strategy keeps the reader and asks it for module ids only when data is initialized.
        changeDataInitStrategy(new SystemGroupReadGbkFileStrategy(this, reader));
    }

    public void addItem(GroupItem item) {
        // Appends to the inherited item collection; items from an earlier load are not removed
        // here.
        items.add(item);
    }

    public void updateData() {
        // Reruns the installed strategy, so the group refreshes from whichever source it was built
        // with.
        initData();
    }

    public static class SystemGroupReadFromSystemStrategy extends GroupDataInitStrategy {
        public SystemGroupReadFromSystemStrategy(SystemDataGroup group) {
            super(group);
        }

        /*
         * (non-Javadoc)
         *
         * @see gn.com.android.backuprestore.group.Group.GroupDataInitStrategy#initData(android.content.Context)
         */
        @Override
        public void initData(Context context) {
            SystemDataGroup group = (SystemDataGroup) getGroup();
            if (group != null && context != null) {
                group.setGroupName(R.string.system_data);
            }
            // All items are added first and loaded afterwards, in the order contacts, SMS, call
            // log, calendar, email.
            addAllItemsFromSystem(group, context);
            List<GroupItem> items = group.getItems();
            for (GroupItem item : items) {
                item.initData();
            }
        }

        /**
         * Settings, launcher and alarm items are never created here; they appear only when a
         * backup file lists them.
         */
        void addAllItemsFromSystem(SystemDataGroup group, Context context) {
            group.addItem(new ContactsGroupItem(context));
            group.addItem(new SmsGroupItem(context));
            group.addItem(new CallLogGroupItem(context));
            if(gnCanlendarFlag) {
                group.addItem(new CalendarGroupItem(context));
            }
            if (gnEmailFlag) {
                group.addItem(new EmailGroupItem(context));
            }
        }
    }

    public static class SystemGroupReadGbkFileStrategy extends GroupDataInitStrategy {
        GBKHeaderReader reader;

        public SystemGroupReadGbkFileStrategy(SystemDataGroup group, GBKHeaderReader reader) {
            super(group);
            this.reader = reader;
        }

        @Override
        public void initData(Context context) {
            SystemDataGroup group = (SystemDataGroup) getGroup();
            if (group != null && context != null) {
                group.setGroupName(R.string.system_data);
            }
            // A null or empty set of module ids leaves the group with no items.
            TreeSet<Long> modules = reader.getModules();
            if (modules != null && modules.size() != 0) {
                SystemDataGroup systemDataGroup = (SystemDataGroup) getGroup();
                // module ids as stored in the backup file header
                if (modules.contains(ModuleName.MODULE_CONTACT)) {
                    // Each item is built from the reader and loaded before it is added. The checks
                    // run in a fixed order, so items appear as contacts, SMS, call log, settings,
                    // calendar, email, launcher, alarm, whatever the header order.
                    ContactsGroupItem contactsGroupItem = new ContactsGroupItem(context, reader);
                    contactsGroupItem.initData();
                    systemDataGroup.addItem(contactsGroupItem);
                }
                if (modules.contains(ModuleName.MODULE_SMS)) {
                    SmsGroupItem smsGroupItem = new SmsGroupItem(context, reader);
                    smsGroupItem.initData();
                    systemDataGroup.addItem(smsGroupItem);
                }
                if (modules.contains(ModuleName.MODULE_CALLLOG)) {
                    CallLogGroupItem callLogGroupItem = new CallLogGroupItem(context, reader);
                    callLogGroupItem.initData();
                    systemDataGroup.addItem(callLogGroupItem);
                }
                if (modules.contains(ModuleName.MODULE_SETTINGS)) {
                    SettingsGroupItem settingsGroupItem = new SettingsGroupItem(context, reader);
                    settingsGroupItem.initData();
                    systemDataGroup.addItem(settingsGroupItem);
                }
                if (modules.contains(ModuleName.MODULE_CALENDAR)) {
                    CalendarGroupItem calendarGroupItem = new CalendarGroupItem(context, reader);
                    calendarGroupItem.initData();
                    systemDataGroup.addItem(calendarGroupItem);
                }
                if (modules.contains(ModuleName.MODULE_EMAIL)) {
                    EmailGroupItem emailGroupItem = new EmailGroupItem(context, reader);
                    emailGroupItem.initData();
                    systemDataGroup.addItem(emailGroupItem);
                }
                if (modules.contains(ModuleName.MODULE_LAUNCHER)) {
                    LauncherGroupItem launcherGroupItem = new LauncherGroupItem(context, reader);
                    launcherGroupItem.initData();
                    systemDataGroup.addItem(launcherGroupItem);
                }
                if (modules.contains(ModuleName.MODULE_ALARM)) {
                    AlarmGroupItem alarmGroupItem = new AlarmGroupItem(context, reader);
                    alarmGroupItem.initData();
                    systemDataGroup.addItem(alarmGroupItem);
                    LogUtils.log("AlarmGroupItem123", "initdata");
                }
            }
        }
    }
}
