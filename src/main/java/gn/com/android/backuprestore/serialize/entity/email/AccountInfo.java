/*
 * Settings record for one email account, kept in the accountInfo field of Account rather than
 * being an Entity itself. It holds ints and strings with plain accessors, plus a toString that
 * joins the three name fields.
 */
package gn.com.android.backuprestore.serialize.entity.email;

import org.codehaus.jackson.annotate.JsonIgnore;

public class AccountInfo {

    /**
     * The int settings here and below are stored raw, exactly as set, with no range or flag
     * checks; any that are never set read as 0.
     */
    private int syncLoolback;

    private int syncInterval;

    private int flags;

    private int isDefault;





    /**
     * The string fields start null and are kept as given; toString is the only code here that
     * handles null, by writing nothing for it.
     */
    private String displayName;

    private String emailAddress;

    private String senderName;

    /**
     * hostAuthKeyRecv and hostAuthKeySend are plain ints; nothing in this class links them to the
     * HostAuth objects that Account holds.
     */
    private int hostAuthKeyRecv;

    private int hostAuthKeySend;

    private String compatibilityUuid;

    private String ringtoneUri;



    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getSyncLoolback() {
        return syncLoolback;
    }

    public void setSyncLoolback(int syncLoolback) {
        this.syncLoolback = syncLoolback;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public int getHostAuthKeyRecv() {
        return hostAuthKeyRecv;
    }

    public void setHostAuthKeyRecv(int hostAuthKeyRecv) {
        this.hostAuthKeyRecv = hostAuthKeyRecv;
    }

    public int getHostAuthKeySend() {
        return hostAuthKeySend;
    }

    public void setHostAuthKeySend(int hostAuthKeySend) {
        this.hostAuthKeySend = hostAuthKeySend;
    }

    public String getCompatibilityUuid() {
        return compatibilityUuid;
    }

    public void setCompatibilityUuid(String compatibilityUuid) {
        this.compatibilityUuid = compatibilityUuid;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    @JsonIgnore
    @Override
    public String toString() {
        // Builds "[displayName:emailAddress:senderName]" and writes nothing for a null part, so
        // when only emailAddress is set to x the result is "[:x:]".
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (displayName != null) {
            sb.append(displayName);
        }
        // The colons are written even when a part is null, so the three slots keep their positions
        // in the output.
        sb.append(':');
        if (emailAddress != null) {
            sb.append(emailAddress);
        }
        sb.append(':');
        if (senderName != null) {
            sb.append(senderName);
        }
        sb.append(']');
        return sb.toString();
    }

}
