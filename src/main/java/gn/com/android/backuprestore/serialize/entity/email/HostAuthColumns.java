/*
 * String constants naming host auth columns; only ID is public, and the rest are package-private,
 * so only code in this email package can use them.
 */
package gn.com.android.backuprestore.serialize.entity.email;

public class HostAuthColumns {

    public static final String ID = "_id";
    static final String PROTOCOL = "protocol";
    static final String ADDRESS = "address";
    static final String PORT = "port";
    static final String FLAGS = "flags";
    static final String LOGIN = "login";
    static final String PASSWORD = "password";
    static final String DOMAIN = "domain";
    static final String ACCOUNT_KEY = "accountKey";
    static final String CLIENT_CERT_ALIAS = "certAlias";


}
