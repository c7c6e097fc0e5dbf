/*
 * Tests the device plugin proxy as an app reaches it. Two mapping files are written into the root
 * before the proxy is made, and the proxy must list each declared type with its drivers. It must
 * also store a type-to-device map that a new proxy reads back, send a call on to the type's driver
 * with its progress, and answer ERROR for an unknown type or a map that does not parse.
 */
package fox.core.device;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.core.R;
import fox.core.plugins.device.DeviceProxy;
import fox.core.resource.FileUtils;
import fox.core.util.JsonHelper;
import fox.ninetales.engine.FXAppType;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DeviceProxyTest extends FoxTestBase {

	/**
	 * Writes the text as UTF-8 to the root file named by the given string resource. Tests call it
	 * before creating the proxy, and the proxy then sees that text.
	 */
	private void write(int name, String content) throws Exception {
		FileUtils files = FileUtils.get();
		files.setContentAsString(files.getRootFile(activity.getString(name)), content, "UTF-8");
	}

	@Test
	public void configListsTypesWithDriversAndTheMapSurvivesARead() throws Exception {
		// Lines are "type = name" pairs split by CRLF, and the spaces around '=' are trimmed, as
		// "Desk lamp" below shows.
		write(R.string.fox_core_deviceType_mapping, "lamp = Desk lamp\r\nprinter = Label printer\r\n");
		write(R.string.fox_core_device_mapping, "lamp = lamp-01\r\n");
		DeviceProxy devices = proxy(DeviceProxy.class, FXAppType.MAIN_APP);

		JSONObject config = devices.getDeviceConfig().getJSONObject("data");
		assertEquals("{\"type\":\"example\",\"typeName\":\"Example device\",\"devices\":"
				+ "[{\"devId\":\"example-01\",\"devName\":\"Example text driver\"}]}", config.getJSONObject("example").toString());
		assertEquals("Label printer", config.getJSONObject("printer").getString("typeName"));
		assertEquals("Scanner", config.getJSONObject("scanner").getString("typeName"));
		assertEquals("Card Reader", config.getJSONObject("cardReader").getString("typeName"));
		// A type that is only in the mapping still appears, with an empty devices array. The five
		// types are example, printer, scanner, cardReader and lamp.
		assertEquals("{\"type\":\"lamp\",\"typeName\":\"Desk lamp\",\"devices\":[]}", config.getJSONObject("lamp").toString());
		assertEquals(5, config.length());

		assertEquals(ICallback.SUCCESS, devices.setDeviceMap("{printer:'p-01',scanner:'k=v=w'}").getInt("code"));
		String expected = "{\"lamp\":\"lamp-01\",\"printer\":\"p-01\",\"scanner\":\"k=v=w\"}";
		assertEquals(expected, sorted(devices.getDeviceMap().getJSONObject("data")));
		// A new proxy reads back the same map, so setDeviceMap kept it beyond this proxy.
		devices = proxy(DeviceProxy.class, FXAppType.MAIN_APP);
		assertEquals(expected, sorted(devices.getDeviceMap().getJSONObject("data")));
	}

	/**
	 * Key order in a JSONObject is not fixed, so the map goes through a TreeMap and compares in
	 * sorted key order: lamp, printer, scanner.
	 */
	private static String sorted(JSONObject json) throws Exception {
		return new JSONObject(new TreeMap<>(JsonHelper.toMap(json.toString()))).toString();
	}

	@Test
	public void callReachesTheDeclaredDriver() throws Exception {
		DeviceProxy devices = proxy(DeviceProxy.class, FXAppType.H5_APP);
		Calls calls = call(devices, true);
		// For [1,2,3] the driver reports each running total as progress, 1, 3 and 6, then answers
		// the sum, 6.
		devices.call("example", "sum", "[1,2,3]");
		assertEquals(6, calls.await().getInt("data"));
		StringBuilder totals = new StringBuilder();
		for (Object p : calls.progress) {
			totals.append(((JSONObject) p).getInt("data")).append(' ');
		}
		assertEquals("1 3 6 ", totals.toString());
	}

	@Test
	public void undeclaredTypeOrBadMapAnswersAnError() throws Exception {
		DeviceProxy devices = proxy(DeviceProxy.class, FXAppType.MAIN_APP);
		Calls calls = call(devices, true);
		devices.call("nope", "echo", "x");
		JSONObject r = calls.await();
		assertEquals(ICallback.ERROR, r.getInt("code"));
		assertEquals("the device type[nope] no exist", r.getString("message"));

		call(devices, false);
		assertEquals(ICallback.ERROR, devices.setDeviceMap("{printer:").getInt("code"));
	}
}
