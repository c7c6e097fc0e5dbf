/*
 * Tests the cipher proxies. CipherProxy encrypts text with a named algorithm and password into
 * lowercase hex and decrypts it back. SecurityProxy does the same with the algorithm and key from
 * settings. Failures answer ERROR in the returned result, or through the callback when a recorder
 * is attached.
 */
package fox.core.security;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.core.plugins.security.CipherProxy;
import fox.core.plugins.security.SecurityProxy;
import fox.core.util.ByteUtil;
import fox.ninetales.FXPluginResult.Status;
import fox.ninetales.engine.FXAppType;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class CipherProxyTest extends FoxTestBase {
	/**
	 * Mixes Chinese, punctuation and ASCII, so the round trip covers multibyte text.
	 */
	private static final String TEXT = "订单 #42: ok";

	@Test
	public void eachAlgorithmRoundTripsTheTextWithThePassword() throws Exception {
		CipherProxy cipher = proxy(CipherProxy.class, FXAppType.MAIN_APP);
		for (String algorithm : new String[] {"SM4", "AES", "DES", "DESede"}) {
			JSONObject sealed = cipher.encrypt(algorithm, "口令pw", TEXT);
			assertEquals(sealed.toString(), ICallback.SUCCESS, sealed.getInt("code"));
			String hex = sealed.getString("data");
			// The pattern requires lowercase hex in whole 8-byte groups of 16 digits.
			assertTrue(algorithm + " " + hex, hex.matches("([0-9a-f]{16})+"));
			assertEquals(TEXT, cipher.decrypt(algorithm, "口令pw", hex).getString("data"));
			// A wrong password must not give the text back. optString lets that decrypt fail
			// without any data.
			assertNotEquals(TEXT, cipher.decrypt(algorithm, "other", hex).optString("data"));
		}
		// SM4 as the standard's example (GB/T 32907-2016 A.1) gives it
		byte[] block = ByteUtil.hex2Bytes("0123456789abcdeffedcba9876543210");
		byte[] sm4 = CipherFactory.get("SM4", block).encrypt(block);
		// Only the first 16 bytes are compared with the known answer, since the output may run
		// past one block.
		assertEquals("681edf34d206965e86b3e94f536e4246", ByteUtil.bytes2Hex(Arrays.copyOf(sm4, 16)).toLowerCase());
	}

	@Test
	public void anUnknownAlgorithmOrBadCipherTextAnswersAnError() throws Exception {
		CipherProxy cipher = proxy(CipherProxy.class, FXAppType.MAIN_APP);
		JSONObject unknown = cipher.encrypt("ROT13", "pw", TEXT);
		assertEquals(ICallback.ERROR, unknown.getInt("code"));
		assertTrue(unknown.getString("message").contains("ROT13"));
		assertEquals(ICallback.ERROR, cipher.decrypt("AES", "pw", "abc").getInt("code"));

		Calls async = call(cipher, true);
		// With a recorder attached, the error goes to the callback and the returned object is
		// empty.
		assertEquals(0, cipher.encrypt("ROT13", "pw", TEXT).length());
		assertEquals(ICallback.ERROR, async.await().getInt("code"));
		assertEquals(Status.ERROR, async.status);
		async = call(cipher, true);
		cipher.decrypt("AES", "pw", "abc");
		assertEquals(ICallback.ERROR, async.await().getInt("code"));
		assertEquals(Status.ERROR, async.status);
	}

	@Test
	public void securityProxyUsesThePublicCipherFromTheSettings() throws Exception {
		setting("security", "algorithm", "AES");
		setting("security", "key", "public-key");
		SecurityProxy security = proxy(SecurityProxy.class, FXAppType.MAIN_APP);
		String hex = security.encrypt(TEXT).getString("data");
		// CipherProxy with AES and the same key gives identical hex, which shows SecurityProxy
		// uses the cipher from settings.
		assertEquals(proxy(CipherProxy.class, FXAppType.MAIN_APP).encrypt("AES", "public-key", TEXT).getString("data"), hex);
		assertEquals(TEXT, security.decrypt(hex).getString("data"));

		Calls async = call(security, true);
		security.decrypt("zz");
		assertEquals(ICallback.ERROR, async.await().getInt("code"));
		assertEquals(Status.ERROR, async.status);
	}
}
