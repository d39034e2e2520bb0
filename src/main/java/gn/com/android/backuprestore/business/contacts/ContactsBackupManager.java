/*
 * Backs up and restores contacts through the contacts provider, with ContactsDB converting between
 * cursor rows and Contact entities and building insert operations. Backup reads one Contact per
 * row of a cursor over all contacts. Restore appends each contact's operations to a shared list
 * and applies it in batches whose size is weighted by isLargeEnough, with afterWriteAllToSystem
 * applying the last partial batch. beforeWriteDataToSystem must run before the first writeEntity,
 * since the list is created there.
 */
package gn.com.android.backuprestore.business.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.business.contacts.db.ContactsDB;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.contact.Contact;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;

import java.util.ArrayList;

public class ContactsBackupManager extends AbstractBackupManager {

	private Cursor globalCursor;

	private ContactsDB mContactsDB;

	private ArrayList<ContentProviderOperation> ops;

	public static final String TAG = "ContactsBackupManager";

	/**
	 * Running weight of the contacts queued since the last flush; it is kept across writeEntity
	 * calls and reset only when a flush is due.
	 */
	private int size = 0;

	public ContactsBackupManager() {
		super();
		mContactsDB = new ContactsDB();
	}

	@Override
	protected void readDataForBackup(Context context) {
		ContentResolver cr = context.getContentResolver();
		mContactsDB.setContentResolver(cr);
		Cursor cursor = null;
		try {
			cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			// If the query throws, globalCursor keeps its earlier value, which is null unless a
			// previous read set it.
			globalCursor = cursor;
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void destroyDataForBackup() {
		if (globalCursor != null) {
			globalCursor.close();
			globalCursor = null;
		}
	}

	@Override
	protected Entity nextEntity() {
		Contact result = null;
		if (globalCursor != null && globalCursor.moveToNext())
			result = mContactsDB.getContact(globalCursor);
		return result;
	}

	@Override
	public long getModule() {
		return ModuleName.MODULE_CONTACT;
	}

	private boolean isLargeEnough(Contact entity) {
		boolean result = false;
		// A contact with a portrait weighs 201, above the 200 limit on its own, so it always
		// triggers a flush; plain contacts weigh 1, so 201 of them fill one batch.
		if (entity.containsPortrait()) {
			size = size + 200 + 1;
		} else {
			size++;
		}
		if (size > 200) {
			result = true;
			size = 0;
		}
		return result;

	}

	@Override
	protected void writeEntity(Context context, Entity entity) {
		ContentResolver cr = context.getContentResolver();
		mContactsDB.setContentResolver(cr);
		// The contact's operations are queued before the weight check, so a flush includes the
		// contact that triggered it.
		mContactsDB.addContactByBatch((Contact) entity, ops);

		if (isLargeEnough((Contact) entity)) {
			pushIntoContentResolver(context, ops);
			ops.clear();
		}
	}

	@Override
	protected void afterWriteAllToSystem(Context context) {
		// Runs even when nothing has been queued since the last flush.
		pushIntoContentResolver(context, ops);
		ops.clear();
		ops = null;

	}

	@Override
	protected int getDataCount() {
		// Requires the cursor opened by readDataForBackup.
		return globalCursor.getCount();
	}

	@Override
	protected void beforeWriteDataToSystem(Context context) {
		ops = new ArrayList<ContentProviderOperation>();
	}

	private Uri pushIntoContentResolver(Context context,
			ArrayList<ContentProviderOperation> opList) {
		Uri result = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentProviderResult[] patchResult = resolver.applyBatch(
					ContactsContract.AUTHORITY, opList);
			// Only the first result's URI is returned and the callers here ignore it; failures are
			// logged and the batch is not retried.
			if (patchResult == null || patchResult.length == 0
					|| patchResult[0] == null)
				return result;
			result = patchResult[0].uri;
		} catch (RemoteException e) {
			Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
		} catch (OperationApplicationException e) {
			Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
		}
		return result;
	}

}
