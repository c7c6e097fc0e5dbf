package fox.core.util.http;

/**
 * A key/value pair (an HTTP header of a response).
 */
public class Item {
	/**
	 * Public and mutable, and null is accepted for both fields.
	 */
	public String key;

	public String value;

	public Item(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
