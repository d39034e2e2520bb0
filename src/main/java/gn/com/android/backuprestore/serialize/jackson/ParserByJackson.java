/*
 * Restores a module's entity list from backup bytes. Depending on the global CommonUtil.VERSION,
 * it first undoes the encoding layers and then has Jackson read the JSON array into a list type
 * chosen per module. The result is wrapped in the EntityList that EntityListFactory makes for that
 * module. A Feedback registered through addOnParserListener gets one progress report before
 * parsing and one after it.
 */
package gn.com.android.backuprestore.serialize.jackson;

import gn.com.android.backuprestore.serialize.EntityParser;
import gn.com.android.backuprestore.serialize.Feedback;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.EntityListFactory;
import gn.com.android.backuprestore.serialize.entity.alarm.Alarm;
import gn.com.android.backuprestore.serialize.entity.apk.Apk;
import gn.com.android.backuprestore.serialize.entity.calendar.GnCalendar;
import gn.com.android.backuprestore.serialize.entity.calllog.CallLog;
import gn.com.android.backuprestore.serialize.entity.contact.Contact;
import gn.com.android.backuprestore.serialize.entity.email.Account;
import gn.com.android.backuprestore.serialize.entity.launcher.Launcher;
import gn.com.android.backuprestore.serialize.entity.settings.Settings;
import gn.com.android.backuprestore.serialize.entity.sms.Sms;
import gn.com.android.backuprestore.serialize.util.Base64;
import gn.com.android.backuprestore.serialize.util.Base64Android;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.DES;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.serialize.util.OperationMode;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class ParserByJackson implements EntityParser {

    private Feedback feedback;

    @SuppressWarnings("unchecked")
    @Override
    public EntityList parse(byte[] src, long module) throws Exception {
        // V2 and V3 undo the layers in the reverse of the order the serializer strategies apply
        // them: DES-decrypt with the Base64-encoded key, Base64-decode, then decompress, leaving
        // the raw JSON array bytes in src.
        if (CommonUtil.VERSION == CommonUtil.VERSION_V2 || CommonUtil.VERSION == CommonUtil.VERSION_V3) {
            byte[] fileData = CommonUtil.uncompressToByte(Base64Android.decode(DES.decrypt(src, Base64.encode("DES_KEY_PLACEHOLDER")), 0));
            src = fileData;
        }
        // V1 data has its layers in the other order: decompress first, read the result as Base64
        // text, then DES-decrypt it to the JSON string. A null decryption result makes parse
        // return null rather than throw.
        if (CommonUtil.VERSION == CommonUtil.VERSION_V1) {
            byte[] fileData = CommonUtil.uncompressToByte(src);
            String base64Result = new String(fileData);
            String strResult = DES.decryptDES(base64Result, Base64.encode("DES_KEY_PLACEHOLDER"));
            if (strResult == null)
                return null;
            src = strResult.getBytes();
        }
        if (feedback!=null) {
            // The total is unknown before parsing, so the start report passes position 0 against
            // Integer.MAX_VALUE.
            feedback.updatePosition(module, OperationMode.DESERIALIZE_ENTITY, 0L, Integer.MAX_VALUE);
        }
        TypeReference<? extends List<? extends Entity>> type = getTypeReference(module);
        // The cast is unchecked. The TypeReference fixes the element class, so for the contact
        // module Jackson builds Contact objects, and each of the other listed modules gets its own
        // entity class.
        final List<Entity> list = (List<Entity>) CommonUtil.getMapperInstance(false).readValue(src, type);
        EntityList returnList = EntityListFactory.newEntityList(module);
        returnList.setList(list);
        if (feedback!=null) {
            // Position equal to total marks deserialization as complete; for 40 parsed entries
            // this reports 40 of 40.
            feedback.updatePosition(module, OperationMode.DESERIALIZE_ENTITY, list.size(), list.size());
        }
        return returnList;
    }
    
    /**
     * Anonymous TypeReference subclasses keep the generic element type at runtime, which tells
     * Jackson which Entity subclass to build. A module code missing from the chain yields null.
     */
    TypeReference<? extends List<? extends Entity>> getTypeReference(long module) {
        return module == ModuleName.MODULE_CONTACT ? new TypeReference<List<Contact>>() {
        } : module == ModuleName.MODULE_SMS ? new TypeReference<List<Sms>>() {
        } : module == ModuleName.MODULE_CALLLOG ? new TypeReference<List<CallLog>>() {
        } : module == ModuleName.MODULE_SETTINGS ? new TypeReference<List<Settings>>() {
        } : module == ModuleName.MODULE_CALENDAR ? new TypeReference<List<GnCalendar>>() {
        } : module == ModuleName.MODULE_EMAIL ? new TypeReference<List<Account>>() {
        } : module == ModuleName.MODULE_APK ? new TypeReference<List<Apk>>() {
        } : module == ModuleName.MODULE_LAUNCHER ? new TypeReference<List<Launcher>>() {
        } : module == ModuleName.MODULE_ALARM ? new TypeReference<List<Alarm>>() {
        } : null;
    }

    @Override
    public int getType() {
        return SerializerType.JACKSON;
    }

    @Override
    public void addOnParserListener(Feedback feedback) {
        this.feedback = feedback;
    }

}
