/*
 * Registry entry holding a native action's class name, scope and priority.
 */
package fox.core.plugins.natives;

public class NativeModule{
	public String className;
	public String scope;
	public int priority;
	
}
