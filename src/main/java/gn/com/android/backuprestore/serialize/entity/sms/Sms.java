/*
 * Holds one message as a Jackson bean. Backup fills it from a provider row and restore reads it
 * back through the getters. The module code groups every instance with the sms rows. toString
 * prints all nine fields for logs.
 */
package gn.com.android.backuprestore.serialize.entity.sms;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One message from the sms provider; the fields mirror its columns of the same names
 * (errorCode is error_code).
 */
public class Sms extends Entity {

	private String address;
	private long date;
	/**
	 * read, status, type, locked and errorCode keep the provider's integer codes unchanged; a
	 * missing JSON key reads back as 0.
	 */
	private int read;
	private int status;
	private int type;
	/**
	 * subject and body may be null; the getters return them unchanged.
	 */
	private String subject;
	private String body;
	private int locked;
	private int errorCode;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * JsonIgnore keeps the module code out of each message object in the file.
	 */
	@JsonIgnore
	@Override
	public long getModuleCode() {
		// Must match SmsList and the factory's code 2.
		return ModuleName.MODULE_SMS;
	}

	@Override
	public String toString() {
		// Prints the whole body and every other field; String concatenation shows a null subject
		// or body as the text null.
		return "Sms [address=" + address + ", date=" + date + ", read=" + read + ", status="
				+ status + ", type=" + type + ", subject=" + subject + ", body=" + body
				+ ", locked=" + locked + ", errorCode=" + errorCode + "]";
	}
}
