/*
 * Holds one postal address of a contact as a plain Jackson bean with seven text parts. It carries
 * no module code of its own and is only written inside a Contact's address list. Both constructors
 * leave every part as given, nulls included.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

/**
 * A postal address row. Every part may be null; state holds the provider's region.
 */
public class Address {

	private String poBox;
	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	/**
	 * type is kept as text, unlike the integer types of CallLog and Sms.
	 */
	private String type;

	/**
	 * Jackson needs this no-argument constructor to rebuild an Address from JSON.
	 */
	public Address() {

	}

	/**
	 * The arguments go in field order. All seven are Strings, so swapping two still compiles and
	 * silently stores the parts under the wrong keys.
	 */
	public Address(String poBox, String street, String city, String state, String postalCode,
			String country, String type) {
		this.poBox = poBox;
		this.street = street;
		this.city = city;
		this.state = state;
		this.postalCode = postalCode;
		this.country = country;
		this.type = type;
	}

	public String getPoBox() {
		return poBox;
	}

	public void setPoBox(String poBox) {
		this.poBox = poBox;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
