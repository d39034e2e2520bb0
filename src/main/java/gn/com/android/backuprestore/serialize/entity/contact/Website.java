/*
 * Holds one web address of a contact; Jackson uses the implicit no-argument constructor.
 */
package gn.com.android.backuprestore.serialize.entity.contact;

public class Website {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "Website [url=" + url + "]";
	}
}
