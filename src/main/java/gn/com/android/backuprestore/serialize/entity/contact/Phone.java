/*
 * Holds one phone number of a contact and its type text, written only inside a Contact's phone
 * list.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

/**
 * A phone number row. The type is kept as the provider's text, e.g. "2" for mobile.
 */
public class Phone {

	private String number;
	private String type;

	/**
	 * Jackson needs this no-argument constructor to rebuild a Phone from JSON.
	 */
	public Phone() {

	}

	/**
	 * Number first, then type; both are Strings and either may be null.
	 */
	public Phone(String number, String type) {
		this.number = number;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
