/*
 * Process-wide registry of sessions by name. A null name, the default alias (matched
 * case-insensitively) and each shared name all resolve to one generated default key, so they share
 * one session. Any other name gets its own session.
 */
package fox.core.comm;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
	private static SessionManager instance = new SessionManager();

	public static SessionManager getInstance() {
		return instance;
	}

	private Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private String defaultKey;
	private String defaultAlias;
	private Set<String> defaultShareNames = new HashSet<String>();

	private SessionManager() {
		// Built from the identity hash and the start time, so it is unlikely to match a caller's
		// name.
		defaultKey = hashCode() + "-" + System.currentTimeMillis();
	}

	public void setDefaultAlias(String defaultAlias) {
		this.defaultAlias = defaultAlias;
	}
	public String getDefaultAlias() {
		return defaultAlias;
	}

	public void addShareName(String name) {
		defaultShareNames.add(name);
	}

	public void removeShareName(String name) {
		defaultShareNames.remove(name);
	}

	/**
	 * Replaces every shared name; a null array throws.
	 */
	public void setShareNames(String[] names) {
		defaultShareNames.clear();
		for (int i = 0; i < names.length; i++) {
			defaultShareNames.add(names[i]);
		}
	}

	public String[] getShareNames() {
		return defaultShareNames.toArray(new String[0]);
	}

	/**
	 * The lock makes lookup and auto-creation atomic, so two callers never create separate
	 * sessions for one name. Without autoCreate, a missing name yields null.
	 */
	public Session get(String name, boolean autoCreate) {
		if (name == null || name.equalsIgnoreCase(defaultAlias) || defaultShareNames.contains(name)) {
			name = defaultKey;
		}

		synchronized (sessions) {
			Session session = sessions.get(name);
			if (session == null && autoCreate) {
				session = new Session();
				sessions.put(name, session);
			}
			return session;
		}
	}

	public Session getDefault(boolean autoCreate) {
		return get(defaultKey, autoCreate);
	}

	public void put(String name, Session session) {
		if (name == null || name.equalsIgnoreCase(defaultAlias) || defaultShareNames.contains(name)) {
			name = defaultKey;
		}

		sessions.put(name, session);
	}

	public Session remove(String name) {
		if (name == null || name.equalsIgnoreCase(defaultAlias) || defaultShareNames.contains(name)) {
			name = defaultKey;
		}

		return sessions.remove(name);
	}
}
