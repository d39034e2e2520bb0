/*
 * Holds one organization entry of a contact, written only inside a Contact's organization list. A
 * no-argument constructor is kept next to the three-argument one for Jackson.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

/**
 * An organization row: company name, job title and the provider's type text.
 */
public class Organization {

	private String organization;
	private String title;
	private String type;

	/**
	 * Jackson needs this no-argument constructor to rebuild an Organization from JSON.
	 */
	public Organization() {

	}

	/**
	 * Company, then title, then type; all are Strings, so a wrong order still compiles and stores
	 * the parts under the wrong keys.
	 */
	public Organization(String organization, String title, String type) {
		this.organization = organization;
		this.title = title;
		this.type = type;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
