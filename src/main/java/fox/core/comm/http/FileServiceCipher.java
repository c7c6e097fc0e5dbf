/*
 * Chooses the public cipher for a service. The public file service name, matched
 * case-insensitively, needs the PublicFileService scope. Any other name, null included, needs the
 * Http scope. Otherwise it returns null.
 */
package fox.core.comm.http;

import fox.core.security.ICipher;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;

public class FileServiceCipher {
	private static String PUBLIC_FILE_SERVICE = "publicity/fileService";

	private static FileServiceCipher instance = new FileServiceCipher();

	public static FileServiceCipher getInstance() {
		return instance;
	}

	public ICipher get(String name) throws Exception {
		SecurityManager securityManager = SecurityManager.getInstance();

		ICipher cipher = null;
		if (PUBLIC_FILE_SERVICE.equalsIgnoreCase(name)) {
			if (securityManager.contains(SecurityScope.PublicFileService)) {
				cipher = securityManager.getPublicCipher();
			}
		} else {
			if (securityManager.contains(SecurityScope.Http)) {
				cipher = securityManager.getPublicCipher();
			}
		}

		return cipher;
	}
}
