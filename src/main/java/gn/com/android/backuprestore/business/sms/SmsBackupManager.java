package gn.com.android.backuprestore.business.sms;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.sms.Sms;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmsBackupManager extends AbstractBackupManager {

    public static final String Tag = "SmsBackupManager";
    /**
     * Base URI used both to query every message and as the insert target for restored ones.
     */
    private final Uri SMS_ALL_URI = Uri.parse("content://sms"+"/");
    /**
     * Backup cursor shared by readDataForBackup, nextEntity, getDataCount and
     * destroyDataForBackup; it is null before a read and after destroy.
     */
    private Cursor cur;

    /**
     * Pending insert operations for the current batch; it exists only between
     * beforeWriteDataToSystem and afterWriteAllToSystem, which sets it back to null.
     */
    private ArrayList<ContentProviderOperation> ops;
    /**
     * Restore buffer keyed by getKeyString, so two entities with the same address, date and type
     * collapse into the first one seen; it is emptied after every flush.
     */
    private Map<String,ContentValues> smsValueMap = new HashMap<String,ContentValues>();

    @Override
    protected void readDataForBackup(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Null projection, selection and sort order ask for all columns of all messages in the
        // provider's default order.
        cur = cr.query(SMS_ALL_URI,null,null,null,null);
    }

    @Override
    protected void destroyDataForBackup() {
        if(cur != null){
            cur.close();
            cur =null;
        }
    }

    @Override
    protected Entity nextEntity() {
        Sms sms;
        String adress;
        long date;
        int read;
        int status;
        int type;
        String subject;
        String body;
        int locked;
        int errorCode;
        // Returning null when there is no cursor or no further row ends the backup loop; otherwise
        // each call advances exactly one row.
        if(cur==null||!cur.moveToNext())
        {
            sms=null;
        }
        else
        {
            sms=new Sms();
            // Fields are read by column name, so the cursor's column order does not matter.
            adress= cur.getString(cur.getColumnIndex("address"));
            date = cur.getLong(cur.getColumnIndex("date"));
            read = cur.getInt(cur.getColumnIndex("read"));
            status = cur.getInt(cur.getColumnIndex("status"));
            type = cur.getInt(cur.getColumnIndex("type"));
            subject= cur.getString(cur.getColumnIndex("subject"));
            body = cur.getString(cur.getColumnIndex("body"));
            locked = cur.getInt(cur.getColumnIndex("locked"));
            errorCode = cur.getInt(cur.getColumnIndex("error_code"));
            sms.setAddress(adress);
            sms.setDate(date);
            sms.setRead(read);
            sms.setStatus(status);
            sms.setType(type);
            sms.setSubject(subject);
            sms.setBody(body);
            sms.setLocked(locked);
            sms.setErrorCode(errorCode);
        }
        return sms;
    }

    @Override
    protected void writeEntity(Context context, Entity entity) {
        //防止重复导入
        Sms sms = (Sms) entity;
        ContentValues values = new ContentValues();
        String adress = sms.getAddress();
        long date = sms.getDate();
        int read = sms.getRead();
        int status = sms.getStatus();
        int type = sms.getType();
        String subject = sms.getSubject();
        String body = sms.getBody();
        int locked = sms.getLocked();
        int errorCode = sms.getErrorCode();
        values.put("address", adress);
        values.put("date", date);
        values.put("read", read);
        values.put("status", status);
        values.put("type", type);
        values.put("subject", subject);
        values.put("body", body);
        values.put("locked", locked);
        values.put("error_code", errorCode);

        // Example: address "555", date 5000 and type 1 give the key "555,5000,1"; a second entity
        // with that key is only logged.
        String smsKey = getKeyString(sms);
        if (!smsValueMap.containsKey(smsKey)) {
	        smsValueMap.put(smsKey, values);
	        // Flushes once 20 distinct messages are buffered, so each applyBatch carries at most
	        // 20 inserts; ops must already exist at this point.
	        if (smsValueMap.size() >= 20) {
	            executeOps(context);
	        }
        } else {
            LogUtil.i("sms writeEntity  no restore sms="+sms.toString());
        }
    }

    private String getKeyString(Sms sms){
        // Uses the same three fields as the query in isSmsExist, so the in-memory check and the
        // on-device check agree on what counts as the same message.
        return sms.getAddress()+","+sms.getDate()+","+sms.getType();
    }

    private void executeOps(Context context) {
        final ContentResolver cr = context.getContentResolver();
        for (String key : smsValueMap.keySet()) {
	        // Queries the device once per buffered message before queuing the insert, so a message
	        // already present is not inserted again.
	        if(!isSmsExist(cr, smsValueMap.get(key))){
	            // withYieldAllowed lets the provider yield its transaction between inserts within
	            // the batch.
	            ops.add(ContentProviderOperation.newInsert(SMS_ALL_URI)
	                    .withValues(smsValueMap.get(key))
	                    .withYieldAllowed(true)
	                    .build());
	        } else {
                LogUtil.i("sms executeOps  no restore date="+key);
	        }
        }
        // applyBatch is skipped when every buffered message already exists.
        if(ops.size() > 0) {
	        pushIntoContentResolver(context, ops);
	        ops.clear();
        }
        // The buffer is cleared even when nothing was inserted, so the next keys start a fresh
        // batch.
        smsValueMap.clear();
    }

    @Override
    protected void afterWriteAllToSystem(Context context) {
        //写入剩余的短信
       executeOps(context);
        // After this, any further flush needs beforeWriteDataToSystem to create the list again.
        ops = null;
    }

    @Override
    protected int getDataCount() {
        // Counts the rows of the cursor opened by readDataForBackup, so it only has meaning after
        // that call.
        return cur.getCount();
    }

    @Override
    protected void beforeWriteDataToSystem(Context context) {
        //创建ops
        ops = new ArrayList<ContentProviderOperation>();
    }

    @Override
    public long getModule() {
        return ModuleName.MODULE_SMS;
    }
    private boolean isSmsExist(ContentResolver contentResolver,ContentValues contentValues) {
        Cursor cursor = null;
        try {
            // Values are turned into strings by concatenation, so a null address becomes the text
            // "null" in the selection argument.
            cursor = contentResolver.query(SMS_ALL_URI,
                    new String[]{"_id"},
                    "address = ? and date = ? and type = ?",
                    new String[]{""+contentValues.get("address"),""+contentValues.get("date"),""+contentValues.get("type")}, null);
            // Any matching row counts as existing; a query exception falls through to false, so
            // the message is then queued for insert.
            if( cursor != null && cursor.getCount() > 0 ){
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e("游标关闭失败");
                    LogUtil.e(e);
                }
            }
        }
        return false;
    }

    private Uri pushIntoContentResolver(Context context,
                                        ArrayList<ContentProviderOperation> operationList) {
        final ContentResolver resolver = context.getContentResolver();
        // Apply all pending entity-save operations in a single batch
        Uri result = null;
        try {
            // Applied under the authority "sms"; on a remote or operation failure the error is
            // logged and null is returned.
            ContentProviderResult[] r = resolver.applyBatch("sms", operationList);
            if (r != null && r.length > 0 && r[0] != null) {
                // Only the URI of the first result is kept; executeOps does not use the return
                // value.
                result = r[0].uri;
            }
        } catch (RemoteException e) {
            Log.e(Tag, String.format("%s: %s", e.toString(), e.getMessage()));
        } catch (OperationApplicationException e) {
            Log.e(Tag, String.format("%s: %s", e.toString(), e.getMessage()));
        }
        return result;
    }
}
