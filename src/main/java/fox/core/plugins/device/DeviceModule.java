/*
 * Plain record of one device module's attributes, filled directly through public fields.
 */
package fox.core.plugins.device;

public class DeviceModule {
	
	public String type;
	public String typeName;
	public String deviceId;
	public String bluetoothName;
	public String deviceName;
	public String className;
	public String scope;


}
