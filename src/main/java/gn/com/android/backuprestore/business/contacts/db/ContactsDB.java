/*
 * Moves contacts between the Android contacts provider and the backup `Contact` entities, in both
 * directions. On the read side, `getContact` queries every data row of one contact and passes that
 * single cursor to each extractor. Each extractor rewinds the cursor and keeps only the rows of
 * its own MIME type. On the write side, `writeSingleContact` inserts rows at once, one provider
 * call per row, while `addContactByBatch` only appends insert operations for the caller to apply.
 * Both sides use the `cr` field, so `setContentResolver` must be called before any read or write.
 */
package gn.com.android.backuprestore.business.contacts.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import gn.com.android.backuprestore.serialize.entity.contact.Address;
import gn.com.android.backuprestore.serialize.entity.contact.Contact;
import gn.com.android.backuprestore.serialize.entity.contact.Email;
import gn.com.android.backuprestore.serialize.entity.contact.IM;
import gn.com.android.backuprestore.serialize.entity.contact.MyStructuredName;
import gn.com.android.backuprestore.serialize.entity.contact.Nickname;
import gn.com.android.backuprestore.serialize.entity.contact.Organization;
import gn.com.android.backuprestore.serialize.entity.contact.Phone;
import gn.com.android.backuprestore.serialize.entity.contact.Website;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

//操作ContactsDatabase
public class ContactsDB {

    /**
     * Account name stamped on each raw contact that `addContactByBatch` creates;
     * `writeSingleContact` inserts its raw contact without any account values.
     */
    private static final String accountName = "Phone";
    private static final String accountType = "Local Phone Account";
    private static final String TAG = "ContactsDB";
    /**
     * Resolver behind every query, descriptor open and insert in this class; it stays null until
     * `setContentResolver` runs.
     */
    private ContentResolver cr;


    public ContentResolver getContentResolver() {
        return cr;
    }

    public void setContentResolver(ContentResolver cr) {
        this.cr = cr;
    }

