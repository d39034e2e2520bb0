/*
 * Holds one instant messaging entry of a contact, written only inside a Contact's imAddresses
 * list.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

/**
 * An instant messaging row: the handle and its protocol, as the provider's text.
 */
public class IM {

	private String name;
	private String type;

	/**
	 * Jackson needs this no-argument constructor to rebuild an IM from JSON.
	 */
	public IM() {

	}

	/**
	 * Name first, then protocol; both are Strings, so swapped arguments still compile.
	 */
	public IM(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
