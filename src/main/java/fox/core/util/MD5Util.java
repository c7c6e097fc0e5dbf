/*
 * Computes MD5 digests of a byte array, a file or a stream and renders each as 32 lowercase hex
 * characters. The file form opens the file itself and delegates to the stream form.
 */
package fox.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5摘要(小写十六进制)
 */
public class MD5Util {

    public static String digestMD5(byte[] bytes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return toHex(md.digest(bytes));
    }

    /**
     * 文件的MD5, 文件不存在返回null
     */
    public static String digestMD5(File file) throws Exception {
        if (file == null || !file.isFile()) {
            return null;
        }
        // try-with-resources closes the file even when reading throws.
        try (InputStream in = new FileInputStream(file)) {
            return digestMD5(in);
        }
    }

    /**
     * 输入流的MD5(读到流末尾, 不关闭流)
     */
    public static String digestMD5(InputStream in) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Reads in 8 KB chunks so a large input is never held whole. An empty stream yields the
        // digest of zero bytes.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            md.update(buffer, 0, len);
        }
        return toHex(md.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // forDigit with radix 16 yields lowercase letters. For example, byte 0x0A gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
