/*
 * Static conversions between ints, UTF-8 strings, hex text and byte arrays. bytes2Map combines
 * byteArray2Int and bytes2Str to read consecutive length-prefixed key/value records.
 */
package fox.core.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 字节数组工具类（整数为4字节大端序，字符串为UTF-8）
 */
public class ByteUtil {

	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	/**
	 * int转4字节数组（大端序）
	 */
	public static byte[] int2byteArray(int value) {
		// Unsigned shifts plus the byte cast keep one octet each. For example, 0x01020304 gives
		// {1, 2, 3, 4}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * 从offset处读取4字节整数（大端序）
	 */
	public static int byteArray2Int(byte[] buffer, int offset) {
		// Masking with 0xff stops sign extension, so byte 0xFF contributes 255 rather than -1.
		// Four bytes must be readable from offset.
		return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	/**
	 * 字符串转UTF-8字节
	 */
	public static byte[] str2Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * UTF-8字节转字符串
	 */
	public static String bytes2Str(byte[] buffer, int offset, int len) {
		return new String(buffer, offset, len, StandardCharsets.UTF_8);
	}

	/**
	 * 字节转小写十六进制字符串
	 */
	public static String bytes2Hex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift keeps negative bytes in range. For example, (byte) 0xA0
			// gives "a0".
			chars[i * 2] = HEX_CHARS[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX_CHARS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * 十六进制字符串（大小写均可）转字节
	 */
	public static byte[] hex2Bytes(String hex) {
		int len = hex.length();
		if (len % 2 != 0) {
			throw new IllegalArgumentException("invalid hex length[" + len + "]");
		}
		byte[] bytes = new byte[len / 2];
		for (int i = 0; i < bytes.length; i++) {
			int h = Character.digit(hex.charAt(i * 2), 16);
			int l = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (h == -1 || l == -1) {
				throw new IllegalArgumentException("invalid hex string[" + hex + "]");
			}
			bytes[i] = (byte) ((h << 4) | l);
		}
		return bytes;
	}

	/**
	 * 解析握手数据：依次为 [4字节长度][键] [4字节长度][值] ...，键值为UTF-8字符串
	 */
	public static Map<String, String> bytes2Map(byte[] bytes) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		int index = 0;
		// A record starts only where a full length word fits, so fewer than four trailing bytes
		// are ignored. A length that runs past the end makes the read throw.
		while (index + 4 <= bytes.length) {
			int len = byteArray2Int(bytes, index);
			index += 4;
			String key = bytes2Str(bytes, index, len);
			index += len;
			len = byteArray2Int(bytes, index);
			index += 4;
			String value = bytes2Str(bytes, index, len);
			index += len;
			// A repeated key keeps its first position in the LinkedHashMap but takes the later
			// value.
			map.put(key, value);
		}
		return map;
	}
}
