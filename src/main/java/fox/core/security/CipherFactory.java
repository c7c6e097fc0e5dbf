/*
 * Builds an ICipher from an algorithm name and raw key bytes, sizing the key to what the chosen
 * algorithm needs. SM4 uses the package's own implementation, while AES, DES and DESede go through
 * JCE with ECB and PKCS5Padding and create a new Cipher for every call.
 */
package fox.core.security;

import fox.core.security.sm.SM4;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 按算法名创建加解密器（ECB 模式，PKCS#5/7 填充）
 */
public class CipherFactory {

    public static ICipher get(String algorithm, byte[] key) throws Exception {
        if (algorithm == null || algorithm.trim().length() == 0) {
            throw new Exception("cipher algorithm is empty");
        }
        if (key == null) {
            throw new Exception("cipher key is null");
        }

        // 密钥按算法长度截断或补 0：SM4/AES 16 字节，DES 8 字节，DESede 24 字节
        String name = algorithm.trim();
        // Names are compared after trimming and ignoring case, so " aes " selects AES; any other
        // name throws.
        if ("SM4".equalsIgnoreCase(name)) {
            return new SM4(fitKey(key, 16));
        } else if ("AES".equalsIgnoreCase(name)) {
            return new JceCipher("AES", fitKey(key, 16));
        } else if ("DES".equalsIgnoreCase(name)) {
            return new JceCipher("DES", fitKey(key, 8));
        } else if ("DESede".equalsIgnoreCase(name)) {
            return new JceCipher("DESede", fitKey(key, 24));
        }
        throw new Exception("unsupported cipher algorithm: " + algorithm);
    }

    private static byte[] fitKey(byte[] key, int len) {
        // Arrays.copyOf truncates or zero-pads the key: a 10-byte key for AES becomes 16 bytes
        // ending in six zeros, and a 16-byte key for DES keeps only its first 8 bytes.
        return Arrays.copyOf(key, len);
    }

    private static class JceCipher implements ICipher {
        private final String algorithm;
        private final byte[] key;

        JceCipher(String algorithm, byte[] key) {
            this.algorithm = algorithm;
            this.key = key;
        }

        private byte[] doFinal(int mode, byte[] data) throws Exception {
            // Building and initialising the Cipher inside each call means no Cipher state carries
            // over between calls.
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        }

        @Override
        public byte[] encrypt(byte[] data) throws Exception {
            return doFinal(Cipher.ENCRYPT_MODE, data);
        }

        @Override
        public byte[] decrypt(byte[] data) throws Exception {
            return doFinal(Cipher.DECRYPT_MODE, data);
        }
    }
}
