/*
 * Holds one nickname of a contact; Jackson uses the implicit no-argument constructor.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

public class Nickname {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Nickname [name=" + name + "]";
	}
}
