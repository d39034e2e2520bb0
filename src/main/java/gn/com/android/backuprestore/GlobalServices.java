/*
 * Process-wide singleton that shares one binding to the assist service, reached through an
 * implicit intent action, among callers by means of a reference count. Only the bind that finds
 * the count at zero actually binds, using the application context. Later binds just count, and the
 * unbind that brings the count down from one unbinds and clears the cached interface. The
 * connection callback stores the IAssistService proxy, then runs the registered
 * ThingsAfterServiceConnected hook. Each bind call needs a matching unbind call.
 */
package gn.com.android.backuprestore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import gn.com.android.backuprestore.assist.aidl.IAssistService;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

/**
 * This represent services for all activities.
 */
public class GlobalServices {

    private static final String ASSIST_SERVICES_NAME = "gn.com.android.backuprestore.ASSIST";
    private static final String TAG = "GlobalServices";
    private static GlobalServices instance;
    private IAssistService assistService;
    private int refCount = 0;

    private GlobalServices() {

    }

    public static GlobalServices getInstance() {
        if (instance == null) {
            instance = new GlobalServices();
        }
        return instance;
    }

    public IAssistService getAssistService() {
        return assistService;
    }

    /**
     * The proxy arrives later in onServiceConnected, so getAssistService can still return null
     * straight after this call.
     */
    public void bindAssistService(Context context) {
        LogUtils.log(TAG, Utils.getFunctionName() + " refCount = "
                + refCount);
        if (refCount == 0) {
            LogUtils.log(TAG, Utils.getFunctionName() + " do bind ");
            Context applicationContext = context.getApplicationContext();
            Intent intent = new Intent(ASSIST_SERVICES_NAME);
            applicationContext.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        refCount++;
    }

    /*
     * Bind Assist service synchronized
     */
    public void bindAssistServiceSync(Context context) {
        LogUtils.log(TAG, Utils.getFunctionName() + " refCount = "
                + refCount);
        if (refCount == 0) {
            LogUtils.log(TAG, Utils.getFunctionName() + " do bind ");
            Context applicationContext = context.getApplicationContext();
            Intent intent = new Intent(ASSIST_SERVICES_NAME);
            applicationContext.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            IAssistService assistService = getAssistService();
            int count = 100; // timeout : count * 10 = 1s
            while (assistService == null && count > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count--;
                assistService = getAssistService();
            }
        }
        refCount++;
    }

    public void unbindAssistService(Context context) {
        LogUtils.log(TAG, Utils.getFunctionName() + " refCount = "
                + refCount);
        // An unmatched unbind only pins the count at zero and does not touch the binding.
        if (refCount <= 0) {
            refCount = 0;
        } else {
            if (refCount == 1) {
                LogUtils.log(TAG, Utils.getFunctionName() + " do unbind ");
                Context applicationContext = context.getApplicationContext();
                applicationContext.unbindService(serviceConnection);
                assistService = null;
            }
            refCount--;
        }
    }

    private ThingsAfterServiceConnected thingsAfterServiceConnected;

    public void setThingsAfterServiceConnected(ThingsAfterServiceConnected afterServiceConnected) {
        this.thingsAfterServiceConnected = afterServiceConnected;
    }

    /**
     * A single hook run each time the service connects; setting a new one replaces the old one.
     */
    public interface ThingsAfterServiceConnected {
        public void updateGroupData();
    }

    /**
     * The hook runs after the proxy is stored, so it can already use getAssistService. On
     * disconnect only the proxy is cleared: the binding and refCount stay, and Android calls
     * onServiceConnected again if the service comes back.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(TAG, Utils.getFunctionName());
            assistService = IAssistService.Stub.asInterface(service);
            LogUtils.log(TAG, Utils.getFunctionName() + "assistService = "
                    + assistService);

            if (thingsAfterServiceConnected != null) {
                thingsAfterServiceConnected.updateGroupData();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log(TAG, Utils.getFunctionName());
            assistService = null;
            LogUtils.log(TAG, Utils.getFunctionName() + "assistService = "
                    + assistService);
        }
    };
}
