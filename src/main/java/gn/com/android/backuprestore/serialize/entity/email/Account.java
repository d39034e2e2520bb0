/*
 * Groups one email account's settings with two host auth records; each part starts as a new empty
 * object, so the getters return non-null unless a setter is given null.
 */
package gn.com.android.backuprestore.serialize.entity.email;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Account extends Entity {
    @JsonIgnore
    @Override
    public long getModuleCode() {
        return ModuleName.MODULE_EMAIL;
    }

    private AccountInfo accountInfo = new AccountInfo();

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * imap and stmp are separate HostAuth instances, so filling one leaves the other unchanged.
     */
    private HostAuth imap = new HostAuth();

    public void setImap(HostAuth imap) {
        this.imap = imap;
    }

    public HostAuth getImap() {
        return imap;
    }

    private HostAuth stmp = new HostAuth();

    public void setStmp(HostAuth stmp) {
        this.stmp = stmp;
    }

    public HostAuth getStmp() {
        return stmp;
    }

}
