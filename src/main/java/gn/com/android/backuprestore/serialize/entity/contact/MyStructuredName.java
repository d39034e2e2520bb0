/*
 * Holds the nine text parts of a contact's structured name as a Jackson bean. Every part is
 * optional and defaults to null. The no-argument constructor and the setters are the only way to
 * fill it, both for the backup code and for the mapper on restore.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

/**
 * The parts of a contact's structured name. Not an entity: it is only serialized inside a
 * Contact.
 */
public class MyStructuredName {

	/**
	 * This displayName is separate from Contact's own displayName, and nothing here keeps the two
	 * equal.
	 */
	private String displayName;
	private String familyName;
	private String givenName;
	private String middleName;
	private String namePrefix;
	private String nameSuffix;
	/**
	 * The three phonetic parts mirror familyName, givenName and middleName; they are stored with
	 * no link to those fields.
	 */
	private String phoneticFamilyName;
	private String phoneticGivenName;
	private String phoneticMiddleName;

	public MyStructuredName() {

	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public String getPhoneticFamilyName() {
		return phoneticFamilyName;
	}

	public void setPhoneticFamilyName(String phoneticFamilyName) {
		this.phoneticFamilyName = phoneticFamilyName;
	}

	public String getPhoneticGivenName() {
		return phoneticGivenName;
	}

	public void setPhoneticGivenName(String phoneticGivenName) {
		this.phoneticGivenName = phoneticGivenName;
	}

	public String getPhoneticMiddleName() {
		return phoneticMiddleName;
	}

	public void setPhoneticMiddleName(String phoneticMiddleName) {
		this.phoneticMiddleName = phoneticMiddleName;
	}

	@Override
	public String toString() {
		// Lists all nine parts in field order. String concatenation prints an absent part as the
		// text null, so an empty name shows nine nulls.
		return "MyStructuredName [displayName=" + displayName + ", familyName=" + familyName
				+ ", givenName=" + givenName + ", middleName=" + middleName + ", namePrefix="
				+ namePrefix + ", nameSuffix=" + nameSuffix + ", phoneticFamilyName="
				+ phoneticFamilyName + ", phoneticGivenName=" + phoneticGivenName
				+ ", phoneticMiddleName=" + phoneticMiddleName + "]";
	}
}
