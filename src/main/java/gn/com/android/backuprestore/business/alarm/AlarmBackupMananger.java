/*
 * Backs up and restores alarms through the deskclock alarm content provider. readDataForBackup
 * opens one cursor over every alarm row, nextEntity walks that cursor one row per call and turns
 * each row into an Alarm, and destroyDataForBackup closes it. getDataCount reports the row count
 * of the same cursor. On restore, writeEntity inserts each Alarm as a new row unless isAlarmExist
 * finds a matching row already in the provider.
 */
package gn.com.android.backuprestore.business.alarm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.alarm.Alarm;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.LogUtils;

/**
 * 闹铃备份
 *
 **/
public class AlarmBackupMananger extends AbstractBackupManager {
    private final Uri CLOCK_URI = Uri
            .parse("content://com.android.deskclock/alarm");

    /**
     * Shared between readDataForBackup, nextEntity, getDataCount and destroyDataForBackup, and
     * null before reading and after destroy.
     */
    private Cursor cur;
    private final String TAG ="AlarBackupManager";

    @Override
    protected void readDataForBackup(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Null projection, selection and sort order, so all columns of all alarm rows come back in
        // the provider's default order.
        cur = cr.query(CLOCK_URI, null, null, null, null);
    }

    @Override
    protected Entity nextEntity() {
        Alarm alarm = null;
        // Before readDataForBackup runs, or after destroy, the cursor is null and this returns
        // null at once. It also returns null once the last row has been read.
        if (cur != null && cur.moveToNext()) {
            alarm = new Alarm();
            alarm.setAlarmtime(cur.getInt(cur.getColumnIndex("alarmtime")));
            alarm.setAlert(cur.getString(cur.getColumnIndex("alert")));
            alarm.setDaysofweek(cur.getInt(cur.getColumnIndex("daysofweek")));
            alarm.setEnabled(cur.getInt(cur.getColumnIndex("enabled")));
            alarm.setHour(cur.getInt(cur.getColumnIndex("hour")));
            alarm.setMessage(cur.getString(cur.getColumnIndex("message")));
            alarm.setMinutes(cur.getInt(cur.getColumnIndex("minutes")));
            alarm.setVibrate(cur.getInt(cur.getColumnIndex("vibrate")));
            LogUtils.log(TAG,"hour =?"+alarm.getHour());
            LogUtils.log(TAG,"enable = "+alarm.getEnabled());
        }
        return alarm;

    }

    @Override
    protected void destroyDataForBackup() {
        // Setting the field back to null makes getDataCount return 0 and nextEntity return null
        // afterwards, instead of touching a closed cursor.
        if (cur != null) {
            cur.close();
            cur = null;
        }
    }

    @Override
    protected int getDataCount() {
        // Zero when no cursor is open, for example when the query returned null.
        return cur == null ? 0 : cur.getCount();
    }

    @Override
    protected void beforeWriteDataToSystem(Context context) {

    }

    @Override
    protected void writeEntity(Context context, Entity entity) throws Exception {
        // Expects an Alarm produced by nextEntity; any other Entity type fails this cast with a
        // ClassCastException.
        Alarm alarm = (Alarm) entity;
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("hour", alarm.getHour());
        values.put("message", alarm.getMessage());
        values.put("minutes", alarm.getMinutes());
        values.put("daysofweek", alarm.getDaysofweek());
        values.put("alarmtime", alarm.getAlarmtime());
        values.put("enabled", alarm.getEnabled());
        values.put("vibrate", alarm.getVibrate());
        values.put("alert", alarm.getAlert());

        //没有包含该闹钟,就插入新的
        if (! isAlarmExist(cr,alarm)) {
            cr.insert(CLOCK_URI, values);
        }

    }

    @Override
    protected void afterWriteAllToSystem(Context context) {

    }

    @Override
    public long getModule() {
        return ModuleName.MODULE_ALARM;
    }

    /**
     * 循环查找数据库,查看是否有包含
     */
    private boolean isAlarmExist(ContentResolver cr, Alarm alarm){

        boolean flag =false;
        Cursor cursor=null;

        try {
           // Filters on hour in the query and compares the other fields in Java below. Example:
           // for an incoming 7:30 alarm, only rows with hour 7 come back, and each is then checked
           // for minutes 30.
           cursor= cr.query(CLOCK_URI, null, " hour = ?", new String[]{String.valueOf(alarm.getHour())}, null);
            if (cursor != null && cursor.getCount()>0) {
                while (cursor.moveToNext()) {

                    int minuti = cursor.getInt(cursor.getColumnIndex("minutes"));
                    LogUtils.log(TAG, "mi:" + minuti);
                    // A row counts as the same alarm only when minutes, daysofweek and alarmtime
                    // all equal the incoming values. Message, alert, vibrate and enabled are not
                    // compared, so an alarm that differs only in those fields is not inserted
                    // again.
                    if(minuti == alarm.getMinutes()){
                        int dw = cursor.getInt(cursor.getColumnIndex("daysofweek"));
                        LogUtils.log(TAG, "dw:" + dw);
                        if(dw == alarm.getDaysofweek()){
                            int alarmtime = cursor.getInt(cursor.getColumnIndex("alarmtime"));
                            if (alarmtime == alarm.getAlarmtime()) {
                                flag = true;
                            }
                        }
                    }
                }
            }

        }catch (Exception e) {
            // A failed query or column lookup leaves flag false, so writeEntity then inserts the
            // alarm.
            LogUtil.e(e);

        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                LogUtil.e("游标关闭失败");
                LogUtil.e(e);
            }
        }
        LogUtils.log(TAG, "flag =" + flag);
        return flag;
    }

}
