/*
 * Checks that getUniqueID answers a non-empty id, gives the same id on a second call, and stores
 * it under _sys_fox_id in the fox.core.trace shared preferences.
 */
package fox.core.natives;

import android.content.Context;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UniqueIDNativeTest extends NativeTestBase {

	@Test
	public void sameIdTwiceKeptWhereTraceReadsIt() throws Exception {
		String id = nat("getUniqueID", "").getString("data");
		assertTrue(id.length() > 0);
		assertEquals(id, nat("getUniqueID", "").getString("data"));
		assertEquals(id, activity.getSharedPreferences("fox.core.trace", Context.MODE_PRIVATE).getString("_sys_fox_id", null));
	}
}
