/*
 * Turns a whole byte array into its encrypted or decrypted form in one call.
 */
package fox.core.security;

/**
 * 加解密器
 */
public interface ICipher {

    byte[] encrypt(byte[] data) throws Exception;

    byte[] decrypt(byte[] data) throws Exception;
}