    /**
     * Expects `cur` to be positioned on a Contacts row that has the _ID, STARRED, DISPLAY_NAME and
     * HAS_PHONE_NUMBER columns, and never moves it. All detail comes from one RawContactsEntity
     * query that returns one row per data item across the contact's raw contacts. Each extractor
     * below rewinds that cursor, so their call order does not matter. Any exception is logged and
     * the partly filled contact is still returned. The caller therefore gets at least the id and
     * the starred flag.
     */
    public Contact getContact(Cursor cur){
        Contact c = new Contact();
        // The id is kept as a string because it serves twice: as the selection argument below and,
        // parsed to a long, in the photo URI.
        String contactId = cur.getString(
                cur.getColumnIndex(ContactsContract.Contacts._ID));
        c.setId(contactId);
        int star = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
        c.setStarred(star);
        Cursor rawEntitysCursor=null;
        try {
            Uri uri = ContactsContract.RawContactsEntity.CONTENT_URI;
            // A null projection returns all columns, which the extractors need since together they
            // read MIMETYPE, DATA1 and several kind-specific columns.
            rawEntitysCursor = cr.query(uri, null, "contact_id=?", new String[] { contactId }, null);
            // `moveToFirst` is false when the contact has no data rows at all; the else branch
            // then marks the contact as not effective instead of filling it.
            if (rawEntitysCursor != null && rawEntitysCursor.moveToFirst()) {
                c.setDisplayName(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME)));
                c.setStructuredName(getStructuredName(rawEntitysCursor));
                // HAS_PHONE_NUMBER is read as text and parsed, so "1" gives 1 and the phone rows
                // are collected. With "0" `setPhone` is never called and the contact keeps
                // whatever phone list it was built with.
                int hasPhoneNumber = Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if (hasPhoneNumber > 0) {
                    c.setPhone(getPhoneNumbers(rawEntitysCursor));
                }
                c.setEmail(getEmailAddresses(rawEntitysCursor));
                c.setNotes(getContactNotes(rawEntitysCursor));
                c.setAddresses(getContactAddresses(rawEntitysCursor));
                c.setImAddresses(getIM(rawEntitysCursor));
                c.setOrganization(getContactOrg(rawEntitysCursor));
                c.setNicknames(getContactNickName(rawEntitysCursor));
                c.setWebsites(getContactWebsite(rawEntitysCursor));
                // The photo does not come from the entity cursor; `getContactPhoto` opens the
                // contact's display-photo file separately and yields null when there is none.
                c.setIcon(getContactPhoto(contactId));
                // `getStructuredName` always returns an object, so this call cannot hit a null
                // name even for a contact without a name row.
                LogUtils.log("MSH","c = " + c.getStructuredName().toString());
            } else {
                // Only the id and starred flag are set on this path, and the not-effective flag
                // lets callers tell such a contact apart from a filled one.
                c.setEffective(false);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (rawEntitysCursor != null) {
                try {
                    // Closing in `finally` releases the entity cursor on the exception path too; a
                    // failure while closing is only logged, so `c` is still returned.
                    rawEntitysCursor.close();
                } catch (Exception e) {
                    LogUtil.e("游标关闭失败");
                    LogUtil.e(e);
                }
            }
        }
        return c;
    }

    /*
     * 获取结构化的姓名
     */
    private MyStructuredName getStructuredName(Cursor mCursor) {
        // Scans from the first row and copies only the first StructuredName row, then stops. Every
        // null column becomes "", so once a name row exists no field of the result is null. For
        // example, a row whose middle and phonetic columns are null stores "" for each of those
        // four fields. Without a name row, the object keeps its default field values.
        MyStructuredName structuredName = new MyStructuredName();
        if (mCursor.moveToFirst()) {
            do {
                String contactType = mCursor.getString(
                        mCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                // Rows of every kind share this cursor, so the MIME type is the only thing that
                // tells a name row from a phone, email or other row.
                if (contactType.equals(
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    String displayName = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                    String familyName = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    String givenName = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    String middleName = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                    String phoneticFamilyName = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                    String phoneticGivenName = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                    String phoneticMiddleName = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                    String prefix = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                    String suffix = mCursor.getString(mCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                    if (displayName == null) {
                        displayName = "";
                    }
                    structuredName.setDisplayName(displayName);
                    if (familyName == null) {
                        familyName = "";
                    }
                    structuredName.setFamilyName(familyName);
                    if (givenName == null) {
                        givenName = "";
                    }
                    structuredName.setGivenName(givenName);
                    if (middleName == null) {
                        middleName = "";
                    }
                    structuredName.setMiddleName(middleName);
                    if (prefix == null) {
                        prefix = "";
                    }
                    structuredName.setNamePrefix(prefix);
                    if (suffix == null) {
                        suffix = "";
                    }
                    structuredName.setNameSuffix(suffix);
                    if (phoneticFamilyName == null) {
                        phoneticFamilyName = "";
                    }
                    structuredName.setPhoneticFamilyName(phoneticFamilyName);
                    if (phoneticGivenName == null) {
                        phoneticGivenName = "";
                    }
                    structuredName.setPhoneticGivenName(phoneticGivenName);
                    if (phoneticMiddleName == null) {
                        phoneticMiddleName = "";
                    }
                    structuredName.setPhoneticMiddleName(phoneticMiddleName);
                    // The break leaves the cursor on the name row, which is harmless because each
                    // following extractor starts again with `moveToFirst`.
                    break;
                }
            } while (mCursor.moveToNext());
        }
        return structuredName;
    }

    /*
    * 获取联系人头像
    */
    public byte[] getContactPhoto(String contactId) {
        // `Long.parseLong` throws NumberFormatException for a non-numeric id. Called from
        // `getContact`, that exception is caught and logged there.
        Uri uri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        // DISPLAY_PHOTO addresses the full-size photo file. When the contact has none,
        // `openAssetFileDescriptor` throws FileNotFoundException, an IOException, so the catch
        // below leaves `buf` null.
        Uri photoUri = Uri.withAppendedPath(uri,
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        byte[] buf = null;
        AssetFileDescriptor fd = null;
        try {
            fd = getContentResolver().openAssetFileDescriptor(photoUri, "r");

            InputStream inputStream = fd.createInputStream();
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            // The photo is copied in 500-byte chunks. For example, a 1200-byte file reads 500, 500
            // and 200 bytes, then `read` returns -1 and the loop ends.
            byte[] buff = new byte[500];
            int rc = 0;
            while ((rc = inputStream.read(buff, 0, buff.length)) > 0) {
                swapStream.write(buff, 0, rc);
            }
            // `buf` is assigned only after the whole stream is read, so a read error in the loop
            // returns null rather than a partial image.
            buf = swapStream.toByteArray();

        } catch (IOException e) {
        } finally {
            // Closing the descriptor releases the file that the stream reads, after a read error
            // as well.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                }
            }
        }

        // Null means no readable display photo; `addContactByBatch` adds a photo row only when the
        // icon is non-null.
        return buf;
    }

    /*
     * 获取指定联系人电话
     */
    public ArrayList<Phone> getPhoneNumbers(Cursor pCur){
        // Collects every Phone row in cursor order. The number and the TYPE code are both read as
        // strings, and rows are not filtered, so a null number is kept as null.
        ArrayList<Phone> phones = new ArrayList<>();
        if (pCur.moveToFirst()) {
            do {
                String contactType = pCur.getString(
                        pCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (contactType.equals(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

                    Phone phone =new Phone(
                            pCur.getString(
                                    pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            ,pCur.getString( pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                    phones.add(phone);

                }
            } while (pCur.moveToNext());
        }
        return phones;
    }




    /*
     * 获取指定联系人Email地址
     */
    public ArrayList<Email> getEmailAddresses(Cursor emailCur){
        // Collects every Email row. The address comes from ADDRESS, which is the same DATA1 column
        // that `writeSingleContact` and `addContactByBatch` fill through Email.DATA, so the
        // address survives a backup and restore.
        ArrayList<Email> emails = new ArrayList<>();
        if (emailCur.moveToFirst()) {
            do {
                String contactType = emailCur.getString(
                        emailCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (contactType.equals(
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    Email e = new Email(
                            emailCur.getString(
                                    emailCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Email.ADDRESS)),
                            emailCur.getString(emailCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.TYPE)));
                    emails.add(e);
                }
            } while (emailCur.moveToNext());
        }
        return emails;
    }


    /*
     * 获取指定联系人备注
     */
    public ArrayList<String> getContactNotes(Cursor noteCur) {
        // Only non-empty notes are kept. For example, a contact with note rows "a", "" and null
        // yields a single-element list ["a"].
        ArrayList<String> notes = new ArrayList<>();
        if (noteCur.moveToFirst()) {
            do {
                String contactType = noteCur.getString(
                        noteCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (contactType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    String note = noteCur.getString(noteCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Note.NOTE));
                    if (note != null && note.length() > 0) {
                        notes.add(note);
                    }
                }
            } while (noteCur.moveToNext());
        }
        return notes;
    }

    /*
     * 获取指定联系人通讯地址
     */
    public ArrayList<Address> getContactAddresses(Cursor addrCur)
    {
        // Every StructuredPostal row becomes one Address with all seven columns kept as read, null
        // included. The write paths later skip null parts and always write the type.
        ArrayList<Address> addrList = new ArrayList<>();
        if (addrCur.moveToFirst()) {
            do {
                String contactType = addrCur.getString(
                        addrCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (contactType.equals(
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    String poBox = addrCur.getString(addrCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                    String street = addrCur.getString(addrCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    String city = addrCur.getString(addrCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    String state = addrCur.getString(addrCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                    String postalCode = addrCur.getString(addrCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                    String country = addrCur.getString(addrCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    String type = addrCur.getString(addrCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

                    Address a = new Address(poBox,street,city,state,postalCode,country,type);
                    addrList.add(a);


                }
            } while (addrCur.moveToNext());
        }
        return addrList;
    }

    /*
       * 获取指定联系人IM地址
       */
    public ArrayList<IM> getIM(Cursor imCur){
        // Reads the handle from Im.DATA and the protocol code from PROTOCOL. The protocol is
        // stored as the IM type, and the write paths put it back into PROTOCOL.
        ArrayList<IM> imList = new ArrayList<>();
        if (imCur.moveToFirst()) {
            do {
                String contactType = imCur.getString(imCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (contactType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                    String imName = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                    String imType = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));

                    // Rows without a protocol or with a missing or empty handle are dropped.
                    if (imType != null && imName != null && imName.length() > 0) {
                        IM im = new IM(imName, imType);
                        imList.add(im);

                    }
                }
            } while (imCur.moveToNext());
        }
        return imList;
    }

    /*
    * 获取指定联系人组织
    */
    public ArrayList<Organization> getContactOrg(Cursor orgCur){

        // Keeps an Organization only when its company is non-empty; title and type are taken as
        // read and may be null.
        ArrayList<Organization> orgs = new ArrayList<>();
        if (orgCur.moveToFirst()) {
            do {
                String contactType = orgCur.getString(orgCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (contactType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                    String type = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));

                    if (orgName != null && orgName.length() > 0) {
                        Organization org = new Organization(orgName, title, type);
                        orgs.add(org);

                    }
                }
            } while (orgCur.moveToNext());
        }
        return orgs;

    }

    /*
     * 写入单个联系人
     */
    public boolean writeSingleContact(Contact contAct) {
        ContentValues values;
        Uri rawContactUri;
        long rawContactId;

        values = new ContentValues();
        // DISPLAY_NAME_PRIMARY is the only value on the raw contact insert; the structured name
        // row below carries the detailed name.
        values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                contAct.getDisplayName());

        /*Name的插入，需要得到一个id，所以，必须，第一个插入row，
         使用 ContentResolver.insert() 方法返回的insertedID执行下一系列的插入。*/
        rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);
        // The returned URI ends in the new raw contact's id; that id is parsed into
        // `rawContactId`, while the data inserts below build on `rawContactUri` itself.
        rawContactId = ContentUris.parseId(rawContactUri);
           /*
      结构元素的姓名
       */
        if (contAct.getStructuredName() != null) {

            Log.i("DisplayName", "" + contAct.getStructuredName().getDisplayName());
            // Inserting under raw_contacts/<id>/data lets the provider take the raw contact id
            // from the path, which is why no RAW_CONTACT_ID value is put on any data row here.
            Uri strnameUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            // `values` is shared by every insert in this method. Clearing it keeps the previous
            // row's columns, such as DISPLAY_NAME_PRIMARY, out of this row.
            values.clear();
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.DISPLAY_NAME,
                    contAct.getStructuredName().getDisplayName());
            values.put(StructuredName.FAMILY_NAME,
                    contAct.getStructuredName().getFamilyName());
            values.put(StructuredName.GIVEN_NAME,
                    contAct.getStructuredName().getGivenName());
            values.put(StructuredName.MIDDLE_NAME,
                    contAct.getStructuredName().getMiddleName());
            values.put(StructuredName.PHONETIC_FAMILY_NAME,
                    contAct.getStructuredName().getPhoneticFamilyName());
            values.put(StructuredName.PHONETIC_MIDDLE_NAME,
                    contAct.getStructuredName().getPhoneticMiddleName());
            values.put(StructuredName.PHONETIC_GIVEN_NAME,
                    contAct.getStructuredName().getPhoneticGivenName());
            cr.insert(strnameUri, values);
        }
        // 其余数据行都插入到 raw_contacts/#/data

		/*电话
        */
        for (Phone aPhone : contAct.getPhone()) {
            Uri phoneUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();

            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, aPhone.getType());
            // Both primary flags are set to 0, so a restored number is not marked as the contact's
            // default.
            values.put(Data.IS_SUPER_PRIMARY, 0);
            values.put(Data.IS_PRIMARY, 0);
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aPhone.getNumber());
            cr.insert(phoneUri, values);
        }

        /*
         * email e-mail 地址
         */
        for (Email aEmail : contAct.getEmail()) {
            Uri emailUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();

            values.put(ContactsContract.CommonDataKinds.Email.TYPE, aEmail.getType());
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            // Email.DATA and Email.ADDRESS name the same DATA1 column, so this writes the column
            // that `getEmailAddresses` reads.
            values.put(ContactsContract.CommonDataKinds.Email.DATA, aEmail.getAddress());
            cr.insert(emailUri, values);
        }
/*
 * 备忘录 条目
 */

        for (String aNote : contAct.getNotes()) {
            Uri noteUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();
            values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);

            values.put(Note.NOTE, aNote);
            cr.insert(noteUri, values);
        }



			/*IM

		*/
        for (IM aIM : contAct.getImAddresses()) {
            Uri imUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();
            // PROTOCOL receives the value that `getIM` read from the PROTOCOL column and stored as
            // the IM type.
            values.put(Im.PROTOCOL, aIM.getType());
            values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

            // DATA1 is the column behind Im.DATA, which `getIM` reads as the IM name, so the
            // handle comes back in the same place.
            values.put(ContactsContract.Data.DATA1,
                    aIM.getName());
            cr.insert(imUri, values);
        }
        /*
		* 组织机构
		 *
		 */
        for (Organization aORG : contAct.getOrganization()) {
            Uri orgUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();
            // Type and title go in as they are, possibly null; `getContactOrg` only guarantees a
            // non-empty company.
            values.put(ContactsContract.CommonDataKinds.Organization.TYPE, aORG.getType());
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, aORG.getTitle());
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, aORG.getOrganization());
            cr.insert(orgUri, values);
        }
                /*
        通讯地址条目
         * 所有字段是可选的
         */
        for (Address aAdd : contAct.getAddresses()) {
            Uri addressUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();

            values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            // Each address part is put only when non-null, so a missing part is simply absent from
            // the row rather than written as an explicit null.
            if (aAdd.getCity() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        aAdd.getCity());
            if (aAdd.getCountry() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                        aAdd.getCountry());

            if (aAdd.getPoBox() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                        aAdd.getPoBox());
            if (aAdd.getPostalCode() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        aAdd.getPostalCode());
            if (aAdd.getStreet() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        aAdd.getStreet());
            if (aAdd.getState() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        aAdd.getState());

            // The type is put unconditionally, even when it is null.
            values.put(
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    aAdd.getType());

            cr.insert(addressUri, values);
        }

        /*
         * 昵称
         */
        for (Nickname aNickname : contAct.getNicknames()) {
            Uri nicknameUri = Uri.withAppendedPath(rawContactUri,
                    RawContacts.Data.CONTENT_DIRECTORY);
            values.clear();
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            // Nickname.NAME is the DATA1 column that `getContactNickName` reads back.
            values.put(ContactsContract.CommonDataKinds.Nickname.NAME, aNickname.getName());
            cr.insert(nicknameUri, values);
        }

        // True only says that no exception was thrown; the individual insert results are not
        // checked.
        return true;
    }


    /**
     * 添加联系人 By ContentProviderOperation：先插入RawContacts行，
     * 再插入各data行，data行的RAW_CONTACT_ID反向引用该RawContacts插入操作
     *
     * @param contact 联系人
     * @param ops 操作列表
     * @return true
     */
    public boolean addContactByBatch(Contact contact, ArrayList<ContentProviderOperation> ops) {
        if (existContact(contact)) {
            return true;
        }
        if (ops == null) {
            ops = new ArrayList<>();
        }

        /*
         * 插入到RawContacts表
		 *
		 * 该操作在ops中的下标用于后续data行获取rawContactId
		 */
        int rawContactInsertIndex = ops.size();
        // One ContentValues is reused and cleared before each row, so a row never carries columns
        // left over from the previous kind.
        ContentValues values = new ContentValues();
        // The raw contact gets only an account type and name; the contact's name arrives through
        // the StructuredName row.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .withYieldAllowed(true)
                .build()
        );



      /*
      结构元素的姓名
       */
        if (contact.getStructuredName() != null) {
            Log.i("DisplayName", "" + contact.getStructuredName().getDisplayName());
            values.clear();
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.DISPLAY_NAME,
                    contact.getStructuredName().getDisplayName());
            values.put(StructuredName.FAMILY_NAME,
                    contact.getStructuredName().getFamilyName());
            values.put(StructuredName.GIVEN_NAME,
                    contact.getStructuredName().getGivenName());
            values.put(StructuredName.MIDDLE_NAME,
                    contact.getStructuredName().getMiddleName());
            values.put(StructuredName.PHONETIC_FAMILY_NAME,
                    contact.getStructuredName().getPhoneticFamilyName());
            values.put(StructuredName.PHONETIC_MIDDLE_NAME,
                    contact.getStructuredName().getPhoneticMiddleName());
            values.put(StructuredName.PHONETIC_GIVEN_NAME,
                    contact.getStructuredName().getPhoneticGivenName());
            // The back reference sets RAW_CONTACT_ID to the id produced by the operation at
            // `rawContactInsertIndex`. Because of this, data rows can target Data.CONTENT_URI
            // before that id exists.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }


		/*电话
        */
        for (Phone aPhone : contact.getPhone()) {
            values.clear();

            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, aPhone.getType());
            // As in `writeSingleContact`, both primary flags are cleared so that a restored number
            // is not made the default.
            values.put(Data.IS_SUPER_PRIMARY, 0);
            values.put(Data.IS_PRIMARY, 0);
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aPhone.getNumber());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }

        /*
         * email e-mail 地址
         */
        for (Email aEmail : contact.getEmail()) {
            values.clear();

            values.put(ContactsContract.CommonDataKinds.Email.TYPE, aEmail.getType());
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            // Email.DATA is the DATA1 column, which `getEmailAddresses` reads through
            // Email.ADDRESS.
            values.put(ContactsContract.CommonDataKinds.Email.DATA, aEmail.getAddress());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }
/*
 * 备忘录 条目
 */

        for (String aNote : contact.getNotes()) {
            values.clear();
            values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            values.put(Note.NOTE, aNote);
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }


			/*IM

		*/
        for (IM aIM : contact.getImAddresses()) {
            values.clear();
            values.put(Im.PROTOCOL, aIM.getType());
            values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
            // DATA1 holds the IM handle, matching the Im.DATA column read by `getIM`.
            values.put(ContactsContract.Data.DATA1,
                    aIM.getName());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }
        /*
		* 组织机构
		 *
		 */
        for (Organization aORG : contact.getOrganization()) {
            values.clear();
            values.put(ContactsContract.CommonDataKinds.Organization.TYPE, aORG.getType());
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, aORG.getTitle());
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, aORG.getOrganization());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }
                /*
        通讯地址条目
         * 所有字段是可选的
         */
        for (Address aAdd : contact.getAddresses()) {
            values.clear();

            // Address parts are added only when non-null, the same rule as in
            // `writeSingleContact`; the type is always put.
            values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            if (aAdd.getCity() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        aAdd.getCity());
            if (aAdd.getCountry() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                        aAdd.getCountry());

            if (aAdd.getPoBox() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                        aAdd.getPoBox());
            if (aAdd.getPostalCode() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        aAdd.getPostalCode());
            if (aAdd.getStreet() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        aAdd.getStreet());
            if (aAdd.getState() != null)
                values.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        aAdd.getState());

            values.put(
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    aAdd.getType());

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }
        /*
         * 昵称
         */
        for (Nickname aNickname : contact.getNicknames()) {
            values.clear();
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            // Nickname.NAME is DATA1, the column read back by `getContactNickName`.
            values.put(ContactsContract.CommonDataKinds.Nickname.NAME, aNickname.getName());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValues(values)
                    .withYieldAllowed(true)
                    .build()
            );
        }
    /*
    网站
     */
    for (Website website : contact.getWebsites()) {
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        // Website.URL is the DATA1 column that `getContactWebsite` reads.
        values.put(ContactsContract.CommonDataKinds.Website.URL, website.getUrl());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValues(values)
                .withYieldAllowed(true)
                .build()
        );
    }
    //处理头像
    if (contact.getIcon() != null){
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        // Photo.PHOTO stores the raw image bytes as a blob. The bytes here come from
        // `getContactPhoto`, which reads the display photo file.
        values.put(Photo.PHOTO, contact.getIcon());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValues(values)
                .withYieldAllowed(true)
                .build()
        );
    }
        // Reached only after the operations were appended; nothing has been written to the
        // provider at this point.
        return true;
    }

    /*
    判断是否已经存在
     */
    private boolean existContact(Contact contact){
        // Counts a contact as existing when any raw contact, in any account, has exactly the same
        // DISPLAY_NAME_PRIMARY. A null cursor or a query exception returns false, so the caller
        // goes on to add the contact.
        Cursor cursor=null;
        try {
            Uri personUri = ContactsContract.RawContacts.CONTENT_URI;
            String where=ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=?";
            // Only _ID is projected because the count of matching rows is all that is used.
            cursor = cr.query(personUri, new String[]{ContactsContract.RawContacts._ID}, where, new String[]{contact.getDisplayName()}, null);
            if (cursor == null) {
                return false;
            }
            int count = cursor.getCount();
            // Any match counts as existing, so two different contacts that share a display name
            // lead to the second being skipped by `addContactByBatch`.
            if(count>0){
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                try {
                    // Closing in `finally` releases the cursor on every path, including the early
                    // return statements.
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e("游标关闭失败");
                    LogUtil.e(e);
                }
            }
        }
        return false;

    }

    /* 写联系人 都是单个操作 循环*/
    public boolean writeContact(List<Contact> LstContact) {
        try {
            for (Contact contact : LstContact) {
                this.writeSingleContact(contact);
            }
            return true;

        } catch (Exception e) {
            LogUtils.log("ERROR", e.toString());
            return false;
        }

    }

    /**
     * Collects every Nickname row, reading the name from DATA1, which is the Nickname.NAME column;
     * a null name is kept.
     */
    public ArrayList<Nickname> getContactNickName(Cursor nicknameCursor){
        ArrayList<Nickname> nickNameList = new ArrayList<>();
        if (nicknameCursor.moveToFirst()) {

            do {
                String contactType = nicknameCursor.getString(
                        nicknameCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (contactType.equals(
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                    String name = nicknameCursor.getString(
                            nicknameCursor.getColumnIndex(ContactsContract.Data.DATA1));

                    Nickname nickname = new Nickname();
                    nickname.setName(name);
                    nickNameList.add(nickname);

                    Log.d(TAG,nickname.toString());
                }
            } while (nicknameCursor.moveToNext());
        }

        return nickNameList;
    }

    /**
     * Collects every Website row, reading the URL from DATA1, which is the Website.URL column;
     * rows are not filtered, so a null URL is kept.
     */
    public ArrayList<Website> getContactWebsite(Cursor websiteCursor){

        ArrayList<Website> websiteList = new ArrayList<>();
        if (websiteCursor.moveToFirst()){
            do {
                String mimetype = websiteCursor.getString(websiteCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                if (mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {

                    Website website = new Website();
                    String url = websiteCursor.getString(websiteCursor.getColumnIndex(ContactsContract.Data.DATA1));
                    website.setUrl(url);
                    websiteList.add(website);
                    Log.d(TAG,website.toString());
                }

            } while (websiteCursor.moveToNext());

        }

        return  websiteList;
    }
}
