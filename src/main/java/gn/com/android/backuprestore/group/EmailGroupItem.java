/*
 * Represents email as one backup and restore entry with a name, icon and counts. The system
 * strategy gets its count from a remote assist service obtained from GlobalServices. It calls
 * readEmailData, getEmailAccountCount and destroyEmailData in that order. The header strategy
 * takes the restore count from a GBKHeaderReader. Both strategies set the icon from the email
 * application package first. Unlike the other items here, the count comes through a service call
 * and not through a content provider query.
 */
package gn.com.android.backuprestore.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.assist.aidl.IAssistService;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

public class EmailGroupItem extends SystemGroupItem {
    private static final String TAG = "EmailGroupItem";

    private Drawable icon;

    public EmailGroupItem(Context applicationContext) {
        super(applicationContext);
    }

    public EmailGroupItem(Context context, GBKHeaderReader reader) {
        super(context, reader);
    }

    @Override
    public long getId() {
        return ModuleName.MODULE_EMAIL;
    }

    @Override
    public String getName() {
        return context.getString(R.string.email);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    protected void setDefaultInitStrategy() {
        changeItemInitStrategy(new EmailReadFromSystemStrategy(this));
    }

    @Override
    protected void setDefaultInitStrategy(GBKHeaderReader reader) {
        changeItemInitStrategy(new EmailReadFromGbkStrategy(this,reader));
    }

    public static class EmailReadFromSystemStrategy extends SystemGroupItemInitStrategy {

        protected EmailReadFromSystemStrategy(SystemGroupItem systemGroupItem) {
            super(systemGroupItem);
        }

        @Override
        public void initData(Context ctx) {

            LogUtils.log(TAG, Utils.getFunctionName() + " EmailReadFromSystemStrategy initData 2");

            EmailGroupItem item = (EmailGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.email");
            item.setIcon(icon);
            int count=0;
            // May be null when the service is not available; that case is only logged, and no
            // backup count is written, so the item keeps whatever value it had.
            IAssistService mAssistService = GlobalServices.getInstance().getAssistService();
            if (mAssistService==null){
                LogUtils.loge(TAG, Utils.getFunctionName() + " assist is null ");
            } else {
                LogUtils.logd(TAG, Utils.getFunctionName() + " assist is prepared ");
                try {
                    // The count is whatever getEmailAccountCount returns after readEmailData has
                    // run; destroyEmailData is called only after the count has been read.
                    mAssistService.readEmailData();
                    count = mAssistService.getEmailAccountCount();
                    mAssistService.destroyEmailData();
                } catch (RemoteException e) {
                    LogUtils.loge(TAG, Utils.getFunctionName() +"assist has RemoteException ");
                    e.printStackTrace();
                }
                LogUtils.logd(TAG, Utils.getFunctionName() + " aCount = "+count);
                // Reached after a RemoteException too, so a failed service call still writes a
                // count.
                item.setBackupCount(count);
            }

        }



    }

    public static class EmailReadFromGbkStrategy extends SystemGroupItemInitStrategy {
        GBKHeaderReader reader;
        protected EmailReadFromGbkStrategy(SystemGroupItem systemGroupItem, GBKHeaderReader reader) {
            super(systemGroupItem);
            this.reader=reader;
        }

        @Override
        public void initData(Context ctx) {
            LogUtils.log(TAG, Utils.getFunctionName() + " EmailReadFromGbkStrategy initData ");
            EmailGroupItem item = (EmailGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.email");
            item.setIcon(icon);
            // Only the restore count is set from the header; the backup count is untouched.
            item.setRestoreCount(reader.getCount(ModuleName.MODULE_EMAIL));
        }
    }

}
