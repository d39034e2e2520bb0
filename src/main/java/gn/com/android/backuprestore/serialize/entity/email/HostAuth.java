/*
 * Holds the server settings of one mail account side: protocol, host, port, flags, login,
 * password, domain, certificate alias and the ids that link it to its account. The mapper fills
 * and reads it only through the get/set pairs. A key that a getter name does not produce is
 * therefore not written, and on read it is treated as unknown by the mapper. Primitive fields
 * default to 0 when the JSON lacks their key.
 */
package gn.com.android.backuprestore.serialize.entity.email;

/**
 * The receive ("imap") or send ("stmp") server of an Account. Not an Entity: it is only
 * serialized inside an Account. Jackson names the JSON keys after the accessors, which give the
 * HostAuthColumns names, so the keys match the JSON the assist service exchanges.
 */
public class HostAuth {

    /**
     * The accessors get_id and set_id keep the leading underscore, so the JSON key stays "_id".
     */
    private int _id;

    private String protocol;

    private String address;

    /**
     * An int, so a missing port reads back as 0, not as absent.
     */
    private int port;

    private int flags;

    private String login;

    private String password;

    private String domain;

    /**
     * Holds the id of the owning account as a number; nothing here checks that it matches an
     * Account.
     */
    private int accountKey;

    private String certAlias;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(int accountKey) {
        this.accountKey = accountKey;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

}
