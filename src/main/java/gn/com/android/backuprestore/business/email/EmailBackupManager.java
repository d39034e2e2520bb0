/*
 * Backs up and restores email accounts by handing all data access to a remote assist service
 * obtained from GlobalServices. Backup asks the service to load its data and reads the account
 * count. It then pulls accounts one at a time as JSON, parses each into an Account with Jackson,
 * and finally tells the service to release its data. Restore serializes each Account back to JSON
 * and sends it to the service at once, so the before- and after-write hooks do nothing. When the
 * service is unavailable, the service-backed methods return early with no data, a count of 0 or no
 * write.
 */
package gn.com.android.backuprestore.business.email;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.assist.aidl.IAssistService;
import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.email.Account;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class EmailBackupManager extends AbstractBackupManager {

    private static final String TAG = "EmailBackupManager";

    @Override
    protected void readDataForBackup(Context context) {
        LogUtils.log(TAG, Utils.getFunctionName());
        // The service is fetched anew in each method instead of being cached, so each call uses
        // whatever GlobalServices holds at that moment.
        IAssistService serviceHandler = GlobalServices.getInstance()
                .getAssistService();
        if (serviceHandler == null) {
            LogUtils.loge(TAG, Utils.getFunctionName()
                    + " assist is null ");
            return;
        }

        try {
            // Asks the service to load its email data before accounts are pulled; a
            // RemoteException is only printed and does not stop the caller.
            serviceHandler.readEmailData();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the service is missing or has no more accounts, and also when parsing
     * fails, so these cases look the same to the caller.
     */
    protected Entity nextEntity() {
        LogUtils.log(TAG, Utils.getFunctionName());

        IAssistService serviceHandler = GlobalServices.getInstance()
                .getAssistService();
        Account account = null;
        if (serviceHandler == null) {
            return null;
        }
        try {
            // Each call returns the next account as JSON, and null marks the end of the accounts.
            String jsonstr = serviceHandler.getEmailNextAccount();

            if (jsonstr == null) {
                LogUtils.log(TAG, Utils.getFunctionName() 
                        + " jsonStr is null return ");
                return null;
            }

            // The whole account JSON goes to the debug log.
            Log.d(TAG, "jsonstr = " + jsonstr);

            // An anonymous TypeReference subclass keeps the target type available at runtime so
            // Jackson knows to build an Account.
            TypeReference<Account> type = new TypeReference<Account>() {};

            ObjectMapper mapper = CommonUtil.getMapperInstance(false);
            account = (Account) mapper.readValue(jsonstr, type);

            if (account == null) {
                Log.d(TAG, "account is null -_-#");
            } else {
                Log.d(TAG, account.getAccountInfo().toString());
            }
        
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return account;
    }

    protected void writeEntity(Context context, Entity entity) {
        LogUtils.log(TAG, Utils.getFunctionName() + " >>> ");
        Account account = (Account) entity;

        // A null entity is logged and skipped before any field is read.
        if (account == null) {
            LogUtils.log(TAG, Utils.getFunctionName() + " entity in null ");
            return;
        }
        LogUtils.log(TAG, Utils.getFunctionName() + " account " + account.getAccountInfo().toString());
   
        // If serialization throws, str keeps this empty value, and that value is still passed to
        // writeEmailAccount below.
        String str = "";
        try {
            ObjectMapper mapper = CommonUtil.getMapperInstance(false);
            str = mapper.writeValueAsString(account);
            LogUtils.log(TAG, Utils.getFunctionName() + "  Account str = " + str);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        IAssistService serviceHandler = GlobalServices.getInstance()
                .getAssistService();
        if (serviceHandler == null) {
            LogUtils.loge(TAG, Utils.getFunctionName()
                    + " assist is null ");
            return;
        }
        
        try {
            // Each account is written in its own remote call; nothing is batched.
            serviceHandler.writeEmailAccount(str);
        } catch (RemoteException e) {
            LogUtils.loge(TAG, "RemoteException", e);
            e.printStackTrace();
        }
        LogUtils.log(TAG, Utils.getFunctionName() + " <<< ");
    }

    /**
     * Nothing to flush, since writeEntity writes each account straight away.
     */
    protected void afterWriteAllToSystem(Context context) {

    }

    @Override
    protected int getDataCount() {
        LogUtils.log(TAG, Utils.getFunctionName() + " >>> ");

        int count = 0;
        IAssistService serviceHandler = GlobalServices.getInstance()
                .getAssistService();
        if (serviceHandler == null) {
            LogUtils.loge(TAG, Utils.getFunctionName()
                    + " assist is null ");
            return count;
        }

        try {
            // A RemoteException leaves count at 0, the same result as an unavailable service.
            count = serviceHandler.getEmailAccountCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        LogUtils.log(TAG, Utils.getFunctionName() + " <<< ");

        return count;
    }

    /**
     * No setup is needed before writes, because writeEntity holds no state between calls.
     */
    @Override
    protected void beforeWriteDataToSystem(Context context) {
        
    }

    @Override
    public long getModule() {
        LogUtils.log(TAG, Utils.getFunctionName());
        return ModuleName.MODULE_EMAIL;
    }

    @Override
    protected void destroyDataForBackup() {

        IAssistService serviceHandler = GlobalServices.getInstance()
                .getAssistService();
        if (serviceHandler == null) {
            return;
        }
        try {
            // Lets the service release the data loaded by readEmailData; the log line after it is
            // skipped when the service is missing.
            serviceHandler.destroyEmailData();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtils.log(TAG, Utils.getFunctionName());

    }

}
