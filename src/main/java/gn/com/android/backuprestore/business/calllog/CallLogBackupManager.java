/*
 * Backs up and restores the device call log through the call-log content provider. For backup,
 * readDataForBackup opens a cursor over every call-log row, nextEntity turns one row per call into
 * a CallLog entity until the cursor is exhausted, and destroyDataForBackup closes it. For restore,
 * beforeWriteDataToSystem must create the operation list first. writeEntity then buffers rows
 * keyed by date and flushes every 50, and afterWriteAllToSystem flushes the rest. Rows whose date
 * already exists in the provider are skipped, so restoring the same data twice adds nothing.
 */
package gn.com.android.backuprestore.business.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;

import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CallLogBackupManager extends AbstractBackupManager{
	private final Uri CALL_LOG_URI = CallLog.Calls.CONTENT_URI;
	private Cursor cur;
	/**
	 * Restore buffer keyed by the call date in milliseconds as text; because it is a HashMap, the
	 * rows within one flush are inserted in no set order.
	 */
	private Map<String, ContentValues> callLogValueMap = new HashMap<String, ContentValues>();
	/**
	 * Batch of pending inserts; it is null outside the beforeWriteDataToSystem and
	 * afterWriteAllToSystem window, so executeOps can only run inside that window.
	 */
	private ArrayList<ContentProviderOperation> ops;
	@Override
	protected void readDataForBackup(Context context) {
		ContentResolver cr = context.getContentResolver();
		// A null projection fetches all columns; nextEntity reads the ones it needs by name,
		// including the raw "new" column.
		cur = cr.query(CALL_LOG_URI, null, null, null, null);	
		
	}

	@Override
	protected void destroyDataForBackup() {
		if (cur != null) {
			cur.close();
			cur = null;
		}	
	}

	@Override
	protected Entity nextEntity() {
		gn.com.android.backuprestore.serialize.entity.calllog.CallLog result = null;
		if (cur != null && cur.moveToNext()) {
			result = new gn.com.android.backuprestore.serialize.entity.calllog.CallLog();
			String number = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
			long date = cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE));
			long duration = cur.getLong(cur.getColumnIndex(CallLog.Calls.DURATION));
			int type = cur.getInt(cur.getColumnIndex(CallLog.Calls.TYPE));
			int newcall = cur.getInt(cur.getColumnIndex("new"));
			result.setNumber(number);
			result.setDate(date);
			result.setDuration(duration);
			result.setType(type);
			result.setNewCall(newcall);
			
		}
		return result;
	}

	@Override
	public long getModule() {
		return ModuleName.MODULE_CALLLOG;
	}

	@Override
	protected void writeEntity(Context context,Entity entity) {
		gn.com.android.backuprestore.serialize.entity.calllog.CallLog call = (gn.com.android.backuprestore.serialize.entity.calllog.CallLog)entity;
		ContentValues value = new ContentValues();
		value.put(CallLog.Calls.NUMBER, call.getNumber());
		value.put(CallLog.Calls.DATE, call.getDate());
		value.put(CallLog.Calls.DURATION, call.getDuration());
		value.put(CallLog.Calls.TYPE, Long.valueOf(call.getType()));
		value.put(CallLog.Calls.NEW, call.getNewCall());
		// The date is the only identity used, so two calls with the same millisecond timestamp
		// count as one and the second is dropped here.
		String key = ""+call.getDate();
		if(!callLogValueMap.containsKey(key)){
			callLogValueMap.put(key, value);
			// Flush once 50 distinct dates are buffered; for example, the 50th new entry triggers
			// 50 existence queries and at most one applyBatch.
			if(callLogValueMap.size() >=50){
				executeOps(context);
			}
		}else{
			LogUtil.i("callLog writeEntity  no restore ");
		}
	}
	
	// inserts the buffered call logs that are not yet in the system
	private void executeOps(Context context) {
		ContentResolver cr = context.getContentResolver();
		Set<String> keys = callLogValueMap.keySet();
		Iterator<String> iter = keys.iterator();
		String key = null;
		while(iter.hasNext()){
			key = iter.next();
			// Each buffered value costs one provider query, and its answer decides whether to
			// insert, so a row already on the device is not added again.
			if(isCallLogExist(cr, callLogValueMap.get(key))){
				LogUtil.i("callLog executeOps  no restore date="+key);
			}else{
				// Yield is allowed so the provider may commit between inserts of a large batch
				// instead of holding one transaction for all of them.
				ops.add(ContentProviderOperation.newInsert(CALL_LOG_URI)
						.withValues(callLogValueMap.get(key))
						.withYieldAllowed(true)
						.build());
			}
		}
		if(ops.size() > 0){
			pushIntoContentResolver(context, ops);
			ops.clear();
		}
		
		// The buffer is emptied even when applyBatch failed, so the entries of a failed batch are
		// not retried.
		callLogValueMap.clear();
		
		
	}

	@Override
	protected void afterWriteAllToSystem(Context context) {
		executeOps(context);
		// Dropping the list means a later flush would fail until beforeWriteDataToSystem runs
		// again.
		ops = null;
		
	}

	@Override
	protected int getDataCount() {
		// Assumes readDataForBackup has run and its query returned a cursor.
		return cur.getCount();
	}

	@Override
	protected void beforeWriteDataToSystem(Context context) {
		ops = new ArrayList<ContentProviderOperation>();
	}
	
	private boolean isCallLogExist(ContentResolver cr,ContentValues callLog){
		boolean result = false;
		Cursor cursor = null;
		try{
			// Matches on the date column alone; the value comes back out of the ContentValues and
			// is turned into text for the selection argument.
			cursor = cr.query(CALL_LOG_URI,new String[]{CallLog.Calls._ID}, "date = ?", new String[]{callLog.get("date")+""}, null);
			if(cursor != null){
				result = cursor.getCount() > 0;
			}else{
				result = false;
			}
		}catch(Exception e){
			// A failed query leaves result false, so the row is then treated as missing and
			// inserted.
			LogUtil.e(e);
		}finally{
			try{
				if(cursor != null)
					cursor.close();
			}catch(Exception e){
				LogUtil.e("游标关闭失败");
				LogUtil.e(e);
			}
		}
		
		return result;
	}
	private Uri pushIntoContentResolver(
			Context context,
			ArrayList<ContentProviderOperation> opList) {
		Uri result = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// All queued operations go in one call; on RemoteException or
			// OperationApplicationException the error is only logged and null is returned.
			ContentProviderResult[] patchResult = resolver.applyBatch(
					CallLog.AUTHORITY, opList);
			if (patchResult != null && patchResult.length != 0 && patchResult[0] != null) {
				// Only the first result's URI is returned, and executeOps ignores it.
				result = patchResult[0].uri;
			}
		} catch (RemoteException e) {
			LogUtil.e(String.format("%s: %s", e.toString(), e.getMessage()));
		} catch (OperationApplicationException e) {
			LogUtil.e(String.format("%s: %s", e.toString(), e.getMessage()));
		}
		return result;
	}

}
