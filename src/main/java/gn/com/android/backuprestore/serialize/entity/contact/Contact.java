/*
 * Collects everything backed up for one contact: its id, starred flag, display and structured
 * name, eight lists of data rows and an optional photo. Backup fills it through the setters and
 * the mapper writes it as one JSON object. Restore reads it back through the no-argument
 * constructor and the same setters, then walks the lists. Because of the null-to-empty rule, any
 * list getter can be iterated straight away. containsPortrait decides which contacts go into the
 * photo fragments.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One contact with its data rows. The lists start empty and a null given to a list setter is
 * stored as an empty list, because restore iterates them without null checks and the mapper
 * leaves empty lists out of the file.
 */
public class Contact extends Entity {

	/**
	 * id is the provider's contact id kept as text. It is written to the file, but the class
	 * itself never uses it to look anything up.
	 */
	private String id;
	private int starred;
	private String displayName;
	/**
	 * structuredName may stay null, unlike the lists; callers must check it before reading its
	 * parts.
	 */
	private MyStructuredName structuredName;
	/**
	 * Each list starts as its own empty ArrayList, so a Contact built by the constructor, or by
	 * JSON that lacks a key, still has a list to add to.
	 */
	private List<Phone> phone = new ArrayList<Phone>();
	private List<Email> email = new ArrayList<Email>();
	private List<String> notes = new ArrayList<String>();
	private List<Address> addresses = new ArrayList<Address>();
	private List<IM> imAddresses = new ArrayList<IM>();
	private List<Organization> organization = new ArrayList<Organization>();
	private List<Nickname> nicknames = new ArrayList<Nickname>();
	private List<Website> websites = new ArrayList<Website>();
	private byte[] icon;

	public Contact() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStarred() {
		return starred;
	}

	public void setStarred(int starred) {
		this.starred = starred;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public MyStructuredName getStructuredName() {
		return structuredName;
	}

	public void setStructuredName(MyStructuredName structuredName) {
		this.structuredName = structuredName;
	}

	/**
	 * The live list is returned, not a copy, so rows added by a caller become part of this
	 * contact.
	 */
	public List<Phone> getPhone() {
		return phone;
	}

	public void setPhone(List<Phone> phone) {
		// The given list is stored as is, not copied; a null, whether from a caller or an explicit
		// JSON null, becomes a fresh empty list. The other list setters follow the same rule.
		this.phone = phone != null ? phone : new ArrayList<Phone>();
	}

	public List<Email> getEmail() {
		return email;
	}

	public void setEmail(List<Email> email) {
		this.email = email != null ? email : new ArrayList<Email>();
	}

	public List<String> getNotes() {
		return notes;
	}

	public void setNotes(List<String> notes) {
		this.notes = notes != null ? notes : new ArrayList<String>();
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses != null ? addresses : new ArrayList<Address>();
	}

	public List<IM> getImAddresses() {
		return imAddresses;
	}

	public void setImAddresses(List<IM> imAddresses) {
		this.imAddresses = imAddresses != null ? imAddresses : new ArrayList<IM>();
	}

	public List<Organization> getOrganization() {
		return organization;
	}

	public void setOrganization(List<Organization> organization) {
		this.organization = organization != null ? organization : new ArrayList<Organization>();
	}

	public List<Nickname> getNicknames() {
		return nicknames;
	}

	public void setNicknames(List<Nickname> nicknames) {
		this.nicknames = nicknames != null ? nicknames : new ArrayList<Nickname>();
	}

	public List<Website> getWebsites() {
		return websites;
	}

	public void setWebsites(List<Website> websites) {
		this.websites = websites != null ? websites : new ArrayList<Website>();
	}

	/**
	 * Jackson writes byte arrays as Base64 text. The stored array itself is returned, not a copy.
	 */
	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	/**
	 * True when the contact carries a non-empty photo; the serializer stores such contacts in
	 * separate fragments.
	 */
	@JsonIgnore
	public boolean containsPortrait() {
		// An empty array counts as no photo, so a contact with a zero-length icon stays with the
		// contacts that have no photo.
		return icon != null && icon.length > 0;
	}

	/**
	 * JsonIgnore keeps the module code out of each contact object in the file.
	 */
	@JsonIgnore
	@Override
	public long getModuleCode() {
		// Must match ContactList and the factory's code 1.
		return ModuleName.MODULE_CONTACT;
	}
}
