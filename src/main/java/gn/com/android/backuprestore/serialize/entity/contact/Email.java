/*
 * Holds one e-mail address of a contact and its type text, written only inside a Contact's email
 * list.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

/**
 * An e-mail address row. The type is kept as the provider's text.
 */
public class Email {

	private String address;
	private String type;

	/**
	 * Jackson needs this no-argument constructor to rebuild an Email from JSON.
	 */
	public Email() {

	}

	/**
	 * Keeps both values as given; either may be null.
	 */
	public Email(String address, String type) {
		this.address = address;
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
