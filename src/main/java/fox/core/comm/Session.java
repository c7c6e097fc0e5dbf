/*
 * Holds one session id, kept volatile so other threads see updates.
 */
package fox.core.comm;

/**
 * 会话(保存会话ID)
 */
public class Session {
	private volatile String id;

	public Session() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
