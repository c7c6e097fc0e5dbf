/*
 * Result of an update-task step: an integer code from the constants below, a message, and a map
 * for extra named values. Code and message are fixed at construction; only the map changes
 * afterwards.
 */
package fox.core.version;

import java.util.HashMap;
import java.util.Map;

public class UpdateStatus {

	public final static int SUCCESS = 0;

	public final static int NOT_CONNECT = 1;

	public final static int NOT_NEED_UPDATE = 2;

	public final static int UPDATE_FAIL = 3;

	public final static int DELETE_FAIL = 4;

	public final static int SUCCESS_AND_RESTART = 5;

	public final static int SUCCESS_AND_EXIT = 6;

	public final static int IGNORE = 7;

	public final static int NEED_UPDATE = 8;

	private int code;

	private String message;

	/**
	 * Extra values keyed by name; setData replaces any earlier value stored under the same name.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();

	public UpdateStatus(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public void setData(String name, Object datas) {
		data.put(name, datas);
	}

	public Object getData(String name) {
		return data.get(name);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

}
