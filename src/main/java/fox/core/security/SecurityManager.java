/*
 * Reads the security settings from the configuration store on every call to answer whether a scope
 * is enabled and to build the public cipher; nothing is cached between calls.
 */
package fox.core.security;

import fox.core.preference.ConfigPreference;
import fox.ninetales.FXPlatform;

import java.security.MessageDigest;

/**
 * 安全配置：配置项 security/scopes（逗号分隔的 SecurityScope 名称）、
 * security/algorithm（默认 SM4）、security/key（公共密钥）。每次调用时读取，配置修改即时生效。
 */
public class SecurityManager {

    private static final String MARK = "security";

    private static SecurityManager instance = new SecurityManager();

    public static SecurityManager getInstance() {
        return instance;
    }

    private SecurityManager() {
    }

    public boolean contains(SecurityScope scope) {
        String scopes = ConfigPreference.getInstance().getString(MARK, "scopes", "");
        if (scopes == null) {
            return false;
        }
        // Entries are trimmed and matched case-insensitively against the enum name, so "io, Http"
        // enables IO and Http, and the empty default matches nothing.
        for (String item : scopes.split(",")) {
            if (item.trim().equalsIgnoreCase(scope.name())) {
                return true;
            }
        }
        return false;
    }

    public ICipher getPublicCipher() throws Exception {
        ConfigPreference pref = ConfigPreference.getInstance();
        String algorithm = pref.getString(MARK, "algorithm", "SM4");
        String key = pref.getString(MARK, "key", "");

        // 配置了密钥时按 GBK 取字节（与 CipherProxy 的口令一致）；未配置时用包名的 MD5（16 字节）
        byte[] keyBytes;
        if (key != null && key.length() > 0) {
            keyBytes = key.getBytes("GBK");
        } else {
            String packageName = FXPlatform.getInstance().getContext().getPackageName();
            keyBytes = MessageDigest.getInstance("MD5").digest(packageName.getBytes("UTF-8"));
        }
        // CipherFactory then fits the key to the algorithm, so the 16-byte digest is cut to 8
        // bytes for DES and zero-padded to 24 bytes for DESede.
        return CipherFactory.get(algorithm, keyBytes);
    }
}
